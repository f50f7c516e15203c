/*
 * Base entry point that reads the signed-in user's details from the host page's "user" dictionary.
 * With no email it loads the login module in a split code fragment; otherwise it shows a centered
 * wait screen and hands off to the subclass's loadModules. Subclasses supply loadModules and
 * createLoginModule and read the dictionary values and panels from the shared fields. showHint and
 * hideHint manage one hint popup at a time.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.SharedConstants;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.MissingResourceException;

public abstract class AppLoader implements EntryPoint, SharedConstants
{
	protected String email = null;
	protected String domain = null;
	protected String title = "";
	protected String license = LICENSE_OK;
	protected String logoutUrl = null;
	protected boolean maxAccountsExceeded = false;
	protected boolean admin = false;
	protected LayoutPanel layout = new LayoutPanel();
	protected Widget emptyPanel = null;
	protected LayoutPanel contentPanel = new LayoutPanel();
	protected Image logoImage = null;
	protected HintPopup hintPopup = null;
	private static AppLoaderMessages messages;

	/**
	 * This is the entry point method.
	 */
	@Override
    public void onModuleLoad()
	{
		// Dictionary.get also throws for a single missing key, so fields read before it keep their
		// dictionary values and later ones keep their defaults. A missing dictionary leaves every
		// default, including a null email, which selects the login path.
		try
		{

			Dictionary dictionary = Dictionary.getDictionary("user");
			// Boolean.valueOf gives true only for the text "true" in any case; null or any other
			// text gives false.
			admin = Boolean.valueOf(dictionary.get(IS_ADMIN));
			maxAccountsExceeded =  Boolean.valueOf(dictionary.get(MAX_ACCOUNTS_EXCEEDED));
			email = dictionary.get(EMAIL);
			logoutUrl = dictionary.get(LOGOUT_URL);
			title = dictionary.get(TITLE);
			license = dictionary.get(LICENSE);
		}
		catch (MissingResourceException e)
		{
			//ignore
		}

		if (email == null || email.length() == 0)
		{
			loadLoginModule();
		}
		else
		{
			showLoading();
			loadModules();
		}
	}

	public void showHint(String message, HintPopup.Arrow arrow, int left, int width, int top)
	{
		// Hiding the previous popup first keeps at most one hint on screen.
		if (hintPopup != null)
			hintPopup.hide();
		hintPopup = new HintPopup(arrow, message, width);
		hintPopup.setPopupPosition(left, top);
		hintPopup.show();
	}

	public void hideHint()
	{
		if (hintPopup != null)
			hintPopup.hide();
	}

	public interface LoaderCallback<T extends AppModule>
	{
		void onSuccess(T module);
		void onUnavailable();
	}

	protected abstract void loadModules();

	protected abstract LoginModule createLoginModule();

	protected AppLoaderMessages createMessages()
	{
		return GWT.create(AppLoaderMessages.class);
	}

	protected void showLoading()
	{
		// messages is assigned only here, so the login path never sets it.
		messages = createMessages();

		HorizontalPanel layout = new HorizontalPanel();
		layout.setSize("100%", "100%");
		layout.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		layout.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		
		VerticalPanel waitPanel = new VerticalPanel();
		waitPanel.setSpacing(10);
		waitPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		waitPanel.add(new Image(GWT.getModuleBaseURL() + "progress.gif"));
		waitPanel.add(new Label(messages.pleaseWait()));
		layout.add(waitPanel);
		RootLayoutPanel.get().add(layout);
	}

	protected void loadLoginModule()
	{
		// runAsync puts the login module in a separately downloaded fragment; if the download
		// fails, this code shows nothing.
		GWT.runAsync(new RunAsyncCallback()
		{
			@Override
			public void onFailure(Throwable err)
			{
			}

			@Override
			public void onSuccess()
			{
				LoginModule loginModule = createLoginModule();
				loginModule.onModuleLoaded();
			}
		});
	}
}
