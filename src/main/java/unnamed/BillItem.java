/*
 * One bill line as read from a reply: a name, a fee in cents and detail lines of the same type, so
 * a bill can nest. detailItemList has no setter and stays null unless the reply fills it.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

/**
 * One line of the bill, fee in cents, with its detail lines.
 */
public class BillItem implements Serializable
{
    private String itemName;

    private long fee;

    private List<BillItem> detailItemList;

    public String getItemName()
    {
        return itemName;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public long getFee()
    {
        return fee;
    }

    public void setFee(long fee)
    {
        this.fee = fee;
    }

    public List<BillItem> getDetailItemList()
    {
        return detailItemList;
    }
}
