/*
 * A small stand-in for the open-source UI library class
 * com.yarolegovich.discretescrollview.transform.ScaleTransformer, written from the app's calls:
 * new ScaleTransformer.Builder().setMinScale(f).build(). The centred item is drawn at full size,
 * the items beside it shrink linearly down to the minimum scale one item away from the centre.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer implements DiscreteScrollItemTransformer {

	private float minScale = 0.8f;
	private float maxScale = 1f;

	@Override
	public void transformItem(View item, float position) {
		float closenessToCenter = 1f - Math.abs(position);
		float scale = minScale + (maxScale - minScale) * closenessToCenter;
		item.setPivotX(item.getWidth() / 2f);
		item.setPivotY(item.getHeight() / 2f);
		item.setScaleX(scale);
		item.setScaleY(scale);
	}

	public static class Builder {

		private final ScaleTransformer transformer = new ScaleTransformer();

		public Builder setMinScale(float scale) {
			transformer.minScale = scale;
			return this;
		}

		public ScaleTransformer build() {
			return transformer;
		}
	}
}
