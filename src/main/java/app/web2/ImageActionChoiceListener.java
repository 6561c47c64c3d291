/*
 * Handles a choice from the X5 page's image menu for the long-pressed hit result. choose is static
 * so the system page's listener can share the same actions.
 */
package app.web2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.tencent.smtt.sdk.WebView;

import app.bootstrap.BrowserActivity;

/** The image menu: 0 saves the picture, 1 copies its URL, 2 opens it, 3 shares it. */
public final class ImageActionChoiceListener implements DialogInterface.OnClickListener {
   public final ImageLongClickListener listener;
   public final WebView.HitTestResult hitResult;

   public ImageActionChoiceListener(ImageLongClickListener listener, WebView.HitTestResult hitResult) {
      this.listener = listener;
      this.hitResult = hitResult;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // For an image hit, getExtra gives the image URL.
      choose(listener.activity, hitResult.getExtra(), dialog, which);
   }

   public static void choose(Activity activity, String url, DialogInterface dialog, int which) {
      switch (which) {
         case 0:
            // Saving is handed to ConfigHelper.setupPanel together with the URL.
            ConfigHelper.setupPanel(activity, url);
            break;
         case 1:
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                  .setPrimaryClip(ClipData.newPlainText(url, url));
            break;
         case 2:
            ((BrowserActivity) activity).loadUrl(url);
            break;
         // Covers choice 3 and any other index.
         default:
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, url);
            activity.startActivity(Intent.createChooser(share, null));
            break;
      }
      // The dialog is dismissed after every choice.
      dialog.dismiss();
   }
}
