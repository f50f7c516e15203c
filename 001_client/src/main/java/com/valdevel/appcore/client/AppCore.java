package com.valdevel.appcore.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Module entry point; loading it does nothing beyond fetching the root panel.
 */
public class AppCore implements EntryPoint
{
	/**
	 * This is the entry point method.
	 */
	@Override
    public void onModuleLoad()
	{        	
	    RootPanel.get();
	}
}
