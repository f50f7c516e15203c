/*
 * Answers a POST that carries a socket_id and a channel_name by asking the application's channel
 * manager to authenticate that socket for that channel. The user details come from attributes
 * stored on the HTTP session. The string the manager returns is written back unchanged as the
 * UTF-8 response body.
 */
package com.valdevel.appcore.server.collaboration;

import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.ServerConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PusherAuthServlet extends HttpServlet implements Servlet, ServerConstants {
	
	private static final Logger logger = Logger.getLogger(PusherAuthServlet.class
			.getName());
	
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	
		String socketId = req.getParameter("socket_id");
		String channel = req.getParameter("channel_name");
		ChannelManager channelManager = AppCoreServlet.getChannelManager();
		// getSession() creates a session when none exists, and then every attribute read below is
		// null.
		HttpSession session = req.getSession();
		String userId = (String) session.getAttribute("sessionId");
		Map<String, String> userInfo = new HashMap<>();
		// The session's sessionId attribute serves as both the userId entry and the sessionId
		// entry.
		userInfo.put("userId", userId);
		userInfo.put("sessionId", userId);
		userInfo.put("email", (String) session.getAttribute("email"));
		userInfo.put("photoUrl", (String) session.getAttribute("photoUrl"));
		userInfo.put("color", (String) session.getAttribute("color"));
		userInfo.put("displayName", (String) session.getAttribute("displayName"));
		String authenticated = channelManager.authenticate(socketId, channel, userId, userInfo);
		// The encoding has to be set before getWriter() is first called, or it does not apply to
		// the writer.
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().println(authenticated);
		resp.getWriter().flush();
    }
}
