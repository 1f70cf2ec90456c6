/*
 * Reply to an order call. The constructor sets the interface name order, so BusinessHandler picks
 * this class; the order id and content come from the reply's JSON.
 */
package unnamed;

/**
 * Reply to BoltonOrderRequest.
 */
public class BoltonOrderResponse extends BaseResponse
{
    private String orderId;

    private String orderContent;

    public BoltonOrderResponse()
    {
        setInterfaceName("order");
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
