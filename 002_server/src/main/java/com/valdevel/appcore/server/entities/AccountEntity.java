/*
 * Wraps an App Engine datastore Entity of kind "Account" and exposes each user attribute as a
 * typed getter and setter over a named property, reading and writing through the base class's
 * getProperty, setProperty and setUnindexedProperty. Several getters supply a default when a
 * property is absent, and two of them (getEmail, isTOSAccepted) write a normalized or default
 * value back while reading. The nested Credentials type holds OAuth2 tokens, an API key, or a user
 * and password. getCredentials and setCredentials map Credentials to per-scope properties whose
 * names combine SCOPE_PREFIX, an optional project id and the scope, each stored as Gson JSON, and
 * getScopes parses those names back into Scope objects.
 */
package com.valdevel.appcore.server.entities;

import com.valdevel.appcore.shared.Scope;
import com.google.appengine.api.datastore.Entity;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * This entity represents the account of a user. Google Cloud Platform accounts are
 * represented by their own class ({@link GCPAccountEntity}).
 */
@SuppressWarnings("serial")
public class AccountEntity extends AbstractEntity {

	/**
	 * Value holder saved as one JSON string per scope property; which fields are filled depends on
	 * the constructor used: user and password, an API key, or refresh token, access token and
	 * expiration.
	 */
	public static class Credentials implements Serializable {
		private String refresh;
		private String access;
		private String apiKey;
		private long expiration;
		/**
		 * Serialized along with the other fields by setCredentials, but getCredentials replaces it
		 * with the scope that was asked for after reading.
		 */
		private Scope scope;
		private String user;
		private Date authorizedDate;
		private String password;
		/**
		 * Created lazily by setProperty, so getProperty returns null both for an unknown key and
		 * when no property was ever set.
		 */
		private Map<String, String> properties;
		
		public Credentials() {
		}

		public Credentials(String user, String password) {
			this.user = user;
			this.password = password;
		}
		
		public String getUser() {
			return user;
		}

		public String getPassword() {
			return password;
		}

		public Credentials(String apiKey) {
			this.apiKey = apiKey;
		}
		
		public Credentials(String refresh, String access, long expiration) {
			this.refresh = refresh;
			this.access = access;
			this.expiration = expiration;
		}
		
		public Date getAuthorizedDate() {
			return authorizedDate;
		}

		public void setAuthorizedDate(Date authorizedDate) {
			this.authorizedDate = authorizedDate;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getApiKey() {
			return apiKey;
		}

		public void setApiKey(String apiKey) {
			this.apiKey = apiKey;
		}

		public String getRefresh() {
			return refresh;
		}
		public void setRefresh(String refresh) {
			this.refresh = refresh;
		}
		public String getAccess() {
			return access;
		}
		public void setAccess(String access) {
			this.access = access;
		}
		public long getExpiration() {
			return expiration;
		}
		public void setExpiration(long expiration) {
			this.expiration = expiration;
		}
		
		public void setScope(Scope scope) {
			this.scope = scope;
		}
		public Scope getScope() {
			return scope;
		}
		public String getProperty(String key) {
			return properties == null ? null : properties.get(key);
		}
		public void setProperty(String key, String value) {
			if (properties == null) {
				properties = new HashMap<String, String>();
			}
			properties.put(key, value);
		}
	}

	/**
	 * The constants below are property names, and their short string values are what is actually
	 * stored, so changing a value makes existing entities read as if that property were absent.
	 */
	public static final String KIND = "Account";

