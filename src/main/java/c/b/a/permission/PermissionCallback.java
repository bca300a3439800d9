/*
 * Reports a permission request's outcome: onGranted, or onDenied with the denied names and a
 * final-denial flag.
 */
package c.b.a.permission;

import java.util.List;

/**
 * Permission
 */
public interface PermissionCallback {

    void onGranted();

    void onDenied(List<String> deniedPermissions, boolean hasFinallyDenied);

}
