/*
 * Shows a billing summary for the currently selected SIM: the total fee, the share of it that is
 * GPRS, and a chart of per-item fees. onCreateView reads the SIM's province code, binds views and
 * animations, then calls requestData, which asks DataCache for the bill. The answer comes back
 * through the Handler as message 1000 or 1001, and renderBill then fills the texts and the
 * progress ring, builds scaledFees and feeds the ChatView. Clicks fade chatViewContainer out with
 * exitAnimation and, in the listener's onAnimationEnd, swap the data and fade it back in, so each
 * click first sets a new listener on the one shared exitAnimation.
 */
package com.valvalio.android.sjbtj;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.android.sjbtj.ui.ChatView;
import com.valvalio.android.sjbtj.ui.DensityUtil;
import com.valvalio.android.sjbtj.ui.RoundProgressBar;

import java.util.List;

import unnamed.AcctStatResponse;
import unnamed.BillFeeItem;
import unnamed.BusinessHandler;
import unnamed.DataCache;
import unnamed.DebugLog;
import unnamed.SimInfo;
import unnamed.UserConfig;

public class TrafficCostFragment extends Fragment {
	private static final String TAG = "TrafficCostFragment";

	private AcctStatResponse billInfo;
	private List<BillFeeItem> billFeeList;
	private SimInfo simInfo;
	private UserConfig userConfig;
	private String provinceCode;
	/**
	 * Blocks a second DataCache request while one is pending; the Handler sets it back to true on
	 * either reply.
	 */
	private boolean firstLoad = true;
	/**
	 * Fees are whole hundredths: every display divides them by 100 and shows two decimals.
	 */
	private long totalFee;
	private long gprsFee;
	/**
	 * Both percent strings are built by updateProgress and are only valid after a bill has been
	 * rendered.
	 */
	private String usedPercentText;
	private String remainPercentText;
	private TextView totalMoneyText;
	private TextView flowProgressText;
	private TextView totalText;
	private TextView itemText;
	private TextView numText;
	private TextView depositBalanceText;
	private TextView titleText;
	private Animation enterAnimation;
	private Animation exitAnimation;
	private ChatView chatView;
	private RoundProgressBar flowProgressCircle;
	private FrameLayout chatViewContainer;
	private View loadingView;
	private ImageView backButton;
	private RelativeLayout clickLayout;
	private RelativeLayout totalMoneyContainer;
	private LinearLayout circleLayout;
	private LinearLayout totalMoneyLayout;
	private TextView yuanLabel;
	/**
	 * Per-item fees after small items are raised to 3% of totalFee; the chart draws these in place
	 * of the raw fees.
	 */
	private long[] scaledFees;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before setupViewToggle and renderBill, since both read provinceCode.
		loadSimInfo();

		// rootView is assigned before bindViews because bindViews looks up yuanLabel and
		// backButton through the field, not through its parameter.
		rootView = inflater.inflate(R.layout.fragment_trafficcost, null);
		bindViews(rootView);

		loadAnimations();
		setupViewToggle();
		requestData();

