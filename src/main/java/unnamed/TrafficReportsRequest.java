/*
 * Request for one month's "trafficReports", naming the line by mdn, operator and province.
 * DataCache.getTrafficMonthlyReport sends it and caches the reply under a key built from the month
 * in TrafficReportsResponse, whose interface name matches getMethod.
 */
package unnamed;

public class TrafficReportsRequest extends BaseRequest
{
    private String mdn;
    
    private String operators;
    
    private String province;
    
    /**
     * Month to report on, sent with the request; the cache key used when saving comes from the
     * reply's month.
     */
    private String month;

    public String getMonth()
    {
        return month;
    }

    public void setMonth(String month)
    {
        this.month = month;
    }

    public String getMdn()
    {
        return mdn;
    }
    
    public void setMdn(String mdn)
    {
        this.mdn = mdn;
    }
    
    public String getOperators()
    {
        return operators;
    }
    
    public void setOperators(String operators)
    {
        this.operators = operators;
    }
    
    public String getProvince()
    {
        return province;
    }
    
    public void setProvince(String province)
    {
        this.province = province;
    }
    
    @Override
    public String getMethod()
    {
        return "trafficReports";
    }
}
