/*
 * Servlet exception that carries only a message text for failed responses.
 */
package com.valdevel.appcore.server;

import javax.servlet.ServletException;

public class ResponseException extends ServletException {

	public ResponseException(String message) {
		super(message);
	}

}
