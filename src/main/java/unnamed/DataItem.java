/*
 * Serializable plan item that can nest: each item's detail list holds further DataItems, so one
 * plan forms a tree of items and sub-packages. Amounts are floats that start at the unknown
 * marker, so a caller can tell an amount never set from a real zero.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One plan item of a calibration, amounts in bytes. Float.MAX_VALUE means unknown, which is what
 * an amount holds until it is set. Type 0 is the basic item, 9 the month's summary; status 1
 * marks the current package. The detail lists the item's sub-packages.
 */
public class DataItem implements Serializable
{
    private String itemName;

    private int type;

    private int status;

    /**
     * A caller must test for Float.MAX_VALUE before adding amounts together: a sum that includes
     * the marker stays at least Float.MAX_VALUE, and two markers give infinity.
     */
    private float dataAmount = Float.MAX_VALUE;

    private float dataUsed = Float.MAX_VALUE;

    private float dataRemain = Float.MAX_VALUE;

    private float dataExceeded = Float.MAX_VALUE;

    /**
     * Starts empty when an item is built; getDetail returns this list itself, not a copy, so
     * sub-items added through it belong to the item.
     */
    private List<DataItem> detail = new ArrayList<DataItem>();

    public String getItemName()
    {
        return itemName;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Read-only here: status has no setter, so it only changes through deserialization.
     */
    public int getStatus()
    {
        return status;
    }

    public float getDataAmount()
    {
        return dataAmount;
    }

    public void setDataAmount(float dataAmount)
    {
        this.dataAmount = dataAmount;
    }

    public float getDataUsed()
    {
        return dataUsed;
    }

    public void setDataUsed(float dataUsed)
    {
        this.dataUsed = dataUsed;
    }

    public float getDataRemain()
    {
        return dataRemain;
    }

    public void setDataRemain(float dataRemain)
    {
        this.dataRemain = dataRemain;
    }

    public float getDataExceeded()
    {
        return dataExceeded;
    }

    public void setDataExceeded(float dataExceeded)
    {
        this.dataExceeded = dataExceeded;
    }

    public List<DataItem> getDetail()
    {
        return detail;
    }
}
