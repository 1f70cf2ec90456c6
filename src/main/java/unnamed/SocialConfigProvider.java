/*
 * Builds a new share-SDK configuration on every call, limited to two platforms; the context
 * argument is not used.
 */
package unnamed;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

/**
 * The share SDK's configuration: the platforms offered, Sina and Tencent.
 */
public class SocialConfigProvider {

	public static SocializeConfig getSocialConfig(Context context) {
		SocializeConfig config = new SocializeConfig();
		config.setPlatforms(SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT);
		return config;
	}
}
