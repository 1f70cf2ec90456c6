/*
 * Carries the eraser figures as a flat name-to-value map, under the eraserInfo interface name.
 */
package unnamed;

import java.util.Map;

/**
 * Reply to EraserInfoRequest.
 */
public class DataExchangeResponse extends BaseResponse
{
    private Map<String, String> params;

    public DataExchangeResponse()
    {
        setInterfaceName("eraserInfo");
    }

    public Map<String, String> getParams()
    {
        return params;
    }
}
