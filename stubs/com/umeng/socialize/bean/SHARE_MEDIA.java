/* Stand-in for the share SDK's platform enum (the SDK is not served by any registry). */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, TENCENT
}