	public static final String REGISTRATION_DATE = "registration";
	public static final String OAUTH2_ACCESS_TOKEN = "oauth2Access";
	public static final String OAUTH2_REFRESH_TOKEN = "oauth2Refresh";
	public static final String OAUTH2_EXPIRATION_TIME = "oauth2Expiration";
	public static final String DISABLED = "disabled";
	public static final String DISABLED_DATE = "dtime";
	public static final String DOMAIN_INSTALLED = "domain";
	public static final String ID = "id";
	public static final String EMAIL = "email";
	public static final String PHOTO = "photo";
	public static final String DOMAIN = "dn";
	public static final String GENDER = "gender";
	public static final String DISPLAY_NAME = "name";
	public static final String GIVEN_NAME = "gn";
	public static final String FAMILY_NAME = "fn";
	public static final String LANGUAGE = "lang";
	public static final String COUNTRY = "country";
	public static final String CITY = "city";
	public static final String REGION = "region";
	public static final String TOS_ACCEPTED = "tos";
	public static final String IS_ADMIN = "admin";
	public static final String LAST_ADMIN_CHECK = "admints";
	public static final String NOTIFICATIONS = "notifications";
	public static final String HIDDEN_HINTS = "hints";
	public static final String LOG_LEVEL = "log";
	public static final String INSTALLED_SCOPES = "scopes";
	public static final String NEWS_TIMESTAMP = "nt";
	public static final String CHANNEL_RESOURCE_ID = "crid";
	public static final String CHANGE_PAGE_TOKEN = "chpt";
	public static final String STRIPE_CUSTOMER = "strcus";
	public static final String STRIPE_CURRENCY = "strcur";

	/**
	 * Credential keys are "scope:" + projectId + "|" + scope, or "scope:" + scope without a
	 * project; e.g. project "p1" and scope "s" give "scope:p1|s".
	 */
	public static final String SCOPE_PREFIX = "scope:";
	public static final String PROJECT_ID_DELIMITER = "|";

	public static final String COMPANY_NEWS = "newsCompany";
	public static final String PRODUCT_NEWS = "newsProduct";
	public static final String SUPPORT_NEWS = "newsSupport";

	public static final String REFERRED_BY = "refby";
	
	public static final String ACCOUNT_KEY = "accountKey";
	// how long to cache account objects
	public final static int CACHE_IN_SECONDS = 30; 
	
	/**
	 * Treats a freshly wrapped entity as unmodified by clearing the inherited dirty flag after the
	 * base constructor has run.
	 */
	public AccountEntity(Entity entity) {
		super(entity);
		dirty = false;
	}

	public String getId() {
		return (String) getProperty(ID);
	}

	public void setId(String id) {
		setProperty(ID, id);
	}

	/**
	 * When no date is stored, returns the current time without storing it, so repeated calls on
	 * such an account yield different dates.
	 */
	public Date getRegistrationDate() {
		Date registrationDate = (Date) getProperty(REGISTRATION_DATE);
		if (registrationDate == null)
			registrationDate = new Date();
		return registrationDate;
	}

	public void setRegistrationDate(Date registrationDate) {
		setProperty(REGISTRATION_DATE, registrationDate);
	}

	public String getOAuth2AccessToken() {
		return (String) getProperty(OAUTH2_ACCESS_TOKEN);
	}

	public void setOAuth2AccessToken(String OAuth2AccessToken) {
		setProperty(OAUTH2_ACCESS_TOKEN, OAuth2AccessToken);
	}

	public String getOAuth2RefreshToken() {
		return (String) getProperty(OAUTH2_REFRESH_TOKEN);
	}

	public void setOAuth2RefreshToken(String OAuth2RefreshToken) {
		setProperty(OAUTH2_REFRESH_TOKEN, OAuth2RefreshToken);
	}

	public Long getOAuth2ExpirationTime() {
		return (Long) getProperty(OAUTH2_EXPIRATION_TIME);
	}

	public void setOAuth2ExpirationTime(Long OAuth2ExpirationTime) {
		setProperty(OAUTH2_EXPIRATION_TIME, OAuth2ExpirationTime);
	}

	public boolean isDisabled() {
		Boolean disabled = (Boolean) getProperty(DISABLED);
		if (disabled == null)
			return false;
		return disabled.booleanValue();
	}
	
