/*
 * Hosts the user-center screen: a title bar, the user's name and portrait, up to three character
 * labels, a collect count, radio buttons, and a content area that shows one BaseMiddleView panel
 * at a time. onCreateView inflates the layout and asks UserInfoManager for the user's attributes.
 * That result arrives at handler, which fills and animates the labels. onStart picks the panel
 * through changeView, which keeps one cached instance per panel class, and onResume then refreshes
 * the count and name and resumes that panel. The share button opens a reused dialog whose drawn
 * content is sent as image bytes to MySnsActivity.
 */
package com.valvalio.android.sjbtj;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.android.sjbtj.ui.BitmapUtil;
import com.valvalio.android.sjbtj.ui.CircleImageView;
import com.valvalio.android.sjbtj.ui.DensityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BusinessHandler;
import unnamed.CollectItem;
import unnamed.CollectManager;
import unnamed.DebugLog;
import unnamed.UserConfig;
import unnamed.UserInfoManager;

public class UserCenterFragment extends Fragment implements View.OnClickListener {

	public final static String TAG = "UserCenterFrament"; 
	private Resources resources;
	private TextView tvUserName;
	private UserInfoManager userManager;
	private TextView tvCollectNum;
	private TextView tvCharacter1;
	private TextView tvCharacter2;
	private TextView tvCharacter3;
	private View rootView;
	private RadioButton rbClient;
	private RadioButton rbMoney;
	private RadioButton rbCollect;
	private RadioButton rbReport;
	private List<String> characterList;
	private String characterText1;
	private String characterText2;
	private String characterText3;
	private CircleImageView userIcon;
	private Bitmap portrait;
	private RelativeLayout contentContainer;
	/**
	 * Panel now placed in contentContainer. changeView sets it, and onDestroyView nulls it so the
	 * next onStart shows the default panel again.
	 */
	private BaseMiddleView currentView;
	/**
	 * Holds one panel instance per panel class, keyed by simple class name, reused on every switch
	 * until clear empties it.
	 */
	private Map<String, BaseMiddleView> viewCache = new HashMap<String, BaseMiddleView>();
	private Dialog shareDialog;
	private View dialogContent;
	private TextView tvShare;
	/**
	 * Bytes of the last captured share image; only overwritten when a capture yields a bitmap.
	 */
	private byte[] shareImageBytes;
	private LayoutInflater layoutInflater;
	private CollectManager collectManager;

