/*
 * Holds the Executor that request work is submitted to; it is built through the nested builder,
 * which also takes an application Context, a tag and a retry count. The builder creates its pool
 * as soon as it is constructed, and build() passes the builder to the ClientConfig constructor,
 * which stores the executor in its field.
 */
package app.network;

import android.content.Context;

import app.image.engine.ExecutorFactory;
import app.image.engine.QueueOrder;

import java.util.concurrent.Executor;

public class ClientConfig {

    final Executor executor;

    public ClientConfig(ClientConfigBuilder builder) {
       Context  context  = builder.context;
        executor = builder.executor;
        String tag = builder.tag;
        int retryCount = builder.retryCount;
    }

    /**
     * Builder类
     */
    public static class ClientConfigBuilder {
        private Context context;
        private Executor executor = null;
        private int corePoolSize = 1;
        private int maxPoolSize = 5;
        private QueueOrder queueType = QueueOrder.FIFO;
        private int retryCount = 2;
        private String tag;

        public ClientConfigBuilder(Context context) {
            // Keeps the application Context rather than the one passed in, so a short-lived
            // Activity passed here is not what the builder holds.
            this.context = context.getApplicationContext();
            // Passes maxPoolSize (5), normal thread priority and FIFO order to
            // ExecutorFactory.newPool, using the field defaults above.
            executor = ExecutorFactory.newPool(maxPoolSize, Thread.NORM_PRIORITY, queueType);
        }

        public ClientConfigBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ClientConfigBuilder setRetryCount(int retryCount) {
            // Values outside 0 to 2 are ignored and the previous value stays; e.g.
            // setRetryCount(5) leaves the default of 2.
            if(retryCount >= 0 && retryCount <= 2)
                this.retryCount = retryCount;
            return this;
        }

        public ClientConfig build() {
            return new ClientConfig(this);
        }
    }
}
