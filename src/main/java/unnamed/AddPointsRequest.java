/*
 * Request for the "addPoints" call, carrying a user id and a point amount; getMethod returns the
 * method name that AddPointsResponse also sets as its interface name.
 */
package unnamed;

public class AddPointsRequest extends BaseRequest
{
    private String uid;
    
    private long points;

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public long getPoints()
    {
        return points;
    }

    public void setPoints(long points)
    {
        this.points = points;
    }

    @Override
    public String getMethod()
    {
        return "addPoints";
    }
}
