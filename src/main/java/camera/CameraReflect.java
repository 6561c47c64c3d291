/*
 * Runs once when the class loads: it fetches the binder of the "hardware" system service through
 * the hidden ServiceManager class, converts it with IHardwareService.Stub.asInterface, and keeps
 * that service and its setFlashlightEnabled(boolean) method. Any exception on the way is
 * swallowed. invoke calls a given method reflectively and turns every exception into a null
 * result.
 */
package camera;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * The flashlight switch of the platform's hidden hardware service, reached by reflection;
 * target and method stay null where the platform has no such service.
 */
public final class CameraReflect {

    public static Object target;
    public static Method method;

    static {
        try {
            final Object binder = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "hardware");
            final Object service = Class.forName("android.os.IHardwareService$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
            // The method is found before target is set, and assigning target cannot throw, so the
            // two are either both set or both null.
            method = service.getClass().getMethod("setFlashlightEnabled", boolean.class);
            target = service;
        } catch (final Exception ignored) {
        }
    }

    /**
     * A null return can't be told apart from a call that succeeded on a method returning null or
     * void.
     */
    public static Object invoke(final Method method, final Object target, final Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (final Exception ignored) {
            return null;
        }
    }
}
