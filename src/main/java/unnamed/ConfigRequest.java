/*
 * Request body naming the user and the settings type; the private fields are written as the
 * request while getMethod names the server interface it goes to.
 */
package unnamed;

/**
 * Asks for the user's settings of one type; 2 is the profile attributes.
 */
public class ConfigRequest extends BaseRequest
{
    private String uid;

    private int type;

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Must match the interface name set by ConfigResponse.
     */
    @Override
    public String getMethod()
    {
        return "getConfig";
    }
}
