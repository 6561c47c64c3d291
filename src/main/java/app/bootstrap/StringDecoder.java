/*
 * Returns its argument unchanged, so callers get back exactly what they pass.
 */
package app.bootstrap;

/**
 * Hands hidden strings on as they are: nothing is decoded here.
 */
public final class StringDecoder {
    public static String decodeString(String text) {
        return text;
    }
}
