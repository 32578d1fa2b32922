package ch.srf.android.core.helper;

import android.os.Build;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;

/**
 * Checks runtime permissions against the helper's activity and asks for the missing ones in a
 * single request.
 */
public class PermissionHelper extends AbstractHelper {

    private String[] permissions;

    public PermissionHelper(String[] permissions) {
        this.permissions = permissions;
    }

    public boolean check() {
        // Uses 0 as the request code.
        return check(0);
    }

    public boolean check(int requestCode) {
        // Below API 23 (M), permissions are granted at install time, so the method returns true
        // without checking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissionsList = new ArrayList<>();
            for (int i=0; i<permissions.length; i++) {
                // Only permissions that are not granted are collected. For example, with CAMERA
                // granted, [CAMERA, RECORD_AUDIO] leads to a request for [RECORD_AUDIO] alone.
                if (PermissionChecker.checkCallingOrSelfPermission(getActivity(), permissions[i]) != PermissionChecker.PERMISSION_GRANTED) {
                    permissionsList.add(permissions[i]);
                }
            }
            if(permissionsList.size() > 0) {
                getActivity().overridePendingTransition(0, 0);
                getActivity().requestPermissions(permissionsList.toArray(new String[0]), requestCode);
                // false means a request is now pending. The outcome reaches the activity's
                // onRequestPermissionsResult with the same requestCode.
                return false;
            }
        }
        return true;
    }

}
