/*
 * Static helpers used across the screens; none keeps state between calls. The toast helpers all go
 * through one private method, which picks a plain or a custom layout and moves to the main thread
 * when needed. The dialog and title-bar helpers build or look up their views afresh on each call.
 */
package com.valvalio.android.sjbtj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.android.sjbtj.R;

/**
 * Unit conversions, toasts, dialogs, the common title bar and the loading overlay.
 */
public class DensityUtil {

	public interface OnLimitChangeListener {
		/** value 是新的限额，单位字节 */
		void OnClick(long value);
	}

	public static int dpToPx(Resources resources, int dp) {
		// Rounds to the nearest pixel: at density 1.5, 10 dp gives 15 px, and 3 dp gives 4.5,
		// rounded to 5.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
	}

	public static int dip2px(Context context, int dp) {
		return dpToPx(context.getResources(), dp);
	}

	public static int sp2px(Context context, int sp) {
		// Unlike dp, sp also follows the user's font-size setting.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics()));
	}

	public static void showToast(Context context, String msg) {
		toast(context, msg, Toast.LENGTH_SHORT, false, 0);
	}

	public static void showToastTimeLong(Context context, String msg) {
		toast(context, msg, Toast.LENGTH_LONG, false, 0);
	}

	public static void showToastView(Context context, String msg) {
		toast(context, msg, Toast.LENGTH_LONG, true, 0);
	}

	public static void showOperatorToastView(Context context, String msg, String operatorCode) {
		int icon = 0;
		// Each known operator code picks its icon; any other code, or null, leaves icon 0, and the
		// toast shows no icon.
		if ("10086".equals(operatorCode)) {
			icon = R.drawable.operator_icon_10086;
		} else if ("10010".equals(operatorCode)) {
			icon = R.drawable.operator_icon_10010;
		} else if ("10001".equals(operatorCode)) {
			icon = R.drawable.operator_icon_10001;
		}
		toast(context, msg, Toast.LENGTH_LONG, true, icon);
	}

