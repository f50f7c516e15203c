/*
 * Localized loader texts; showLoading displays pleaseWait under the progress image.
 */
package com.valdevel.appcore.client;

import com.google.gwt.i18n.client.Messages;

public interface AppLoaderMessages extends Messages
{
	String pleaseWait();

	String maxNumberOfAccountsExceeded();

	String licenseDisabled();

	String licenseNotActive();

	String licenseError();
}
