/*
 * Carries a number's user id, operator and province as the fields of a queryAcctStat call, which
 * BusinessHandler answers with an AcctStatResponse.
 */
package unnamed;

/**
 * Asks for the current month's fees and account balance of one number.
 */
public class AccountDataRequest extends BaseRequest
{
    private String userId;

    private String operators;

    private String province;

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setOperators(String operators)
    {
        this.operators = operators;
    }

    public void setProvince(String province)
    {
        this.province = province;
    }

    /**
     * Must match the interface name set by AcctStatResponse.
     */
    @Override
    public String getMethod()
    {
        return "queryAcctStat";
    }
}
