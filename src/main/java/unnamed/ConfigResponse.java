/*
 * Holds the settings map parsed from the reply and, outside serialization, the decoded portrait
 * image. The constructor ties the reply to the getConfig interface.
 */
package unnamed;

import java.util.HashMap;

/**
 * Reply to ConfigRequest. BusinessHandler decodes the portrait sent with it into a Bitmap.
 */
public class ConfigResponse extends BaseResponse
{
    private HashMap<String, String> configList;

    /**
     * The user's portrait as an android.graphics.Bitmap, or null.
     */
    transient Object portrait;

    public ConfigResponse()
    {
        setInterfaceName("getConfig");
    }

    public HashMap<String, String> getConfigList()
    {
        return configList;
    }
}
