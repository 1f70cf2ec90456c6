/*
 * Usage figures for one app, identified by id and name, with data used, daily data and monthly
 * data stored as floats. Plain getters and setters with no checks, so the three amounts need not
 * agree with each other.
 */
package unnamed;

public class UserAppUsage
{

    private String userAppId;

    private String userAppName;

    /**
     * A float keeps about seven significant digits, so very large amounts lose precision.
     */
    private float userAppDataUsed;

    private float userAppDataDay;

    private float userAppDataMonth;

    public String getUserAppId()
    {
        return userAppId;
    }

    public void setUserAppId(String userAppId)
    {
        this.userAppId = userAppId;
    }

    public String getUserAppName()
    {
        return userAppName;
    }

    public void setUserAppName(String userAppName)
    {
        this.userAppName = userAppName;
    }

    public float getUserAppDataUsed()
    {
        return userAppDataUsed;
    }

    public void setUserAppDataUsed(float userAppDataUsed)
    {
        this.userAppDataUsed = userAppDataUsed;
    }

    public float getUserAppDataDay()
    {
        return userAppDataDay;
    }

    public void setUserAppDataDay(float userAppDataDay)
    {
        this.userAppDataDay = userAppDataDay;
    }

    public float getUserAppDataMonth()
    {
        return userAppDataMonth;
    }

    public void setUserAppDataMonth(float userAppDataMonth)
    {
        this.userAppDataMonth = userAppDataMonth;
    }
}
