package com.lorsatec.omguardmonitor.gcm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsatec.omguardmonitor.gcm.R;

/**
 * A row of page dots for a horizontally paged RecyclerView: one dot per adapter item, the item
 * nearest the middle of the RecyclerView drawn in the main colour. With a footer, the last item
 * (the footer) is drawn as a ring instead of a dot.
 */
public class IndefinitePagerIndicator extends View {

	private static final float DOT_RADIUS_DP = 4f;
	private static final float DOT_SPACING_DP = 12f;

	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dotRadius;
	private final float dotSpacing;

	private RecyclerView recyclerView;
	private boolean hasFooter;

	private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Also called after every layout, so item count changes are redrawn too.
			invalidate();
		}
	};

	public IndefinitePagerIndicator(Context context) {
		this(context, null);
	}

	public IndefinitePagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		dotRadius = DOT_RADIUS_DP * density;
		dotSpacing = DOT_SPACING_DP * density;
		selectedPaint.setColor(ContextCompat.getColor(context, R.color.mainColor));
		dotPaint.setColor(ContextCompat.getColor(context, R.color.listDividerColor));
		dotPaint.setStrokeWidth(density * 1.5f);
	}

	public void setHasFooter(boolean hasFooter) {
		this.hasFooter = hasFooter;
		invalidate();
	}

	public void attachToRecyclerView(RecyclerView recyclerView) {
		if (this.recyclerView != null) {
			this.recyclerView.removeOnScrollListener(onScrollListener);
		}
		this.recyclerView = recyclerView;
		recyclerView.addOnScrollListener(onScrollListener);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredHeight = (int) Math.ceil(dotRadius * 2 + dotPaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (recyclerView == null || recyclerView.getAdapter() == null) {
			return;
		}
		int count = recyclerView.getAdapter().getItemCount();
		if (count == 0) {
			return;
		}
		int selected = getCenteredPosition();
		float step = dotRadius * 2 + dotSpacing;
		float x = (getWidth() - (count - 1) * step) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++, x += step) {
			Paint paint = (i == selected) ? selectedPaint : dotPaint;
			if (hasFooter && i == count - 1) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(x, y, dotRadius - paint.getStrokeWidth() / 2f, paint);
				paint.setStyle(Paint.Style.FILL);
			} else {
				canvas.drawCircle(x, y, dotRadius, paint);
			}
		}
	}

	/**
	 * The adapter position of the child whose centre is nearest the RecyclerView's centre, or
	 * RecyclerView.NO_POSITION when no child is laid out.
	 */
	private int getCenteredPosition() {
		float center = recyclerView.getWidth() / 2f;
		int position = RecyclerView.NO_POSITION;
		float nearest = Float.MAX_VALUE;
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View child = recyclerView.getChildAt(i);
			float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - center);
			if (distance < nearest) {
				nearest = distance;
				position = recyclerView.getChildAdapterPosition(child);
			}
		}
		return position;
	}
}
