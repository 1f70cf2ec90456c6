package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.valvalio.android.sjbtj.MainActivity;
import com.valvalio.android.sjbtj.R;
import com.valvalio.android.sjbtj.nettraffic.NetTrafficService;

import java.util.Locale;

import unnamed.UserConfig;

/**
 * The floating traffic window: the current network speed and today's mobile use of the current
 * SIM, read each second from NetTrafficService's binder. It can be dragged; a tap opens the app.
 * FloatWindowManager creates it with the service as its context.
 */
public class FloatWindowTrafficPanel extends DraggableFloatWindow {

	private static final long REFRESH_INTERVAL = 1000;

	// getView() runs from DraggableFloatWindow's constructor, before this class's field
	// initialisers, so these fields have none.
	private View view;
	private TextView speedText;
	private TextView todayText;
	private WindowManager.LayoutParams params;

	private final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refresh();
			view.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	public FloatWindowTrafficPanel(Context context, FloatWindowManager manager) {
		super(context, manager);
		getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				v.post(refresher);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.removeCallbacks(refresher);
			}
		});
		setOnActionListener(new OnActionListener() {
			@Override
			public void onAction(View v) {
				Intent intent = new Intent(FloatWindowTrafficPanel.this.context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				FloatWindowTrafficPanel.this.context.startActivity(intent);
			}
		});
	}

	private void refresh() {
		NetTrafficService.NetTrafficBinder binder = ((NetTrafficService) context).getBinder();
		if (binder == null) {
			return;
		}
		int simId = UserConfig.getInstance(context).getCurrentSim();
		speedText.setText(formatBytes(binder.getNetworkSpeed()) + "/s");
		todayText.setText(context.getString(R.string.float_panel_today,
				formatBytes(binder.getTrafficUsedToday(simId))));
	}

	private static String formatBytes(long bytes) {
		if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", bytes / 1024f);
		}
		return String.format(Locale.US, "%.2fMB", bytes / (1024f * 1024f));
	}

	@Override
	View getView() {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.float_window_traffic_panel, null);
			speedText = (TextView) view.findViewById(R.id.float_panel_speed);
			todayText = (TextView) view.findViewById(R.id.float_panel_today);
		}
		return view;
	}

	@Override
	WindowManager.LayoutParams getLayoutParams() {
		if (params == null) {
			params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
		}
		return params;
	}

	@Override
	Animation getShowAnimation() {
		return null;
	}

	@Override
	Animation getDismissAnimation() {
		return null;
	}
}
