/*
 * Sets up the application process: it keeps the application in a static field as a shared context
 * and initializes FileDownloader before any activity starts.
 */
package app.bootstrap;

import android.app.Application;
import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;

public class BootstrapApplication extends Application {
    public static Context instance;
    public static boolean sourceState;
    public static boolean customViewShown;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FileDownloader.setup(this);
    }
}
