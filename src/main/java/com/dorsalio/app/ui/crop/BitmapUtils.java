/*
 * Helpers for bitmap files: one builds a timestamped JPEG file name from server time, one writes a
 * bitmap as JPEG into the image cache directory under a size cap, and one returns a rotated copy
 * of a bitmap. The methods share no state, so a name from newImageName can be passed straight to
 * saveBitmap as tmpName.
 */
package com.dorsalio.app.ui.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.image.ImageApi;

import com.dorsalio.app.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapUtils {

	/**
	 * Treats TimeUtils.getServerTime() as milliseconds and formats it as the quoted TMPIMG prefix,
	 * the date and the time to the second, joined by underscores, plus .jpg, so two calls within
	 * the same second return the same name.
	 */
	public static String newImageName(){
		Date date = new Date(TimeUtils.getServerTime());
		SimpleDateFormat df=new SimpleDateFormat("'TMPIMG'_yyyyMMdd_HHmmss");
		String date_str=df.format(date);
		date_str+=".jpg";
		return date_str;

	}

    /**
     * Compresses at quality 100, then drops quality by 5 and recompresses until the size in whole
     * kilobytes (integer division) is at most limitLength; e.g. with limitLength 200, 204,799
     * bytes gives 199 and is accepted. Returns the full path on success or null after any
     * exception, closing the file stream either way.
     */
    public static String saveBitmap(String tmpName, Bitmap bit, int limitLength) {

        String savePath = ImageApi.getCacheDir()+"/"+tmpName;
        FileOutputStream fout = null;

        try {
            fout = new FileOutputStream(savePath);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            int quality = 100;
            while (stream.toByteArray().length/1024  > limitLength ) {
                stream.reset();
                quality -= 5;
                bit.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            }
            fout.write(stream.toByteArray());
            return savePath;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }


    /**
     * Rotates by angle degrees; createBitmap sizes the result to the rotated bounds, and true
     * turns on filtering.
     */
    public static Bitmap rotateBitmap(int angle,Bitmap bitmap)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
