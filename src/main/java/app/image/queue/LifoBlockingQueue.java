package app.image.queue;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A blocking queue that hands out the newest element first.
 */
public class LifoBlockingQueue<E> extends LinkedBlockingDeque<E> {

    /**
     * Only these three insertions go to the head; addLast and offerLast still append at the tail.
     */
    @Override
    public boolean offer(E e) {
        return offerFirst(e);
    }

    @Override
    public boolean add(E e) {
        addFirst(e);
        return true;
    }

    @Override
    public void put(E e) throws InterruptedException {
        putFirst(e);
    }
}
