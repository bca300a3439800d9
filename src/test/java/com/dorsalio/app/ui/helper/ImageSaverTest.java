package com.dorsalio.app.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import com.dorsalio.app.one.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {

    @Test
    public void picturesFromAnAddressAndADataUriGoToTheGallery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // Inserts get ids 1 and then 2, so the streams registered for those ids catch the first
        // (PNG) and the second (JPEG) picture.
        resolver.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), jpeg);
        ImageSaver saver = new ImageSaver(context);

        StubServer server = StubServer.start();
        saver.loadImage(server.fileUrl("pic.png"));
        // Saving runs off the main thread and ends with a toast, so the toast count marks each
        // save as done.
        Await.until(() -> ShadowToast.shownToastCount() == 1);
        // This test is no StandInCase, so it starts and stops the server itself; the second
        // picture comes from a data URI and needs none.
        server.stop();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        saver.loadImage("data:image/jpeg;base64," + Base64.encodeToString(picture.toByteArray(), Base64.NO_WRAP));
        Await.until(() -> ShadowToast.shownToastCount() == 2);

        assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());
        ContentValues first = resolver.getInsertStatements().get(0).getContentValues();
        ContentValues second = resolver.getInsertStatements().get(1).getContentValues();
        assertTrue(first.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".png"));
        assertEquals("image/PNG", first.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", first.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/JPEG", second.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // 64 is the width of the server's pic.png, and 20 that of the made JPEG, so each stream
        // holds its own picture.
        assertEquals(64, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getWidth());
        assertEquals(20, BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()).getWidth());
    }
}
