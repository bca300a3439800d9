package com.dorsalio.app.ui.crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;

import com.dorsalio.app.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImgCutActivityTest {

    /** Starts the crop screen on a width x height picture as FileChooser does, presses the buttons and returns the cut. */
    private static Bitmap crop(int width, int height, int output, int... buttons) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "source.png");
        File target = new File(dir, "cut.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgCutActivity.class)
                .putExtra("outputX", output).putExtra("outputY", output)
                .putExtra("resdata", Uri.fromFile(source)).putExtra("output", Uri.fromFile(target));
        ImgCutActivity activity = Robolectric.buildActivity(ImgCutActivity.class, intent).setup().get();
        for (int button : buttons) {
            // the crop frame is laid out when the screen is drawn, which the host does not do by itself
            activity.findViewById(R.id.myCanvas).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            activity.findViewById(button).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(target), shadowOf(activity).getResultIntent().getData());
        return BitmapFactory.decodeFile(target.getPath());
    }

    @Test
    public void theCutIsTheMiddleSquareWrittenToTheOutput() throws Exception {
        Bitmap cut = crop(300, 200, 100, R.id.cutEnsure);
        assertEquals(200, cut.getWidth());
        assertEquals(200, cut.getHeight());
    }

    @Test
    public void eachRotateTapTurnsAQuarter() throws Exception {
        Bitmap cut = crop(200, 100, 200, R.id.cutRotate, R.id.cutRotate, R.id.cutEnsure);
        assertEquals(200, cut.getWidth());
        assertEquals(100, cut.getHeight());
    }
}
