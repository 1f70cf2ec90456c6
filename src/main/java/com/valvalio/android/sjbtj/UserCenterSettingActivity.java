/*
 * Edits the user's nickname and portrait. The nickname button sends the edited text to
 * UserInfoManager. The portrait button opens the system content picker for an image, and
 * onActivityResult decodes the picked image and passes it to UserInfoManager. Both saves report
 * back through the handler, which shows a success or failure toast. A successful portrait save
 * also displays the bitmap held in pickedPortrait.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvalio.android.sjbtj.ui.DensityUtil;

import java.io.InputStream;

import unnamed.DebugLog;
import unnamed.UserInfoManager;

/**
 * The profile settings: the nickname and the portrait (a picked image), both saved through
 * UserInfoManager.
 */
public class UserCenterSettingActivity extends Activity implements View.OnClickListener {

	private static final int REQUEST_PICK_PORTRAIT = 1;

	private UserInfoManager userInfo;
	private EditText nickNameEdit;
	private ImageView portraitView;
	/**
	 * Holds the decoded image until the handler's success message, so the view only changes once
	 * the save has succeeded.
	 */
	private Bitmap pickedPortrait;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the result code and what says which field was saved; only a portrait
			// success updates the image view.
			if (msg.arg1 == UserInfoManager.RESULT_SUCCESS) {
				if (msg.what == UserInfoManager.MSG_PORTRAIT) {
					portraitView.setImageBitmap(pickedPortrait);
				}
				DensityUtil.showToast(UserCenterSettingActivity.this, getString(R.string.setting_saved));
			} else {
				DensityUtil.showToast(UserCenterSettingActivity.this, getString(R.string.setting_save_failed));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usercenter_setting);
		DensityUtil.commondTitleBarConfiguration(this, getString(R.string.setting_title),
				R.drawable.button_back_selector, 0, this, null);
		userInfo = new UserInfoManager(this);
		nickNameEdit = (EditText) findViewById(R.id.et_setting_nickname);
		nickNameEdit.setText(userInfo.getNickName());
		portraitView = (ImageView) findViewById(R.id.iv_setting_portrait);
		if (userInfo.getPortrait() != null) {
			portraitView.setImageBitmap(userInfo.getPortrait());
		}
		findViewById(R.id.bt_setting_nickname).setOnClickListener(this);
		findViewById(R.id.bt_setting_portrait).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_setting_nickname:
			userInfo.setNickName(nickNameEdit.getText().toString(), handler);
			break;
		case R.id.bt_setting_portrait:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, REQUEST_PICK_PORTRAIT);
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns early for another request code, a cancelled pick, or a result without data.
		if (requestCode != REQUEST_PICK_PORTRAIT || resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			// decodeStream returns null for content it cannot decode, and a null bitmap is not
			// sent for saving below.
			pickedPortrait = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			// A failure to open or decode is only logged; the user sees no toast.
			DebugLog.printThrowable(e);
		}
		if (pickedPortrait != null) {
			userInfo.setPortrait(pickedPortrait, handler);
		}
	}
}