	/** Toasts may be asked for from worker threads and services: they are shown on the main thread. */
	private static void toast(Context context, final String msg, final int duration, final boolean customView,
			final int icon) {
		// The application context is used so that a toast posted from a worker does not keep an
		// activity alive.
		final Context appContext = context.getApplicationContext();
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast toast;
				if (customView) {
					View view = LayoutInflater.from(appContext).inflate(R.layout.toast_view, null);
					((TextView) view.findViewById(R.id.toast_text)).setText(msg);
					// With icon 0 the icon view is left as the layout declares it.
					if (icon != 0) {
						ImageView iconView = (ImageView) view.findViewById(R.id.toast_icon);
						iconView.setImageResource(icon);
						iconView.setVisibility(View.VISIBLE);
					}
					toast = new Toast(appContext);
					toast.setView(view);
					toast.setDuration(duration);
				} else {
					toast = Toast.makeText(appContext, msg, duration);
				}
				toast.show();
			}
		};
		// On the main thread the toast shows at once; from any other thread it is posted and shows
		// after this method returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	/** A null cancelText leaves a single button; a null listener just closes the dialog. */
	public static void showYesNoAlertDialog(Context context, String title, String msg, String okText,
			String cancelText, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		showAlertDialog(context, title, msg, okText, okListener, null, null, cancelText, cancelListener);
	}

	/** Buttons left to right: first (positive), second (neutral), third (negative); a null text leaves one out. */
	public static void showAlertDialog(Context context, String title, String msg, String firstText,
			DialogInterface.OnClickListener firstListener, String secondText,
			DialogInterface.OnClickListener secondListener, String thirdText,
			DialogInterface.OnClickListener thirdListener) {
		// The context must be able to show windows, such as an activity; builder.show creates and
		// displays the dialog in one step.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
		if (firstText != null) {
			builder.setPositiveButton(firstText, firstListener);
		}
		if (secondText != null) {
			builder.setNeutralButton(secondText, secondListener);
		}
		if (thirdText != null) {
			builder.setNegativeButton(thirdText, thirdListener);
		}
		builder.show();
	}

	/**
	 * Edits an app's limit, shown in MB; the listener gets the new limit in bytes. An empty or
	 * non-numeric entry is refused with a toast and the dialog stays open.
	 */
	public static void showLimitEditDialog(final Activity activity, int position, float currentLimitMb,
			final OnLimitChangeListener listener) {
		final Dialog dialog = new Dialog(activity);
		// Must come before setContentView, which is when window features are fixed.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_limit_edit);
		final EditText input = (EditText) dialog.findViewById(R.id.limit_edit_value);
		input.setText(String.valueOf(currentLimitMb));
		// Puts the cursor after the prefilled value, for example after "2.5" for a 2.5 MB limit.
		input.setSelection(input.getText().length());
		dialog.findViewById(R.id.limit_edit_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double mb;
				try {
					// Surrounding spaces are trimmed first, so " 12 " reads as 12.
					mb = Double.parseDouble(input.getText().toString().trim());
				} catch (NumberFormatException e) {
					showToast(activity, activity.getString(R.string.limit_edit_invalid));
					return;
				}
				// Converts MB to bytes by 1024 × 1024 and drops any fraction of a byte: 1.5 gives
				// 1572864.
				listener.OnClick((long) (mb * 1024 * 1024));
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.limit_edit_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public static void commondTitleBarConfiguration(Activity activity, String title, int leftIcon, int rightIcon,
			View.OnClickListener leftListener, View.OnClickListener rightListener) {
		// Looks in the window's decor view, so the activity's content must already be set and must
		// contain the title bar views.
		commondTitleBarConfiguration(activity.getWindow().getDecorView(), title, leftIcon, rightIcon,
				leftListener, rightListener);
	}

	/** Icon 0 hides that button. */
	public static void commondTitleBarConfiguration(View root, String title, int leftIcon, int rightIcon,
			View.OnClickListener leftListener, View.OnClickListener rightListener) {
		((TextView) root.findViewById(R.id.commond_textview_title_name)).setText(title);
		setTitleButton((ImageButton) root.findViewById(R.id.commond_imagebutton_title_leftbutton),
				(TextView) root.findViewById(R.id.commond_textview_title_left_word), leftIcon, leftListener);
		setTitleButton((ImageButton) root.findViewById(R.id.commond_imagebutton_title_Rightbutton),
				(TextView) root.findViewById(R.id.commond_textview_title_right_word), rightIcon, rightListener);
	}

	private static void setTitleButton(ImageButton button, TextView word, int icon, View.OnClickListener listener) {
		if (icon == 0) {
			// INVISIBLE rather than GONE keeps the button's space, so the rest of the bar does not
			// shift.
			button.setVisibility(View.INVISIBLE);
			word.setVisibility(View.INVISIBLE);
			return;
		}
		// Back and menu selector icons get their own word below; any other non-zero icon is
		// labelled with the settings word.
		button.setImageResource(icon);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(listener);
		// The placeholder icons carry no picture: the word tells what the button does.
		word.setText(icon == R.drawable.button_back_selector ? R.string.title_word_back
				: icon == R.drawable.button_menu_selector ? R.string.title_word_menu : R.string.title_word_setting);
		word.setVisibility(View.VISIBLE);
	}

	/** Covers the activity's content with a loading message; loadingLayoutDismiss removes it. */
	public static View loadingLayoutShow(Activity activity, String msg) {
		View view = activity.getLayoutInflater().inflate(R.layout.loading_layout, null);
		((TextView) view.findViewById(R.id.loading_text)).setText(msg);
		// Added on top of the existing content at full size; each call adds another overlay, so
		// keep the returned view in order to remove it.
		activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	public static void loadingLayoutDismiss(View loadingView) {
		// Does nothing for null or for a view that was already removed, so calling it twice has no
		// further effect.
		if (loadingView != null && loadingView.getParent() != null) {
			((ViewGroup) loadingView.getParent()).removeView(loadingView);
		}
	}
}
