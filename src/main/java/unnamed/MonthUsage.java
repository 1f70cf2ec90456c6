/*
 * Serializable record of a month number, a total amount and the amount used, so it can be written
 * with Java object streams; nothing checks used against total.
 */
package unnamed;

import java.io.Serializable;

public class MonthUsage implements Serializable
{
    /**
     * 月份
     */
    private int month;

    /**
     * 总流量
     */
    private long total;

    /**
     * 已用流量
     */
    private long used;
    
    public int getMonth()
    {
        return month;
    }

    public void setMonth(int month)
    {
        this.month = month;
    }

    public long getTotal()
    {
        return total;
    }

    public void setTotal(long total)
    {
        this.total = total;
    }

    public long getUsed()
    {
        return used;
    }

    public void setUsed(long used)
    {
        this.used = used;
    }
}
