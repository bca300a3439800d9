package com.dorsalio.app.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.image.ImageApi;

import com.airbnb.lottie.LottieAnimationView;
import com.dorsalio.app.model.tagLoginInfor;
import com.dorsalio.app.one.AppHost;
import com.dorsalio.app.one.Await;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.view.ViewWelcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeUtilsTest {

    @Before
    public void newProcess() throws Exception {
        // Each test starts in a fresh process, so no state from an earlier test is carried over.
        AppHost.newProcess();
    }

    private static tagLoginInfor.WelcomeConfig config(int id, long begin, long end, String... pics) {
        tagLoginInfor.WelcomeConfig config = new tagLoginInfor.WelcomeConfig();
        config.id = id;
        config.begintime = begin;
        config.endtime = end;
        // A stay of 3 makes the remaining time just after show fall between 2000 and 3000 ms.
        config.stay = 3;
        config.pic = pics;
        return config;
    }

    private static Bitmap shown(LottieAnimationView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void theConfigOfTheHourShowsItsPicturesInTurnForItsStay() throws Exception {
        StubServer server = StubServer.start();
        String old = server.fileUrl("pic.png?old");
        String first = server.fileUrl("pic.png?first");
        String second = server.fileUrl("pic.png?second");
        // The begin and end times are in seconds.
        long now = System.currentTimeMillis() / 1000;
        // Config 1 ended 100 s ago, and config 2 spans now, so only config 2 applies.
        WelcomeUtils.saveWelcomeConfig(Arrays.asList(config(1, now - 200, now - 100, old), config(2, now - 100, now + 100, first, second)));
        Await.until(() -> ImageApi.isCached(old) && ImageApi.isCached(first) && ImageApi.isCached(second));
        // With the server stopped, the welcome screen can show only what is cached.
        server.stop();

        ViewWelcome welcome = new ViewWelcome(RuntimeEnvironment.getApplication(), null);
        LottieAnimationView lottie = welcome.findViewById(R.id.lottieView);
        welcome.show();
        // assertSame requires the very bitmap held in the cache.
        assertSame(ImageApi.getCachedBitmap(first), shown(lottie));
        long left = WelcomeUtils.getRemainingMillis();
        assertTrue(left > 2000 && left <= 3000);

        // A second show moves on to the config's next picture.
        welcome.show();
        assertSame(ImageApi.getCachedBitmap(second), shown(lottie));
    }

    @Test
    public void aConfigOfTheHourWithoutPicturesGivesWayToTheNext() throws Exception {
        StubServer server = StubServer.start();
        String next = server.fileUrl("pic.png?next");
        long now = System.currentTimeMillis() / 1000;
        // The (String[]) cast passes null as the array itself, not as an array holding one null.
        WelcomeUtils.saveWelcomeConfig(Arrays.asList(config(3, now - 100, now + 100, (String[]) null), config(4, now - 100, now + 100, next)));
        Await.until(() -> ImageApi.isCached(next));
        server.stop();

        ViewWelcome welcome = new ViewWelcome(RuntimeEnvironment.getApplication(), null);
        welcome.show();
        assertSame(ImageApi.getCachedBitmap(next), shown(welcome.findViewById(R.id.lottieView)));
    }
}
