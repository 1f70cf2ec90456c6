/*
 * Report traffic as whole bytes in longs, unlike DataItem's floats. The detail list reuses
 * DataItem, so an amount the reply omits stays at DataItem's unknown marker.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

/**
 * Traffic of a monthly report in bytes, with the plan items.
 */
public class TrafficInfo implements Serializable
{
    private long amount;

    private long used;

    private long remain;

    private long exceeded;

    private List<DataItem> detailList;

    public long getAmount()
    {
        return amount;
    }

    public long getUsed()
    {
        return used;
    }

    public long getRemain()
    {
        return remain;
    }

    public long getExceeded()
    {
        return exceeded;
    }

    public List<DataItem> getDetailList()
    {
        return detailList;
    }
}
