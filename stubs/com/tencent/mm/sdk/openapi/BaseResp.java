/* Stand-in for the old chat-app SDK (not served by any registry): called members only. */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
    /** 0 when the chat app took the request; non-zero when the user cancelled or it was refused. */
    public int errCode;
}
