/*
 * Controls an HTML media element by id, starting or stopping it two seconds after play or stop is
 * called. A click on the element triggers stop followed by play. running records the requested
 * state at call time. The timers act later on whatever element has the id when they fire.
 */
package com.valdevel.appcore.client.grid;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.google.gwt.user.client.Timer;

public class Video implements Animation {

	protected String id;
	protected boolean running = false;
	protected boolean clickListenerRegistered;

	public Video(String id) {
		this.id = id;
		
		
	}

	@Override
	public Element getElement() {
	Element element =	 DOM.getElementById(id);
		// When running, a click's stop clears running, so the following play schedules a new
		// start. When not running, stop does nothing and play starts.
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
		if (!running) {
			running = true;
			// A new timer is created on every call, and the element is looked up again when the
			// timer fires.
			Timer videoStart = new Timer() {
				@Override
				public void run() {
					playVideo(DOM.getElementById(id));
				}
			};
			videoStart.schedule(2000);
		}
	}
	
	@Override
	public void stop() {
		if (running) {
			running = false;
			Timer videoStop = new Timer() {
				@Override
				public void run() {
					stopVideo(DOM.getElementById(id));
				}
			};
			videoStop.schedule(2000);
		}
	}

	/**
	 * Starts only from position zero, so a media element paused partway through is not resumed
	 * here.
	 */
	private native void playVideo(Element element) /*-{
		if (element.currentTime == 0) {
			element.play();
			element.fullscreen = true;
		}
	}-*/;

	/**
	 * Acts only when playback has moved from zero. Rewinding to 0 lets a later playVideo pass its
	 * check and start again.
	 */
	private native void stopVideo(Element element) /*-{
		if (element.currentTime != 0) {
			element.pause();
			element.currentTime = 0;
			element.fullscreen = false;
		}
	}-*/;
}
