/*
 * Usage totals for one month plus a breakdown by day: gprs, wlan and wlanDuration are whole-month
 * longs, and daySummary holds the DaySummary entries.
 */
package unnamed;

import java.util.List;

public class MonthSummary
{
    private String month;
    
    private long gprs;
    
    private long wlanDuration;
    
    private long wlan;
    
    /**
     * Kept as the reference passed to the setter and null until set, so callers must check it
     * before iterating.
     */
    private List<DaySummary> daySummary;

    public String getMonth()
    {
        return month;
    }

    public void setMonth(String month)
    {
        this.month = month;
    }

    public long getGprs()
    {
        return gprs;
    }

    public void setGprs(long gprs)
    {
        this.gprs = gprs;
    }

    public long getWlanDuration()
    {
        return wlanDuration;
    }

    public void setWlanDuration(long wlanDuration)
    {
        this.wlanDuration = wlanDuration;
    }

    public long getWlan()
    {
        return wlan;
    }

    public void setWlan(long wlan)
    {
        this.wlan = wlan;
    }
    public List<DaySummary> getDaySummary()
    {
        return daySummary;
    }

    public void setDaySummary(List<DaySummary> daySummary)
    {
        this.daySummary = daySummary;
    }
}
