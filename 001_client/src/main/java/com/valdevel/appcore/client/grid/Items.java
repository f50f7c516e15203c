/*
 * Quotes variant that marks items active one by one in order and never removes the class again. It
 * halts its own timer after the last item.
 */
package com.valdevel.appcore.client.grid;

import com.google.gwt.user.client.DOM;

public class Items extends Quotes {

	public Items(String id, int delayInSeconds, String... itemIds) {
		super(id, delayInSeconds, itemIds);
	}

	@Override
	public void stop() {
	}

	@Override
	protected void next() {
		// Past the last item the index resets and the timer is cancelled. running is not reset
		// here, and stop is overridden to do nothing.
		if (currentItem == quoteIds.length) {
			currentItem = 0;
			timer.cancel();
			return;
		}
		itemId = quoteIds[currentItem];
		DOM.getElementById(itemId).addClassName("fs-ActiveItem");
		currentItem++;
	}
}
