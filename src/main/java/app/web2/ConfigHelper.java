/*
 * Holds shared static state for the browser screen: a settings map filled once per key, two tag
 * arrays built when the class loads, and helpers that show a message or wire the bottom bar of a
 * BrowserActivity. The static initializer fills tagsShort with 5 entries and tagsLong with 18.
 * Each entry is passed through decodeText and then StringDecoder.decodeString, so both arrays are
 * complete before any static member is first used. parseAndPut creates settings on its first call,
 * and setupPanel requires its Context to be a BrowserActivity.
 */
package app.web2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import app.bootstrap.BrowserActivity;
import app.bootstrap.StringDecoder;
import app.dispatch.ActionClickListener;
import app.dispatch.ActionTask;
import app.ui.NavClickListener;

public abstract class ConfigHelper {
   public static int counter;
   public static int screenWidth;
   /**
    * Raw HashMap keyed by setting name; it stays null until the first parseAndPut call creates it,
    * so any other reader must allow for null.
    */
   public static HashMap settings;
   /**
    * Five tags filled in the static initializer; indices 3 and 4 hold the two values decoded
    * first.
    */
   public static final String[] tagsShort;
   public static final String[] tagsLong;

   static {
      marker();
      Collections.emptySet();
      String[] shortTags = new String[5];
      String fourthTag = StringDecoder.decodeString(decodeText(""));
      marker();
      VelocityTracker.obtain();
      String fifthTag = StringDecoder.decodeString(decodeText(""));
      marker();
      ignore("",
            "");
      shortTags[0] = StringDecoder.decodeString(decodeText(""));
      marker();
      shortTags[1] = StringDecoder.decodeString(decodeText(""));
      marker();
      ignore("",
            "");
      shortTags[2] = StringDecoder.decodeString(decodeText(""));
      // fourthTag and fifthTag are decoded before slots 0 to 2 but stored at indices 3 and 4, so
      // array order differs from decode order.
      shortTags[3] = fourthTag;
      shortTags[4] = fifthTag;
      tagsShort = shortTags;
      marker();
      ignore("",
            "");
      // Eighteen entries, decoded strictly in index order from 0 to 17.
      String[] longTags = new String[18];
      longTags[0] = StringDecoder.decodeString(decodeText(""));
      marker();
      VelocityTracker.obtain();
      longTags[1] = StringDecoder.decodeString(decodeText(""));
      marker();
      ViewConfiguration.getLongPressTimeout();
      longTags[2] = StringDecoder.decodeString(decodeText(""));
      marker();
      ViewConfiguration.getLongPressTimeout();
      longTags[3] = StringDecoder.decodeString(decodeText(""));
      marker();
      ignore("",
            "");
      longTags[4] = StringDecoder.decodeString(decodeText(""));
      marker();
      ignore("",
            "");
      longTags[5] = StringDecoder.decodeString(decodeText(""));
      marker();
      ignore("",
            "");
      longTags[6] = StringDecoder.decodeString(decodeText(""));
      marker();
      ignore("",
            "");
      longTags[7] = StringDecoder.decodeString(decodeText(""));
      marker();
      ignore("",
            "");
      longTags[8] = StringDecoder.decodeString(decodeText(""));
      marker();
      System.nanoTime();
      longTags[9] = StringDecoder.decodeString(decodeText(""));
      marker();
      ViewConfiguration.getPressedStateDuration();
      longTags[10] = StringDecoder.decodeString(decodeText(""));
      marker();
      ignore("",
            "");
      longTags[11] = StringDecoder.decodeString(decodeText(""));
      marker();
      Calendar.getInstance();
      longTags[12] = StringDecoder.decodeString(decodeText(""));
      marker();
      SystemClock.uptimeMillis();
      longTags[13] = StringDecoder.decodeString(decodeText(""));
      marker();
      ignore("",
            "");
      longTags[14] = StringDecoder.decodeString(decodeText(""));
      marker();
      System.currentTimeMillis();
      longTags[15] = StringDecoder.decodeString(decodeText(""));
      marker();
      longTags[16] = StringDecoder.decodeString(decodeText(""));
      marker();
      System.currentTimeMillis();
      longTags[17] = StringDecoder.decodeString(decodeText(""));
      // Both final arrays are assigned exactly once, here, after every slot has been set.
      tagsLong = longTags;
      marker();
   }

