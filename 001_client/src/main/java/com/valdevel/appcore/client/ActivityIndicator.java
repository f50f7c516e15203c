/*
 * Callback pair a caller invokes when work starts and when it ends.
 */
package com.valdevel.appcore.client;

public interface ActivityIndicator {
	void onBusy();

	void onIdle();
}
