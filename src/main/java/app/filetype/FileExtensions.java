/*
 * Guesses a file's extension from its first 12 bytes. It compares them against known signatures in
 * a fixed order and falls back to "bin".
 */
package app.filetype;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Tells a file's type by its first bytes. */
public final class FileExtensions {
    public final Context context;

    public FileExtensions(Context context) {
        this.context = context;
    }

    public static String detectExtension(File file) throws IOException {
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            // A single read may fill fewer bytes; bytes left unread stay zero, so a short file
            // simply matches fewer checks.
            in.read(head);
        }
        // ISO-8859-1 maps each byte to exactly one char, so the string checks below compare the
        // bytes one for one.
        String text = new String(head, StandardCharsets.ISO_8859_1);
        if (text.startsWith("\u0089PNG")) {
            return "png";
        }
        if (text.startsWith("\u00ff\u00d8\u00ff")) {
            return "jpg";
        }
        if (text.startsWith("GIF8")) {
            return "gif";
        }
        // Needs both the RIFF header and the WEBP tag at offset 8.
        if (text.startsWith("RIFF") && text.startsWith("WEBP", 8)) {
            return "webp";
        }
        if (text.startsWith("%PDF")) {
            return "pdf";
        }
        if (text.startsWith("PK")) {
            return "zip";
        }
        return "bin";
    }
}
