/*
 * Hands every caller the same GMailGateway, created once when the class loads, as the email
 * gateway.
 */
package com.valdevel.appcore.server.email;

import com.valdevel.appcore.server.ServerConstants;

public class EmailGatewayManager implements ServerConstants {

	protected static GMailGateway gmailGateway = new GMailGateway();

	public static EmailGateway getEmailGateway() {
		return gmailGateway;
	}
}
