/*
 * Stand-in for the share SDK's service. It records what it is handed; directShare records the post
 * and answers as the SDK does on success: authorized, then the listener's completion callback.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {
    /** Each post handed to directShare: platform, text and whether an image went with it. */
    public final List<String> sharedPosts = new ArrayList<String>();
    private SocializeConfig config;
    private UMImage shareMedia;
    private String shareContent;

    public void setConfig(SocializeConfig config) {
        this.config = config;
    }

    public void setShareMedia(UMImage media) {
        this.shareMedia = media;
    }

    public void setShareContent(String content) {
        this.shareContent = content;
    }

    /**
     * Nothing reaches a platform here and the listener is called at once; the SDK sends the post
     * to the chosen platform.
     */
    public void directShare(Context context, SHARE_MEDIA platform,
            SocializeListeners.DirectShareListener listener) {
        sharedPosts.add(platform + "|" + shareContent + "|" + (shareMedia != null));
        if (listener != null) {
            listener.onAuthenticated(platform);
            listener.onOauthComplete(String.valueOf(System.currentTimeMillis()), platform);
        }
    }
}
