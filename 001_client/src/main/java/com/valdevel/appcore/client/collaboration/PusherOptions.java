package com.valdevel.appcore.client.collaboration;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArrayString;

/**
 * Pusher Options.
 */
public final class PusherOptions extends JavaScriptObject {
	/**
	 * Starts from an empty object; options left unset are absent rather than defaulted.
	 */
	public static PusherOptions createImpl() {
		return JavaScriptObject.createObject().cast();
	}

	protected PusherOptions() {
	}

	public native void setEncrypted(boolean encrypted) /*-{
		this['encrypted'] = encrypted;
	}-*/;

	public native void setAuthEndpoint(String authEndpoint) /*-{
		this['authEndpoint'] = authEndpoint;
	}-*/;

	/**
	 * Any value other than 'ajax' or 'jsonp' throws a string exception instead of being stored.
	 */
	public native void setAuthTransport(String authTransport) /*-{
		if (authTransport == 'ajax' || authTransport == 'jsonp') {
			this['authTransport'] = authTransport;
		} else {
			throw 'Allowed values for authTransport are ajax and jsonp';
		}
	}-*/;

	public native void setCluster(String cluster) /*-{
		this['cluster'] = cluster;
	}-*/;

	public native void setDisableFlash(boolean disableFlash) /*-{
		this['disableFlash'] = disableFlash;
	}-*/;

	public native void setDisableStats(boolean disableStats) /*-{
		this['disableStats'] = disableStats;
	}-*/;

	/**
	 * Allows to set the list of allowed transports.
	 * 
	 * @param enabledTransports
	 *            a list of string constants in the array that represent allowed
	 *            transports
	 */
	public native void setEnabledTransports(JsArrayString enabledTransports) /*-{
		this['enabledTransports'] = enabledTransports;
	}-*/;

	/**
	 * Sets the disabled transports
	 * 
	 * @param disabledTransports
	 *            a list of string constants in the array that represent
	 *            disabled transports
	 */
	public native void setDisabledTransports(JsArrayString disabledTransports) /*-{
		this['disabledTransports'] = disabledTransports;
	}-*/;

	/**
	 * Needs setDisabledTransports first; a fresh object has no array to push onto.
	 */
	public native void addDisabledTransports(String transport) /*-{
		this['disabledTransports'].push(transport);
	}-*/;

	public native void setActivityTimeout(int activityTimeout) /*-{
		this['activityTimeout'] = activityTimeout;
	}-*/;

	public native void setPongTimeout(int pongTimeout) /*-{
		this['pongTimeout'] = pongTimeout;
	}-*/;

	// Auth
	public native void addAuthHeader(String name, String value) /*-{
		name = 'X-' + name;
		this['headers'][name] = value;
	}-*/;

	/**
	 * Needs an existing 'params' object, and addAuthHeader likewise a 'headers' object; no setter
	 * here creates them. Header names also gain an 'X-' prefix.
	 */
	public native void addAuthParam(String name, String value) /*-{
		this['params'][name] = value;
	}-*/;
}
