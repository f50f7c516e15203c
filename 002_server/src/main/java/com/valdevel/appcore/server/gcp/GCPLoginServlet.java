/*
 * Links a cloud marketplace purchase to a Google account login in two steps that must share one
 * HTTP session. First, a POST carrying a marketplace JWT is checked against certificates fetched
 * from the token's issuer, and the account id it names is stored in the session before a connect
 * page is shown. A POST with action=login then redirects to Google's OAuth2 consent screen, with
 * this servlet's own URL as the callback. The GET callback exchanges the code for tokens, copies
 * the verified identity and tokens onto the stored account, approves it through the procurement
 * API and queues a task that approves the pending entitlement. Subclasses supply the pages, the
 * expected token audience and the test-mode switch.
 */
package com.valdevel.appcore.server.gcp;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.DBCore;
import com.valdevel.appcore.server.ServerConstants;
import com.valdevel.appcore.server.entities.GCPAccountEntity;
import com.github.scribejava.apis.GoogleApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.appengine.api.taskqueue.DeferredTask;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.google.api.services.cloudcommerceprocurement.v1.model.ApproveAccountRequest;
import com.google.api.services.cloudcommerceprocurement.v1.model.ApproveEntitlementRequest;
import com.google.api.services.cloudcommerceprocurement.v1.model.Entitlement;
import com.google.api.services.cloudcommerceprocurement.v1.model.ListEntitlementsResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public abstract class GCPLoginServlet extends HttpServlet implements Servlet, ServerConstants {
	/**
	 * Session key for the user-facing error message: doPost clears it on each new marketplace
	 * token, and doGet sets it just before falling back to the connect page.
	 */
	protected static final String SESSION_ERROR_ATTRIBUTE = "error";

	private static final Logger logger = Logger.getLogger(GCPLoginServlet.class.getName());

	private static final JsonFactory JSON_FACTORY = new GsonFactory();
	private static final JsonParser JSON_PARSER = new JsonParser();

	private static final HttpTransport TRANSPORT = new NetHttpTransport();
	/**
	 * One request factory is shared by all requests, and every response it creates is parsed as
	 * JSON.
	 */
	private static final HttpRequestFactory REQUEST_FACTORY = TRANSPORT.createRequestFactory((HttpRequest req) -> {
		req.setParser(new JsonObjectParser(JSON_FACTORY));
	});

	/**
	 * Session key carrying the marketplace account id from the token POST to the later OAuth GET
	 * callback; without it the callback cannot tell which account to update.
	 */
	private static final String GCP_ACCOUNT_ID = "gcpAccountId";

	/**
	 * Without a code parameter this is a plain visit and gets the landing page; with one it is the
	 * OAuth2 redirect that doPost's login action started.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String code = request.getParameter("code");
		if (code != null) {
			try {
				// The redirect URI sent here must equal the callback used to build the
				// authorization URL, and both are taken from getRequestURL, so the consent screen
				// must return to this same servlet path.
				GoogleTokenResponse tokenResponse = new GoogleAuthorizationCodeTokenRequest(TRANSPORT, JSON_FACTORY,
				        AppCoreServlet.getClientId(), AppCoreServlet.getClientSecret(), code,
				        request.getRequestURL().toString()).execute();

				// The verifier checks the ID token's signature and requires its audience to be
				// this app's client id, so tokens issued to other clients are not accepted.
				GoogleIdTokenVerifier verifier = new GoogleIdTokenVerifier.Builder(TRANSPORT, JSON_FACTORY)
				        .setAudience(Collections.singletonList(AppCoreServlet.getClientId())).build();
				GoogleIdToken idToken = verifier.verify(tokenResponse.getIdToken());

				GoogleIdToken.Payload payload = idToken.getPayload();
				String id = payload.getSubject();
				String email = payload.getEmail();
				// The hosted domain is null for accounts outside a managed domain, which decides
				// the domain-wide branch below.
				String domain = payload.getHostedDomain();
				logger.info("Received email=" + email + ", domain=" + domain + ", id=" + id);

				// The credential is filled from the token response only so its access token,
				// refresh token and expiry can be copied onto the account entity.
				Credential credential = new GoogleCredential.Builder()
				        .setClientSecrets(AppCoreServlet.getClientId(), AppCoreServlet.getClientSecret())
				        .setTransport(TRANSPORT).setJsonFactory(JSON_FACTORY).build();
				credential.setFromTokenResponse(tokenResponse);

				DBCore db = AppCoreServlet.getDB();

				// This is set by doPost when a marketplace token arrives, and it ties this OAuth
				// callback to that account. Without it, the landing page is shown.
				String gcpAccountId = (String) request.getSession().getAttribute(GCP_ACCOUNT_ID);
				if (gcpAccountId == null) {
					// No GCP account waiting to be connected in this session
					showLandingPage(request, response);
					return;
				}

				try {
					// State is set to APPROVED before the seat checks, but the early returns below
					// skip db.put, so in those cases none of these changes is stored.
					GCPAccountEntity gcpAccount = db.getGCPAccount(gcpAccountId);

					gcpAccount.setAccountId(id);
					gcpAccount.setEmail(email);
					gcpAccount.setDomain(domain);
					gcpAccount.setState(GCPAccountEntity.GCPAccountState.APPROVED);
					gcpAccount.setOAuth2AccessToken(credential.getAccessToken());
					gcpAccount.setOAuth2RefreshToken(credential.getRefreshToken());
					gcpAccount.setOAuth2ExpirationTime(credential.getExpirationTimeMilliseconds());

					// Three cases: an individual licensee needs no seat count; a domain-wide
					// licensee without a hosted domain gets 0 seats and an error; otherwise the
					// seat count is looked up.
					if (!gcpAccount.isDomainWideLicensee()) {
						// Individual licensee -> nothing else to do
					} else if (domain == null) {
						// Should be domain wide licensee, but login with non-domain GMail account?
						// Show hint, not possible without domain...
						gcpAccount.setNumberOfSeats(0);
						request.getSession().setAttribute(SESSION_ERROR_ATTRIBUTE,
						        "Please login with an admin account of your G Suite domain instead of your personal GMail account!");
						showConnect(request, response, gcpAccount);
						return;
					} else {
						try {
							// Any failure of the seat lookup is reported to the user as missing
							// admin rights or disabled API access.
							gcpAccount.setNumberOfSeats(AppCoreServlet.getDB().getNumberOfSeats(gcpAccount));
						} catch (Exception e) {
							request.getSession().setAttribute(SESSION_ERROR_ATTRIBUTE,
							        "Please login with an admin account of your G Suite domain and make sure API access is enabled!");
							showConnect(request, response, gcpAccount);
							return;
						}
					}

					// In test mode the procurement approval and entitlement task are skipped,
					// while the entity is still marked approved and saved.
					if (!isTestMode()) {
						approveGCPAccount(gcpAccountId, id, email, domain, credential);
					}

					showConnected(request, response, gcpAccount);

					db.put(gcpAccount);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Failed to connect billing account!", e);
				}
			} catch (GeneralSecurityException e) {
				logger.log(Level.SEVERE, "Failed to verify Google login token!", e);
			}
		} else {
			showLandingPage(request, response);
		}
	}

	/**
	 * Check for a JWT token as part of the login request from Google.
	 * Show connect page to link GCP account with Google account via OAuth2
	 * authentication
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {

		String action = request.getParameter("action");
		String admin = request.getParameter("admin");

		String jwtToken = request.getParameter("x-gcp-marketplace-token");

		logger.info("Reqeust received from GCP Marketplace, action=" + action + ", token present=" + (jwtToken != null));

		// The login action is checked first, so a login POST redirects even if a marketplace token
		// is also present.
		if (action != null && action.equals("login")) {
			Map<String, String> additionalParams = new HashMap<>();
			String scope = USERINFO_EMAIL_SCOPE.getScope();
			// For admin=true, offline access (which yields a refresh token) and read access to the
			// domain's user directory are requested on top of the email scope.
			if ("true".equals(admin)) {
				additionalParams.put("access_type", "offline");
				scope += " " + GOOGLE_DIRECTORY_READ_USERS_SCOPE.getScope();
			}
			OAuth20Service authService = new ServiceBuilder(AppCoreServlet.getClientId())
			        .apiSecret(AppCoreServlet.getClientSecret()).defaultScope(scope)
			        .callback(request.getRequestURL().toString()).build(GoogleApi20.instance());
			// This prompt value makes Google show the account chooser and the consent screen on
			// every login.
			additionalParams.put("prompt", "select_account consent");
			response.sendRedirect(authService.getAuthorizationUrl(additionalParams));
		} else if (jwtToken != null) {
			// Entry point from GCP possibly after redirect from our service
			request.getSession().removeAttribute(SESSION_ERROR_ATTRIBUTE);
			try {
				DBCore db = AppCoreServlet.getDB();
				// Verification failures surface as exceptions and end in the catch below, so no
				// page is rendered for a bad token.
				String gcpAccountId = verifyGcpAccountIdToken(jwtToken);

				GCPAccountEntity gcpAccountEntity = db.getGCPAccount(gcpAccountId);
				// An account counts as connected once doGet has stored a Google account id on it.
				if (gcpAccountEntity.getAccountId() != null) {
					// GCP account id already registered
					logger.log(Level.INFO, "GCP account already connected");
					showAlreadyConnected(request, response, gcpAccountEntity);
				} else {
					// GCP account not registered yet, redirect to connection page to associate Google account
					logger.log(Level.INFO, "GCP account not connected, show connect page");
					// Stored so that the OAuth callback in doGet can find this account again.
					request.getSession().setAttribute(GCP_ACCOUNT_ID, gcpAccountId);

					// The plan is read from the single entitlement awaiting activation for this
					// account.
					Entitlement pendingEntitlement = getPendingActivationEntitlement(gcpAccountId);
					gcpAccountEntity.setPlan(pendingEntitlement.getPlan());
					showConnect(request, response, gcpAccountEntity);
				}
				// The entity is saved in both branches, which persists the plan set just above.
				db.put(gcpAccountEntity);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to verify GCP token!", e);
			}
		}
	}

	protected abstract void showLandingPage(HttpServletRequest request, HttpServletResponse response) throws IOException;

	protected abstract void showConnect(HttpServletRequest request, HttpServletResponse response,
	        GCPAccountEntity gcpAccount) throws IOException;
	
	protected abstract void showConnected(HttpServletRequest request, HttpServletResponse response,
	        GCPAccountEntity gcpAccount) throws IOException;
	
	protected abstract void showAlreadyConnected(HttpServletRequest request, HttpServletResponse response,
	        GCPAccountEntity gcpAccount) throws IOException;
	
	/**
	 * Value that the marketplace JWT's audience claim must match.
	 */
	protected abstract String getAudience();

	/**
	 * When true, doGet skips the procurement approval and the queued entitlement task.
	 */
	protected abstract boolean isTestMode();

	/**
	 * @param gcpJwtToken
	 * @return the subject contained in the JWT token if valid, null if no token was given.
	 */
	private String verifyGcpAccountIdToken(String gcpJwtToken) throws IOException, CertificateException {
		/*
		 * The issuer URL of the token serves the signing certificates as JSON, keyed by key id.
		 */
		if (gcpJwtToken == null) {
			return null;
		}

		// Decoding here does not check the signature; it only reads the issuer and key id needed
		// to find the signing certificate.
		DecodedJWT jwt = JWT.decode(gcpJwtToken);

		String expectedIssuer = "https://www.googleapis.com/robot/v1/metadata/x509/cloud-commerce-partner@system.gserviceaccount.com";
		// The issuer is compared to a fixed value before anything is fetched, so certificates are
		// only ever loaded from that one URL.
		if (!expectedIssuer.equals(jwt.getIssuer())) {
			throw new IOException("Unexpected issuer in GCP token!");
		}

		GenericUrl issuerUrl = new GenericUrl(expectedIssuer);
		HttpRequest request = REQUEST_FACTORY.buildGetRequest(issuerUrl);

		String certsJson = request.execute().parseAsString();
		JsonElement jsonRoot = JSON_PARSER.parse(certsJson);
		String keyId = jwt.getKeyId();
		// The issuer's JSON maps each key id to a PEM certificate; a key id that is not listed
		// ends verification with an IOException.
		JsonElement keyElement = jsonRoot.getAsJsonObject().get(keyId);
		if (keyElement == null) {
			throw new IOException("Failed to get key from GCP token!");
		}

		String certificateStr = keyElement.getAsString();
		InputStream is = new ByteArrayInputStream(certificateStr.getBytes());
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate cert = cf.generateCertificate(is);

		RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();
		// Only the public key is given because this algorithm is used to verify, never to sign.
		Algorithm algorithm = Algorithm.RSA256(publicKey, null);
		// verify checks the signature, issuer, audience and the token's time claims, and throws a
		// runtime exception if any of them fails.
		JWTVerifier verifier = JWT.require(algorithm)
		        .withIssuer(expectedIssuer)
		        .withAudience(getAudience()).build();

		jwt = verifier.verify(gcpJwtToken);
		// The subject of the verified token is the marketplace account id used as the database
		// key.
		return jwt.getSubject();
	}

	/**
	 * Approves the marketplace account under the approval name "signup", then queues the
	 * entitlement approval on the fetchLicense queue, so it runs only after the account approval
	 * call has returned.
	 */
	private void approveGCPAccount(String gcpAccountId, String id, String email, String domain,
	        Credential credential) throws Exception {
		logger.info("Approving GCP account with account id=" + id);
		ApproveAccountRequest approveAccount = new ApproveAccountRequest();
		approveAccount.setApprovalName("signup");

		DBCore db = AppCoreServlet.getDB();
		db.getCloudCommercePartnerProcurementService().providers().accounts()
		        .approve("providers/valdevel-public/accounts/" + gcpAccountId, approveAccount).execute();

		logger.info("Approving pending entitlements from task queue");
		Queue queue = QueueFactory.getQueue("fetchLicense");
		queue.add(TaskOptions.Builder.withPayload(new ApprovePendingEntitlementsTask(gcpAccountId)));
	}

	/**
	 * Deferred task that runs on the task queue, apart from the request; it is an inner class so
	 * it can call the servlet's getPendingActivationEntitlement.
	 */
	class ApprovePendingEntitlementsTask implements DeferredTask {
		private String gcpAccountId;

		public ApprovePendingEntitlementsTask(String gcpAccountId) {
			this.gcpAccountId = gcpAccountId;
		}

		@Override
		public void run() {
			try {
				logger.info("Try to approve pending entitlement");
				String plan = null;
				DBCore db = AppCoreServlet.getDB();
				Entitlement pendingActivationEntitlement = getPendingActivationEntitlement(gcpAccountId);
				// With no single pending entitlement nothing is approved, and the task ends
				// normally.
				if (pendingActivationEntitlement != null) {
					String entitlementId = getEntitlementId(pendingActivationEntitlement);
					AppCoreServlet.getDB().getCloudCommercePartnerProcurementService().providers().entitlements()
					        .approve("providers/valdevel-public/entitlements/" + entitlementId,
					                new ApproveEntitlementRequest())
					        .execute();
					logger.info("Entitlement approved, entitlement id=" + entitlementId);
					plan = pendingActivationEntitlement.getPlan();
					db.approvePlan(db.getGCPAccount(gcpAccountId), plan);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to approve pending entitlement!", e);
				// Rethrowing marks the deferred task as failed, so the task queue may run it
				// again.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Entitlement names are slash-separated resource paths, and the id is the last segment,
		 * e.g. "providers/p/entitlements/e1" gives "e1".
		 */
		private String getEntitlementId(Entitlement entitlement) {
			if (entitlement == null) {
				return null;
			}
			String name = entitlement.getName();
			String[] namePaths = name.split("/");
			return namePaths[namePaths.length - 1];
		}
	}

	private Entitlement getPendingActivationEntitlement(String gcpAccountId) throws IOException {
		// The filter limits the list to this account's entitlements whose activation was
		// requested.
		String filter = String.format("account=%s state=ENTITLEMENT_ACTIVATION_REQUESTED", gcpAccountId);

		List<Entitlement> entitlements = AppCoreServlet.getDB().getCloudCommercePartnerProcurementService()
		        .providers().entitlements().list("providers/valdevel-public").setFilter(filter).execute()
		        .getEntitlements();

		// Exactly one match is required; a null list, no match or two or more matches all return
		// null.
		if (entitlements == null || entitlements.size() != 1) {
			return null;
		}
		return entitlements.get(0);
	}
}
