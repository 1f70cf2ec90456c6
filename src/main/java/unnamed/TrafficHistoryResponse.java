/*
 * Holds the list of monthly usage entries, null when the reply has none; the constructor sets
 * trafficHistory.
 */
package unnamed;

import java.util.List;

/**
 * Reply to TrafficHistoryRequest, oldest month first.
 */
public class TrafficHistoryResponse extends BaseResponse
{
    private List<MonthUsage> trafficList;

    public TrafficHistoryResponse()
    {
        setInterfaceName("trafficHistory");
    }

    public List<MonthUsage> getTrafficList()
    {
        return trafficList;
    }
}
