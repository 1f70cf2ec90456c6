/*
 * Stand-in for the old chat-app SDK's factory. The API it makes records each request it is handed
 * and, once the app id is registered, accepts it as the SDK does on success.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    /** Every request handed to sendReq, newest last. */
    public static final List<BaseReq> sentRequests = new ArrayList<BaseReq>();

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private boolean registered;

            public boolean registerApp(String id) {
                registered = id != null && id.equals(appId);
                return registered;
            }

            // Only recorded here; the SDK hands the request to the installed chat app instead.
            public boolean sendReq(BaseReq req) {
                if (!registered) {
                    return false;
                }
                sentRequests.add(req);
                return true;
            }
        };
    }
}
