/*
 * Client resource bundle used by the login page; it declares no resources.
 */
package com.valdevel.appcore.client;

import com.google.gwt.resources.client.ClientBundle;

public interface LoginResources extends ClientBundle {
}
