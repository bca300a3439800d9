package app.image.engine;

import android.os.Handler;

import app.image.listener.FileListener;
import app.image.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Downloads one url into the disk cache file for its key and posts the file's path on the handler.
 */
class FileLoadTask implements Runnable {

    private final LoadDispatcher dispatcher;
    private final Handler handler;
    private final String url;
    private final Target target;
    private final String key;
    private final FileListener listener;
    private final ReentrantLock lock;

    // name is not used: the file is named by the key's hash, where getCacheFile looks.
    FileLoadTask(LoadDispatcher dispatcher, Handler handler, String url, String name, Target target, String key,
                 FileListener listener, ReentrantLock lock) {
        this.dispatcher = dispatcher;
        this.handler = handler;
        this.url = url;
        this.target = target;
        this.key = key;
        this.listener = listener;
        this.lock = lock;
    }

    String getKey() {
        return key;
    }

    @Override
    public void run() {
        // Stops when interrupted during a pause, or when the target has moved on to another key.
        if (LoadTask.waitIfPaused(dispatcher) || LoadTask.isOutdated(dispatcher, target, key)) {
            return;
        }
        final File file = dispatcher.config.diskCache.getFile(key);
        String reason = null;
        // The check and the download both run under the lock, so tasks sharing this lock never
        // write the file at the same time.
        lock.lock();
        try {
            // An empty file counts as missing and is downloaded again.
            if (!file.exists() || file.length() == 0) {
                file.getParentFile().mkdirs();
                // Written to a temp file and renamed, so a half-written file is never taken as cached.
                File tmpFile = new File(file.getAbsolutePath() + ".tmp");
                try (InputStream in = LoadTask.open(url); OutputStream out = new FileOutputStream(tmpFile)) {
                    LoadTask.copy(in, out);
                }
                if (!tmpFile.renameTo(file)) {
                    tmpFile.delete();
                    throw new IOException("cannot save " + file);
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed rename, reaches the listener only as the exception's
            // text.
            reason = e.toString();
        } finally {
            lock.unlock();
        }
        final String failure = reason;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the handler's thread, because the target may have been reused
                // while the file downloaded.
                if (LoadTask.isOutdated(dispatcher, target, key)) {
                    return;
                }
                dispatcher.removeSource(target);
                if (failure == null) {
                    listener.onLoaded(url, target.getView(), file.getAbsolutePath());
                } else {
                    listener.onFailed(url, target.getView(), failure);
                }
            }
        });
    }
}
