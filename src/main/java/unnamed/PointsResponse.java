/*
 * Holds the points count as a long; the constructor sets the queryCarrierPoints interface name.
 */
package unnamed;

/**
 * Reply to AccountRequest: the carrier points.
 */
public class PointsResponse extends BaseResponse
{
    private long points;

    public PointsResponse()
    {
        setInterfaceName("queryCarrierPoints");
    }

    public long getPoints()
    {
        return points;
    }
}
