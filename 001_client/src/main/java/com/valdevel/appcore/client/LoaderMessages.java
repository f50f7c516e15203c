/*
 * GWT i18n messages holding the ok, cancel and close labels.
 */
package com.valdevel.appcore.client;

import com.google.gwt.i18n.client.Messages;

public interface LoaderMessages extends Messages
{
	String ok();
	String cancel();
	String close();
}
