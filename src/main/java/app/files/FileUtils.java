/*
 * Opens a file in another app through ACTION_VIEW, with a MIME type guessed from its extension and
 * a read-grant flag.
 */
package app.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public final class FileUtils {
    public static int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

    public static void openFile(Context context, File file) {
        String name = file.getName();
        // Uses the lower-cased text after the last dot. A name with no dot uses the whole name,
        // e.g. "README" becomes "readme".
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        intent.addFlags(flags);
        context.startActivity(intent);
    }
}
