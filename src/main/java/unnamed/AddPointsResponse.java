/*
 * Response to the "addPoints" call: the constructor tags it with that interface name, and points
 * holds the value the server returns.
 */
package unnamed;

public class AddPointsResponse extends BaseResponse
{
    private long points;

    public long getPoints()
    {
        return points;
    }

    public void setPoints(long points)
    {
        this.points = points;
    }
    
    public AddPointsResponse()
    {
        setInterfaceName("addPoints");
    }
}
