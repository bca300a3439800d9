package app.image.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import app.image.listener.ImageListener;
import app.image.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Loads one bitmap: memory cache, then disk cache, then the network (http uri) or a local file
 * path; the result is posted on the handler.
 */
class LoadTask implements Runnable {

    private final LoadDispatcher dispatcher;
    private final Handler handler;
    private final String uri;
    private final Target target;
    private final String key;
    private final ImageListener listener;
    private final ReentrantLock lock;
    private int width;
    private int rotate;

    LoadTask(LoadDispatcher dispatcher, Handler handler, String uri, Target target, String key,
             ImageListener listener, ReentrantLock lock) {
        this.dispatcher = dispatcher;
        this.handler = handler;
        this.uri = uri;
        this.target = target;
        this.key = key;
        this.listener = listener;
        this.lock = lock;
    }

    /**
     * Decodes down toward width and turns the bitmap by rotate degrees.
     */
    void setSize(int width, int rotate) {
        this.width = width;
        this.rotate = rotate;
    }

    String getKey() {
        return key;
    }

    @Override
    public void run() {
        // Stops when interrupted during a pause, or when the target has moved on to another key.
        if (waitIfPaused(dispatcher) || isOutdated(dispatcher, target, key)) {
            return;
        }
        ImageConfig config = dispatcher.config;
        Bitmap bitmap = null;
        String reason = null;
        lock.lock();
        try {
            // Lookup order is memory cache, then disk cache, then the source itself.
            bitmap = config.memoryCache.get(key);
            if (bitmap == null && config.diskCache.isCached(key)) {
                bitmap = config.diskCache.loadBitmap(key);
            }
            if (bitmap == null) {
                // Any uri starting with "http" (https too) is fetched; everything else is read as
                // a local file path.
                boolean remote = uri.startsWith("http");
                bitmap = decode(read(remote ? open(uri) : new FileInputStream(uri)));
                // Only remote images are saved to disk; local files are already on disk.
                if (remote && config.enableDiskCache) {
                    config.diskCache.save(key, bitmap, false);
                }
            }
            config.memoryCache.put(key, bitmap);
        } catch (Exception e) {
            // If saving fails after a decode, the bitmap is still delivered through onLoaded but
            // is not put in the memory cache.
            reason = e.toString();
        } finally {
            lock.unlock();
        }
        final Bitmap result = bitmap;
        final String failure = reason;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isOutdated(dispatcher, target, key)) {
                    return;
                }
                dispatcher.removeSource(target);
                if (result != null) {
                    listener.onLoaded(uri, target.getView(), result);
                } else {
                    listener.onFailed(uri, target.getView(), failure);
                }
            }
        });
    }

    private Bitmap decode(byte[] data) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // A width of 0 or less decodes at full size.
        if (width > 0) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            // Halves while the result stays at least width wide. For example, outWidth 1000 and
            // width 200 give an inSampleSize of 4 and a decoded width of 250.
            while (opts.outWidth / (opts.inSampleSize * 2) >= width) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }
        // Only positive angles rotate; 0 or a negative value leaves the bitmap as decoded.
        if (rotate > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Blocks while loading is paused; true when interrupted meanwhile.
     */
    static boolean waitIfPaused(LoadDispatcher dispatcher) {
        Object pauseLock = dispatcher.getPauseLock();
        synchronized (pauseLock) {
            // Checked in a loop, so a wake-up while still paused waits again.
            while (dispatcher.isPaused().get()) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The target is gone or has since been given another uri.
     */
    static boolean isOutdated(LoadDispatcher dispatcher, Target target, String key) {
        // A result is used only while the target is not released and its current source equals
        // this key.
        return target.isReleased() || !key.equals(dispatcher.getSource(target));
    }

    /**
     * GET of an http(s) url; the body stream when the reply is 200.
     */
    static InputStream open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 15 s: one to connect, one between reads.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        int code = conn.getResponseCode();
        // Any reply other than 200 fails the load, including other 2xx codes.
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn.getInputStream();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the given stream, also on error.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out);
            // The whole image is kept in memory because decode reads it twice, once for bounds and
            // once for pixels.
            return out.toByteArray();
        }
    }
}
