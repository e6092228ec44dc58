package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for the Vitamio library's Vitamio class (the library is not on Maven Central). The
 * library unpacks native decoders before first use and reports here whether that was done; this
 * stand-in decodes in Java with JLayer, so it reports whether that decoder is on the class path.
 */
public class Vitamio {

    private Vitamio() {
    }

    public static boolean isInitialized(Context context) {
        try {
            Class.forName("javazoom.jl.decoder.Decoder", false, Vitamio.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
