package com.valvitix.pos.bundle.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header row of the section on screen drawn at its top, pushed up by
 * the next header as it arrives. The adapter tells which view types are headers.
 */
public class PinnedSectionListView extends ListView {

	public interface PinnedSectionListAdapter {
		/** Whether rows of this view type are section headers that get pinned. */
		boolean isItemViewTypePinned(int viewType);
	}

	private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0x40000000, 0 });
	private boolean shadowVisible = true;
	private View pinnedView;

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Turns the shadow under the pinned header on or off. */
	public void setShadowVisible(boolean visible) {
		shadowVisible = visible;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
			return;
		}
		PinnedSectionListAdapter sections = (PinnedSectionListAdapter) adapter;
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		int section = Math.min(first, adapter.getCount() - 1);
		while (section >= 0 && !sections.isItemViewTypePinned(adapter.getItemViewType(section))) {
			section--;
		}
		if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
			return;
		}
		pinnedView = adapter.getView(section, pinnedView, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = pinnedView.getMeasuredHeight();
		pinnedView.layout(0, 0, width, height);

		// The next header pushes the pinned one up as it reaches it.
		int top = getPaddingTop();
		for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
			if (sections.isItemViewTypePinned(adapter.getItemViewType(first + i))) {
				top = Math.min(top, getChildAt(i).getTop() - height);
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		pinnedView.draw(canvas);
		if (shadowVisible) {
			shadow.setBounds(0, height, width, height + height / 8);
			shadow.draw(canvas);
		}
		canvas.restore();
	}
}
