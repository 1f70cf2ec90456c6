/*
 * Serializable name and fee pair; only the fee can be read from outside.
 */
package unnamed;

import java.io.Serializable;

/**
 * One fee of a monthly report, in cents.
 */
public class FeeItem implements Serializable
{
    private String itemName;

    private long fee;

    public long getFee()
    {
        return fee;
    }
}
