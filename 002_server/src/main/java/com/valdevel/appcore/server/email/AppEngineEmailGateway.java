/*
 * Sends a prepared mail-service message directly through the App Engine mail service, without the
 * MIME building the base class offers. Every other gateway operation throws an Exception saying it
 * is not supported.
 */
package com.valdevel.appcore.server.email;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.google.appengine.api.mail.MailService;
import com.google.appengine.api.mail.MailServiceFactory;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppEngineEmailGateway extends EmailGateway {
	/**
	 * One mail service instance is obtained when the class loads and is shared by all instances.
	 */
	private static final MailService mailService = MailServiceFactory
			.getMailService();

	@Override
	public String sendMail(Locale locale, AccountEntity account, String scope, MailService.Message message) throws Exception {
		mailService.send(message);
		// This path yields no message identifier, so a successful send returns null.
		return null;
	}

	@Override
	public String verifyAddress(Locale locale, AccountEntity account, String scope, String address) throws Exception {
		// Address verification and the notification settings below fail on every call with a
		// checked Exception.
		throw new Exception ("verifyAddress() not supported");
	}

	@Override
	public List<String> getVerifiedAddresses(Locale locale, AccountEntity account, String scope) throws Exception {
		throw new Exception ("getVerifiedAddresses() not supported");
	}
	
	@Override
	public void enableNotifications(Locale locale, AccountEntity account, Map<String, String> addressMap, String scope, boolean enable)
			throws Exception {
		throw new Exception ("enableNotifications() not supported");
	}

	@Override
	public boolean getNotificationsEnabled(Locale locale, AccountEntity account, Map<String, String> addressMap, String scope)
			throws Exception {
		throw new Exception ("enableNotifications() not supported");
	}

	@Override
	public Map<String, String> enableNotifications(Locale locale, AccountEntity account, boolean enable) throws Exception {
		throw new Exception ("enableNotifications() not supported");
	}
}
