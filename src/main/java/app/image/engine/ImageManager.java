/*
 * Process-wide singleton that turns load requests into dispatcher work and answers cache queries
 * from the config's memory and disk caches. init must run before the other methods, since they
 * read config and dispatcher without a check; ImageApi performs that check. A load builds a view
 * or key target and records it with the key it wants. A cache hit is reported to the listener at
 * once on the calling thread. Otherwise a task carrying the dispatcher, the handler and a per-uri
 * lock is submitted.
 */
package app.image.engine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import app.image.listener.DefaultFileListener;
import app.image.listener.DefaultListener;
import app.image.listener.EmptyListener;
import app.image.listener.FileListener;
import app.image.listener.ImageListener;
import app.image.target.KeyTarget;
import app.image.target.Target;
import app.image.target.ViewTarget;
import app.util.Logger;

import java.io.File;

public class ImageManager {

    private static ImageManager instance;
    private ImageConfig config;
    private LoadDispatcher dispatcher;
    private Handler handler;

    final private ImageListener defaultListener = new DefaultListener();
    final private ImageListener emptyListener = new EmptyListener();
    final private FileListener defaultFileListener = new DefaultFileListener();


    private ImageManager(){
    }

    public static ImageManager getInstance(){
        if(instance == null){
            synchronized(ImageManager.class){
                if(instance == null){
                    instance = new ImageManager();
                }
            }
        }
        return instance;
    }

    /**
     * The method is synchronized and checks for null, so only the first config is used and later
     * calls change nothing.
     */
    public synchronized void init(ImageConfig config){
        if(this.config == null){
            Logger.debug("FileLoader","ImageLoader FileLoader init()");
            dispatcher = new LoadDispatcher(config);
            this.config = config;
            // new Handler() binds to the calling thread's Looper, so init must run on a thread
            // that has one; every task receives this handler.
            handler = new Handler();
        }
    }


    public boolean isInitialized(){
        return config != null;
    }

    public void pause(){
        dispatcher.pause();
    }
    public void resume(){
        dispatcher.resume();
    }

    public File getCacheFile(String uri) {
        return config.diskCache.getFile(uri);
    }

    /**
     * Memory is checked first; on a miss the disk file must also decode, which is stricter than
     * isDiskCached.
     */
    public boolean isCached(String uri){
        // 内存中是否存在
        Bitmap cached = config.memoryCache.get(uri);
        if(cached != null){
            return true;
        } else {
            return config.diskCache.hasValidBitmap(uri);
        }
    }


    public boolean isDiskCached(String uri){
        return config.diskCache.isCached(uri);
    }

    public String getCacheDir(){
        return config.diskCache.getCacheDir();
    }


    public void setDiskCacheEnabled(boolean enabled){
        config.enableDiskCache = enabled;
    }

    // 内存中没有时从磁盘读取
    public Bitmap getCachedBitmap(String uri){
        Bitmap bitmap = config.memoryCache.get(uri);
        if(bitmap == null){
            File file = config.diskCache.getFile(uri);
            if(file != null && file.exists() && file.length() > 0){
                bitmap = config.diskCache.loadBitmap(uri);
            }
        }
        return bitmap;
    }




    private void submitLoad(String uri, Target target, ImageListener listener){
        // The target is already built, so getView works even though nothing was recorded.
        if(TextUtils.isEmpty(uri)){// 值不合法
            listener.onFailed(uri, target.getView(), "the load image uri is null");
            return;
        }

        // The target's wanted key is recorded before the cache check; a hit removes it again
        // because nothing stays pending.
        dispatcher.putSource(target, uri);

        Bitmap bitmap = config.memoryCache.get(uri);
        // A recycled bitmap counts as a miss and goes on to a load task.
        if(bitmap != null && !bitmap.isRecycled()){
            Logger.debug("FileLoader","get image from memory cache [" + uri + "]");
            dispatcher.removeSource(target);
            listener.onLoaded(uri, target.getView(), bitmap);
            return ;
        }

        LoadTask task = new LoadTask(dispatcher, handler, uri, target, uri, listener, dispatcher.getLock(uri));
        dispatcher.submit(task);
    }

    private void submitFileLoad(String url,String name, Target target, FileListener listener){
        if(TextUtils.isEmpty(url)){// 值不合法
            listener.onFailed(url, target.getView(), "the load image uri is null");
            return;
        }

        dispatcher.putSource(target, url);

        File file = config.diskCache.getFile(url);
        // Files are checked only on disk: a non-empty file counts as loaded, and the listener gets
        // its absolute path.
        if(file!=null && file.exists() && file.length() > 0){
            Logger.debug("FileLoader","get file from memory cache [" + url + "]");
            dispatcher.removeSource(target);
            listener.onLoaded(url, target.getView(), file.getAbsolutePath());
            return;
        }

        FileLoadTask task = new FileLoadTask(dispatcher, handler, url, name, target, url, listener, dispatcher.getLock(url));
        dispatcher.submitFileLoad(task);
    }

    public void loadImageSized(String uri, View into, int width, int rotate, ImageListener listener) {
        Target target = null;
        // Without a view, targets for the same uri share an id through the uri's hash; with a
        // view, the view is held weakly.
        if(into == null)
            target = new KeyTarget(uri);
        else
            target = new ViewTarget(into);

        if(listener == null)
            listener = defaultListener;


        if(TextUtils.isEmpty(uri)){
            Logger.debug("FileLoader","the load image uri is null");
            listener.onFailed(uri, target.getView(), "the load image uri is null");
            return ;
        }

        // For uri "img.jpg" and width 200, the key is "img.jpg200", so each width gets its own
        // memory entry and pending record, apart from the plain uri.
        dispatcher.putSource(target, uri+width);
        Bitmap bitmap = config.memoryCache.get(uri+width);
        if(bitmap != null && !bitmap.isRecycled()){
            Logger.debug("FileLoader","get image from memory cache [" + uri + "]");
            dispatcher.removeSource(target);
            listener.onLoaded(uri, target.getView(), bitmap);
            return ;
        }

        // The lock comes from the plain uri, so sized and plain loads of one image share a lock
        // while their cache keys differ.
        LoadTask task = new LoadTask(dispatcher, handler, uri, target, uri+width, listener, dispatcher.getLock(uri));
        task.setSize(width, rotate);
        dispatcher.submit(task);
    }
    public void loadImage(String uri, View into, ImageListener listener){
        Target target = null;
        if(into == null)
            target = new KeyTarget(uri);
        else
            target = new ViewTarget(into);

        if(listener == null)
            listener = defaultListener;
        submitLoad(uri, target, listener);
    }

    public void loadFile(String uri, String name, View into, FileListener listener){
        Target target = null;
        if(into == null)
            target = new KeyTarget(uri);
        else
            target = new ViewTarget(into);

        if(listener == null)
            listener = defaultFileListener;
        submitFileLoad(uri,name, target, listener);
    }



}
