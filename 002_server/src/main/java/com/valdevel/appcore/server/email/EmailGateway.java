/*
 * Defines the operations every mail gateway offers and converts an App Engine MailService.Message
 * into a javax.mail MimeMessage for subclasses that send raw MIME. createMimeMessage sets the
 * sender and recipients, the UTF-8 subject, an HTML body, a text body or both, optional inline
 * images and any attachments, all under one mixed multipart. When image inlining is on, each image
 * URL is looked up in memcache before it is fetched over URL fetch. Subclasses build their own
 * javax.mail Session and pass it in.
 */
package com.valdevel.appcore.server.email;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.google.appengine.api.mail.MailService;
import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.appengine.api.urlfetch.HTTPResponse;
import com.google.appengine.api.urlfetch.URLFetchService;
import com.google.appengine.api.urlfetch.URLFetchServiceFactory;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class EmailGateway {
	private static final Logger logger = Logger.getLogger(EmailGateway.class
			.getName());

	/**
	 * The URL fetch and memcache clients are static and shared by every gateway subclass instance.
	 */
	protected static URLFetchService urlFetchService = URLFetchServiceFactory
			.getURLFetchService();
	protected static MemcacheService memcacheService = MemcacheServiceFactory
			.getMemcacheService();
	
	/**
	 * When true, createMimeMessage rewrites HTML img sources to cid: references that point at
	 * inline parts; when false, the HTML is sent as given.
	 */
	private static boolean inlineImages = false;

	public abstract String sendMail(Locale locale, AccountEntity account, String scope, MailService.Message message)
			throws Exception;

	public abstract String verifyAddress(Locale locale, AccountEntity account, String scope, String address)
			throws Exception;

	public abstract List<String> getVerifiedAddresses(Locale locale, AccountEntity account, String scope)
			throws Exception;

	public abstract void enableNotifications(Locale locale, AccountEntity account, Map<String, String> addressMap, String scope, boolean enabled)
			throws Exception;

	public abstract boolean getNotificationsEnabled(Locale locale, AccountEntity account, Map<String, String> addressMap, String scope)
			throws Exception;

	public abstract Map<String, String> enableNotifications(Locale locale, AccountEntity account, boolean enabled)
			throws Exception;

	protected MimeMessage createMimeMessage(MailService.Message message, Session session)
			throws Exception {

		MimeMessage mimeMessage = new MimeMessage(session);
		// The outer multipart has the default mixed subtype and collects the inline images, then
		// the body, then the attachments.
		MimeMultipart mimeMultipart = new MimeMultipart();
		// The text and the HTML body are alternatives of one another: a client shows one of them
		MimeMultipart alternatives = new MimeMultipart("alternative");

		// The sender must be non-null, since createInternetAddress calls indexOf on it.
		mimeMessage.setFrom(createInternetAddress(message.getSender()));
		addAddresses(mimeMessage, Message.RecipientType.TO, message.getTo());
		addAddresses(mimeMessage, Message.RecipientType.CC, message.getCc());
		addAddresses(mimeMessage, Message.RecipientType.BCC, message.getBcc());

		mimeMessage.setSubject(message.getSubject(), "UTF-8");
		if (message.getHtmlBody() != null && !message.getHtmlBody().isEmpty()) {
			String body = message.getHtmlBody();
			if (inlineImages) {
				Document doc = Jsoup.parse(message.getHtmlBody());
				Elements images = doc.select("img");

				int counter = 0;
				for (Element image : images) {
					// absUrl gives an empty string for a src that cannot be made absolute, and the
					// HTML is parsed without a base URI, so relative sources are skipped and left
					// as they are.
					String urlStr = image.absUrl("src");
					
					if (urlStr == null || urlStr.trim().isEmpty()) 
						continue;

					try {						
						// try memcached first
						byte[] contentBytes = (byte[])memcacheService.get(urlStr);
						if (contentBytes == null) {
							HTTPResponse urlResponse = urlFetchService
									.fetch(new URL(urlStr));
							contentBytes = urlResponse.getContent();
							// Only images under 1,000,000 bytes are cached, each for 360 seconds;
							// larger ones are fetched again for every message.
							if (contentBytes.length < 1000000) {
								logger.log(Level.INFO, "Fetched image with url=" + urlStr + ", size=" + contentBytes.length + " from net, storing to cache");
								memcacheService.put(urlStr, contentBytes, Expiration.byDeltaSeconds(360));
							}
							else {
								logger.log(Level.INFO, "Fetched image with url=" + urlStr  + ", size=" + contentBytes.length + " from net, too big to cache");								
							}
						}
						else {
							logger.log(Level.INFO, "Fetched image with url=" + urlStr + ", size=" + contentBytes.length + " from cache");							
						}

						MimeBodyPart imgPart = new MimeBodyPart();
						imgPart.setDisposition(Part.INLINE);
						// counter only advances after an image part is added, so names stay
						// consecutive: if the second of three images fails, the third becomes
						// image1.
						String imageName = "image" + (counter);
						// Every inline part is named and typed as PNG, whatever format the fetched
						// bytes hold.
						imgPart.setFileName(imageName + ".png");
						// The rewritten src cid:image0 refers to the part whose bracketed
						// Content-ID is image0.
						imgPart.setContentID("<" + imageName + ">");
						DataSource src = new ByteArrayDataSource(contentBytes,
								"image/png");
						DataHandler imgHandler = new DataHandler(src);
						imgPart.setDataHandler(imgHandler);
						mimeMultipart.addBodyPart(imgPart);
						image.attr("src", "cid:" + imageName);
						counter++;
					} catch (Exception ex) {
						// ignore
						logger.log(Level.WARNING,
								"Failed to inline image with URL=" + urlStr, ex);
					}
				}
				// The rewritten document, not the original string, becomes the HTML body.
				body = doc.toString();
			}
			
			logger.log(Level.FINEST, "Generated html body=" + body);
			BodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(body, "text/html; charset=utf-8");
			alternatives.addBodyPart(htmlPart);
		}

		if (message.getTextBody() != null && !message.getTextBody().isEmpty()) {
			BodyPart textPart = new MimeBodyPart();
			textPart.setContent(message.getTextBody(),
					"text/plain; charset=utf-8");
			// the last alternative is the preferred one: the text goes before the HTML
			alternatives.addBodyPart(textPart, 0);
		}
		// A single body goes straight into the mixed multipart, and two bodies are wrapped in one
		// alternative part. With no body, no body part is added.
		if (alternatives.getCount() == 1) {
			mimeMultipart.addBodyPart(alternatives.getBodyPart(0));
		} else if (alternatives.getCount() > 1) {
			MimeBodyPart alternativesPart = new MimeBodyPart();
			alternativesPart.setContent(alternatives);
			mimeMultipart.addBodyPart(alternativesPart);
		}

		// Every attachment is sent as application/octet-stream, and its file name is encoded so
		// that non-ASCII names survive in the header.
		Collection<MailService.Attachment> attachments = message.getAttachments();
		if (attachments != null) {
			for (MailService.Attachment attachment : attachments) {
				MimeBodyPart mimeBodyPart = new MimeBodyPart();
				DataSource bds = new ByteArrayDataSource(attachment.getData(),
						"application/octet-stream");
				DataHandler dh = new DataHandler(bds);
				mimeBodyPart.setDataHandler(dh);
				mimeBodyPart.setHeader("Content-Type", "application/octet-stream");
				mimeBodyPart.setFileName(MimeUtility.encodeText(attachment.getFileName(), "UTF-8", null));
				mimeMultipart.addBodyPart(mimeBodyPart);
			}
		}
		mimeMessage.setContent(mimeMultipart);
		return mimeMessage;
	}

	private InternetAddress createInternetAddress(String address)
			throws UnsupportedEncodingException, AddressException {
		int start = address.indexOf('<');
		String personal = null;
		if (start > 0) {
			personal = address.substring(0, start).trim();
			address = address.substring(start + 1, address.length() - 1);
			return new InternetAddress(address, personal, "utf-8");
		} else
			return new InternetAddress(address);
	}

	/**
	 * Null collections and null or empty entries are skipped, so a missing CC or BCC list adds
	 * nothing.
	 */
	private void addAddresses(MimeMessage mimeMessage, Message.RecipientType type,
			Collection<String> addresses) throws AddressException,
			MessagingException, UnsupportedEncodingException {
		if (addresses != null && addresses.size() > 0) {
			for (String address : addresses) {
				if (address != null && !address.isEmpty()) {
					mimeMessage.addRecipient(type,
							createInternetAddress(address));
				}
			}
		}
	}
}
