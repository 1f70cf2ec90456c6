/*
 * Two-step callback for one request. after() must accept null, because a request that got no reply
 * is reported that way.
 */
package unnamed;

/**
 * Called by BusinessHandler on the main thread: before() when a request starts, after() with the
 * reply, or with null when no reply came (no network, no server, unreadable answer).
 */
public interface ResponseCallback
{
    public void before();

    public void after(BaseResponse response);
}
