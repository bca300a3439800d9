package c.b.a.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * Callbacks are recorded in order, so each test checks exactly which callbacks fired and how
     * many times.
     */
    private final List<String> events = new ArrayList<>();
    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted() {
            events.add("granted");
        }

        @Override
        public void onDenied(List<String> denied, boolean hasFinallyDenied) {
            events.add("denied " + denied + " " + hasFinallyDenied);
        }
    };

    @Test
    public void heldPermissionsAreGrantedAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Everything asked for is already held, so nothing is requested and onGranted must fire at
        // once, with no looper idling.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, callback);
        assertEquals(List.of("granted"), events);
    }

    @Test
    public void onlyMissingOnesAreAskedAndADenialIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionHelper.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE}, callback);
        // The request fragment is added through the fragment manager, so it can only be found once
        // the main looper has run.
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(Activity.class.getName());
        List<String> asked = fragment.getArguments().getStringArrayList("request_permissions");
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), asked);
        // No dialog shows here, so the test hands the fragment the result itself: one denied grant
        // for the one permission it asked.
        fragment.onRequestPermissionsResult(110, asked.toArray(new String[0]), new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // The expected text is the denied list followed by the hasFinallyDenied flag.
        assertEquals(List.of("denied [" + Manifest.permission.READ_PHONE_STATE + "] true"), events);
        // Once it has reported, the fragment must have removed itself.
        assertTrue(activity.getFragmentManager().findFragmentByTag(Activity.class.getName()) == null);
    }
}
