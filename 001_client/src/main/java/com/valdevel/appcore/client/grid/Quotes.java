/*
 * Rotates visibility among page elements looked up by id, swapping the fs-VisibleQuote and
 * fs-InvisibleQuote classes. play shows an item at once, then repeats next every delayInSeconds,
 * and stop cancels the timer. Clicking the container runs stop then play, which shows another item
 * and reschedules the timer. currentItem and itemId are shared state that subclasses reuse when
 * they override next to advance differently.
 */
package com.valdevel.appcore.client.grid;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.Timer;

public class Quotes implements Animation {
	protected String[] quoteIds;
	protected int currentItem = 0;
	protected boolean running = false;
	protected String itemId;
	protected String id;
	protected Timer timer;
	protected int delayInSeconds;
	protected boolean clickListenerRegistered;

	public Quotes(String id, int delayInSeconds, String... quoteIds) {
		this.id = id;
		this.delayInSeconds = delayInSeconds;
		this.quoteIds = quoteIds;
		// Reading quoteIds[0] needs at least one id, so an empty array throws here.
		itemId = quoteIds[0];
		

		timer = new Timer() {
			@Override
			public void run() {
				next();
			}
		};
	}

	@Override
	public Element getElement() {
	Element element =  DOM.getElementById(id);
	// Sinks click events on the container and installs a listener that restarts the rotation.
	if (!clickListenerRegistered) {
		Event.sinkEvents(element, Event.ONCLICK);
		Event.setEventListener(element, new EventListener() {
			@Override
			public void onBrowserEvent(Event event) {
				if (Event.ONCLICK == event.getTypeInt()) {
					stop();
					play();
				}
			}
		});
	}
	return element;
	}

	@Override
	public void play() {
		// next runs immediately, so an item changes on play without waiting for the first tick.
		if (!running) {
			next();
			running = true;
			// The delay is converted to milliseconds, so 5 seconds becomes 5000.
			timer.scheduleRepeating(delayInSeconds * 1000);
		}
	}

	@Override
	public void stop() {
		if (running) {
			running = false;
			timer.cancel();
		}
	}

	protected void next() {
		Element previousElement = DOM.getElementById(itemId);
		previousElement.removeClassName("fs-VisibleQuote");
		previousElement.addClassName("fs-InvisibleQuote");
		// With one id the loop is skipped and the same element is hidden and then shown again.
		// With two ids and currentItem 0, it keeps drawing until it gets 1.
		int oldQuote = currentItem;
		// pick a random quote different from the one shown before
		while (quoteIds.length > 1 && currentItem == oldQuote) {
			currentItem = Random.nextInt(quoteIds.length);
		}
		itemId = quoteIds[currentItem];
		Element currentElement = DOM.getElementById(itemId);
		currentElement.removeClassName("fs-InvisibleQuote");
		currentElement.addClassName("fs-VisibleQuote");
	}

}
