/*
 * Plain holder of one flow entry: a name, a total size, used and remaining amounts and a status.
 * Sizes start at 0 and the name at an empty string; nothing keeps used plus residue equal to
 * flowSize, so each value must be set on its own.
 */
package unnamed;

public class FlowInfo
{

    private long flowSize = 0;
    private long used = 0;
    private long residue = 0;
    private String name = "";
    private int status;

    public FlowInfo()
    {
    }

    public long getFlowSize()
    {
        return flowSize;
    }

    public void setFlowSize(long flowSize)
    {
        this.flowSize = flowSize;
    }

    public  long getUsed()
    {
        return used;
    }

    public void setUsed(long used)
    {
        this.used = used;
    }

    public long getResidue()
    {
        return residue;
    }

    public void setResidue(long residue)
    {
        this.residue = residue;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

}
