/*
 * Serves the system WebView's image menu through the same choose routine.
 */
package app.web2;

import android.content.DialogInterface;
import android.webkit.WebView;

/** The system page's image menu, with the same choices as ImageActionChoiceListener. */
public final class SystemImageActionChoiceListener implements DialogInterface.OnClickListener {
   public final SystemImageLongClickListener listener;
   public final WebView.HitTestResult hitResult;

   public SystemImageActionChoiceListener(SystemImageLongClickListener listener, WebView.HitTestResult hitResult) {
      this.listener = listener;
      this.hitResult = hitResult;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Reads the URL from the system hit result and delegates, so both image menus act alike.
      // Choice 2 needs listener.activity to be a BrowserActivity.
      ImageActionChoiceListener.choose(listener.activity, hitResult.getExtra(), dialog, which);
   }
}
