/*
 * Request body naming the user's number, carrier and province beside the exchange parameters. Gson
 * writes all four fields, and getMethod names the server interface.
 */
package unnamed;

import java.util.Map;

/**
 * Exchanges carrier points for a product: params "promoid" (the product's target number) and "condid".
 */
public class PointsExchangeRequest extends BaseRequest
{
    private String mdn;

    private String operators;

    private String province;

    /**
     * The map is kept as given, not copied; if it is left null, Gson leaves it out of the body.
     */
    private Map<String, String> params;

    public void setMdn(String mdn)
    {
        this.mdn = mdn;
    }

    public void setOperators(String operators)
    {
        this.operators = operators;
    }

    public void setProvince(String province)
    {
        this.province = province;
    }

    public void setParams(Map<String, String> params)
    {
        this.params = params;
    }

    /**
     * Must match the interface name set by PointsExchangeResponse.
     */
    @Override
    public String getMethod()
    {
        return "pointsExchange";
    }
}