	/**
	 * Records the disabled date only on the transition from enabled to disabled: disabling an
	 * already disabled account keeps the first date, and re-enabling leaves the old date in place.
	 * The check must run before DISABLED is written, because isDisabled reads the previous value.
	 */
	public void setDisabled(boolean disabled) {
		if (!isDisabled() && disabled) {
			setDisabledDate(new Date());
		}
		
		setProperty(DISABLED, disabled);
	}

	public void setDisabledDate(Date disabledDate) {
		setProperty(DISABLED_DATE, disabledDate);
	}

	public Date getDisabledDate() {
		return (Date) getProperty(DISABLED_DATE);
	}
	
	public boolean isDomainInstalled() {
		Boolean domainInstalled = (Boolean) getProperty(DOMAIN_INSTALLED);
		if (domainInstalled == null)
			return false;
		return domainInstalled.booleanValue();
	}
	
	public void setDomainInstalled(boolean installDomain) {
		setProperty(DOMAIN_INSTALLED, installDomain);
	}

	/**
	 * Returns null when no email property is stored and the key has no name, as with a key built
	 * from a numeric id.
	 */
	public String getEmail() {
		String email =  (String) getProperty(EMAIL);
		// fall back to the key name if no email is stored, and keep the stored
		// email in lower case
		if (email == null) {
			if (entity.getKey().getName() != null) {
				email =  entity.getKey().getName().toLowerCase();
				// Only a key name containing "@" is persisted; otherwise the lower-cased name is
				// returned but EMAIL stays unset, so this fallback runs again on the next call.
				if (email.contains("@"))
					setEmail(email);
			}
		} else if (!email.equals(email.toLowerCase())) {
			email = email.toLowerCase();
			setEmail(email);
		}
		return email;
	}

	public void setEmail(String email) {
		setProperty(EMAIL, email);
	}

	public String getDomain() {
		return (String) getProperty(DOMAIN); 
	}
	
	public void setDomain(String domain) {
		setProperty(DOMAIN, domain);
	}

	public String getDisplayName() {
		return (String) getProperty(DISPLAY_NAME);
	}

	public void setDisplayName(String displayName) {
		setProperty(DISPLAY_NAME, displayName);
	}

	public String getPhoto() {
		return (String) getProperty(PHOTO);
	}

	public void setPhoto(String photo) {
		setProperty(PHOTO, photo);
	}

	public String getGender() {
		return (String) getProperty(GENDER);
	}

	public void setGender(String gender) {
		setProperty(GENDER, gender);
	}

	public String getGivenName() {
		return (String) getProperty(GIVEN_NAME);
	}

	public void setGivenName(String givenName) {
		setProperty(GIVEN_NAME, givenName);
	}

	public String getFamilyName() {
		return (String) getProperty(FAMILY_NAME);
	}

	public void setFamilyName(String familyName) {
		setProperty(FAMILY_NAME, familyName);
	}

	public String getLanguage() {
		return (String) getProperty(LANGUAGE);
	}

	public void setLanguage(String language) {
		setProperty(LANGUAGE, language);
	}

	public String getCountry() {
		return (String) getProperty(COUNTRY);
	}

	public void setCountry(String country) {
		setProperty(COUNTRY, country);
	}

	public String getCity() {
		return (String) getProperty(CITY);
	}

	public void setCity(String city) {
		setProperty(CITY, city);
	}

	public String getRegion() {
		return (String) getProperty(REGION);
	}

	public void setRegion(String region) {
		setProperty(REGION, region);
	}

	/**
	 * Reading an account with no stored value sets TOS_ACCEPTED to false on the entity.
	 */
	public boolean isTOSAccepted() {
		if (getProperty(TOS_ACCEPTED) == null) {
			// initialize whenever there is no value yet
			setTOSAccepted(false);
			return false;
		}
		return (Boolean) getProperty(TOS_ACCEPTED);
	}

	public void setTOSAccepted(boolean accepted) {
		setProperty(TOS_ACCEPTED, accepted);
	}

