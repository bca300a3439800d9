/*
 * Routes load tasks to pools and records which key each target currently wants. Each submission
 * first runs on a cached pool, where a check for the disk file sends the task to the disk pool if
 * the file exists and to the task pool otherwise, so disk hits do not queue behind other loads. It
 * also keeps a pause flag with a monitor object, and getLock hands out one ReentrantLock per uri
 * string while the map holds its entry.
 */
package app.image.engine;

import app.image.target.Target;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * 负责分发Task，是否需要更新视图，把uri保存到map里
 *
 *
 */

class LoadDispatcher {
    /**
     * Keyed by "" + target id, so a new request from the same target replaces its earlier entry.
     */
    private final Map<String, String> pendingSources = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, ReentrantLock> keyLocks = new WeakHashMap<String, ReentrantLock>();
    final ImageConfig config;

    // 加载线程池
    private Executor taskExecutor;
    // 检查硬盘线程池
    private Executor diskExecutor;
    // 检查线程池
    private Executor cachedExecutor;

    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final Object pauseLock = new Object();

    LoadDispatcher(ImageConfig config){

        this.config = config;

        taskExecutor = config.taskExecutor;
        diskExecutor = config.diskExecutor;
        cachedExecutor = ExecutorFactory.newCachedPool();
    }

    private Executor createExecutor(){
        return ExecutorFactory.newPool(
                config.threadCount,
                config.threadPriority,
                config.queueType);
    }

    private void refreshExecutors(){
        // Pools that have been shut down are replaced with fresh ones built from the config's
        // count, priority and order before any task is handed to them.
        if(((ExecutorService)taskExecutor).isShutdown()){
            taskExecutor = createExecutor();
        }
        if(((ExecutorService)diskExecutor).isShutdown()){
            diskExecutor = createExecutor();
        }
    }

    /**
     * The flag is cleared before notifyAll, so a woken thread that rechecks it sees false.
     */
    void resume(){
        paused.set(false);
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    void submit(final LoadTask task){
        cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = config.diskCache.getFile(task.getKey());
                // Only existence is checked, so even an empty file sends the task to the disk
                // pool.
                boolean cached = file != null && file.exists();
                refreshExecutors();
                if(cached){
                    diskExecutor.execute(task);
                } else {
                    taskExecutor.execute(task);
                }
            }
        });
    }

    String getSource(Target target){
        return pendingSources.get("" + target.getId());
    }

    /**
     * Only sets the flag; resume is what wakes threads waiting on pauseLock.
     */
    void pause(){
        paused.set(true);
    }

    void submitFileLoad(final FileLoadTask task){
        cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = config.diskCache.getFile(task.getKey());
                boolean cached = file != null && file.exists();
                refreshExecutors();
                if(cached){
                    diskExecutor.execute(task);
                } else {
                    taskExecutor.execute(task);
                }
            }
        });
    }

    Object getPauseLock() {
        return pauseLock;
    }

    AtomicBoolean isPaused(){
        return paused;
    }

    void putSource(Target target, String uri){
        pendingSources.put("" + target.getId(), uri);
    }

    void removeSource(Target target){
        pendingSources.remove("" + target.getId());
    }

    void execute(Runnable runnable) {
        cachedExecutor.execute(runnable);
    }

    /**
     * Two calls with equal uri strings get the same lock as long as the entry is still in the map.
     */
    ReentrantLock getLock(String uri){
        ReentrantLock lock = keyLocks.get(uri);
        if(lock == null){
            lock = new ReentrantLock();
            keyLocks.put(uri, lock);
        }
        return lock;
    }

}
