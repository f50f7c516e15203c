/*
 * Wraps a JavaScript presence-member object and reads its id and info fields directly from it on
 * each call. The info field is treated as a Collaborator overlay.
 */
package com.valdevel.appcore.client.collaboration.channel;

import com.valdevel.appcore.client.collaboration.Collaborator;
import com.google.gwt.core.client.JavaScriptObject;

public final class Member extends JavaScriptObject {
	protected Member() {

	}

	public final native String getId() /*-{
		return this.id;
	}-*/;

	public final native Collaborator getInfo() /*-{
		return this.info;
	}-*/;

}
