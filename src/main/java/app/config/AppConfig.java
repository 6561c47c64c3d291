/*
 * Holds the browser's settings as static fields read across the app. prepare opens a
 * SharedPreferences instance lazily, and writeBase64ToFile writes decoded Base64 data to a path.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;

/** The browser's settings. */
public final class AppConfig {
    public static String injectedJs = "";
    public static boolean defaultScriptDisabled;
    public static boolean extraScriptEnabled;
    public static String inAppUrlKeywords = "";
    public static String statusBarColor = "";
    public static String userAgent = "";
    public static boolean offlineMode;
    public static boolean customViewBlocked;
    public static String screenOrientation = "";
    public static boolean fullscreen;
    public static boolean showMenuOnCustomView;
    public static boolean enabled = true;
    public static SharedPreferences preferences;

    public static void prepare(Context context) {
        // Opens the preferences only once; later calls keep the first instance, whatever context
        // they pass.
        if (preferences == null) {
            preferences = context.getSharedPreferences("", Context.MODE_MULTI_PROCESS);
        }
    }

    public static void writeBase64ToFile(String base64, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The whole string is decoded in memory and written in one call. The file is opened
            // first, so malformed Base64 throws after the file is already created.
            out.write(Base64.decode(base64, Base64.DEFAULT));
        }
    }
}
