/*
 * Singly linked queue node; next is volatile so a link published by a producer thread is seen by a
 * consumer thread.
 */
package unnamed;

/**
 * A node of the linked queues: a value and the next node.
 */
public final class QueueNode<E> {
    public E value;
    public volatile QueueNode<E> next;

    public QueueNode(E value) {
        this.value = value;
    }
}
