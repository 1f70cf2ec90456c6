/* Stand-in for the old chat-app SDK (not served by any registry): called members only. */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
}
