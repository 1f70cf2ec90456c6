/*
 * Result codes, user-facing error messages and a signing template kept as constants; DataCache
 * treats a response as usable only when getErrorCode equals CODE_SUCCESS.
 */
package unnamed;

public interface ApiConstants
{
    /**
     * 返回成功
     */
    public static final long CODE_SUCCESS = 0;

    public static final long CODE_AUTH_FAILED = 800001;

    public static final long CODE_UNKNOWN_ERROR = 9999;

    public static final long CODE_SERVER_BUSY = 9998;

    public static final long CODE_PARAM_ERROR = 9000;

    public static final long CODE_SIGN_ERROR = 9001;
    
    
    public static final String MSG_SERVER_TIMEOUT = "连接服务器超时";
    
    public static final String MSG_NETWORK_UNAVAILABLE = "网络不给力";

    /**
     * 签名参数格式
     */
    public static final String SIGN_PARAMS_FORMAT = "appId=%1$s&version=%2$s&method=%3$s&timestamp=%4$s&uuId=%5$s&sign=%6$s&lang=%7$s";

}
