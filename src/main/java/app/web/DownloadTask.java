/*
 * Saves the base64 payload of a data URL as a file in a storage folder, then tells the user the
 * saved path and opens the file. run first resolves its working strings by passing decodeSegment
 * output through StringDecoder.decodeString. It then checks that a given file name stays inside
 * the storage folder and requests permissions. Once BrowserActivity confirms storage access, it
 * derives a name from the MIME type when none was given, writes the payload through
 * AppConfig.writeBase64ToFile, and may rename the file by its detected type. Failed checks and
 * exceptions thrown while saving end in a message dialog instead of propagating.
 */
package app.web;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcel;
import android.util.Base64;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.R;

import app.bootstrap.BrowserActivity;
import app.bootstrap.StringDecoder;

import app.permission.ActivityUtils;
import app.filetype.FileExtensions;
import app.files.FileUtils;
import app.dialog.DialogUtils;
import app.config.AppConfig;

public final class DownloadTask implements Runnable {
  /**
   * Used for dialogs and strings, and cast to Activity and BrowserActivity inside run's try block,
   * so a Context of any other kind makes the cast throw and run shows the load error message.
   */
  public final Context context;
  /**
   * Expected in the form "data:<mime>;...,<payload>": run reads the MIME type between the colon
   * and the first semicolon, and writes only the text after the first comma.
   */
  public final String dataUrl;
  /**
   * An empty name makes run build one from the MIME type. Any other name is appended to
   * storagePath and must pass isInsideFolder.
   */
  public final String fileName;
  /**
   * Selects the switch branch in run. Case 0 and the default branch carry out the same steps.
   */
  public final int mode;

  /**
   * Creates a new task for saving data from a data URL to a file.
   * @param context The activity that requested the download.
   * @param fileName The file name to save as, or empty to derive one from the MIME type.
   * @param dataUrl The data URL holding the file content.
   * @param mode The task variant.
   */
  public DownloadTask(Context context, String fileName, String dataUrl, int mode) {
    this.mode = mode;
    this.context = context;
    this.fileName = fileName;
    this.dataUrl = dataUrl;
    emptyString();
  }

  // No-op
  public static void ignoreArgs(String first, String second) {}

  public static String emptyString() {
    return "";
  }

  /**
   * Compares canonical paths so that ".." segments and links are resolved first. With base "/a/b"
   * and path "/a/b/../c/x", the canonical form is "/a/c/x", which does not start with "/a/b/", so
   * the result is false. The trailing separator stops "/a/bc/x" from matching base "/a/b".
   */
  private static boolean isInsideFolder(String base, String path) throws IOException {
    String basePath = new File(base).getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return new File(path).getCanonicalPath().startsWith(prefix);
  }

  /**
   * Base64-decodes the input, keeps the second piece of the split, then applies the replacements
   * in turn. Any exception, including a split with no second piece, returns the input unchanged.
   */
  public static String decodeSegment(String encoded) {
    String part;
    try {
      ViewConfiguration.getPressedStateDuration();
      // Decode the base64 string
      byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
      // Convert bytes to string
      String decodedString = new String(decodedBytes);
      emptyString();
      VelocityTracker.obtain();
      String[] parts = decodedString.split("");
      Runtime.getRuntime();
      // Keep the second part of the split string (index 1)
      part = parts[1];
    } catch (Exception e) {
      // If decoding fails, return the original input
      emptyString();
      return encoded;
    }
    Thread.yield();
    emptyString();
    ignoreArgs("\\'", "\\'");
    emptyString();
    ignoreArgs("'", "'");
    String unquoted = part.replace("\\'", "'");
    System.nanoTime();
    emptyString();
    ignoreArgs("", "");
    emptyString();
    Resources.getSystem();
    String withLineBreaks = unquoted.replace("", "\n");
    Collections.emptyList();
    emptyString();
    Calendar.getInstance();
    emptyString();
    ignoreArgs("", "");
    String result = withLineBreaks.replace("", "");
    TimeUnit.values();
    emptyString();
    return result;
  }

