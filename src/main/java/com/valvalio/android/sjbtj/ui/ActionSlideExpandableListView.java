/*
 * Wraps whatever adapter it is given in ActionAdapter, so every row the list builds or recycles
 * passes through bindRow. bindRow sets the action area's visibility from openPosition and installs
 * fresh click handlers that capture the row's current position. openPosition (an adapter position)
 * and openView (the view now showing that row's area, or null once it scrolled away and was
 * reused) are the shared state that keeps one row open. The toggle handler updates both before it
 * starts an animation.
 */
package com.valvalio.android.sjbtj.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.valvalio.android.sjbtj.R;

/**
 * A ListView whose rows have an action area (R.id.expandable, in a LinearLayout) that slides open
 * with ExpandCollapseAnimation when the row's R.id.expandable_toggle_button is clicked. One row is
 * open at a time. Clicks on the action buttons given to setItemActionListener reach the listener
 * with the adapter position of their row.
 */
public class ActionSlideExpandableListView extends ListView {

	private static final int ANIMATION_DURATION = 300;

	private OnActionClickListener actionListener;
	private int[] buttonIds;
	/**
	 * -1 means no row is open.
	 */
	private int openPosition = -1;
	private View openView;

	public interface OnActionClickListener {
		void onClick(View itemView, View clickedView, int position);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
		this.actionListener = listener;
		this.buttonIds = buttonIds;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Positions from the old data mean nothing to the new adapter, so the open row is
		// forgotten.
		openPosition = -1;
		openView = null;
		super.setAdapter(new ActionAdapter(adapter));
	}

	private void bindRow(final View itemView, final int position) {
		final View target = itemView.findViewById(R.id.expandable);
		// Each row layout must hold R.id.expandable inside a LinearLayout, or this cast fails.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) target.getLayoutParams();
		// Reset on every bind, so a view reused from another position never carries over a margin
		// from its previous row.
		params.bottomMargin = 0;
		if (position == openPosition) {
			openView = target;
			target.setVisibility(View.VISIBLE);
		} else {
			if (openView == target) {
				// the open row's view was recycled for another row
				openView = null;
			}
			target.setVisibility(View.GONE);
		}
		itemView.findViewById(R.id.expandable_toggle_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation running = target.getAnimation();
				// Clicks during a running slide are ignored, so a half-finished animation is never
				// restarted midway.
				if (running != null && running.hasStarted() && !running.hasEnded()) {
					return;
				}
				if (target.getVisibility() == View.VISIBLE) {
					openPosition = -1;
					openView = null;
					animate(target, ExpandCollapseAnimation.TYPE_COLLAPSE);
				} else {
					// openView is null when the previously open row scrolled off and was rebound;
					// that row's area is already GONE and needs no collapse.
					if (openView != null) {
						animate(openView, ExpandCollapseAnimation.TYPE_COLLAPSE);
					}
					openPosition = position;
					openView = target;
					// Measured at the row's exact width with free height, so its measured height
					// is current before the expand animation starts.
					target.measure(MeasureSpec.makeMeasureSpec(itemView.getWidth(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					animate(target, ExpandCollapseAnimation.TYPE_EXPAND);
				}
			}
		});
		if (buttonIds != null) {
			for (int id : buttonIds) {
				// Every id in buttonIds must exist in every row; otherwise findViewById returns
				// null and this call throws.
				itemView.findViewById(id).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View clickedView) {
						if (actionListener != null) {
							// position is the one captured when this view was last bound, so a
							// recycled view reports the row it shows now.
							actionListener.onClick(itemView, clickedView, position);
						}
					}
				});
			}
		}
	}

	private static void animate(View view, int type) {
		Animation animation = new ExpandCollapseAnimation(view, type);
		animation.setDuration(ANIMATION_DURATION);
		view.startAnimation(animation);
	}

	/** Hands everything to the caller's adapter and binds each row it makes. */
	private class ActionAdapter implements WrapperListAdapter {
		private final ListAdapter wrapped;

		ActionAdapter(ListAdapter wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Listeners are set again on each call and replace those from the view's previous
			// position.
			View itemView = wrapped.getView(position, convertView, parent);
			bindRow(itemView, position);
			return itemView;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return wrapped;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return wrapped.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return wrapped.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			wrapped.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			wrapped.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return wrapped.getCount();
		}

		@Override
		public Object getItem(int position) {
			return wrapped.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return wrapped.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return wrapped.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return wrapped.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return wrapped.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return wrapped.isEmpty();
		}
	}
}
