/*
 * Quotes variant that shows code blocks in order, wrapping back to the first. It runs syntax
 * highlighting on each block as it becomes visible.
 */
package com.valdevel.appcore.client.grid;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;

public class SourceCodes extends Quotes {

	public SourceCodes(String id, int delayInSeconds, String... codeIds) {
		super (id, delayInSeconds, codeIds);
	}

	@Override
	protected void next() {
		DOM.getElementById(itemId).removeClassName("fs-VisibleCode");
		// The index wraps around: with three ids it goes from 2 to 3, then resets to 0.
		currentItem++;
		if (currentItem == quoteIds.length) {
			currentItem = 0;
		}
		itemId = quoteIds[currentItem];
		Element element = DOM.getElementById(itemId);
		element.addClassName("fs-VisibleCode");
		highlight(element);
	}

	/**
	 * Calls hljs.highlightElement on the window's hljs object only when that object has the
	 * member.
	 */
	private native void highlight(Element element) /*-{
		if ('highlightElement' in $wnd.hljs) {
			$wnd.hljs.highlightElement(element);
		} 
	}-*/;
}
