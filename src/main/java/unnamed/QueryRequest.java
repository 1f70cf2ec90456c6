/*
 * Request body of user id, carrier and province, written as JSON from private fields. A field
 * never set stays null, and Gson leaves it out of the body by default.
 */
package unnamed;

/**
 * Asks the server for the month's plan items and totals of one number (calibration).
 */
public class QueryRequest extends BaseRequest
{
    private String userId;

    private String operators;

    private String province;

    public void setUserId(String userId)
    {
        this.userId = userId;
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
     * Must match the interface name set by DataResponse.
     */
    @Override
    public String getMethod()
    {
        return "correctData";
    }
}
