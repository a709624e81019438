/*
 * A small stand-in for the open-source UI library type
 * com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer, written from the
 * app's calls: the type DiscreteScrollView.setItemTransformer takes and ScaleTransformer is.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
	/**
	 * @param item     a child of the scroll view
	 * @param position 0 when the item is centred, -1 one item to the left, 1 one item to the right
	 *                 (clamped to -1..1)
	 */
	void transformItem(View item, float position);
}
