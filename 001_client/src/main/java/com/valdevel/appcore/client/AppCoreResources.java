/*
 * Image bundle created through GWT.create; each method yields an ImageResource whose image file
 * GWT locates from the method name by its naming convention.
 */
package com.valdevel.appcore.client;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface AppCoreResources extends ClientBundle
{
	ImageResource logo();
	ImageResource application();
	ImageResource valdevel();
	ImageResource enterCaptchaImage();
	ImageResource infoDialog();
	ImageResource editDialog();
	ImageResource questionDialog();
	ImageResource confirmDialog();
	ImageResource warningDialog();
	ImageResource settingsDialog();
	ImageResource popupFooter();
}
