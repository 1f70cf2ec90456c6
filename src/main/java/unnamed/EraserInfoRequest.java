/*
 * Request body carrying only the user id; getMethod supplies the interface name the server
 * dispatches on.
 */
package unnamed;

/**
 * Asks for the figures of the flow eraser (points and this month's excess).
 */
public class EraserInfoRequest extends BaseRequest
{
    private String uid;

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    /**
     * Must match the interface name set by DataExchangeResponse.
     */
    @Override
    public String getMethod()
    {
        return "eraserInfo";
    }
}
