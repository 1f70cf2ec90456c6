/*
 * Request body with the user's number, carrier and province, the same three fields that
 * PointsExchangeRequest sends. getMethod gives the productPackages interface.
 */
package unnamed;

/**
 * Asks for the products that can be ordered, in named groups.
 */
public class ProductPackageRequest extends BaseRequest
{
    private String mdn;

    private String operators;

    private String province;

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

    /**
     * Must match the interface name set by ProductPackageResponse.
     */
    @Override
    public String getMethod()
    {
        return "productPackages";
    }
}
