/*
 * Bitmap helpers: find the file behind a content Uri through the MediaStore DATA column, decode
 * files or Base64 with various BitmapFactory options, turn images upright by their EXIF
 * orientation, then scale, compress and save. loadFromUri chains these steps: it resolves a path,
 * decodes it through decodeRotatedFile, which uses getExifRotation, decodeFile and rotateBitmap,
 * and falls back to reading the content stream. Most failures are printed and give null, or "" for
 * paths.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class ImageUtils {

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String result = "";
        try {
            // Only the DATA column is requested, and only the first row is read.
            Cursor cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // An empty result leaves the path as "", which callers such as loadFromUri treat as no
            // path.
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(idx);//此处为了保证，如果cursor有可能为，且只有在moveToFirst是true
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Bitmap decodeRotatedFile(String filePath) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(filePath)) {
            int angle = 0;
            //获取图片角度
            angle = getExifRotation(filePath);
            //由路径变成bitmap
            bitmap = decodeFile(filePath);
            // Rotation only runs when decoding worked and the EXIF angle is 90, 180 or 270.
            if (bitmap != null && angle > 0) {
                bitmap = rotateBitmap(angle, bitmap);
            }
        }
        return bitmap;
    }

    private static int getExifRotation(String filePath) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(filePath);
            // A missing tag reads as ORIENTATION_NORMAL. Mirrored orientations match no case and
            // give 0, the same as an unreadable file.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Bitmap decodeFileRgb565(String filePath) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel and no alpha, half the memory of ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            bitmap = BitmapFactory.decodeFile(filePath, opt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap decodeBase64(String content) {
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(content, Base64.DEFAULT);
            // Malformed Base64 throws IllegalArgumentException, which is caught and gives null.
            // Bytes that are not an image also give null from decodeByteArray.
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap decodeSampledFile(String filePath, int targetWidth) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes at half width and half height, so a 4000x3000 file comes
            // out as 2000x1500.
            options.inSampleSize = 2;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            return BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 压缩图片并保存
     *
     * @param filePath target file path
     * @param bitmap   image to write
     * @param format   compression format
     * @return the file path, or null if writing failed
     */
    public static String saveBitmap(String filePath, Bitmap bitmap, Bitmap.CompressFormat format) {
        String tempPath = filePath;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempPath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole image is compressed in memory before it is written. Quality 100 only
            // affects lossy formats such as JPEG.
            bitmap.compress(format, 100, bos);
            fos.write(bos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            // A null path tells the caller the write failed.
            tempPath = null;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return tempPath;
    }

    private static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // With the rotating matrix, createBitmap computes new bounds, so a 400x300 bitmap turned
        // by 90 comes back as 300x400. The last argument turns on filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    public static Bitmap decodeFile(String path) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // This call uses BitmapFactory's default decode options.
            bitmap = BitmapFactory.decodeFile(path);
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap scaleBitmapToWidth(Bitmap bitmap, long displayWidth) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The height keeps the aspect ratio and is computed in long: 2000x1500 scaled to a width
        // of 1000 gives 1500*1000/2000 = 750.
        long displayHeight = bitmapHeight * displayWidth / bitmapWidth;
        Matrix matrix = null;
        // Only wider bitmaps are shrunk; a bitmap at or below displayWidth comes back as the same
        // object.
        if (bitmapWidth > displayWidth) {
            matrix = new Matrix();
            matrix.postScale(
                    (float) displayWidth / bitmapWidth,
                    (float) displayHeight / bitmapHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth,
                    bitmapHeight, matrix, false);
            System.out.println("in getresizebitmap" + bitmap.toString());
        }
        return bitmap;
    }

    // The picture behind a content or file Uri, upright by its EXIF orientation when it has a path;
    // otherwise read from the content resolver. Null when it can't be read.
    public static Bitmap loadFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File Uris use their path directly, and other Uris go through the MediaStore lookup. An
        // empty or null path makes decodeRotatedFile return null, which leads to the stream
        // fallback.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : getRealPathFromUri(context, uri);
        Bitmap bitmap = decodeRotatedFile(path);
        if (bitmap == null) {
            // A picture read from the stream is not rotated, because no EXIF data is read on this
            // path.
            try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    // A mutable ARGB_8888 copy to draw on; null stays null, and the original is kept when no copy can be made.
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        if (bitmap == null || (bitmap.isMutable() && bitmap.getConfig() == Bitmap.Config.ARGB_8888)) {
            return bitmap;
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        return copy != null ? copy : bitmap;
    }

    // Shrinks the picture by a tenth at a time until its quality-100 JPEG is at most maxKb kilobytes.
    public static Bitmap compressBitmap(Bitmap bitmap, long maxKb) {
        // Each pass encodes the picture as JPEG again to measure it. A maxKb of 200 means 204800
        // bytes. The loop also stops once either side is 10 pixels or less: 1000x800 goes to
        // 900x720, then to 810x648, and so on.
        while (jpegSize(bitmap) > maxKb * 1024 && bitmap.getWidth() > 10 && bitmap.getHeight() > 10) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 9 / 10, bitmap.getHeight() * 9 / 10, true);
        }
        return bitmap;
    }

    private static int jpegSize(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.size();
    }
}
