/*
 * Menu item whose enabled state is emulated: disabling switches to a disabled style and moves the
 * command into a field so clicks run nothing, and enabling restores the normal style and the saved
 * command.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;

public class AppCoreMenuItem extends MenuItem
{

	/**
	 * Command held while disabled; it stays null until the item is first disabled with a command
	 * set, so enabling an item that was never disabled restores nothing.
	 */
	private Command cmd = null;

	public AppCoreMenuItem(String text, Command cmd)
	{
		super(text, cmd);
	}

	public AppCoreMenuItem(String text, boolean isHtml, Command cmd)
	{
		super(text, isHtml, cmd);
	}

	public AppCoreMenuItem(String text, boolean isHtml, MenuBar subMenu)
	{
		super(text, isHtml, subMenu);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (enabled)
		{
			unsinkEvents(Event.MOUSEEVENTS | Event.ONCLICK | Event.KEYEVENTS | Event.FOCUSEVENTS);
			setStyleName("gwt-MenuItem");
			if (cmd != null)
				setCommand(cmd);
		}
		else
		{
			sinkEvents(Event.MOUSEEVENTS | Event.ONCLICK | Event.KEYEVENTS | Event.FOCUSEVENTS);
			setStyleName("gwt-MenuItem-disabled");
			// save cmd for enable; disabling a disabled item keeps the saved one
			if (getCommand() != null)
				cmd = getCommand();
			setCommand(null);
		}

	}
}
