/*
 * Holds the order id and its text from an exchange reply; the constructor ties it to the
 * pointsExchange interface.
 */
package unnamed;

/**
 * Reply to PointsExchangeRequest.
 */
public class PointsExchangeResponse extends BaseResponse
{
    private String orderId;

    private String orderContent;

    public PointsExchangeResponse()
    {
        setInterfaceName("pointsExchange");
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getOrderContent()
    {
        return orderContent;
    }
}
