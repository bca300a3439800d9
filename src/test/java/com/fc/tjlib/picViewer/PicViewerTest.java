package com.fc.tjlib.picViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageApi;
import app.image.engine.ImageConfig;
import com.dorsalio.app.one.R;
import com.fc.tjlib.base.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PicViewerTest {

    @Test
    public void showsPicturesOverTheActivityAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(activity);
        ImageApi.init(new ImageConfig.Builder(activity).build());
        StubServer server = StubServer.start();
        List<PicInfo> pics = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            PicInfo pic = new PicInfo();
            pic.url = server.fileUrl("pic.png");
            pic.width = 64;
            pic.height = 48;
            pics.add(pic);
        }

        // Two pictures, opening at index 0, so the tip below reads "1/2".
        PicViewer viewer = new PicViewer(activity, pics, 0, 720, 1280);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The viewer puts itself on top of the activity, as the last child of its content view.
        assertSame(viewer, content.getChildAt(content.getChildCount() - 1));
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.tip)).getText().toString());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // lays the pager's pages out
        ImageView pic = viewer.findViewById(R.id.pic);
        // The picture comes over a real socket off the main thread: up to 250 rounds of 20 ms (5
        // s), each idling the main looper so posted results run.
        for (int i = 0; i < 250 && pic.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Stopped before the asserts, so a failing one leaves no server running.
        server.stop();
        assertNotNull(pic.getDrawable());
        assertEquals(View.GONE, viewer.findViewById(R.id.loading).getVisibility());

        assertTrue(viewer.dismiss());
        // Lets what dismiss posted run before the visibility check; a second dismiss then gives
        // false.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, viewer.getVisibility());
        assertFalse(viewer.dismiss());
    }
}
