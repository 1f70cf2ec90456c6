/*
 * Reply to "trafficReports" with traffic and fee details for a month. It is Serializable because
 * DataCache writes whole responses to files; saving succeeds only if the non-null TrafficInfo and
 * FeeInfo objects are serializable too, otherwise saveData logs the error and keeps the old file.
 */
package unnamed;

import java.io.Serializable;

public class TrafficReportsResponse extends BaseResponse implements Serializable{
    
    private TrafficInfo trafficInfo;
    
    private FeeInfo feeInfo;
    
    private String month;
    
    public TrafficInfo getTrafficInfo()
    {
        return trafficInfo;
    }

    public String getMonth()
    {
        return month;
    }

    public void setMonth(String month)
    {
        this.month = month;
    }

    public void setTrafficInfo(TrafficInfo trafficInfo)
    {
        this.trafficInfo = trafficInfo;
    }

    public FeeInfo getFeeInfo()
    {
        return feeInfo;
    }

    public void setFeeInfo(FeeInfo feeInfo)
    {
        this.feeInfo = feeInfo;
    }

    public TrafficReportsResponse()
    {
        setInterfaceName("trafficReports");
    }
}
