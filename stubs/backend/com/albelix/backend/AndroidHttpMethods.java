package com.albelix.backend;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

/**
 * The host's part for Volley's PATCH requests: on Android, HttpURLConnection sends PATCH (the app's
 * Legend calls use it), while the JVM's refuses any method outside its fixed list ("Invalid HTTP
 * method: PATCH"). The app runs here on the JVM's, so this puts PATCH in that list in place of
 * TRACE, which the app never sends. The list is a private static array of java.net, reached
 * through sun.misc.Unsafe (the module jdk.unsupported opens it to everyone).
 */
final class AndroidHttpMethods {

    private static boolean done;

    private AndroidHttpMethods() {
    }

    static synchronized void allowPatch() {
        if (done) {
            return;
        }
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, methods);
            long offset = (Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, methods);
            Method getObject = unsafeClass.getMethod("getObject", Object.class, long.class);
            String[] names = (String[]) getObject.invoke(unsafe, base, offset);
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals("PATCH")) {
                    done = true;
                    return;
                }
            }
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals("TRACE")) {
                    names[i] = "PATCH";
                    done = true;
                    return;
                }
            }
            throw new IllegalStateException("HttpURLConnection has no TRACE to replace");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot let HttpURLConnection send PATCH", e);
        }
    }
}
