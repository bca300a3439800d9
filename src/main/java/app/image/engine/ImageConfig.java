/*
 * Settings handed to ImageManager.init. The Builder does the work in its constructor: it picks the
 * cache directory, creates both pools from the default count, priority and order, and creates the
 * disk and memory caches, so build only copies fields. Every field but enableDiskCache is final,
 * so ImageManager.setDiskCacheEnabled can switch only that one after init.
 */
package app.image.engine;

import android.content.Context;

import app.util.Logger;

import java.io.File;
import java.util.concurrent.Executor;

public final class ImageConfig {

    final Executor taskExecutor;
    final Executor diskExecutor;
    final int threadCount;
    final int threadPriority;
    final QueueOrder queueType;

    final MemoryCache memoryCache;
    final DiskCache diskCache;
    boolean enableDiskCache ;

    private ImageConfig(Builder builder){
        taskExecutor = builder.taskExecutor;
        diskExecutor = builder.diskExecutor;
        threadCount = builder.threadCount;
        threadPriority = builder.threadPriority;
        queueType = builder.queueType;
        diskCache = builder.diskCache;
        memoryCache = builder.memoryCache;
        enableDiskCache = builder.enableDiskCache;
    }


    public static class Builder {

        private Executor taskExecutor = null;
        private Executor diskExecutor = null;

        /**
         * Only setEnableDiskCache exists, so every config gets 3 threads per pool at priority 3
         * (NORM_PRIORITY 5 minus 2), in FIFO order.
         */
        private int threadCount = 3;
        private int threadPriority = Thread.NORM_PRIORITY - 2;
        private QueueOrder queueType = QueueOrder.FIFO;


        private MemoryCache memoryCache = null;
        private DiskCache diskCache = null;
        private boolean enableDiskCache = true;
        private String cacheDir;

        private Context context;


        /**
         * @param context Can be application context
         */
        public Builder(Context context) {
            // Only the application context is kept, so a passed Activity is not held by the
            // config.
            this.context = context.getApplicationContext();
            try{
                // getExternalFilesDir can return null when external storage is unavailable; the
                // resulting exception sends control to the catch, which uses the internal files
                // directory instead.
                cacheDir = this.context.getExternalFilesDir("FCDownload").getAbsolutePath()+ File.separator+"image";
                Logger.info("tag","saveDir:1");
            }catch (Exception e){
                e.printStackTrace();
                Logger.info("tag","saveDir:2");
                cacheDir=this.context.getFilesDir().getAbsolutePath()+ File.separator+"FCDownload"+File.separator+"image";
            }
            Logger.info("tag","saveDir:"+cacheDir);
            // The task and disk pools are separate instances, so disk hits and other loads each
            // get their own threads.
            taskExecutor = ExecutorFactory.newPool(threadCount, threadPriority, queueType );
            diskExecutor = ExecutorFactory.newPool(threadCount, threadPriority, queueType );

            diskCache = new DiskCache();
            diskCache.setCacheDir(cacheDir);
            memoryCache = new MemoryCache();
        }



        public ImageConfig build(){
            return new ImageConfig(this);
        }

        public Builder setEnableDiskCache(boolean enableDiskCache) {
            this.enableDiskCache = enableDiskCache;
            return this;
        }
    }


}
