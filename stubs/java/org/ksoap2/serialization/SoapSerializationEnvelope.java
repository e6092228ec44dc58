package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (ksoap2 is not on Maven Central). It
 * writes a SOAP 1.2 request whose body is the SoapObject set by setOutputSoapObject, each
 * parameter an element holding its value as text, and reads the reply that HttpsTransportSE hands
 * it: getResponse is then the first element inside the body's response element, which must hold
 * only text. A SOAP Fault in the reply is thrown as an IOException.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * True for .NET services: the method element takes the service namespace as its default
     * namespace instead of a prefix.
     */
    public boolean dotNet;

    private SoapObject bodyOut;
    private SoapPrimitive response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    public Object getResponse() {
        return response;
    }

    /**
     * The request envelope as XML, without the XML declaration.
     */
    public String write() {
        StringBuilder xml = new StringBuilder();
        xml.append("<v:Envelope xmlns:v=\"").append(ENV2003).append("\"><v:Header /><v:Body>");
        String methodTag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        xml.append('<').append(methodTag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
            String name = bodyOut.propertyNames.get(i);
            Object value = bodyOut.propertyValues.get(i);
            xml.append('<').append(name).append('>');
            if (value != null) {
                xml.append(escape(value.toString()));
            }
            xml.append("</").append(name).append('>');
        }
        xml.append("</").append(methodTag).append('>');
        xml.append("</v:Body></v:Envelope>");
        return xml.toString();
    }

    /**
     * Reads a SOAP 1.2 reply envelope.
     */
    public void read(InputStream in) throws IOException {
        response = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, null);
            nextStartTag(parser);
            if (!ENV2003.equals(parser.getNamespace()) || !"Envelope".equals(parser.getName())) {
                throw new IOException("not a SOAP 1.2 envelope: " + parser.getName());
            }
            // the Body, after an optional Header
            nextStartTag(parser);
            if ("Header".equals(parser.getName())) {
                skipElement(parser);
                nextStartTag(parser);
            }
            if (!ENV2003.equals(parser.getNamespace()) || !"Body".equals(parser.getName())) {
                throw new IOException("no SOAP body");
            }
            // the response element of the method, or a Fault
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                return;
            }
            if (ENV2003.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                throw new IOException("SOAP fault: " + faultReason(parser));
            }
            // its first child, the result
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                return;
            }
            String namespace = parser.getNamespace();
            String name = parser.getName();
            response = new SoapPrimitive(namespace, name, parser.nextText());
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private static void nextStartTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (event != XmlPullParser.START_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("unexpected end of the SOAP reply");
            }
            event = parser.next();
        }
    }

    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("unexpected end of the SOAP reply");
            }
        }
    }

    // The text of the fault's Reason/Text element, or "" when it has none
    private static String faultReason(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        boolean inReason = false;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
                if ("Reason".equals(parser.getName())) {
                    inReason = true;
                } else if (inReason && "Text".equals(parser.getName())) {
                    return parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return "";
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
