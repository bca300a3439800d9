package com.dorsalio.app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Base64;

import app.network.StringCodec;
import app.util.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private String collect(boolean encrypted) {
        String[] info = new String[1];
        // info[0] is read right after collect returns, so the listener must be called before
        // collect returns.
        new DeviceInfoCollector(activity, (status, deviceInfo) -> info[0] = deviceInfo).collect(encrypted);
        return info[0];
    }

    @Test
    public void deviceInfoPlainAndEncodedCarriesTheOaidStateOfADeviceWithoutOaid() throws Exception {
        JSONObject plain = new JSONObject(collect(false));
        assertEquals(activity.getPackageName(), plain.getString("platform"));
        assertEquals("", plain.getString("oaid"));
        assertEquals("0", plain.getString("oaidSupport"));
        // the MSA SDK (preference oaidGetSdkType 1, the default) gives its "device not supported" code
        assertEquals("-1008612", plain.getString("oaidStatus"));
        assertEquals(-1008612, plain.getInt("id_state"));

        String encoded = collect(true);
        // The encoded form is the plain JSON as UTF-8, then Base64, then StringCodec.
        assertEquals(plain.toString(), new String(Base64.decode(StringCodec.decode(encoded), Base64.NO_WRAP), "UTF-8"));

        // the other OAID helper maps "device not supported" to 0
        PreferenceStore.getInstance().putInt("oaidGetSdkType", 2);
        assertEquals("0", new JSONObject(collect(false)).getString("oaidStatus"));
    }
}
