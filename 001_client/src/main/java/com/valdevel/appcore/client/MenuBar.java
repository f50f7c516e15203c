/*
 * Builds the top bar of the page: the application name and any extra links on the left, then an
 * account area on the right. When an email is given, the account area reads version, email, help,
 * bug-report link and sign-out, separated by "|" labels. Without an email it shows only help and
 * the bug-report link. Clicking the email opens a centered PrivacyDialog built from the account
 * values passed in.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

public class MenuBar extends Composite {
    public MenuBar(final String email, final String domain, final String applicationName, final String helpUrl, final String logoutUrl,
                   final String accountKeyConfig, final Widget versionLabel, Anchor bugs, final AppCoreMessages messages, final AppCoreServiceAsync service,
                   Anchor... links ) {
        HorizontalPanel accountPanel = new HorizontalPanel();
        accountPanel.setWidth("0%");
        accountPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        accountPanel.setSpacing(3);
        // email must not be null; an empty string marks a signed-out user and hides the version,
        // email and sign-out items.
        if (email.length() > 0) {
            if ( versionLabel != null )
            {
                accountPanel.add(versionLabel);
                accountPanel.add(new Label("|"));
            }
            Label emailLabel = new Label(email);
            emailLabel.setStyleName("fs-MeLabel");
            emailLabel.addStyleName("bold");
            emailLabel.addClickHandler( e -> {
                PrivacyDialog privacyDialog = new PrivacyDialog(email, logoutUrl, accountKeyConfig, messages, service);
                privacyDialog.center();
            });
            accountPanel.add(emailLabel);
            accountPanel.add(new Label("|"));
        }
        Anchor help = new Anchor( messages.help(), helpUrl, "_blank");
        accountPanel.add(help);
        accountPanel.add(new Label("|"));
        accountPanel.add(bugs);
        if (email.length() > 0) {
            accountPanel.add(new Label("|"));
            Anchor logout = new Anchor(messages.signout(), logoutUrl);
            logout.addStyleName("sign-out");
            accountPanel.add(logout);
        }

        final HorizontalPanel topPanel = new HorizontalPanel();
        topPanel.setStyleName("fs-MenuBar");
        topPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        topPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        if ( applicationName != null )
        {
          Label applicationNameLabel = new Label(applicationName);
          applicationNameLabel.addStyleName("bold");
          topPanel.add(applicationNameLabel);
        }
        // A varargs call with no links gives an empty array; the null check covers an explicit
        // null.
        if ( links != null ) {
            for ( Anchor link : links )
            {
                topPanel.add(link);
            }
        }
        // A HorizontalPanel aligns only the cells added after this call, so the name and links
        // stay left-aligned and only the account panel is right-aligned.
        topPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        topPanel.add(accountPanel);
        initWidget(new SimplePanel(topPanel));
    }
}
