/*
 * Common fields of every reply. The error code and message have no setters here and are filled
 * when JsonUtil reads the reply. Each subclass's constructor sets the interface name that
 * BusinessHandler.responseType matches. Replies are Serializable, as AppUtils.putObjectToFile
 * needs for what it writes.
 */
package unnamed;

import java.io.Serializable;

/**
 * A reply from the server. Error code 0 (ApiConstants.CODE_SUCCESS) is success; any other code
 * comes with a message. The interface name equals the method of the request it answers.
 */
public class BaseResponse implements Serializable
{
    private long errorCode;

    private String errorMsg;

    private String interfaceName;

    public long getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public String getInterfaceName()
    {
        return interfaceName;
    }

    protected void setInterfaceName(String interfaceName)
    {
        this.interfaceName = interfaceName;
    }
}
