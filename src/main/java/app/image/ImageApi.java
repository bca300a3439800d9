/*
 * Static front end over the single ImageManager instance. Each public method first checks that
 * init has received a config. If not, it logs and returns nothing, null or false; otherwise it
 * forwards the call to the manager. Calls made before init are dropped, not queued, so init must
 * come first. Bitmap loads go through loadImage or loadImageSized, file downloads through
 * loadFileWithListener, and the cache queries read the same memory and disk caches those loads
 * fill.
 */
package app.image;

import android.graphics.Bitmap;
import android.view.View;

import app.image.engine.ImageConfig;
import app.image.engine.ImageManager;
import app.image.listener.FileListener;
import app.image.listener.ImageListener;
import app.util.Logger;

import java.io.File;

/**
 * 图片后台加载；
 * 如果路径相同，同一时刻只加载一次，之后排队等待读取硬盘或者内存中cache；
 *
 *
 */

public class ImageApi {

    /**
     * Only the first config takes effect, because the manager ignores init once it already holds
     * one.
     */
    public static void init(ImageConfig config) {
        ImageManager.getInstance().init(config);
    }

    public static String getCacheDir(){
        return ImageManager.getInstance().getCacheDir();
    }
    /**
     * 后台加载图片
     */
    public static void load(String uri) {
        if(!isInitialized()){
            return;
        }
        // With no view and no listener, the manager tracks the request by its uri alone and
        // reports through its default listener.
        loadImage(uri, null, null);
    }

    public static Bitmap getCachedBitmap(String uri){
        if(!isInitialized()){
            return null;
        }
        return ImageManager.getInstance().getCachedBitmap(uri);
    }

    /**
     * Shared guard for every public entry point; it logs once per rejected call, so each call made
     * before init leaves a line in the log.
     */
    private static boolean isInitialized(){
        ImageManager manager = ImageManager.getInstance();
        if(!manager.isInitialized()){
            Logger.info("tag","ImageLoader please init AppLoader first");
            return false;
        }
        return true;
    }


    /**
     * Checks only for a non-empty file on disk and does not decode it, unlike isCached, which also
     * accepts memory hits but needs a decodable file.
     */
    public static boolean isDiskCached(String url){
        if(!isInitialized()){
            return false;
        }
        return ImageManager.getInstance().isDiskCached(url);
    }

    public static File getCacheFile(String url){
        if(!isInitialized()){
            return null;
        }
        return ImageManager.getInstance().getCacheFile(url);
    }

    /**
     * 让线程池唤醒
     */
    public static void resume() {
        if(!isInitialized()){
            return;
        }
        ImageManager.getInstance().resume();
    }

    /**
     * 暂停线程池，使它阻塞
     */
    public static void pause() {
        if(!isInitialized()){
            return;
        }
        ImageManager.getInstance().pause();
    }


    public static void setDiskCacheEnabled(boolean enableDiskCache) {
        if (!isInitialized()) {
            return;
        }
        ImageManager.getInstance().setDiskCacheEnabled(enableDiskCache);
    }

    /**
     * 是否已缓存在内存或磁盘中
     */
    public static boolean isCached(String uri){
        if(!isInitialized()){
            return false;
        }
        // Either a memory hit or a disk file whose image bounds decode counts as cached.
        return ImageManager.getInstance().isCached(uri);
    }

    /**
     * 后台加载图片，如果缓存中没有，则开始后台加载，最后回调onLoaded
     */
    public static void loadImage(String uri, View into, ImageListener listener) {
        if (!isInitialized()) {
            return;
        }

        ImageManager.getInstance().loadImage(uri, into, listener);
    }

    /**
     * The sized result is cached under the uri with the width appended, so each width is stored
     * separately from the plain uri. A rotate above 0 turns the bitmap by that many degrees.
     */
    public static void loadImageSized(String uri, View into, int width, int rotate, ImageListener listener) {
        if (!isInitialized()) {
            return;
        }
        ImageManager.getInstance().loadImageSized(uri, into, width, rotate, listener);
    }


    public static void loadFile(String url, String name){
        if (!isInitialized()) {
            return;
        }
        // The manager swaps the null view and listener for a key-only target and its default file
        // listener.
        loadFileWithListener(url,name,null,null);
    }



    public static void loadFileWithListener(String url, String name, View to, FileListener listener) {

        if(!isInitialized()){
            return;
        }
        ImageManager.getInstance().loadFile(url, name, to, listener);

    }



}
