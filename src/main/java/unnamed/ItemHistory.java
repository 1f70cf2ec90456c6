/*
 * Record of one history item whose public fields are read and written directly; toString prints
 * all nine fields in declaration order.
 */
package unnamed;

public class ItemHistory
{
    public int id;
    
    public String name;
    
    public String filePath;
    
    public String sender;
    
    public String receiver;
    
    public String type;
    
    public String date;
    
    public long size;
    
    public String remark;

    @Override
    public String toString()
    {
        return "ItemHistory [id=" + id + ", name=" + name + ", filePath=" + filePath + ", sender=" + sender + ", receiver="
                + receiver + ", type=" + type + ", date=" + date + ", size=" + size + ", remark=" + remark + "]";
    }

}