	/**
	 * Runs after onStart, so changeView has set currentView before syncRadioButtons and
	 * currentView.onResume read it.
	 */
	@Override
	public void onResume(){
		updateCollectCount();
		syncRadioButtons();
		tvUserName.setText(userManager.getNickName());
		if(userManager.getPortrait() != null){
			userIcon.setImageBitmap(userManager.getPortrait());					
		}
		super.onResume();
		currentView.onResume();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_usercenter, null);
		userManager = new UserInfoManager(getActivity());
		resources = getResources();
		// Starts the attribute request; the outcome comes back as a MSG_USER_ATTRIBUTE message to
		// handler, which fills characterList.
		userManager.getUserAttribute(handler);
		collectManager = new CollectManager(getActivity());
		// Must run after userManager is created, since initViews reads the nickname and portrait
		// from it.
		initViews(rootView);
		return rootView;
	}
	
	/**
	 * On the first start this shows the time-list panel. When currentView is already set,
	 * changeView with its own class does nothing, so the shown panel is kept.
	 */
	@Override
    public void onStart() {
		if(currentView != null){
			changeView(currentView.getClass());
		}else{
			changeView(UserCenterTimeListMiddleView.class);
		}
		super.onStart();
	}
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The panels' views were added to this view's container, so currentView and the cache go
    	// with it and a new onCreateView builds fresh panels.
    	currentView = null;
    	clear();
    	contentContainer.removeAllViews();
    }

	private void initViews(View v) {
		DensityUtil.commondTitleBarConfiguration(v, resources.getString(R.string.usercenter), R.drawable.button_menu_selector, R.drawable.navigation_bar_usercentersetting_icon, this, this);
		v.findViewById(R.id.iv_line).setVisibility(View.INVISIBLE);
		contentContainer = (RelativeLayout) v.findViewById(R.id.linearlayout_main);
		rbCollect = (RadioButton)v.findViewById(R.id.rb_us_collect);
		rbCollect.setOnClickListener(this);
		tvCollectNum = (TextView)v.findViewById(R.id.usercenter_collect_num);
		tvCollectNum.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		rbReport = (RadioButton)v.findViewById(R.id.rb_us_report);
		rbReport.setOnClickListener(this);
		rbMoney = (RadioButton)v.findViewById(R.id.rb_us_money);
		// The money button gets a click listener only when the DOMOB function switch is on;
		// otherwise its clicks never reach onClick.
		if(true == UserConfig.getInstance(getActivity()).readFunctionSwitch("DOMOB")){
			rbMoney.setOnClickListener(this);
		}
		rbClient = (RadioButton)v.findViewById(R.id.rb_us_client);
		// The client button is shown and wired only when the app's package name equals this one,
		// compared ignoring case.
		if(getActivity().getPackageName().equalsIgnoreCase("COM.AILK.ANDROID.SJBJX")){
			rbClient.setOnClickListener(this);
		}else{
			rbClient.setVisibility(View.GONE);
		}
		tvCharacter1 = (TextView)v.findViewById(R.id.tv_character1);
		tvCharacter2 = (TextView)v.findViewById(R.id.tv_character2);
		tvCharacter3 = (TextView)v.findViewById(R.id.tv_character3);
		userIcon = (CircleImageView)v.findViewById(R.id.user_icon);
		portrait = userManager.getPortrait();
		if(portrait != null){
			userIcon.setImageBitmap(portrait);
		}
		tvShare = (TextView)v.findViewById(R.id.bt_usercenter_share);
		// The share label gets the same square, fly-in treatment as the character labels.
		showCharacterText(tvShare, "分享");
		tvShare.setOnClickListener(this);
		tvUserName = (TextView) v.findViewById(R.id.tv_user_name);
		String nickName = userManager.getNickName();
		if(nickName != null){
			tvUserName.setText(nickName);
		}
	}
	
	/**
	 * Checks the radio button that matches the current panel's getViewName. A name outside the
	 * three known ones leaves the checked state as it was. currentView must be non-null.
	 */
	private void syncRadioButtons(){
		String simpleName = currentView.getViewName();
		if("UserCenterTimeListMiddleView".equals(simpleName)){
			rbReport.setChecked(true);
		}else if("UserCenterMoneyMiddleView".equals(simpleName)){
			rbMoney.setChecked(true);
		}else if("UserCenterClientMiddleView".equals(simpleName)){
			rbClient.setChecked(true);
		}
	}
	
	private void updateCollectCount(){
		// The count shown is the size of the list returned for these arguments, recomputed on
		// every resume.
		List<CollectItem> items = collectManager.getSavedItems(0, 1073741823);
		tvCollectNum.setText(String.valueOf(items.size()));
	}
	
	/**
	 * Each label starts empty, then takes entries 0 to 2 in turn. A shorter list throws at the
	 * first missing index, and the catch keeps those already read. With two entries, labels 1 and
	 * 2 are set and label 3 stays empty, so showCharacterText skips it. A null characterList
	 * leaves all three empty.
	 */
	private void loadCharacters() {
		characterText1 = "";
		characterText2 = "";
		characterText3 = "";
		try {
			characterText1 = characterList.get(0);
			characterText2 = characterList.get(1);
			characterText3 = characterList.get(2);
		} catch (Exception e) {
			DebugLog.printThrowable(e);
		}
		showCharacterText(tvCharacter1, characterText1);
		showCharacterText(tvCharacter2, characterText2);
		showCharacterText(tvCharacter3, characterText3);
	}
	
	/**
	 * An empty string leaves the view untouched. Otherwise the text is measured without limits and
	 * its height is set to its measured width, so the label is square. It then slides over 500 ms
	 * from a point where its square is centred on the user icon to its own place.
	 */
	private void showCharacterText(TextView tv,String str){
		if (!str.equals("")) {
			tv.setVisibility(View.VISIBLE);
			tv.setTypeface(BusinessHandler.getInstance().fontLowvetica);
			tv.setText(str);
			int w = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			tv.measure(w, h);
			int mwidth = tv.getMeasuredWidth();
			tv.setHeight(mwidth);
			int[] location1 = new int[2];
			userIcon.getLocationOnScreen(location1);
			// 起始点x坐标
			int width = userIcon.getWidth();
			// Example: an icon at screen (100, 200), 80 by 80, with a label 40 wide gives a start
			// of (100 + 40 - 20, 200 + 40 - 20) = (120, 220).
			location1[0] = location1[0] + width / 2 - mwidth / 2;
			// 起始点y坐标
			int height = userIcon.getHeight();
			// The measured width also serves as the label's height here, because the height was
			// just set equal to it.
			location1[1] = location1[1] + height / 2 - mwidth / 2;

			int[] location2 = new int[2];
			tv.getLocationOnScreen(location2);
			// 起始点相对终点的x偏移
			int xdis = location1[0] - location2[0];
			// 起始点相对终点的y偏移
			int ydis = location1[1] - location2[1];

			// With the label at (300, 250), the offsets are (-180, -30). The animation runs from
			// that absolute offset to zero offset relative to the label itself.
			TranslateAnimation animation = new TranslateAnimation(
					Animation.ABSOLUTE, xdis, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.ABSOLUTE, ydis, Animation.RELATIVE_TO_SELF,
					0.0f);
			
			animation.setDuration(500);
			tv.startAnimation(animation);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left title button; the cast requires the host activity to be a MainActivity.
		case R.id.commond_imagebutton_title_leftbutton:
			((MainActivity)getActivity()).toggleMenu();
			break;
		case R.id.commond_imagebutton_title_Rightbutton:
			Intent intent = new Intent(getActivity(), UserCenterSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.ibt_dialog_close:
			shareDialog.getWindow().setWindowAnimations(R.style.dialogAnimationStyle);
			shareDialog.cancel();
			break;
		case R.id.ibt_dialog_share:
			// Captures the dialog content before dismissing it, while its views are still laid out
			// at their shown size.
			shareScreenshot();
			shareDialog.dismiss();
			break;
		case R.id.rb_us_report:
			changeView(UserCenterTimeListMiddleView.class);
			break;
		case R.id.rb_us_money:
			changeView(UserCenterMoneyView.class);
			break;
		case R.id.rb_us_client:
			// Opens the monthly report when the user is bound; otherwise asks MainActivity to show
			// its bind screen with argument 3.
			if(BusinessHandler.isUserBind(getActivity())){
				intent = new Intent(getActivity(), TrafficMouthlyNewReportActivity.class);
				startActivity(intent);
			}else{
				((MainActivity)getActivity()).showBindActivity(3);
			}
			break;
		case R.id.rb_us_collect:
			// Started for a result so onActivityResult can re-check the panel's radio button,
			// because clicking the collect button checks it although it shows no panel.
			intent = new Intent(getActivity(), FindActivity.class);
			intent.putExtra("INTENT_FIND_MODE", 2);
			intent.putExtra("INTENT_FIND_TOP_TITLE", resources.getString(R.string.usercenter_collect));
			startActivityForResult(intent, 0);
			break;
		case R.id.bt_usercenter_share:
			showShareDialog();
			break;

		default:
			break;
		}
	}
	
	private void showShareDialog(){
		// The dialog is built once and reused; each call refills its texts, QR image and portrait
		// before showing it.
		if(shareDialog == null){
			shareDialog = new Dialog(getActivity(), R.style.myDialogTheme);
			shareDialog.setContentView(R.layout.dialog_usercenter_shared);
		}
		fillShareDialog(shareDialog);
		// Not cancelable, so it closes only through its close or share button.
		shareDialog.setCancelable(false);
		ImageButton ibt_dialog_close = (ImageButton) shareDialog.findViewById(R.id.ibt_dialog_close);
		Button ibt_dialog_share = (Button) shareDialog.findViewById(R.id.ibt_dialog_share);
		ibt_dialog_share.setOnClickListener(this);
		ibt_dialog_close.setOnClickListener(this);
		shareDialog.getWindow().setWindowAnimations(R.style.dialogAnimationStyle);
		shareDialog.show();
	}
	
	private void fillShareDialog(Dialog dialog) {
		TextView tv_character1 = (TextView) dialog.findViewById(R.id.tv_character1);
		TextView tv_character2 = (TextView) dialog.findViewById(R.id.tv_character2);
		TextView tv_character3 = (TextView) dialog.findViewById(R.id.tv_character3);
		TextView tv_dialog_nickname = (TextView) dialog.findViewById(R.id.tv_dialog_nickname);
		ImageView iv_qr_code = (ImageView) dialog.findViewById(R.id.iv_qr_code);

		// These texts stay null until the attribute result has run loadCharacters; setText shows
		// null as empty.
		tv_character1.setText(characterText1);
		tv_character2.setText(characterText2);
		tv_character3.setText(characterText3);
		tv_dialog_nickname.setText(userManager.getNickName());
		loadQrCode(iv_qr_code);
		CircleImageView user_icon = (CircleImageView) dialog.findViewById(R.id.user_icon);
		if(portrait != null){
			user_icon.setImageBitmap(portrait);					
		}
	}
	
	/**
	 * Uses the saved QR image named in UserConfig when it decodes to a non-empty bitmap. A failed
	 * or empty decode, or any exception, falls back to the bundled QR drawable. A missing file
	 * leaves the background as the layout set it. Try-with-resources closes the stream on every
	 * path.
	 */
	private void loadQrCode(ImageView iv_qr_code){
		String codePicName = UserConfig.getInstance(getActivity()).getCodePicName();
		File file = getActivity().getFileStreamPath(codePicName);
		if(file.exists()){
			try (FileInputStream inputStream = getActivity().openFileInput(codePicName)) {
				 Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				 if(bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0){
					 iv_qr_code.setBackgroundDrawable(new BitmapDrawable(bitmap));
				 }else{
					 iv_qr_code.setBackgroundResource(R.drawable.android_qr_code);
				 }
			} catch (Exception e) {
				DebugLog.printThrowable(e);
				iv_qr_code.setBackgroundResource(R.drawable.android_qr_code);
			}
		}
	}
	
	private void shareScreenshot(){
		dialogContent = shareDialog.findViewById(R.id.rl_usercenter_dialog);
		dialogContent.setDrawingCacheEnabled(true);
		dialogContent.buildDrawingCache();
		// The content must already be laid out with a non-zero size, since loadBitmapFromView
		// sizes its bitmap from getWidth and getHeight.
		Bitmap  bitmap = loadBitmapFromView(dialogContent, true);
		// A null bitmap leaves shareImageBytes as an earlier share left it, or null on the first
		// share.
		if(bitmap != null){
			shareImageBytes = BitmapUtil.bitmap2Bytes(bitmap);
		}
		dialogContent.destroyDrawingCache();
		Intent intent = new Intent(getActivity(), MySnsActivity.class);
		intent.putExtra(MySnsActivity.EXTRA_FROM, MySnsActivity.FROM_IMAGE);
		intent.putExtra(MySnsActivity.EXTRA_WX_TITLE, "个人中心");
		intent.putExtra(MySnsActivity.EXTRA_MESSAGE, "欢迎使用流量超人!");
		intent.putExtra(MySnsActivity.EXTRA_BITMAP_BYTES, shareImageBytes);
		startActivity(intent);
	}
	
	// 从view中取得Viewbitmap
		public static Bitmap convertViewToBitmap(View view) {
			// Measures the view with no limits and lays it out at its measured size from the
			// origin. The returned bitmap is the view's drawing cache itself, not a copy.
			view.measure(View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED), 
					View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED)); 
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()); 
			view.buildDrawingCache();
			Bitmap bitmap = view.getDrawingCache();
			return bitmap; 
		}
		
		/**
		 * Returns null for a null view. Otherwise draws the view onto a new RGB_565 bitmap of its
		 * current size, which has no alpha channel. The view needs a non-zero width and height,
		 * since createBitmap rejects zero sizes.
		 */
		public static Bitmap loadBitmapFromView(View view,boolean isParemt) {  
		       Bitmap bmp = null;  
		         
		       if(view == null){  
		           //do nothing  
		       }else{  
		           bmp = Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.RGB_565 );  
		           Canvas canvas = new Canvas(bmp);     
		           view.draw(canvas);  
		       }  
		         
		       return bmp;  
		} 
	
	/**
	 * Receives the getUserAttribute result on the looper of the thread that created it. The three
	 * error results toast only while the fragment still has an activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UserInfoManager.MSG_USER_ATTRIBUTE:
				switch (msg.arg1) {
				case UserInfoManager.RESULT_FAILURE:
					if(getActivity() != null){
						Toast.makeText(getActivity(), R.string.net_error,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case UserInfoManager.RESULT_EXCEPTION:
					if(getActivity() != null){
						Toast.makeText(getActivity(), R.string.usercenter_error_attribute,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case UserInfoManager.RESULT_LIMIT_EXCEEDED:
					if(getActivity() != null){
						Toast.makeText(getActivity(), R.string.usercenter_error_data,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case UserInfoManager.RESULT_SUCCESS:
					// An empty list gets three default labels, so in that case loadCharacters
					// finds all three entries.
					characterList = userManager.getCharacter();
					if (characterList.size() == 0) {
						characterList.add("土豪");
						characterList.add("流量控");
						characterList.add("萌萌哒");
					}
					loadCharacters();
					tvUserName.setText(userManager.getNickName());
					if(userManager.getPortrait() != null){
						userIcon.setImageBitmap(userManager.getPortrait());					
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Does nothing when the target class is already shown. Otherwise it takes the cached instance,
	 * or builds one through a public constructor taking a single Context, which each panel class
	 * needs. It then pauses the old panel, swaps the container's child and calls onCreat on the
	 * new panel before making it current.
	 */
	public void changeView(Class<? extends BaseMiddleView> targetClazz){
		if(currentView == null || currentView.getClass() != targetClazz){
			String clsName = targetClazz.getSimpleName();
			BaseMiddleView target = null;
			if(viewCache.containsKey(clsName)){
				target = viewCache.get(clsName);
			}else{
				try {
					Constructor<? extends  BaseMiddleView> constructor = targetClazz.getConstructor(Context.class);
					target = constructor.newInstance(getActivity());
					viewCache.put(clsName, target);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(currentView != null){
				currentView.onPause();
			}
			// Removing the old panel's root first means a cached view is parentless when its panel
			// is shown again, so addView can take it.
			contentContainer.removeAllViews();
			View view = target.getView();
			contentContainer.addView(view);
			target.onCreat();
			currentView = target;
		}
	}
	
	public void clear(){
		viewCache.clear();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-checks the current panel's radio button after returning from the collect screen.
		syncRadioButtons();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
