/*
 * Headless Fragment that asks the system for runtime permissions and reports the result to a
 * PermissionCallback. newInstance stores the names and request code 110 in the arguments;
 * request() keeps the callback and adds the fragment to the Activity, after which
 * onActivityCreated shows the system prompt. onRequestPermissionsResult sorts the results, calls
 * the callback and removes the fragment.
 */
package c.b.a.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Permission
 */
public final class PermissionFragment extends Fragment {

    private ArrayList<String> permissions;
    /**
     * Held only in memory, so a fragment the system recreates has a null callback and its result
     * is ignored.
     */
    private PermissionCallback callback;

    public static PermissionFragment newInstance(ArrayList<String> permissions) {

        PermissionFragment fragment = new PermissionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("request_code", 110);
        bundle.putStringArrayList("request_permissions",permissions);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        permissions = getArguments().getStringArrayList("request_permissions");
        // Requests only on API 23+ with a non-empty list; otherwise no prompt appears and no
        // result callback comes.
        if (permissions!=null&&permissions.size()!=0&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermissions(permissions.toArray(new String[permissions.size()]),getArguments().getInt("request_code"));
        }
    }

    public void request(Activity activity,PermissionCallback callback) {
        this.callback = callback;
        // The Activity's class name is used as the fragment tag.
        activity.getFragmentManager().beginTransaction().add(this,activity.getClass().getName()).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (callback == null){
            return;
        }
        if (requestCode == 110) {
            // An empty results array is reported as every requested permission denied, with the
            // final flag set.
            if (permissions.length > 0){
                ArrayList<String> permissionsDenied = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++){
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                        permissionsDenied.add(permissions[i]);
                    }
                }

                // Only the first denied permission decides the flag: if the system would show a
                // rationale for it, the denial is not final. E.g. denied [CAMERA, RECORD_AUDIO]
                // with a rationale for CAMERA gives onDenied(list, false).
                if (permissionsDenied.size()>0){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(permissionsDenied.get(0))) {
                            callback.onDenied(permissionsDenied,false);
                        } else {
                            callback.onDenied(permissionsDenied,true);
                        }
                    }
                }else {
                    callback.onGranted();
                }
            }else {
                callback.onDenied(this.permissions,true);
            }
        }

        // Removes itself after any result that reaches this line, whatever the request code, so
        // each fragment serves one request.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
