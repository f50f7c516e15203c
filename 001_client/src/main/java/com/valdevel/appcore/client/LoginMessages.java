/*
 * Extends AppCoreMessages with localized labels and URLs, mostly in label and URL pairs such as
 * pricing and pricingUrl; login is redeclared from the parent.
 */
package com.valdevel.appcore.client;

public interface LoginMessages extends AppCoreMessages
{
	public String plusCommunityURL();

	public String pricing();

	public String pricingUrl();

	public String support();

	public String supportUrl();

	public String faq();

	public String faqUrl();

	public String aboutUs();

	public String aboutUsUrl();

	public String helpUrl();

	public String gettingStarted();


	@Override
	public String login();

	public String marketplaceURL();

	public String copyright();
}
