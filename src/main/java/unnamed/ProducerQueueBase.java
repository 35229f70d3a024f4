package unnamed;

import java.util.AbstractQueue;

/**
 * Base of the linked queues: the producer side; ConsumerNodeQueue adds the consumer node.
 */
public abstract class ProducerQueueBase<E> extends AbstractQueue<E> {
}