  @Override
  public final void run() {
    emptyString();
    // Resolved strings and their roles: charset supplies random name characters, filePrefix starts
    // generated names, storagePath is the target folder, permission0 and permission1 are requested
    // together, and the remaining strings are messages for the dialogs.
    String charset = StringDecoder.decodeString(decodeSegment(""));
    emptyString();
    ignoreArgs("", "");
    String filePrefix = StringDecoder.decodeString(decodeSegment(""));
    int modeCopy = mode;
    emptyString();
    ignoreArgs("", "");
    String storagePath = StringDecoder.decodeString(decodeSegment(""));
    emptyString();
    ignoreArgs("", "");
    String errorMsg = StringDecoder.decodeString(decodeSegment(""));
    emptyString();
    ignoreArgs("", "");
    String downloadDirPath = StringDecoder.decodeString(decodeSegment(""));
    emptyString();
    ignoreArgs(":", ":");
    emptyString();
    Runtime.getRuntime();
    String baseDataUrl = dataUrl;
    emptyString();
    Calendar.getInstance();
    emptyString();
    ignoreArgs("", "");
    String errorExt = StringDecoder.decodeString(decodeSegment(""));
    emptyString();
    VelocityTracker.obtain();
    String permission0 = StringDecoder.decodeString(decodeSegment(""));
    emptyString();
    String suggestedFileName = fileName;
    emptyString();
    ignoreArgs("", "");
    String errorLoadMsg = StringDecoder.decodeString(decodeSegment(""));
    Context activityContext = context;
    emptyString();
    ignoreArgs("", "");
    String permission1 = StringDecoder.decodeString(decodeSegment(""));
    emptyString();
    TimeUnit.values();
    emptyString();
    Parcel.obtain();
    String tempSuffix = StringDecoder.decodeString(decodeSegment(""));

    switch (modeCopy) {
      case 0: {
        save: {
          try {
            // Rejects a supplied name that would resolve outside storagePath once joined to it,
            // for example one containing "../". The check is skipped for an empty name, because a
            // generated name contains no path parts.
            if (!suggestedFileName.equals("")
                && !isInsideFolder(storagePath, storagePath + suggestedFileName)) {
              DialogUtils.showMessage(activityContext, errorLoadMsg);
              break save;
            }
            // Above API 21, a missing permission1 triggers a request for both permissions. The
            // save still depends only on the checkStoragePermission result below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                && ActivityUtils.checkPermission(activityContext, permission1) != PackageManager.PERMISSION_GRANTED) {
              ActivityUtils.requestPermissions(
                  (Activity) activityContext,
                  new String[] {permission0, permission1});
            }
            // If storage access is not confirmed, nothing is written and no message is shown.
            if (((BrowserActivity) activityContext).checkStoragePermission()) {
              if (suggestedFileName.equals("")) {
                // Derive the file name from the MIME type of the data URL
                String mimeType = baseDataUrl.substring(0, baseDataUrl.indexOf(";"))
                    .substring(baseDataUrl.indexOf(":") + 1);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension == null) {
                  DialogUtils.showMessage(activityContext, errorExt);
                  break save;
                }
                StringBuilder sb = new StringBuilder();
                Random randomizer = new Random();
                StringBuilder randomID = new StringBuilder(4);
                // Builds four characters, each drawn from an index between 0 and 35, so charset
                // must hold at least 36 characters. The resulting name is filePrefix, then the
                // four characters, then "." and the extension.
                for (int i = 0; i < 4; i++) {
                  randomID.append(charset.charAt(randomizer.nextInt(36)));
                }
                suggestedFileName = sb.append(filePrefix + randomID)
                    .append(".").append(extension).toString();
              }
              // A name without a dot is treated as having no extension and is not saved.
              if (suggestedFileName.contains(".")) {
                if (baseDataUrl.contains(",")) {
                  // OutOfMemoryError is an Error, not an Exception, so the outer catch would miss
                  // it. It is caught here to show its own message. For "data:x;base64,AAAA", the
                  // text kept is "AAAA".
                  try {
                    baseDataUrl = baseDataUrl.substring(baseDataUrl.indexOf(",") + 1);
                  } catch (OutOfMemoryError ignored) {
                    DialogUtils.showMessage(activityContext, errorMsg);
                    break save;
                  }
                }
                File downloadDir = new File(downloadDirPath);
                // mkdirs also creates any missing parent folders. Its result is not checked, and a
                // failed write surfaces later as an exception.
                if (!downloadDir.exists()) {
                  downloadDir.mkdirs();
                }
                // build file path
                String filePath = storagePath + suggestedFileName;
                // decode the base64 data and write it to the file
                AppConfig.writeBase64ToFile(baseDataUrl, filePath);
                // A name ending in tempSuffix has that suffix replaced by the extension
                // FileExtensions detects from the written bytes. filePath is updated so that the
                // message and openFile use the renamed file.
                if (filePath.endsWith(tempSuffix)) {
                  new FileExtensions(activityContext);
                  String targetFile = filePath.replace(tempSuffix, "." + FileExtensions.detectExtension(new File(filePath)));
                  new File(filePath).renameTo(new File(targetFile));
                  filePath = targetFile;
                }
                // inform user of download status
                DialogUtils.showMessage(activityContext, String.format(activityContext.getString(R.string.d8nl), filePath));
                // Hands the saved file to FileUtils.openFile after the dialog with the saved path
                // has been shown.
                FileUtils.openFile(activityContext, new File(filePath));
              } else {
                DialogUtils.showMessage(activityContext, errorExt);
              }
            }
          } catch (Exception e) {
            // Covers path, parse, cast and write exceptions alike, so the user sees one load error
            // message whatever step failed.
            DialogUtils.showMessage(activityContext, errorLoadMsg);
          }
        }
        emptyString();
        return;
      }
      default: {
        save: {
          try {
            // Repeats the path-containment check from case 0 for every other mode value.
            if (!suggestedFileName.equals("")
                && !isInsideFolder(storagePath, storagePath + suggestedFileName)) {
              DialogUtils.showMessage(activityContext, errorLoadMsg);
              break save;
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                && ActivityUtils.checkPermission(activityContext, permission1) != PackageManager.PERMISSION_GRANTED) {
              ActivityUtils.requestPermissions(
                  (Activity) activityContext,
                  new String[] {permission0, permission1});
            }
            if (((BrowserActivity) activityContext).checkStoragePermission()) {
              if (suggestedFileName.equals("")) {
                // Derive the file name from the MIME type of the data URL
                String mimeType = baseDataUrl.substring(0, baseDataUrl.indexOf(";"))
                    .substring(baseDataUrl.indexOf(":") + 1);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension == null) {
                  DialogUtils.showMessage(activityContext, errorExt);
                  break save;
                }
                StringBuilder sb = new StringBuilder();
                Random randomizer = new Random();
                StringBuilder randomID = new StringBuilder(4);
                for (int i = 0; i < 4; i++) {
                  randomID.append(charset.charAt(randomizer.nextInt(36)));
                }
                suggestedFileName = sb.append(filePrefix + randomID)
                    .append(".").append(extension).toString();
              }
              if (suggestedFileName.contains(".")) {
                if (baseDataUrl.contains(",")) {
                  try {
                    // As in case 0, the payload after the first comma replaces the full URL before
                    // writing.
                    baseDataUrl = baseDataUrl.substring(baseDataUrl.indexOf(",") + 1);
                  } catch (OutOfMemoryError ignored) {
                    DialogUtils.showMessage(activityContext, errorMsg);
                    break save;
                  }
                }
                File downloadDir = new File(downloadDirPath);
                if (!downloadDir.exists()) {
                  downloadDir.mkdirs();
                }
                // build file path
                String filePath = storagePath + suggestedFileName;
                // decode the base64 data and write it to the file
                AppConfig.writeBase64ToFile(baseDataUrl, filePath);
                // As in case 0, the temporary suffix is swapped for the detected extension and the
                // file is renamed to match.
                if (filePath.endsWith(tempSuffix)) {
                  new FileExtensions(activityContext);
                  String targetFile = filePath.replace(tempSuffix, "." + FileExtensions.detectExtension(new File(filePath)));
                  new File(filePath).renameTo(new File(targetFile));
                  filePath = targetFile;
                }
                // inform user of download status
                DialogUtils.showMessage(activityContext, String.format(activityContext.getString(R.string.d8nl), filePath));
                FileUtils.openFile(activityContext, new File(filePath));
              } else {
                DialogUtils.showMessage(activityContext, errorExt);
              }
            }
          } catch (Exception e) {
            // Any exception in this branch also ends in the load error message, after which run
            // returns.
            DialogUtils.showMessage(activityContext, errorLoadMsg);
          }
        }
        emptyString();
        return;
      }
    }
  }
}
