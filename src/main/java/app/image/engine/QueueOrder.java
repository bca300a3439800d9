/*
 * Names the two orders in which a queue can hand out items.
 */
package app.image.engine;

public enum QueueOrder {
    FIFO, LIFO;
}
