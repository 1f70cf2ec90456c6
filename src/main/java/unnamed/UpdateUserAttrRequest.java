/*
 * Request for "updateUserAttr" carrying a user id and a map from attribute names to values; the
 * map is kept by reference, so later edits by the caller change this request.
 */
package unnamed;

import java.util.HashMap;

public class UpdateUserAttrRequest extends BaseRequest
{
    private String uid;
    
    private HashMap<String, String> attribute;

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public HashMap<String, String> getAttribute()
    {
        return attribute;
    }

    public void setAttribute(HashMap<String, String> attribute)
    {
        this.attribute = attribute;
    }

    @Override
    public String getMethod()
    {
        return "updateUserAttr";
    }
}
