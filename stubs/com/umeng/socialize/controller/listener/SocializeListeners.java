/* Stand-in for the share SDK's listener types. */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SocializeListeners {
    public interface DirectShareListener {
        void onAuthenticated(SHARE_MEDIA platform);

        void onOauthComplete(String usid, SHARE_MEDIA platform);
    }
}
