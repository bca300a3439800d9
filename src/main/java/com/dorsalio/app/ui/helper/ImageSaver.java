/*
 * Gets an image from either an http(s) URL or a comma-separated data string on a worker thread,
 * then saves it to the shared Pictures collection. fetchImage stores the bitmap, file name and
 * format in instance fields and then sends message 10000 to a main-looper handler. The handler
 * calls saveToGallery with those fields and shows a success or failure toast. Because the worker
 * and the handler share these fields, one loadImage call should finish before the next starts on
 * the same instance.
 */
package com.dorsalio.app.ui.helper;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ImageSaver {

    private Context context;
    private Handler handler;
    private String url;
    private String fileName;
    private Bitmap bitmap;
    private Bitmap.CompressFormat format;

    public ImageSaver(Context context) {
        this.context = context;
        // Bound to the main looper so that saveToGallery and the Toast run on the UI thread,
        // whichever thread sends the message.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // 10000 is the only code fetchImage sends; it means the fields are filled and
                // ready to save.
                if (msg.what == 10000) {
                    Uri uri = saveToGallery(fileName, bitmap, format);
                    if (uri != null) {
                        Toast.makeText(ImageSaver.this.context, "保存图片成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ImageSaver.this.context, "保存图片失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    private Bitmap decodeBase64(String base64String) {
        try {
            // Invalid Base64 throws and lands in the catch, returning null. Bytes that are not an
            // image make decodeByteArray return null as well.
            byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void loadImage(String url) {
        this.url = url;
        fetchImage();
    }

    private void fetchImage() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                // Any url that does not start with "http" is treated as the data form handled in
                // the else branch.
                if (url.startsWith("http")) {
                    try {
                        URL imageUrl = new URL(url);
                        HttpURLConnection conn;
                        if (url.toLowerCase().startsWith("https")) {
                            // The HTTPS cast and the plain branch are then used in exactly the
                            // same way through the HttpURLConnection variable.
                            conn = (HttpsURLConnection) imageUrl.openConnection();
                        } else {
                            conn = (HttpURLConnection) imageUrl.openConnection();
                        }

                        InputStream input = conn.getInputStream();
                        // decodeStream returns null when the response is not an image;
                        // saveToGallery then reports failure without adding a row.
                        bitmap = BitmapFactory.decodeStream(input);

                        input.close();

                        // The format is picked from the substring "png" anywhere in the URL. For
                        // example, a path ending in /a.png gives PNG and "lkxs_<millis>.png",
                        // while /a.jpg gives JPEG and a ".jpeg" name.
                        if (url.contains("png")) {
                            format = Bitmap.CompressFormat.PNG;
                            fileName = "lkxs_" + System.currentTimeMillis() + ".png";
                        } else {
                            format = Bitmap.CompressFormat.JPEG;
                            fileName = "lkxs_" + System.currentTimeMillis() + ".jpeg";
                        }

                        // Sent even when decodeStream produced null, so the handler still reports
                        // a result.
                        handler.sendEmptyMessage(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // No bitmap, so the handler reports the failure.
                        bitmap = null;
                        handler.sendEmptyMessage(10000);
                    }
                } else {
                    // data URI：头部描述图片类型，逗号后为Base64内容
                    String[] parts = url.split(",");
                    if (parts.length >= 2) {
                        String head = parts[0];
                        String content = parts[1];
                        bitmap = decodeBase64(content);

                        // Same rule as the URL branch, but applied to the head only. The JPEG name
                        // here ends in ".jpg" rather than ".jpeg".
                        if (head.contains("png")) {
                            format = Bitmap.CompressFormat.PNG;
                            fileName = "lkxs_" + System.currentTimeMillis() + ".png";
                        } else {
                            format = Bitmap.CompressFormat.JPEG;
                            fileName = "lkxs_" + System.currentTimeMillis() + ".jpg";
                        }

                        handler.sendEmptyMessage(10000);
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the new MediaStore row, or null when the bitmap is null, the insert fails or
     * anything throws. The handler treats null as failure.
     */
    private Uri saveToGallery(String fileName, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            if (format == Bitmap.CompressFormat.JPEG) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG");
            } else {
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/PNG");
            }

            // From Android 10 (Q) on, RELATIVE_PATH places the file under Pictures. Older versions
            // instead take an absolute path under the public Pictures directory in the DATA
            // column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            } else {
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + fileName;
                values.put(MediaStore.MediaColumns.DATA, path);
            }

            // The row is inserted before the bytes are written; if compression fails afterwards
            // the empty entry remains. A null bitmap returned above adds no row.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // When insert returns null, the null uri is returned below and the handler shows the
            // failure toast.
            if (uri != null) {
                OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    try {
                        if (format == Bitmap.CompressFormat.JPEG) {
                            // JPEG is written at quality 90. PNG is lossless, so its quality
                            // argument of 100 has no effect.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        }

                        outputStream.flush();
                    } finally {
                        // The finally block closes the stream even if compress throws. The outer
                        // catch then returns null, so the handler reports failure.
                        outputStream.close();
                    }
                }
            } else {
                Log.e("tag", "uri null");
            }
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
