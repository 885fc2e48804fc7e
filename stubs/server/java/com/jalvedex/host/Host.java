/*
 * The host's part, not the app's: Robolectric stands in for the device. This turns off the
 * platform's SDK-sandbox check that Robolectric can't serve (so ActivityGroup can start its
 * child activities), drives the paused main looper, and reads what dialogs show.
 */
package com.jalvedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

public final class Host {
    /** Turns off the platform flag that makes LocalActivityManager fail under Robolectric. */
    public static void prepare() {
        try {
            Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
            Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags },
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType() == int.class ? 0 : "FeatureFlags(off)");
            ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper's due work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the time is up; answers the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A dialog's title, or "" when it has none. */
    public static String title(Dialog dialog) {
        Object text = field(alert(dialog), "mTitle");
        return text == null ? "" : text.toString();
    }

    /** A dialog's message (a progress dialog keeps its own), or "" when it has none. */
    public static String message(Dialog dialog) {
        Object text = field(dialog, "mMessage");
        if (text == null)
            text = field(alert(dialog), "mMessage");
        return text == null ? "" : text.toString();
    }

    private static Object alert(Dialog dialog) {
        return field(dialog, "mAlert");
    }

    private static Object field(Object o, String name) {
        try {
            return o == null ? null : ReflectionHelpers.getField(o, name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Host() {}
}
