package com.dorsalio.app.ui.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import com.dorsalio.app.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics keep real pixels, so the PNG and JPEG round trips and the colour checks below
 * work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgCutActivityTest {

    /**
     * Starts the crop screen on a width x height picture, black with its top-right quarter red, as FileChooser does;
     * drags the crop frame's bottom-right corner inwards by drag (0: none), presses the buttons and returns the cut.
     */
    private static Bitmap crop(int width, int height, int output, int drag, int... buttons) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "source.png");
        File target = new File(dir, "cut.jpg");
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red part runs from half the width to the right edge and from the top to half the
        // height: for 200 x 100, x 100..200 and y 0..50.
        new Canvas(picture).drawRect(width / 2, 0, width, height / 2, red);
        try (FileOutputStream out = new FileOutputStream(source)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgCutActivity.class)
                .putExtra("outputX", output).putExtra("outputY", output)
                .putExtra("resdata", Uri.fromFile(source)).putExtra("output", Uri.fromFile(target));
        ImgCutActivity activity = Robolectric.buildActivity(ImgCutActivity.class, intent).setup().get();
        Crop_Canvas canvas = activity.findViewById(R.id.myCanvas);
        if (drag > 0) {
            // Without this draw the frame has not been laid out and getCropRect has no corner to
            // grab.
            canvas.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            RectF frame = canvas.getCropRect();
            float x = frame.right;
            float y = frame.bottom;
            // The touch starts exactly on the frame's bottom-right corner and moves both
            // coordinates inwards by drag.
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - drag, y - drag, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x - drag, y - drag, 0));
        }
        for (int button : buttons) {
            // the crop frame is laid out when the screen is drawn, which the host does not do by itself
            canvas.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            activity.findViewById(button).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(target), shadowOf(activity).getResultIntent().getData());
        return BitmapFactory.decodeFile(target.getPath());
    }

    @Test
    public void theCutIsTheMiddleSquareWrittenToTheOutput() throws Exception {
        // A 300 x 200 picture gives a 200 x 200 cut: the largest middle square, its side the
        // shorter edge, not scaled down to the 100 asked for.
        Bitmap cut = crop(300, 200, 100, 0, R.id.cutEnsure);
        assertEquals(200, cut.getWidth());
        assertEquals(200, cut.getHeight());
    }

    @Test
    public void eachRotateTapTurnsAQuarter() throws Exception {
        // two taps turn the picture half round: its red top-right quarter comes to the bottom left, under the frame
        Bitmap cut = crop(200, 100, 200, 0, R.id.cutRotate, R.id.cutRotate, R.id.cutEnsure);
        // Turned half round, the 200 x 100 picture still gives a cut as wide as its shorter edge,
        // 100.
        assertEquals(100, cut.getWidth());
        int pixel = cut.getPixel(75, 75);
        // Loose bounds, since JPEG shifts the colours somewhat.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
    }

    @Test
    public void onAPictureSmallerThanTheFrameTheFrameStaysInsideAndItsCornerDrags() throws Exception {
        // 120 is the avatar size FileChooser asks for; the 200 x 100 picture fits in its frame with the slack
        Bitmap cut = crop(200, 100, 120, 40, R.id.cutEnsure);
        // 60 = 100 - 40: the frame is held to the picture's 100-pixel height instead of 120, and
        // the drag takes 40 off it.
        assertEquals(60, cut.getWidth());
        assertEquals(60, cut.getHeight());
    }
}
