/*
 * Handles long presses on a com.tencent.smtt.sdk WebView and, when the press lands on an image,
 * shows a single-choice dialog of four image actions. onLongClick checks three things in order:
 * storage permission on the owning BrowserActivity, the WebView hit test, and AppConfig.enabled.
 * Only after all three pass does it call AppConfig.prepare and build the dialog. The user's choice
 * goes to ImageActionChoiceListener, which receives this listener and the hit result. decodeText
 * is a standalone helper that unwraps a Base64 payload.
 */
package app.web2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.tencent.smtt.sdk.WebView;

import java.util.Calendar;

import app.browser.R;

import app.bootstrap.BrowserActivity;
import app.browser.core.webview.ScrollTouchWebView;
import app.config.AppConfig;

public final class ImageLongClickListener implements View.OnLongClickListener {
   public final Activity activity;
   public final WebView webView;

   public ImageLongClickListener(BrowserActivity browserActivity, ScrollTouchWebView scrollWebView) {
      this.activity = browserActivity;
      this.webView = scrollWebView;
      marker();
   }

   public static void ignore(String first, String second) {
   }

   public static String marker() {
      return "susrklkb09k51j";
   }

   // Decodes a Base64 payload and unwraps its content; returns the input unchanged if decoding fails.
   public static String decodeText(String encoded) {
      String content;
      try {
         SystemClock.uptimeMillis();
         byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
         Thread.currentThread();
         String decoded = new String(bytes);
         marker();
         // The decoded text is split on a three-character separator and the second piece is kept;
         // without the separator, parts[1] throws and the encoded input is returned.
         String[] parts = decoded.split("\u00fc\u01d6\u0105");
         ViewConfiguration.getPressedStateDuration();
         content = parts[1];
      } catch (Exception e) {
         marker();
         return encoded;
      }

      VelocityTracker.obtain();
      marker();
      Parcel.obtain();
      marker();
      ignore("'", "'");
      // Unescaping runs in order: \' becomes ', a literal \n becomes a newline, and \r is removed.
      // For example it\'s\nok\r becomes it's, a newline, then ok.
      String unescaped = content.replace("\\'", "'");
      Calendar.getInstance();
      marker();
      Thread.yield();
      marker();
      ViewConfiguration.getPressedStateDuration();
      String withNewlines = unescaped.replace("\\n", "\n");
      ViewConfiguration.getLongPressTimeout();
      marker();
      ignore("\\r", "\\r");
      marker();
      ignore("", "");
      String result = withNewlines.replace("\\r", "");
      System.currentTimeMillis();
      marker();
      return result;
   }

   @Override
   public boolean onLongClick(View view) {
      // Returning false leaves the press unconsumed, so the view's default long-press handling
      // still runs.
      if (!((BrowserActivity)this.activity).checkStoragePermission()) {
         return false;
      } else {
         WebView.HitTestResult hitResult = this.webView.getHitTestResult();
         // Only IMAGE_TYPE and SRC_IMAGE_ANCHOR_TYPE hits go further; a press on text or a plain
         // link returns false.
         if (hitResult.getType() != WebView.HitTestResult.IMAGE_TYPE && hitResult.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
         } else if (!AppConfig.enabled) {
            // When AppConfig is disabled, the press on an image is consumed but no dialog appears.
            return true;
         } else {
            AppConfig.prepare(this.activity);
            String[] items = new String[]{this.activity.getString(R.string.image_action_first), this.activity.getString(R.string.image_action_second), this.activity.getString(R.string.image_action_third), this.activity.getString(R.string.image_action_fourth)};
            // Index 0 preselects the first action; the dialog is built only after
            // AppConfig.prepare has run.
            AlertDialog dialog = (new AlertDialog.Builder(this.activity)).setSingleChoiceItems(items, 0, new ImageActionChoiceListener(this, hitResult)).create();
            dialog.setCancelable(true);
            dialog.setTitle(this.activity.getString(R.string.image_action_title));
            dialog.show();
            return true;
         }
      }
   }
}
