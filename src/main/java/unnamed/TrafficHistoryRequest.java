/*
 * Request body that adds a month range to the user id, carrier and province. Every field is
 * private and written by Gson.
 */
package unnamed;

/**
 * Asks for the monthly totals from startTime to endTime, both "yyyy-MM" and included.
 */
public class TrafficHistoryRequest extends BaseRequest
{
    private String userId;

    private String operators;

    private String province;

    /**
     * The range is sent as text exactly as set, with no check of its format here. Both ends count,
     * so equal start and end months ask for one month only.
     */
    private String startTime;

    private String endTime;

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

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    /**
     * Must match the interface name set by TrafficHistoryResponse.
     */
    @Override
    public String getMethod()
    {
        return "trafficHistory";
    }
}
