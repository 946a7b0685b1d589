/*
 * Stand-in for pub.devrel.easypermissions.AfterPermissionGranted of EasyPermissions. Only 3.0.0
 * of that library is served, and it is built on AndroidX, which cannot share the app with support
 * library 28. Marks a no-argument method that EasyPermissions.onRequestPermissionsResult runs once
 * every permission asked for with that request code is granted.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {

    /** The request code of the permission request. */
    int value();
}
