/*
 * Holds a queryAcctStat reply as read from the server's JSON. The constructor sets the interface
 * name that BusinessHandler.responseType compares with the request method, which is how this class
 * is chosen.
 */
package unnamed;

import java.util.List;

/**
 * Reply to AccountDataRequest; amounts in cents: the month's fee, the account balance and the data fee.
 */
public class AcctStatResponse extends BaseResponse
{
    private List<BillFeeItem> billFeeList;

    private long fee;

    private long overage;

    private long gprsFee;

    public AcctStatResponse()
    {
        setInterfaceName("queryAcctStat");
    }

    public List<BillFeeItem> getBillFeeList()
    {
        return billFeeList;
    }

    public long getFee()
    {
        return fee;
    }

    public long getOverage()
    {
        return overage;
    }

    public long getGprsFee()
    {
        return gprsFee;
    }
}
