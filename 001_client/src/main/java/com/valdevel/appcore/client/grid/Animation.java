/*
 * Contract for a page animation that exposes its DOM element and can be started and stopped.
 */
package com.valdevel.appcore.client.grid;

import com.google.gwt.dom.client.Element;

public interface Animation {
	Element getElement();

	void play();

	void stop();
}