	public boolean isAdmin() {
		if (getProperty(IS_ADMIN) == null) {
			return false;
		}
		return (Boolean) getProperty(IS_ADMIN);
	}

	public void setAdmin(boolean isAdmin) {
		setProperty(IS_ADMIN, isAdmin);
	}

	public Date getLastAdminCheck() {
		return (Date) getProperty(LAST_ADMIN_CHECK);
	}

	public void setLastAdminCheck(Date lastAdminCheck) {
		setProperty(LAST_ADMIN_CHECK, lastAdminCheck);
	}

	/**
	 * An absent level means logging is off for this account. The stored value is a level name such
	 * as "FINE", written by setLogLevel; a name that Level.parse does not recognize makes it throw
	 * IllegalArgumentException.
	 */
	public Level getLogLevel() {
		String logLevel = (String) getProperty(LOG_LEVEL);
		if (logLevel == null)
			return Level.OFF;
		return Level.parse(logLevel);
	}

	public void setLogLevel(Level level) {
		setProperty(LOG_LEVEL, level.getName());
	}
	
	public String getChannelResourceId() {
		return (String) entity.getProperty(CHANNEL_RESOURCE_ID);
	}
	public void setChannelResourceId(String channelResourceId) {
		setProperty(CHANNEL_RESOURCE_ID, channelResourceId);
	}
	
	public String getChangePageToken() {
		return (String) entity.getProperty(CHANGE_PAGE_TOKEN);
	}
	public void setChangePageToken(String changePageToken) {
		setUnindexedProperty(CHANGE_PAGE_TOKEN, changePageToken);
	}

	@SuppressWarnings("unchecked")
	public List<String> getNotifications() {
		// An absent property yields a new empty list that is not stored, so callers that change
		// the result must write it back with setProperty, as addNotification and
		// removeNotification do.
		List<String> strings = (List<String>) getProperty(NOTIFICATIONS);
		if (strings == null)
			return new ArrayList<String>();
		return strings;
	}
	
	public void addNotification(String id) {
		List<String> strings = getNotifications();
		// Duplicate ids are ignored, so the list behaves as a set that keeps insertion order.
		if (!strings.contains(id)) {
			strings.add(id);
			setProperty(NOTIFICATIONS, strings);
		}
	}
	