		return rootView;
	}

	private void setupViewToggle() {
		// For code "079" the ring and total layouts are hidden and the title shows the flow-money
		// text.
		if (provinceCode.equals("079")) {
			circleLayout.setVisibility(View.GONE);
			totalMoneyLayout.setVisibility(View.GONE);
			titleText.setText(R.string.flow_money);
			itemText.setText(R.string.click_above_know_more);
		}
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button acts only while the chart is showing, which is when
				// totalMoneyContainer has been made invisible.
				if (totalMoneyContainer.getVisibility() != View.VISIBLE) {

					// Mode 0 fades the chart out and shows the total panel again. Mode 1 fades the
					// chart out, reloads it with the total and GPRS fees, then fades it back in.
					if (ChatView.chartMode == 0) {
						exitAnimation.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								totalMoneyContainer.setVisibility(View.VISIBLE);
								backButton.setVisibility(View.INVISIBLE);
								itemText.setText(R.string.click_above_know_more);
							}
						});
						chatViewContainer.startAnimation(exitAnimation);
					} else if (ChatView.chartMode == 1) {

						exitAnimation.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								chatView.setData(totalFee, gprsFee);
								updateTitleForTab();
								chatViewContainer.startAnimation(enterAnimation);
							}
						});
						chatViewContainer.startAnimation(exitAnimation);
					}
				}
			}
		});
	}

	private void loadSimInfo() {
		userConfig = UserConfig.getInstance(getActivity());
		simInfo = SimInfo.getInstance(getActivity());
		int simIndex = userConfig.getCurrentSim();
		// getCurrentSim is used as an index into imsis, so it must lie within that array.
		String imsi = simInfo.imsis[simIndex];
		provinceCode = userConfig.readSimProvinceCode(imsi);
	}

	private void bindViews(View mainView) {
		chatView = (ChatView) mainView.findViewById(R.id.chatview);
		itemText = (TextView) mainView.findViewById(R.id.textview_item);
		numText = (TextView) mainView.findViewById(R.id.textview_num);
		titleText = (TextView) mainView.findViewById(R.id.textview_title);
		numText.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		totalMoneyText = (TextView) mainView.findViewById(R.id.tv_total_money);
		totalMoneyText.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		flowProgressText = (TextView) mainView.findViewById(R.id.tv_flow_progress);
		totalText = (TextView) mainView.findViewById(R.id.textview_total);
		totalText.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		flowProgressText.setTypeface(BusinessHandler.getInstance().fontLowvetica);

		// A negative top padding pulls the percent text 6 dp upward.
		flowProgressText.setPadding(0, -DensityUtil.dpToPx(getActivity().getResources(), 6), 0, 0);
		depositBalanceText = (TextView) mainView.findViewById(R.id.textview_item_deposit_balance);
		clickLayout = (RelativeLayout) mainView.findViewById(R.id.relativelayout_click);
		totalMoneyContainer = (RelativeLayout) mainView.findViewById(R.id.relativelayout_total_money);
		circleLayout = (LinearLayout) mainView.findViewById(R.id.cicle_ll);
		totalMoneyLayout = (LinearLayout) mainView.findViewById(R.id.ll_total_money);
		chatViewContainer = (FrameLayout) mainView.findViewById(R.id.fl_chatview);
		yuanLabel = (TextView) rootView.findViewById(R.id.textview_yuan);
		backButton = (ImageView) rootView.findViewById(R.id.back_up);

		loadingView = mainView.findViewById(R.id.loading);
		flowProgressCircle = (RoundProgressBar) mainView.findViewById(R.id.flow_money_cicle);
		flowProgressCircle.setOpenAnimation(false);
	}

	private void updateProgress(float usedFlow, float sumFlow) {
		// Example: used 2500, sum 10000 gives ratio 0.25, sweep 360 - 90 = 270, used text "25%"
		// and remain text "75%". Both percents are truncated to int, so together they always add
		// to 100.
		float currentSweep = 360 - usedFlow / sumFlow * 360;
		usedPercentText = (int) (usedFlow / sumFlow * 100) + "%";
		remainPercentText = (100 - ((int) (usedFlow / sumFlow * 100))) + "%";
		flowProgressText.setText(usedPercentText);
		flowProgressCircle.setOpenAnimation(false);
		// The ring starts drawing from 270 degrees.
		flowProgressCircle.setCurrentAngle(270);
		flowProgressCircle.setCurrentSweep(currentSweep);
		if (getActivity() != null) {
			flowProgressCircle.setSectorWidth(DensityUtil.dpToPx(getActivity().getResources(), 4));
		}

		flowProgressCircle.invalidate();
	}

	private void requestData() {
		// With a bill already loaded, an empty 1000 message is enough, because the Handler keeps
		// the existing billInfo and just renders it again.
		if (billInfo != null) {
			loadingView.setVisibility(View.GONE);
			handler.sendEmptyMessage(1000);
		} else {
			loadingView.setVisibility(View.VISIBLE);
			if (firstLoad) {
				// Avoid a second request while one is pending
				firstLoad = false;
				// The callback turns the result into a message: a non-null object becomes 1000
				// with the object attached, and null becomes 1001. The Handler then does the view
				// work.
				DataCache.getInstance(getActivity()).getTrafficCost(new DataCache.CacheCallback() {

					@Override
					public void OnCacheObject(Object obj) {
						Message msg = handler.obtainMessage();
						if (obj != null) {
							msg.what = 1000;
							msg.obj = obj;
						} else {
							msg.what = 1001;
						}
						handler.sendMessage(msg);
					}
				});
			}
		}
	}

	private void renderBill() {
		totalMoneyContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exitAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						chatViewContainer.startAnimation(enterAnimation);
						chatView.setData(totalFee, gprsFee);
						updateTitleForTab();
						totalMoneyContainer.setVisibility(View.INVISIBLE);
						backButton.setVisibility(View.VISIBLE);
					}
				});
				chatViewContainer.startAnimation(exitAnimation);
			}
		});

		titleText.setVisibility(View.VISIBLE);
		yuanLabel.setVisibility(View.VISIBLE);

		chatView.setOnChatChangeListener(new ChatView.OnChatChangeListener() {
			@Override
			public void onChatChange(Object obj) {
				if (obj != null) {
					final BillFeeItem item = (BillFeeItem) obj;
					// Item types 999, 1000 and FLOW_AND_TOTAL_MONEY change numText only while the
					// chart is showing. Any other type leaves numText as it is.
					if (item.getType() == 999 && totalMoneyContainer.getVisibility() == View.INVISIBLE) {
						numText.setText(usedPercentText);
					} else if (item.getType() == 1000 && totalMoneyContainer.getVisibility() == View.INVISIBLE) {
						numText.setText(remainPercentText);
					} else if (item.getType() == BillFeeItem.FLOW_AND_TOTAL_MONEY && totalMoneyContainer.getVisibility() == View.INVISIBLE) {
						numText.setText(usedPercentText);
					}

					// The item fee in hundredths is shown as a two-decimal amount, so 1234 becomes
					// "12.34".
					itemText.setText(item.getItemName() + "    " + String.format("%.2f", item.getFee() * 1d / 100d) + "元");
					// The click target is replaced every time the chart's selection changes, so it
					// always acts on the item that was selected last.
					clickLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (item.getType() == 999 && totalMoneyContainer.getVisibility() == View.INVISIBLE) {
								exitAnimation.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {

									}

									@Override
									public void onAnimationRepeat(Animation animation) {

									}

									@Override
									public void onAnimationEnd(Animation animation) {
										// Type 999 switches the chart to the per-item scaled fees.
										chatView.setData(scaledFees, billFeeList);
										updateTitleForTab();
										chatViewContainer.startAnimation(enterAnimation);
									}
								});
								numText.setText(usedPercentText);
								chatViewContainer.startAnimation(exitAnimation);
							} else if (item.getType() == 1000 && totalMoneyContainer.getVisibility() == View.INVISIBLE) {
								numText.setText(remainPercentText);
							} else {
								// Any other item, or any item while the total panel is visible,
								// opens the detail activity with the item passed as an extra.
								Intent intent = new Intent(getActivity(), MonthEetailedActivty.class);
								intent.putExtra(MonthEetailedActivty.ACTION_ITEM, item);
								startActivity(intent);
							}
						}
					});
				}
			}
		});
		chatView.setOnChatItemClickListener(new ChatView.OnChatItemClickListener() {
			@Override
			public void onChatItemClick(Object object) {

				if (object != null) {
					final BillFeeItem item = (BillFeeItem) object;
					if (item.getType() == 999 && totalMoneyContainer.getVisibility() == View.INVISIBLE) {
						exitAnimation.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								chatView.setData(scaledFees, billFeeList);
								updateTitleForTab();
								chatViewContainer.startAnimation(enterAnimation);
							}
						});
						chatViewContainer.startAnimation(exitAnimation);

					} else {
						Intent intent = new Intent(getActivity(), MonthEetailedActivty.class);
						intent.putExtra(MonthEetailedActivty.ACTION_ITEM, item);
						startActivity(intent);
					}
				}
			}
		});

		// A null or empty fee list leaves all values unset and only shows the "cost request null"
		// toast.
		if (billInfo != null && billInfo.getBillFeeList() != null && billInfo.getBillFeeList().size() > 0) {

			totalFee = billInfo.getFee();
			gprsFee = billInfo.getGprsFee();

			totalMoneyText.setText(String.format("%.2f", totalFee * 1d / 100d));
			totalText.setText(String.format("%.2f", totalFee * 1d / 100d));
			// The progress ring shows GPRS as a share of the total.
			updateProgress(gprsFee, totalFee);

			depositBalanceText.setText(String.format("当月费用：%.2f元，账户余额：%.2f元", totalFee * 1d / 100d, billInfo.getOverage() * 1d / 100d));
			billFeeList = billInfo.getBillFeeList();

			// Raise small items to a minimum share and take the difference
			// proportionally from the larger ones
			int numberSize = billFeeList.size();
			scaledFees = new long[numberSize];
			// Example: totalFee 10000 gives leftBound 300. For items 100, 300 and 9600, the first
			// loop gives 300, 300 and 9600, with needSpendOut 200 and totalBiggerThanBound 9600.
			long leftBound = totalFee * 3 / 100;
			long needSpendOut = 0;
			long totalBiggerThanBound = 0;
			int i = 0;

			for (i = 0; i < numberSize; i++) {
				BillFeeItem item = billFeeList.get(i);

				// An item equal to the bound is left unchanged and does not count in either sum.
				if (item.getFee() < leftBound) {
					needSpendOut += leftBound - item.getFee();
					scaledFees[i] = leftBound;
				} else if (item.getFee() > leftBound) {
					totalBiggerThanBound += item.getFee();
					scaledFees[i] = item.getFee();
				} else {
					scaledFees[i] = item.getFee();
				}
			}

			// The second pass runs only after the first has finished, because it needs the
			// complete needSpendOut and totalBiggerThanBound.
			for (i = 0; i < numberSize; i++) {
				BillFeeItem item = billFeeList.get(i);
				if (item.getFee() > leftBound) {
					// Each larger item gives up part of needSpendOut in proportion to its fee; in
					// the example 9600 loses 200 and becomes 9400, so the total stays 10000. The
					// compound assignment turns the double result back into a long, dropping any
					// fraction.
					scaledFees[i] -= ((item.getFee() * 1d) / totalBiggerThanBound) * needSpendOut;
				}
			}

			// For "079" the total panel is shown and the GPRS fee is displayed. For other codes
			// the chart is loaded with scaled fees straight away.
			if (provinceCode.equals("079")) {
				numText.setText(String.format("%.2f", gprsFee * 1d / 100d));
				totalMoneyContainer.setVisibility(View.VISIBLE);
			} else {
				numText.setText(String.format("%.2f", totalFee * 1d / 100d));
				chatView.setData(scaledFees, billFeeList);
				updateTitleForTab();
			}

		} else {
			Toast.makeText(rootView.getContext(), this.getString(R.string.cost_request_null), Toast.LENGTH_LONG).show();
		}
	}

	private void updateTitleForTab() {
		// chartMode is a static field on ChatView. Modes other than 0 and 1 leave the title and
		// numText as they were.
		switch (ChatView.chartMode) {
		case 0:
			titleText.setText(R.string.flow_compare);
			yuanLabel.setVisibility(View.INVISIBLE);
			break;
		case 1:
			// In mode 1 the "079" branch shows the GPRS fee and the others show the total fee,
			// both as two-decimal amounts.
			if (provinceCode.equals("079")) {
				titleText.setText(R.string.flow_money);
				numText.setText(String.format("%.2f", gprsFee * 1d / 100d));
			} else {
				titleText.setText(R.string.flow_detail_tab_monthcast);
				numText.setText(String.format("%.2f", totalFee * 1d / 100d));
			}

			yuanLabel.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * The Handler is created on the thread that builds the fragment, so the cache callback's
	 * messages are handled there. Messages that arrive after the fragment has left its activity
	 * are dropped by the getActivity checks.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				if (getActivity() != null) {
					try {
						loadingView.setVisibility(View.GONE);
						firstLoad = true;
						// A bill that is already loaded is kept, so the empty message from
						// requestData does not overwrite it with null.
						if (billInfo == null) {
							billInfo = (AcctStatResponse) msg.obj;
						}
						renderBill();
					} catch (Exception e) {
						DebugLog.printThrowable(e);
					}
				}
				break;
			case 1001:
				if (getActivity() != null) {
					try {
						loadingView.setVisibility(View.GONE);
						firstLoad = true;
						Toast.makeText(getActivity(), getString(R.string.cost_request_fail), Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						DebugLog.printThrowable(e);
					}
				}
				break;
			}
		}
	};

	/**
	 * Both animations are shared by every transition, so setting a listener on exitAnimation
	 * replaces whichever listener was set before.
	 */
	private void loadAnimations() {
		enterAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_alpha);
		exitAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_alpha);
	}
}