   // Stores a value once per key; for "name=value" input only the value part, without quotes and brackets, is kept.
   public static void parseAndPut(String key, String value) {
      // Lazy creation means the map exists only after the first store attempt.
      if (settings == null) {
         settings = new HashMap();
      }

      // The first value stored for a key wins; later calls with the same key return without
      // touching the entry.
      if (settings.containsKey(key)) {
         marker();
         return;
      }

      if (value != null) {
         marker();
         ignore("=", "=");
         // Example: value id="42"] splits into id and "42"], and parts[1] becomes 42 once quotes
         // and brackets are removed. Text after a second "=" is dropped, so a=b=c keeps only b.
         if (value.contains("=")) {
            String[] parts = value.split("=");
            // An input such as name= splits into a single piece, so nothing is stored and the key
            // stays free for a later call.
            if (parts != null && parts.length >= 2) {
               String rawValue = parts[1];
               marker();
               ignore("\"", "\"");
               marker();
               ignore("", "");
               String unquoted = rawValue.replace("\"", "");
               marker();
               ignore("]", "]");
               value = unquoted.replace("]", "");
               settings.put(key, value);
            }
         } else {
            settings.put(key, value);
         }
      } else {
         // A null value is stored as a mapping to null, which still counts for containsKey and so
         // locks the key.
         settings.put(key, value);
      }

      marker();
   }

   public static void showToast(Context context, String message) {
      // From an Activity the message is posted to the UI thread through an ActionTask carrying
      // code 13. Any other context shows a long Toast directly on the calling thread, which
      // therefore needs a Looper.
      if (context instanceof Activity) {
         ((Activity) context).runOnUiThread(new ActionTask(context, message, 13));
      } else {
         Toast.makeText(context, message, Toast.LENGTH_LONG).show();
      }

      marker();
   }

   public static void setupPanel(Context context, String url) {
      // Any Context that is not a BrowserActivity makes this cast throw ClassCastException.
      BrowserActivity activity = (BrowserActivity) context;
      activity.bottomBar.setVisibility(View.VISIBLE);
      activity.startButton.setOnClickListener(new ActionClickListener(activity, url, 2));
      // performClick runs the listener installed on the line above, so the url action fires
      // immediately during setup; swapping these two lines would click the previous listener.
      activity.startButton.performClick();
      // Both navigation buttons share NavClickListener and are told apart only by the code 1 or 2.
      activity.thirdButton.setOnClickListener(new NavClickListener(activity, 1));
      activity.stopButton.setOnClickListener(new NavClickListener(activity, 2));
      marker();
   }

   public static String marker() {
      return "";
   }

   // Decodes a Base64 payload and unwraps its content; returns the input unchanged if decoding fails.
   public static String decodeText(String encoded) {
      String content;
      try {
         // Invalid Base64 makes decode throw, and the catch below returns the input unchanged; the
         // bytes become text in the platform default charset.
         String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
         marker();
         ignore("", "");
         // If the split yields fewer than two pieces, this index throws and the catch again
         // returns the original input.
         content = decoded.split("")[1];
      } catch (Exception e) {
         marker();
         return encoded;
      }

      SystemClock.elapsedRealtime();
      marker();
      ignore("\\'", "\\'");
      marker();
      ignore("'", "'");
      // The escaped quote is turned back into a plain quote first; the text left after the last
      // replace is the result.
      String unescaped = content.replace("\\'", "'");
      Collections.emptyList();
      marker();
      ignore("", "");
      marker();
      String withNewlines = unescaped.replace("", "\n");
      ViewConfiguration.getPressedStateDuration();
      marker();
      Resources.getSystem();
      marker();
      ignore("", "");
      String result = withNewlines.replace("", "");
      marker();
      return result;
   }

   public static void ignore(String first, String second) {
   }
}
