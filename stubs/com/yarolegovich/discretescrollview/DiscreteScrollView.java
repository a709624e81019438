/*
 * A small stand-in for the open-source UI library view
 * com.yarolegovich.discretescrollview.DiscreteScrollView, written from the app's calls: it is a
 * RecyclerView placed in layouts, given an adapter, and setItemTransformer(...) is called on it.
 * Items run in one horizontal row (LinearLayoutManager), a PagerSnapHelper stops each fling with
 * one item in the centre, side padding lets the first and last items reach the centre, and after
 * every layout and scroll the item transformer is applied to each child with its distance from the
 * centre in item widths (clamped to -1..1).
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

public class DiscreteScrollView extends RecyclerView {

	private DiscreteScrollItemTransformer itemTransformer;

	public DiscreteScrollView(Context context) {
		this(context, null);
	}

	public DiscreteScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		setClipToPadding(false);
		new PagerSnapHelper().attachToRecyclerView(this);
		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				applyItemTransformation();
			}
		});
	}

	public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
		itemTransformer = transformer;
		applyItemTransformation();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() > 0) {
			// Pads both sides so that an item can sit in the middle at either end of the row. An
			// item as wide as the row is centred already (and its width follows the padding).
			View first = getChildAt(0);
			int sidePadding = first.getLayoutParams().width == LayoutParams.MATCH_PARENT
					? 0 : Math.max(0, (getWidth() - first.getWidth()) / 2);
			if (sidePadding != getPaddingLeft() || sidePadding != getPaddingRight()) {
				setPadding(sidePadding, getPaddingTop(), sidePadding, getPaddingBottom());
				// The layout request of setPadding is dropped while this view is in layout, so the
				// items are laid out again here with the new padding.
				super.onLayout(changed, l, t, r, b);
			}
		}
		applyItemTransformation();
	}

	private void applyItemTransformation() {
		if (itemTransformer == null) {
			return;
		}
		float center = getWidth() / 2f;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float childCenter = (child.getLeft() + child.getRight()) / 2f;
			float position = child.getWidth() == 0 ? 0f : (childCenter - center) / child.getWidth();
			itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, position)));
		}
	}
}
