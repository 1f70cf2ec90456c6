/*
 * Totals are plain floats that default to 0, unlike DataItem's unknown marker, so a total missing
 * from the reply reads as zero. The item list starts empty and is returned as it is, not copied.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to QueryRequest: the plan items and the month's totals in bytes.
 */
public class DataResponse extends BaseResponse
{
    private List<DataItem> dataList = new ArrayList<DataItem>();

    private float dataAmount;

    private float dataUsed;

    private float dataExceeded;

    public DataResponse()
    {
        setInterfaceName("correctData");
    }

    public List<DataItem> getDataList()
    {
        return dataList;
    }

    public float getDataAmount()
    {
        return dataAmount;
    }

    public float getDataUsed()
    {
        return dataUsed;
    }

    public float getDataExceeded()
    {
        return dataExceeded;
    }
}
