/*
 * Sends one email whose subject and body come from localized message text through MessageManager.
 * The msg parameter selects the message entry, and the to address is inserted as its only
 * argument. The result goes out through the App Engine mail service.
 */
package com.valdevel.appcore.server;

import com.google.appengine.api.mail.MailService;
import com.google.appengine.api.mail.MailServiceFactory;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.i18n.MessageManager;

public class SendEmailServlet extends HttpServlet implements Servlet, ServerConstants {

	private static final Logger logger = Logger.getLogger(SendEmailServlet.class.getName());

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Locale locale = Locale.getDefault();
		String lang = request.getParameter("locale");
		if (lang != null) {
			// The locale parameter is read as a language code only; without it the JVM default
			// locale is used.
			locale = new Locale(lang);
		}
		String to = request.getParameter("to");
		String from = request.getParameter("from");
		if (from == null) {
			// Sender address used when the request gives no from parameter.
			from = "sales@shop.example";
		}
		String msg = request.getParameter("msg");
		logger.log(Level.INFO, "Sending email from=" + from + " with messagekey=" + msg + " to=" + to);
		// Looks up the "subject" and "body" entries of the message named by msg, passing the
		// recipient address as the first argument.
		String subject = MessageManager.getText(msg, "subject", new Object[] { to }, locale);
		String body = MessageManager.getText(msg, "body", new Object[] { to }, locale);
		// Turns the two-character text backslash-n into real line breaks, so multi-line bodies can
		// be stored on one line.
		body = body.replace("\\n", "\n");
		MailService.Message mail = new MailService.Message(from, to, subject, body);
		MailServiceFactory.getMailService().send(mail);
	}
}
