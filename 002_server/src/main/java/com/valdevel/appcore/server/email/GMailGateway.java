/*
 * Sends mail and manages send-as aliases through the Gmail API on behalf of an account. Each
 * operation gets a Gmail client for the account from the application database, with a scope built
 * from a Gmail scope constant and the caller's scope string. sendMail builds the MIME message with
 * the base class, serializes it, base64url-encodes it and sends it as the authorized user,
 * returning the id Gmail assigns. The notification operations throw on every call.
 */
package com.valdevel.appcore.server.email;

import com.valdevel.appcore.server.AccountLogger;
import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.Scope;
import com.valdevel.appcore.shared.SharedConstants;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListSendAsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.SendAs;
import com.google.appengine.api.mail.MailService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class GMailGateway extends EmailGateway implements SharedConstants {
	private static final Logger logger = Logger.getLogger(GMailGateway.class
			.getName());

	@Override
	public String sendMail(Locale locale, AccountEntity account, String scope, MailService.Message message) throws Exception {
		// account must be non-null here, since its email is read for the log message.
		logger.log(AccountLogger.getLogLevel(account, Level.INFO),
				AccountLogger.enrichMessage(account,
						"Sending mail from " + account.getEmail()
								+ " via GMail (Google Apps)"));
		
		Gmail gmail = AppCoreServlet.getDB().getGmail(account, new Scope(GMAIL_SEND_SCOPE.getScope(), scope));
		
		Properties props = new Properties();				
		// mail.mime.charset makes UTF-8 the default charset for any text the message does not
		// label itself.
		props.put("mail.mime.charset", "UTF-8");
		// A new Session is made for each send, so no settings are shared with other sends.
		Session session = Session.getInstance(props, null);

		MimeMessage mimeMessage = createMimeMessage(message, session);

		logger.log(AccountLogger.getLogLevel(account, Level.INFO),
				AccountLogger.enrichMessage(account, "Sending message..."));
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
		mimeMessage.writeTo(byteArrayOutputStream);
		
		// The Gmail API's raw field takes the whole RFC 822 message in URL-safe base64.
		String encodedEmail = Base64.encodeBase64URLSafeString(byteArrayOutputStream.toByteArray());
		
		Message gmailMessage = new Message();
		gmailMessage.setRaw(encodedEmail);
		
		// The user id "me" refers to the account the Gmail client was authorized for.
		gmailMessage = gmail.users().messages().send("me", gmailMessage).execute();
		return gmailMessage.getId();
	}

	@Override
	public String verifyAddress(Locale locale, AccountEntity account, String scope, String address)
			throws Exception {
		logger.log(
				AccountLogger.getLogLevel(account, Level.INFO),
				AccountLogger.enrichMessage(account,
						"Creating Send-As aliases with address=" + address
								+ " for user=" + account.getEmail()));
		Gmail gmail = AppCoreServlet.getDB().getGmail(account, new Scope(GMAIL_SETTINGS_SHARING_SCOPE.getScope(), scope));
		// Creates a send-as alias for the address; the method returns its own input address, not
		// data from the response.
		gmail.users().settings().sendAs().create("me", new SendAs().setSendAsEmail(address)).execute();
		return address;
	}

	@Override
	public List<String> getVerifiedAddresses(Locale locale, AccountEntity account, String scope)
			throws Exception {
		Gmail gmail = AppCoreServlet.getDB().getGmail(account, new Scope(GMAIL_SETTINGS_BASIC_SCOPE.getScope(), scope));
	
		List<String> verifiedAddresses = new ArrayList<String>();
		// Every alias in the list is returned, with no filter on its verification status.
		ListSendAsResponse listSendAsResponse = gmail.users().settings().sendAs().list("me").execute();
		List<SendAs> sendAsList = listSendAsResponse.getSendAs();
		for (SendAs sendAs : sendAsList) {
			verifiedAddresses.add(sendAs.getSendAsEmail());
		}
		return verifiedAddresses;
	}

	@Override
	public void enableNotifications(Locale locale,
			AccountEntity account, Map<String, String> addressMap, String scope, boolean enabled) throws Exception {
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
