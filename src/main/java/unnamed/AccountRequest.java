/*
 * Carries the fields of a queryCarrierPoints call: the number's user id, operator and province,
 * and the begin and end years of the span asked for. The fields have only setters, and any field
 * that is not set stays null.
 */
package unnamed;

/**
 * Asks for the carrier points of one number; the years are "yyyy".
 */
public class AccountRequest extends BaseRequest
{
    private String userId;

    private String operators;

    private String province;

    private String beginYear;

    private String endYear;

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

    public void setBeginYear(String beginYear)
    {
        this.beginYear = beginYear;
    }

    public void setEndYear(String endYear)
    {
        this.endYear = endYear;
    }

    /**
     * Must match the interface name set by PointsResponse.
     */
    @Override
    public String getMethod()
    {
        return "queryCarrierPoints";
    }
}
