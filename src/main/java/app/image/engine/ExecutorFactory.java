/*
 * Builds the thread pools the image loader runs on. newPool gives a fixed-size pool whose waiting
 * tasks are taken in either LIFO or FIFO order. newCachedPool gives a pool that adds threads as
 * tasks arrive. Both create their threads through NamedThreadFactory, which sets priority, daemon
 * state and name.
 */
package app.image.engine;

import app.image.queue.LifoBlockingQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorFactory {

    public static Executor newPool(int poolSize, int poolPriority, QueueOrder queueType){
        BlockingQueue<Runnable> taskQueue;
        if (queueType == QueueOrder.LIFO) {
            taskQueue = new LifoBlockingQueue<Runnable>();
        } else {
            taskQueue = new LinkedBlockingQueue<Runnable>();
        }
        // Core and maximum size are both poolSize, so the pool holds exactly that many threads and
        // further tasks wait in the queue.
        return new ThreadPoolExecutor(
            poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, taskQueue,
            newThreadFactory(poolPriority, "fc-pool-"));
    }

    public static Executor newCachedPool(){
        ThreadFactory threadFactory = newThreadFactory(
            Thread.NORM_PRIORITY,"fc-pool-d-");
        return Executors.newCachedThreadPool(threadFactory);
    }

    private static ThreadFactory newThreadFactory(int threadPriority, String threadNamePrefix){
        return new NamedThreadFactory(threadPriority, threadNamePrefix);
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Shared by all factories, so each new factory takes the next number, giving names such as
         * "fc-pool-1-thread-1" and then "fc-pool-2-thread-1".
         */
        private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;
        private final int priority;

        NamedThreadFactory(int threadPriority, String threadNamePrefix) {
            priority = threadPriority;
            group = Thread.currentThread().getThreadGroup();
            namePrefix = threadNamePrefix + POOL_NUMBER.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the platform default in place.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // New threads inherit daemon state from the creating thread, so it is cleared here
            // regardless of who triggers creation.
            if (t.isDaemon()) t.setDaemon(false);
            t.setPriority(priority);
            return t;
        }
    }
}
