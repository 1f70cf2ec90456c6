/*
 * Fields of an order call: the app user, the product to order, the bound flag, and the number's
 * operator and province. carrierAuth is 0 unless setCarrierAuth is called, and getMethod's name
 * must match BoltonOrderResponse for the reply to be read into that class.
 */
package unnamed;

/**
 * Orders a product over the network; carrierAuth is 1 for a bound user.
 */
public class BoltonOrderRequest extends BaseRequest
{
    private String appUserId;

    private String productId;

    private int carrierAuth;

    private String operators;

    private String province;

    public void setAppUserId(String appUserId)
    {
        this.appUserId = appUserId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public void setCarrierAuth(int carrierAuth)
    {
        this.carrierAuth = carrierAuth;
    }

    public void setOperators(String operators)
    {
        this.operators = operators;
    }

    public void setProvince(String province)
    {
        this.province = province;
    }

    /**
     * Must match the interface name set by BoltonOrderResponse.
     */
    @Override
    public String getMethod()
    {
        return "order";
    }
}
