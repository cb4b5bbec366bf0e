/*
 * A Spring-managed thread pool for storage work, configured in its constructor with five core
 * threads, at most ten threads and a queue of twenty-five.
 */
package dorbevo.vmware.task;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class StorageTaskExecutor extends ThreadPoolTaskExecutor {

    private int corePoolSize = 5;
    private int maxPoolSize = 10;
    private int queueCapacity = 25;

    /**
     * Field initializers run before this body, so the three values are already set when they are
     * passed to the pool.
     */
    public StorageTaskExecutor() {
        setCorePoolSize(corePoolSize);
        setMaxPoolSize(maxPoolSize);
        setQueueCapacity(queueCapacity);
    }
}
