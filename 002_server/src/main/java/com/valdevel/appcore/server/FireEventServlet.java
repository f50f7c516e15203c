/*
 * Fires a CloseBuyLicenseDialogEvent through the channel manager to the topic given in the
 * request, but only for the event closeBuyWizard.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.shared.event.CloseBuyLicenseDialogEvent;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class FireEventServlet extends HttpServlet implements Servlet,
		ServerConstants {
	private static final Logger logger = Logger.getLogger(FireEventServlet.class
			.getName());

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String event = req.getParameter("event");
		String topic = req.getParameter("topic");

		// Both event and topic must be present and the event must match exactly; anything else,
		// including a missing topic, gets a 404 with a logged error.
		if (event != null && event.equals("closeBuyWizard") && topic != null) {
			logger.log(Level.INFO, "Firing CloseBuyLicenseEvent to topic="
					+ topic);
			// Nothing is written on success, so the caller sees an empty 200.
			AppCoreServlet.getChannelManager().fireEvent(topic,
					new CloseBuyLicenseDialogEvent());
		} else {
			logger.log(Level.SEVERE, "Failed to fire event, parameters missing");
			resp.sendError(404, "Parameters missing!");
		}
	}
}
