/*
 * Serializable fee block read from a report; long cents avoid fractional rounding, and the item
 * list stays null when the reply has none.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

/**
 * Fees of a monthly report in cents: beyond the plan, and the plan items.
 */
public class FeeInfo implements Serializable
{
    private long exceededFee;

    private List<FeeItem> feeItemList;

    public long getExceededFee()
    {
        return exceededFee;
    }

    public List<FeeItem> getFeeItemList()
    {
        return feeItemList;
    }
}
