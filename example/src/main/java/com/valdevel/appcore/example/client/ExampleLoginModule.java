/*
 * Reads the page title from the host page dictionary, then fills the login page with a menu of
 * pricing and support links under it. populateContent relies on the title that initFromDictionary
 * stored.
 */
package com.valdevel.appcore.example.client;

import com.valdevel.appcore.client.LoginModule;
import com.google.gwt.i18n.client.Dictionary;

/**
 * The login page: the library's menu with the sign-in button.
 */
public class ExampleLoginModule extends LoginModule {

  private String title;

  @Override
  protected void initFromDictionary(Dictionary dictionary) {
    title = dictionary.get(TITLE);
  }

  @Override
  protected void populateContent() {
    // The two arrays pair by index: the pricing text goes with the pricing URL and the support
    // text with the support URL.
    content.add(new Menu("&#9733;", title, new String[] { messages.pricing(), messages.support() },
        new String[] { messages.pricingUrl(), messages.supportUrl() }, null));
  }
}
