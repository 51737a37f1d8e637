package ice.util.awt;

/** An entry of TimedAWTExecutor's doubly linked queue, ordered by delivery time. */
class QueueElem
{
    Runnable  code;
    /**
     * The queue is kept ordered by this time.
     */
    long      deliveryTime;
    QueueElem next;
    QueueElem prev;
}
