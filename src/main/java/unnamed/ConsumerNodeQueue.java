/*
 * Adds a consumer node field to the queue hierarchy, with a plain read, a plain write and a read
 * through UnsafeAccess at the field's offset.
 */
package unnamed;

public abstract class ConsumerNodeQueue<E> extends ProducerQueueBase<E> {
    public QueueNode<E> consumerNode;


    public final QueueNode<E> lpConsumerNode() {
        return this.consumerNode;
    }

    public final QueueNode<E> lvConsumerNode() {
        return (QueueNode<E>) UnsafeAccess.getObjectVolatile(this, C_NODE_OFFSET);
    }

    public final void spConsumerNode(QueueNode<E> node) {
        this.consumerNode = node;
    }

    public static final long C_NODE_OFFSET;

    static {
        try {
            // This name must match the field declared above, or class initialization throws.
            C_NODE_OFFSET = UnsafeAccess.fieldOffset(ConsumerNodeQueue.class.getDeclaredField("consumerNode"));
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
