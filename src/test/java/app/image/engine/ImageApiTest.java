package app.image.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import app.image.ImageApi;
import app.image.listener.FileListener;
import app.image.listener.ImageListener;
import com.fc.tjlib.base.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * Uses a local stub server for the pictures; stopping it within a test proves a load came from the
 * disk cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageApiTest {

    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        ImageApi.init(new ImageConfig.Builder(context).build());
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until done, for at most 5 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit; the loop just ends, so a timeout shows as the
        // next assertion failing.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Loads post their results to the main looper, which Robolectric runs only when idled.
            ShadowLooper.idleMainLooper();
        }
    }

    private static Bitmap shown(ImageView view) {
        // Null until a load sets a drawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void loadsIntoViewThenFromDiskCacheWithServerGone() throws Exception {
        String url = server.fileUrl("pic.png");
        ImageView first = new ImageView(context);
        ImageApi.loadImage(url, first, null);
        waitFor(() -> shown(first) != null);
        // The stub picture is 64 by 48 pixels.
        assertEquals(64, shown(first).getWidth());
        assertTrue(ImageApi.isDiskCached(url));

        // With the server gone, the second load can only come from the disk cache.
        server.stop();
        new MemoryCache(); // its caches are static: a new one starts them empty
        ImageView second = new ImageView(context);
        ImageApi.loadImage(url, second, null);
        waitFor(() -> shown(second) != null);
        assertEquals(48, shown(second).getHeight());
    }

    @Test
    public void sizedLoadSamplesDownAndRotates() throws Exception {
        ImageView view = new ImageView(context);
        // Sampling to 32 halves 64 by 48 to 32 by 24; the 90 degree turn swaps it to 24 by 32.
        ImageApi.loadImageSized(server.fileUrl("pic.png"), view, 32, 90, null);
        waitFor(() -> shown(view) != null);
        assertEquals(24, shown(view).getWidth());
        assertEquals(32, shown(view).getHeight());
    }

    @Test
    public void missingPictureIsReportedAsFailure() throws Exception {
        String[] reason = new String[1];
        // With no view, only the listener learns the result.
        ImageApi.loadImage(server.fileUrl("missing.png"), null, new ImageListener() {
            @Override
            public void onLoaded(String uri, View view, Bitmap bitmap) {
                reason[0] = "loaded";
            }

            @Override
            public void onFailed(String uri, View view, String why) {
                reason[0] = why;
            }
        });
        waitFor(() -> reason[0] != null);
        // The reason must name the HTTP status; passing it as the message shows it if the check
        // fails.
        assertTrue(reason[0], reason[0].contains("HTTP 404"));
    }

    @Test
    public void loadFileSavesIntoCacheDirAndGivesItsPath() throws Exception {
        String url = server.fileUrl("pic.png");
        String[] path = new String[1];
        ImageApi.loadFileWithListener(url, "", null, new FileListener() {
            @Override
            public void onLoaded(String u, View view, String filePath) {
                path[0] = filePath;
            }

            @Override
            public void onFailed(String u, View view, String reason) {
                path[0] = "failed: " + reason;
            }
        });
        waitFor(() -> path[0] != null);
        assertEquals(ImageApi.getCacheFile(url).getAbsolutePath(), path[0]);
        // The file lies directly in the cache folder.
        assertEquals(ImageApi.getCacheDir(), Paths.get(path[0]).getParent().toString());
        try (InputStream pic = getClass().getResourceAsStream("/stubdata/files/pic.png")) {
            // Byte for byte the served file, so nothing is re-encoded on the way.
            assertArrayEquals(pic.readAllBytes(), Files.readAllBytes(Paths.get(path[0])));
        }
    }
}
