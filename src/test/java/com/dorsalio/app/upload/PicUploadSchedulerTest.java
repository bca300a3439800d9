package com.dorsalio.app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsalio.app.one.Await;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PicUploadSchedulerTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Collects what the listener gets. */
    static class Result implements UploadListener {
        /**
         * A success sets payload, and a failure sets code and text. upload() waits for whichever
         * comes first.
         */
        Object payload;
        int code;
        String text;

        @Override
        public void onResult(int id, int position, int intData) {
        }

        @Override
        public void onResultWithText(int id, int position, int code, String text) {
            this.code = code;
            this.text = text;
        }

        @Override
        public void onResultWithPayload(int id, int position, Object payload) {
            this.payload = payload;
        }
    }

    private static Result upload(String url, String... paths) {
        Map<String, Object> params = new HashMap<>();
        // IDTask 7 and IDJT 3 make the server folder "7_3", which is read below.
        params.put("IDTask", "7");
        params.put("IDJT", "3");
        Result result = new Result();
        PicUploadScheduler.getInstance().upload(params, new ArrayList<>(Arrays.asList(paths)), url, 0, 2, result);
        Await.until(() -> result.payload != null || result.text != null);
        return result;
    }

    @Test
    public void aPictureIsSavedByTheServerAndItsReplyReachesTheListener() throws Exception {
        File picture = File.createTempFile("shot", ".jpg");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 0, 1, 2, (byte) 0x80, '\r', '\n', (byte) 0xff, (byte) 0xd9};
        Files.write(picture.toPath(), bytes);
        // a missing file is skipped, and the next part keeps its number
        Result result = upload(server.url() + "/android/appTaskJtUpload", "/no/such/file.jpg", picture.getPath());
        assertEquals("已收到1张截图，等待审核", ((JSONObject) result.payload).getString("Content"));
        // The part is named "1-userfile2" because the missing first path still used up number 1.
        assertArrayEquals(bytes, Files.readAllBytes(new File(server.uploadDir, "7_3/1-userfile2").toPath()));
        assertEquals(1, (int) server.uploads.get("7_3"));
    }

    @Test
    public void aRefusedUploadAndAnUnreachableServerReachTheListener() {
        Result refused = upload(server.url() + "/android/appTaskJtUpload", "/no/such/file.jpg");
        // Code 1 is a refusal from the server, and its reply text is passed on.
        assertEquals(1, refused.code);
        assertTrue(refused.text.contains("\"flag\":0"));

        // Nothing listens on port 1, so the connection fails.
        Result unreachable = upload("http://127.0.0.1:1/android/appTaskJtUpload", "/no/such/file.jpg");
        // Code 2 with text "0" reports a failed connection.
        assertEquals(2, unreachable.code);
        assertEquals("0", unreachable.text);
    }
}
