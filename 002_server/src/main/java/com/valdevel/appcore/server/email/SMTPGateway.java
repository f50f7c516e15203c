/*
 * Sends mail through one SMTP server whose host, port and credentials are fixed in the
 * constructor. sendMail builds the MIME message with the base class inside a fresh Session that
 * demands authentication and STARTTLS. It then connects, sends to every recipient, and closes the
 * connection even when sending fails, returning the message's Message-ID. All other gateway
 * operations throw.
 */
package com.valdevel.appcore.server.email;

import com.valdevel.appcore.server.AccountLogger;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.google.appengine.api.mail.MailService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public class SMTPGateway extends EmailGateway {
	private static final Logger logger = Logger.getLogger(SMTPGateway.class
			.getName());

	/**
	 * Set once by the constructor and read on each send; the password goes to the transport's
	 * connect call, not into the properties.
	 */
	private String host;
	private String username;
	private String password;
	private int port;

	public SMTPGateway(String host, int port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	@Override
	public String sendMail(Locale locale, AccountEntity account, String scope, MailService.Message message)
			throws Exception {
		logger.log(
				AccountLogger.getLogLevel(account, Level.INFO),
				AccountLogger
						.enrichMessage(
								account,
								"Sending mail from via SMTP, host=" + host
										+ ", port=" + port + ", user="
										+ username));

		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.port", String.valueOf(port));
		// Authentication is on and STARTTLS is required, so a server that does not offer STARTTLS
		// makes the send fail rather than fall back to plain text.
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.starttls.required", "true");

		Session session = Session.getInstance(props);
		MimeMessage msg = createMimeMessage(message, session);

		// The transport follows mail.transport.protocol, so it is an SMTP transport.
		Transport transport = session.getTransport();
		try {
			transport.connect(host, username, password);
			// getAllRecipients gathers the To, Cc and Bcc addresses that createMimeMessage added.
			transport.sendMessage(msg, msg.getAllRecipients());
			logger.log(AccountLogger.getLogLevel(account, Level.INFO),
					AccountLogger.enrichMessage(account,
							"Email sent using configured SMTP server"));
		} finally {
			// Closing in finally releases the connection whether the connect or the send succeeded
			// or threw.
			transport.close();
		}

		return msg.getMessageID();
	}

	@Override
	public String verifyAddress(Locale locale, AccountEntity account, String scope, String address)
			throws Exception {
		throw new Exception("verifyAddress() not supported");
	}

	@Override
	public List<String> getVerifiedAddresses(Locale locale, AccountEntity account, String scope)
			throws Exception {
		throw new Exception("getVerifiedAddresses() not supported");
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
