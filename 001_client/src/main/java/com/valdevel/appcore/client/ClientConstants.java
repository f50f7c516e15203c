/*
 * Client constants; devMode is evaluated once, through deferred binding of SuperDevModeIndicator,
 * when the interface is initialized.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.SharedConstants;
import com.google.gwt.core.client.GWT;

public interface ClientConstants extends SharedConstants
{
	boolean devMode = ((SuperDevModeIndicator) GWT.create(SuperDevModeIndicator.class))
			.isSuperDevMode();

	String SHOPPING_CART_ICON = "&#xe083;";
}
