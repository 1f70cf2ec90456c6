/*
 * Lets the user share content to one of four targets picked from a list: two microblog platforms
 * through the Umeng social service, and a WeChat chat or the WeChat timeline through the WeChat
 * SDK. readIntentExtras decides, from the FROM extra, what text, image, web page link and
 * thumbnail to share; onCreate then sets up the Umeng service, title bar, list and WeChat API in
 * that order. A row tap calls either shareToPlatform with the chosen SHARE_MEDIA or sendReqWX, and
 * the WeChat answer comes back through onResp, which combines it with the sendReq outcome to show
 * a toast.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.android.sjbtj.ui.DensityUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Analytics;
import unnamed.DebugLog;
import unnamed.SocialConfigProvider;

public class MySnsActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, IWXAPIEventHandler {

	/**
	 * Values of the FROM extra: the default mode shares built-in texts and images from resources,
	 * the message mode takes text, optional image bytes and WeChat fields from extras, and the
	 * image mode also sends the image bytes themselves to WeChat.
	 */
	public static final int FROM_DEFAULT = 0;

	public static final int FROM_MESSAGE = 1;

	public static final int FROM_IMAGE = 2;

	public static final String EXTRA_FROM = "FROM";

	public static final String EXTRA_BITMAP_BYTES = "BITMAP_BYTES";

	public static final String EXTRA_MESSAGE = "MESSAGE";

	public static final String EXTRA_WX_TITLE = "WX_Title";

	public static final String EXTRA_WX_WEB_PAGE_URL = "WX_Web_Page_Url";

	public static final String EXTRA_WX_DESCRIPTION = "WX_Description";

	// 微信分享相关属性（开始）
	private boolean sendSuccess; // 执行微信发送回应结果

	public String wxAppId; // 微信 AppID

	private IWXAPI wxApi;

	/**
	 * Set only in the image mode when image bytes arrive; sendReqWX then puts it in place of the
	 * web page object.
	 */
	private WXImageObject imageObject;

	private String wxWebPageUrl;

	private String wxTitle;

	private String wxDescription;

	/**
	 * Thumbnail for WeChat messages; never set in the image mode, so no thumbnail is attached
	 * there.
	 */
	private Bitmap wxThumb;

	/**
	 * Edge length in pixels of the square WeChat thumbnail.
	 */
	private static final int THUMB_SIZE = 150;

	// 微信分享相关属性（结束）

	private String shareContent;

	private Bitmap shareBitmap;

	public static final String KEY_ICON = "icon";

	public static final String KEY_APP_NAME = "appName";

	/**
	 * Umeng target for shareToPlatform, overwritten by onItemClick before each share.
	 */
	SHARE_MEDIA platform = SHARE_MEDIA.TENCENT;

	private ListView platformList;

	private ArrayList<Map<String, Object>> platformData;

	private PlatformAdapter platformAdapter;

	private UMSocialService socialService;

	private static final String UMENG_APP_KEY = "android_test";

	private int from;

	private int shareIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_bak_platform_selector_dialog);
		// Any exception during setup is only logged; the activity stays open with whatever parts
		// were set up before it.
		try {
			readIntentExtras();
			SocializeConfig config = SocialConfigProvider.getSocialConfig(this);
			socialService = UMServiceFactory.getUMSocialService(UMENG_APP_KEY,
					RequestType.SOCIAL);
			socialService.setConfig(config);
			initTitleBar();
			initPlatformList();
			initWeixinApi();
		} catch (Exception e) {
			DebugLog.printThrowable(e);
		}

	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		from = intent.getIntExtra(EXTRA_FROM, FROM_DEFAULT);
		// A FROM value outside the three constants matches no case and leaves every share field
		// null.
		switch (from) {
		case FROM_DEFAULT:
			shareContent = getString(R.string.sns_content);
			shareBitmap = loadDefaultShareImage();
			wxTitle = getString(R.string.sns_title_weixin);
			wxWebPageUrl = getString(R.string.sns_content_weixin);
			wxDescription = getString(R.string.sns_des_weixin);
			wxThumb = defaultWxThumb();
			break;
		case FROM_MESSAGE:
			shareContent = intent.getStringExtra(EXTRA_MESSAGE);
			byte[] data = intent.getByteArrayExtra(EXTRA_BITMAP_BYTES);
			// Image bytes are optional; without them shareBitmap stays null.
			if (data != null) {
				shareBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			wxTitle = intent.getStringExtra(EXTRA_WX_TITLE);
			wxWebPageUrl = intent.getStringExtra(EXTRA_WX_WEB_PAGE_URL);
			wxDescription = intent.getStringExtra(EXTRA_WX_DESCRIPTION);
			wxThumb = defaultWxThumb();
			break;
		case FROM_IMAGE:
			shareContent = intent.getStringExtra(EXTRA_MESSAGE);
			byte[] data2 = intent.getByteArrayExtra(EXTRA_BITMAP_BYTES);
			if (data2 != null) {
				shareBitmap = BitmapFactory
						.decodeByteArray(data2, 0, data2.length);
				imageObject = new WXImageObject();
				imageObject.imageData = data2;
			}
			wxTitle = intent.getStringExtra(EXTRA_WX_TITLE);
			wxWebPageUrl = intent.getStringExtra(EXTRA_WX_WEB_PAGE_URL);
			wxDescription = intent.getStringExtra(EXTRA_WX_DESCRIPTION);
			break;
		}
	}

	private void initTitleBar() {
		DensityUtil.commondTitleBarConfiguration(this,
				getString(R.string.sns_platform_title),
				R.drawable.button_back_selector, 0, this, this);
	}

	protected void onResume() {
		Analytics.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		Analytics.onPause(this);
		super.onPause();
	}

	private void initPlatformList() {
		platformList = (ListView) this
				.findViewById(R.id.umeng_socialize_platforms_lv);
		platformData = new ArrayList<Map<String, Object>>();
		String[] snsPlatformApps = getResources().getStringArray(
				R.array.sns_platform_labels);
		// Icons are matched to labels by index, so the label array must hold no more than these
		// four entries, in the same order as the row handling in onItemClick.
		int[] snsIcons = { R.drawable.umeng_socialize_sina_on,
				R.drawable.umeng_socialize_tx_on, R.drawable.weixin_icon,R.drawable.wxcircel };

		for (int i = 0; i < snsPlatformApps.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(KEY_ICON, snsIcons[i]);
			map.put(KEY_APP_NAME, snsPlatformApps[i]);
			platformData.add(map);
		}

		platformAdapter = new PlatformAdapter(platformData, this);
		platformList.setAdapter(platformAdapter);
		platformList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are handled by fixed position: 0 and 1 go through Umeng to Sina or Tencent, 2 sends
		// to a WeChat chat and 3 to the WeChat timeline; the click is logged for analytics in
		// every case.
		switch (position) {
		case 0:
			platform = SHARE_MEDIA.SINA;
			shareToPlatform(position);
			break;
		case 1:
			platform = SHARE_MEDIA.TENCENT;
			shareToPlatform(position);
			break;
		case 2:
			sendReqWX(this, wxThumb, false);
			break;
		case 3:
			sendReqWX(this, wxThumb, true);
			break;
		default:
			break;
		}
		Analytics.onEnvent(this, "event_clickSns");
	}

	private void initWeixinApi() {
		wxAppId = getString(R.string.wx_app_id);
		// The app ID comes from resources and is registered before any sendReq call; sendReqWX
		// relies on wxApi being set here.
		wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
		wxApi.registerApp(wxAppId);
	}

	private Bitmap defaultWxThumb() {
		return BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_wx);
	}

	/**
	 * 发送网页消息到微信
	 * 
	 * @param context
	 * @param bmp
	 *            缩略图，可为空
	 * @param isFriend
	 *            为 true 时发送到朋友圈
	 */
	public void sendReqWX(Context context, Bitmap bmp, boolean isFriend) {

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = wxWebPageUrl;
		WXMediaMessage message = new WXMediaMessage(
				webpage);

		message.title = wxTitle;
		message.description = wxDescription;

		if (bmp != null) {
			// The thumbnail is scaled to 150 by 150 pixels and JPEG-encoded before being attached.
			message.thumbData = bitmap2Bytes(Bitmap.createScaledBitmap(bmp,
					THUMB_SIZE, THUMB_SIZE, true));
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Tags this request with the current time in milliseconds as a string.
		req.transaction = "" + System.currentTimeMillis();
		req.message = message;
		
		// In the image mode the web page object built above is swapped for the image object, so
		// the link is not sent; if no bytes arrived, the media object becomes null.
		if (from == FROM_IMAGE) {
			message.mediaObject = imageObject;
		}
		
		if (isFriend) {
			req.scene = 1; // 微信朋友圈标识
		} else {
			req.scene = 0; // 微信朋友标识
		}

		// Keeps whether the SDK accepted the request; onResp reads it when WeChat answers.
		sendSuccess = wxApi.sendReq(req);
	}

	/**
	 * Encodes the bitmap as JPEG at quality 100 into a new byte array.
	 */
	public byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	private Bitmap loadDefaultShareImage() {
		return BitmapFactory.decodeResource(getResources(),
				R.drawable.sns_img);
	}

	/**
	 * 用于第三方系统分享使用
	 * 
	 * @param index
	 */
	private void shareToPlatform(int index) {
		SocializeListeners.DirectShareListener directShareListener = new SocializeListeners.DirectShareListener() {

			@Override
			public void onAuthenticated(SHARE_MEDIA platform) {
			}

			@Override
			public void onOauthComplete(String usid, SHARE_MEDIA platform) {

			}
		};

		// The image mode shares the image decoded from the intent; other modes attach the default
		// share image only when the package name matches the fixed name here, ignoring case, and
		// otherwise send the text alone.
		if (from == FROM_IMAGE) {
			UMImage mShareImage = new UMImage(this, shareBitmap);
			socialService.setShareMedia(mShareImage);
		} else {
			if("COM.AILK.ANDROID.SJBTJ".equalsIgnoreCase(getPackageName())) {
				Bitmap bitmap = loadDefaultShareImage();
				UMImage mShareImage = new UMImage(this, bitmap);
				socialService.setShareMedia(mShareImage);
			} else {
				socialService.setShareMedia(null);
			}
		}

		socialService.setShareContent(shareContent);
		// The listener's callbacks do nothing, so the outcome of the Umeng share is not reported
		// on this screen.
		socialService.directShare(this, platform, directShareListener);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.commond_imagebutton_title_leftbutton:
			finish();
			break;
		}
	}

	class PlatformAdapter extends BaseAdapter {

		private List<Map<String, Object>> platforms = null;
		private Context context;
		private LayoutInflater inflater;

		public PlatformAdapter(List<Map<String, Object>> bindPlatformList,
				Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			this.platforms = bindPlatformList;
		}

		@Override
		public int getCount() {
			return platforms.size();
		}

		@Override
		public Object getItem(int position) {
			return platforms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlatformHolder holder = null;
			if (convertView == null) {
				holder = new PlatformHolder();
				convertView = inflater.inflate(
						R.layout.umeng_bak_platform_item_simple, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.umeng_socialize_full_alert_dialog_item_icon);
				holder.label = (TextView) convertView.findViewById(R.id.umeng_socialize_full_alert_dialog_item_text);
				convertView.setTag(holder);
			} else {
				holder = (PlatformHolder) convertView.getTag();
			}
			// Icon IDs are stored boxed in each row's map and unboxed here before the drawable is
			// loaded.
			int iconRes = (Integer) platforms.get(position).get(KEY_ICON);
			Drawable appIcon = getResources().getDrawable(iconRes);
			holder.icon.setImageDrawable(appIcon);

			String appNameString = platforms.get(position).get(KEY_APP_NAME)
					.toString();
			if (appNameString != null) {
				holder.label.setText(appNameString);
			}

			return convertView;
		}

		public final class PlatformHolder {
			public ImageView icon;
			public TextView label;
		}

	}

	@Override
	public void onReq(BaseReq req) {
		// No Implements
	}

	@Override
	public void onResp(BaseResp resp) {
		// The toast text follows sendSuccess from the last sendReq call and the chat app's answer.
		if (sendSuccess && resp.errCode == 0) {
			Toast.makeText(this, "分享成功!", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "分享失败,请重试!", Toast.LENGTH_SHORT).show();
		}
	}

}
