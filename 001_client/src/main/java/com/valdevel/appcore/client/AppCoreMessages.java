/*
 * GWT message bundle: GWT.create builds an implementation whose methods return the string for the
 * active locale, with any parameters substituted into the message pattern.
 */
package com.valdevel.appcore.client;

import com.google.gwt.i18n.client.Messages;

import java.util.Date;

public interface AppCoreMessages extends Messages
{
	String locale();

	String login();

	String help();

	String signout();

	String open();

	String close();

	String helpVideo();

	/**
	 * ok and cancel also label the buttons of the redirect confirm dialog in BatchController.
	 */
	String ok();

	String cancel();

	String settings();

	String saveSettingsTask();

	String loadSettingsTask();

	String bugs();

	String exceptionForcesRetry();

	String bugreportBody(String details);

	String tokenInvalid();

	String createChannelTask();

	String getAvailableEventsTask();

	String reconnectTask();

	String buyLicense();

	String updateAvailable();

	/**
	 * The Date argument is formatted as the locale's message pattern specifies.
	 */
	String licenseExpired(Date expiryDate);

	String licenseCancelled(Date cancellationDate);

	/**
	 * pauseBatch, pausingBatch, resumeBatch and done label BatchController's pause/resume button
	 * as the batch runs, pauses, stops and finishes; abortBatch labels its abort button.
	 */
	String pauseBatch();

	String pausingBatch();

	String abortBatch();

	String resumeBatch();

	String done();

	String forceRedirectTitle();

	/**
	 * BatchController passes the redirect exception's message as details and shows the result
	 * under forceRedirectTitle.
	 */
	String forceRedirect(String details);

	String acknowledged();

	String doNotShowAgain();

	String preparingCopyTitle();

	String preparingCopy();

	String copyProjectTask();

	String copyProjectTitle();

	String copyProjectPrompt();

	String configurePrivacyTitle();

	String configureNewsletterTitle();

	String configureNewsletterPrompt();

	String companyNews();

	String productNews();

	String supportNews();

	String reload();

	String applicationUpdatedTitle();

	String applicationUpdatedPrompt();

	String loggingTitle();

	String loggingPrompt();

	String loggingNo();

	String loggingAll();

	String loggingWanrings();

	String loggingErrors();

	String deleteAccountPrompt();

	String deleteAccountHelpText();

	String deleteAccount();

	String deleteAccountTitle();

	String confirmDeleteAccount();

	String reallyDeleteAccountTitle();

	String confirmReallyDeleteAccount();

	String yesReallySure();

	String deleteAccountTask();

	String accountDeletedTitle();

	String goodBye();

	String accountDeleted();

	String requestDataPrompt();

	String requestDataHelpText();

	String requestData();

	String requestDataTitle();

	String confirmRequestData();

	String requestDataTask();

	String dataRequestedTitle();

	String dataRequested();

	String generateAccountKeyPrompt();

	String accountKeyPrompt();

	String generateAccountKey();

	String generateAccountKeyTask();
}
