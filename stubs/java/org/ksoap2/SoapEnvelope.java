package org.ksoap2;

/**
 * Stand-in for ksoap2-android's SoapEnvelope (ksoap2 is not on Maven Central). This stand-in
 * speaks SOAP 1.2 only, which is the version the app asks for.
 */
public class SoapEnvelope {

    public static final int VER12 = 120;

    /** Namespace of the SOAP 1.2 envelope. */
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
