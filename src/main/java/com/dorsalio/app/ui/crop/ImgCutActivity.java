/*
 * A screen that loads the image from the "resdata" Uri in its intent and shows it in a
 * Crop_Canvas. On confirm, it writes the cropped bitmap as JPEG to the "output" Uri and returns
 * RESULT_OK with that Uri as data. The rotate button turns the image in the canvas, while back or
 * any failure while saving ends with RESULT_CANCELED. The outputX and outputY extras go to
 * setBitmap, which uses them to size the starting frame.
 */
package com.dorsalio.app.ui.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.util.ImageUtils;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.one.R;

import java.io.IOException;
import java.io.OutputStream;

public class ImgCutActivity extends Activity {
    Button ensureButton;
    Button rotateButton;

    Crop_Canvas cropCanvas;

    Uri sourceUri;
    Uri outputUri;
    int outputWidth;
    int outputHeight;

    /**
     * Sets the result with an empty Intent, so the caller gets RESULT_CANCELED with non-null data.
     */
    public void finishCanceled() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_cut);

        cropCanvas = findViewById(R.id.myCanvas);

        ensureButton = findViewById(R.id.cutEnsure);
        rotateButton = findViewById(R.id.cutRotate);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            outputWidth = extras.getInt("outputX");
            outputHeight = extras.getInt("outputY");
            sourceUri = extras.getParcelable("resdata");
            outputUri = extras.getParcelable("output");

            // If the image does not load, the canvas gets no bitmap; a later confirm then throws
            // inside cropImage and the catch cancels.
            Bitmap bit = ImageUtils.prepareBitmap(ImageUtils.loadFromUri(getApplication(), sourceUri));
            if (bit != null) {
                bit = ImageUtils.scaleBitmapToWidth(bit, GlobalState.screenWidth);
                cropCanvas.setBitmap(bit, outputWidth, outputHeight);
            }
        }

        ensureButton.setOnClickListener(clickListener);
        rotateButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cutEnsure: {
                    OutputStream outputStream = null;
                    try {
                        // Crops, passes the result to ImageUtils.compressBitmap with 200 as the
                        // limit, writes it at quality 100 to outputUri, and recycles it only after
                        // the stream is closed. Any exception lands in the catch, which closes a
                        // stream that was opened and finishes canceled.
                        Bitmap bitmap = cropCanvas.cropImage();
                        bitmap = ImageUtils.compressBitmap(bitmap, 200L);
                        outputStream = getContentResolver().openOutputStream(outputUri);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                        outputStream.flush();
                        outputStream.close();
                        bitmap.recycle();

                        Intent intent = new Intent();
                        intent.setData(outputUri);

                        setResult(RESULT_OK, intent);
                        ImgCutActivity.this.finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (outputStream != null) {
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        finishCanceled();
                    }
                }
                break;
                case R.id.cutRotate:
                    // The canvas resets the frame to the rotated image on its next draw.
                    cropCanvas.rotateImage();
                    break;
            }

        }
    };

    /**
     * Back ends with RESULT_CANCELED instead of the default handling; returning true marks the key
     * as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishCanceled();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
