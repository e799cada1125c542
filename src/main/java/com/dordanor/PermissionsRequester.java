package com.dordanor;

/**
 * Asks BaseActivity.requestPermissionsIfNeeded for permissions and hears the outcome. The flag is true
 * when the system asked the user, false when everything was granted already.
 */
public interface PermissionsRequester {
    String[] requiredPermissions();

    void onGrantedPermissions(boolean requested);

    void onDeniedPermissions(boolean requested);
}
