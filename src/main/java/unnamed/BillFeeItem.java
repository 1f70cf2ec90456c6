/*
 * Adds a type code to a BillItem for the fee chart; FLOW_AND_TOTAL_MONEY, 1001, is one more type
 * value beside 999 and 1000.
 */
package unnamed;

/**
 * A bill item of the month's fee chart. ChatView adds its own items of type 999 (data fee) and
 * 1000 (the rest).
 */
public class BillFeeItem extends BillItem
{
    private int type;

    public static final int FLOW_AND_TOTAL_MONEY = 1001;

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
