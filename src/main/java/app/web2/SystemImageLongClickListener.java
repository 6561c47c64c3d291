/*
 * Handles long presses on a platform android.webkit WebView with the same flow as the SDK-based
 * listener: permission check, image hit test, AppConfig gate, then a four-item dialog. A choice is
 * passed to SystemImageActionChoiceListener together with this listener and the HitTestResult
 * taken at press time. Both fields are set once in the constructor, and onLongClick casts activity
 * back to BrowserActivity for the permission check. decodeText works on its own, independent of
 * the listener state.
 */
package app.web2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.browser.R;

import app.bootstrap.BrowserActivity;
import app.browser.core.webview.TouchWebView;
import app.config.AppConfig;

public final class SystemImageLongClickListener implements View.OnLongClickListener {
   /**
    * Stored as Activity but always given a BrowserActivity, so the cast in onLongClick holds for
    * instances built by this constructor.
    */
   public final Activity activity;
   public final WebView webView;

   public SystemImageLongClickListener(BrowserActivity browserActivity, TouchWebView touchWebView) {
      this.activity = browserActivity;
      this.webView = touchWebView;
      marker();
   }

   public static String marker() {
      return "z06omjfq6we1jvgl1bq0w6ebabm6czhbjgvryg4h8yxvib";
   }

   // Decodes a Base64 payload and unwraps its content; returns the input unchanged if decoding fails.
   public static String decodeText(String encoded) {
      String content;
      try {
         VelocityTracker.obtain();
         byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
         Looper.getMainLooper();
         String decoded = new String(bytes);
         marker();
         // The second piece after the separator is the payload. Bad Base64 or a missing separator
         // throws inside the try block and returns the encoded string unchanged.
         String[] parts = decoded.split("d\u01d4\u0107");
         ViewConfiguration.getLongPressTimeout();
         content = parts[1];
      } catch (Exception e) {
         marker();
         return encoded;
      }

      ViewConfiguration.getLongPressTimeout();
      marker();
      ignore("\\'", "\\'");
      marker();
      ignore("'", "'");
      // Replacements run in a fixed order: escaped single quotes first, then \n sequences turned
      // into real newlines, then \r sequences dropped.
      String unescaped = content.replace("\\'", "'");
      SystemClock.uptimeMillis();
      marker();
      ignore("\\n", "\\n");
      marker();
      SystemClock.elapsedRealtime();
      String withNewlines = unescaped.replace("\\n", "\n");
      Runtime.getRuntime();
      marker();
      TimeUnit.values();
      marker();
      Calendar.getInstance();
      // Example: a\'b\nc\r becomes a'b, a newline, then c.
      String result = withNewlines.replace("\\r", "");
      Calendar.getInstance();
      marker();
      return result;
   }

   public static void ignore(String first, String second) {
   }

   @Override
   public boolean onLongClick(View view) {
      // Without storage permission the press is not consumed, so default handling continues.
      if (!((BrowserActivity)this.activity).checkStoragePermission()) {
         return false;
      } else {
         WebView.HitTestResult hitResult = this.webView.getHitTestResult();
         // The hit test reflects the last touch position, and any non-image type returns false.
         if (hitResult.getType() != WebView.HitTestResult.IMAGE_TYPE && hitResult.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
         } else if (!AppConfig.enabled) {
            // A disabled AppConfig still consumes an image long press but shows nothing.
            return true;
         } else {
            AppConfig.prepare(this.activity);
            String[] items = new String[]{this.activity.getString(R.string.image_action_first), this.activity.getString(R.string.image_action_second), this.activity.getString(R.string.image_action_third), this.activity.getString(R.string.image_action_fourth)};
            AlertDialog dialog = (new AlertDialog.Builder(this.activity)).setSingleChoiceItems(items, 0, new SystemImageActionChoiceListener(this, hitResult)).create();
            // A cancelable dialog can be dismissed with back or an outside tap without choosing an
            // item.
            dialog.setCancelable(true);
            dialog.setTitle(this.activity.getString(R.string.image_action_title));
            dialog.show();
            return true;
         }
      }
   }
}