	public boolean removeNotification(String id) {
		List<String> strings = getNotifications();
		if (strings.contains(id)) {
			// id is a String, so this is List.remove(Object), which removes the first matching
			// element rather than an index. Returns true only when the id was present.
			strings.remove(id);
			setProperty(NOTIFICATIONS, strings);
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getHiddenHints() {
		List<String> strings = (List<String>) getProperty(HIDDEN_HINTS);
		if (strings == null)
			return new ArrayList<String>();
		return strings;
	}
	
	public void addHiddenHint(String id) {
		List<String> strings = getHiddenHints();
		if (!strings.contains(id)) {
			strings.add(id);
			setUnindexedProperty(HIDDEN_HINTS, strings);
		}
	}

	/**
	 * The three news flags default to true, so an account that never made a choice receives
	 * company, product and support news.
	 */
	public boolean isCompanyNews() {
		Boolean b = (Boolean) getProperty(COMPANY_NEWS);
		if (b == null) {
			return true;
		}
		return b.booleanValue();
	}

	public void setCompanyNews(boolean companyNews) {
		setProperty(COMPANY_NEWS, companyNews);
	}

	public boolean isProductNews() {
		Boolean b = (Boolean) getProperty(PRODUCT_NEWS);
		if (b == null) {
			return true;
		}
		return b.booleanValue();
	}

	public void setProductNews(boolean productNews) {
		setProperty(PRODUCT_NEWS, productNews);
	}

	public boolean isSupportNews() {
		Boolean b = (Boolean) getProperty(SUPPORT_NEWS);
		if (b == null) {
			return true;
		}
		return b.booleanValue();
	}

	public void setSupportNews(boolean supportNews) {
		setProperty(SUPPORT_NEWS, supportNews);
	}

	/**
	 * This method indicates whether fresh news shall be shown for this account
	 * regarding the publication date 'published' of some news
	 * entry. 
	 * 
	 * Usage:
	 * 
	 * <tt>
	 *   if (account.isShowNews(published)) {
	 *      // show news message
	 *      account.setNewsTimestamp(published);
	 *   }
	 * </tt>
	 * 
	 * Attention: After the news are shown, {@link #setNewsTimestamp} must be 
	 *            called to not show the same news twice.
	 */
	public boolean isShowNews(Date published) {
		// The comparison is strict: with a stored timestamp of 1000 ms, published 1000 returns
		// false and 1001 returns true. A null published date always returns false, and with no
		// stored timestamp any non-null date is shown.
		Date newsTimestamp = (Date) getProperty(NEWS_TIMESTAMP);
		if (published != null && ((newsTimestamp == null) || (published.getTime() > newsTimestamp.getTime()))) {
			return true;
		}
		return false;
	}

	public void setNewsTimestamp(Date newsTimestamp) {
		setProperty(NEWS_TIMESTAMP, newsTimestamp);
	}

	/**
	 * Checks only the project-less key "scope:" + scope, so credentials stored for a
	 * project-specific scope, shared installed-scope tokens and bare API keys are not counted.
	 */
	public boolean hasDedicatedCredentialsForScope(Scope scope) {
		if (scope == null)
			return false;
		return getProperty(SCOPE_PREFIX + scope.getScope()) != null;
	}
	
	/**
	 * Resolution order: a null scope returns the account-wide OAuth2 tokens, with expiration 0
	 * when none is stored. Otherwise an installed scope without a project uses those same tokens,
	 * then the per-scope JSON is tried, then an API key stored under the bare scope name, and
	 * finally the same lookup for the parent scope. Returns null when nothing matches along the
	 * chain.
	 */
	public Credentials getCredentials(Scope scope) {
		Credentials credentials = null;
		if (scope == null) {
			credentials = new Credentials(
					getOAuth2RefreshToken(), 
					getOAuth2AccessToken(), 
					getOAuth2ExpirationTime() == null ? 0 : getOAuth2ExpirationTime());
		} else {
			if (scope.getProjectId() == null) {
				List<String> installedScopes = getInstalledScopes();
				if (installedScopes != null && installedScopes.contains(scope.getScope())) {
					// An installed scope with no stored expiration returns null at once, skipping
					// the per-scope, API key and parent lookups below.
					if (getOAuth2ExpirationTime() == null)
						return null;
					credentials = new Credentials(
						getOAuth2RefreshToken(), 
						getOAuth2AccessToken(), 
						getOAuth2ExpirationTime());
					credentials.setScope(scope);
					return credentials;
				}
			}
			// Same key format as setCredentials and removeCredentials: scope "s" in project "p1"
			// is read from "scope:p1|s", and "s" without a project from "scope:s".
			String json = (String) getProperty(SCOPE_PREFIX+ (scope.getProjectId() == null ? "" : scope.getProjectId() + PROJECT_ID_DELIMITER) + scope.getScope());
			// without stored credentials, fall back to an API key stored under the plain scope name
			if (json == null) {
				// The fallback key is the raw scope string without SCOPE_PREFIX or project id, so
				// it is the same for every project.
				String apiKey = (String) getProperty(scope.getScope());
				if (apiKey != null) {
					credentials = new Credentials(apiKey);
					credentials.setScope(scope);
				}
			} else if (json != null) {
				credentials = new Gson().fromJson(json, Credentials.class);
				credentials.setScope(scope);
			}
			// if no credentials are found for the current scope, try the parent 
			if (credentials == null && scope.getParent() != null) {
				// Each parent repeats the whole lookup, including the installed-scope shortcut, so
				// a chain of n parents means up to n+1 attempts.
				credentials = getCredentials(scope.getParent());
			}

		}
		
		return credentials;
	}
	
	/**
	 * Writes the same credentials, serialized separately for each scope, under each scope's key.
	 * Null scopes are skipped, and null credentials write nothing at all.
	 */
	public void setCredentials(Scope scopes[], Credentials credentials) {
		for (Scope scope : scopes) {
			if (scope == null || credentials == null)
				continue;
			setUnindexedProperty(SCOPE_PREFIX + (scope.getProjectId() == null ? "" : scope.getProjectId() + PROJECT_ID_DELIMITER) + scope.getScope(), new Gson().toJson(credentials));
		}
	}
	
	public void removeCredentials(Scope scopes[]) {
		// Clearing a scope listed in the installed scopes also wipes the account-wide OAuth2
		// tokens, which affects every other installed scope and getCredentials(null); the project
		// id plays no part in that check.
		List<String> installedScopes = getInstalledScopes();
		for (Scope scope : scopes) {
			if (installedScopes != null && installedScopes.contains(scope.getScope())) {
				setOAuth2RefreshToken(null);
				setOAuth2AccessToken(null);
				setOAuth2ExpirationTime(null);
			}
			removeProperty(SCOPE_PREFIX + (scope.getProjectId() == null ? "" : scope.getProjectId() + PROJECT_ID_DELIMITER) + scope.getScope());
		}
	}
	
	public void setInstalledScopes(List<String> scopes) {
		setUnindexedProperty(INSTALLED_SCOPES, scopes);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getInstalledScopes() {
		return (List<String>) getProperty(INSTALLED_SCOPES);
	}
	
	/**
	 * Rebuilds scopes from the property names of the wrapped entity: "scope:p1|s" yields
	 * Scope("s", "p1") and "scope:s" yields Scope("s"). A delimiter at position 0, as in
	 * "scope:|s", is not taken as a project separator and gives Scope("|s"). Installed scopes and
	 * bare-name API keys are not listed, because their property names lack SCOPE_PREFIX.
	 */
	public Scope[] getScopes() {
		List<Scope> scopes = new ArrayList<Scope>();
		Map<String, Object> map = getEntity().getProperties();
		for (String key : map.keySet()) {
			
			if (key.startsWith(SCOPE_PREFIX)) {
				String prefixedScope = key.substring(SCOPE_PREFIX.length());
				String projectId = null;
				String scope = prefixedScope;
				int index = prefixedScope.indexOf(PROJECT_ID_DELIMITER);
				if (index > 0) {
					projectId = prefixedScope.substring(0, index);
					scope = prefixedScope.substring(index+PROJECT_ID_DELIMITER.length());
					scopes.add(new Scope(scope, projectId));
				} else {
					scopes.add(new Scope(key.substring(SCOPE_PREFIX.length())));
				}
			}
		}
		return scopes.toArray(new Scope[scopes.size()]);
	}

	// -- Stripe --

	// the current Stripe customer id
	public String getStripeCustomerId() {
		return (String) getProperty(STRIPE_CUSTOMER);
	}
	public void setStripeCustomerId(String stripeCustomer) {
		setProperty(STRIPE_CUSTOMER, stripeCustomer);
	}

	// the currently used currency
	public String getStripeCurrency() {
		return (String) getProperty(STRIPE_CURRENCY);
	}
	public void setStripeCurrency(String stripeCurrency) {
		setProperty(STRIPE_CURRENCY, stripeCurrency);
	}
	
	// --- referrals ---

	// who referred this account
	public String getReferredBy() {
		return (String) getProperty(REFERRED_BY);
	}
	public void setReferredBy(String referredBy) {
		setProperty(REFERRED_BY, referredBy);
	}

	public String getAccountKey() {
		return (String) getProperty(ACCOUNT_KEY);
	}
	public void setAccountKey(String accountKey) {
		setProperty(ACCOUNT_KEY, accountKey);
	}
}
