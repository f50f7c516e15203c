package com.valdevel.appcore.client.collaboration;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Information about a collaborator
 */
public class Collaborator extends JavaScriptObject {
	/**
	 * Overlay types need a protected no-argument constructor; each accessor reads the field of the
	 * same name on the member info object.
	 */
	protected Collaborator() {
	}

	public final native String email() /*-{ return this.email; }-*/;

	public final native String userId() /*-{ return this.userId; }-*/;

	public final native String sessionId() /*-{ return this.sessionId; }-*/;

	public final native String color() /*-{ return this.color; }-*/;

	public final native String displayName() /*-{ return this.displayName; }-*/;

	public final native String photoUrl() /*-{ return this.photoUrl; }-*/;
}
