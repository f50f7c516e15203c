/*
 * Exercises AppCoreServiceImpl's calls for settings, terms acceptance, news, hints, license state,
 * access tokens, privacy settings and account keys against the test case's datastore and stubs.
 * The service's per-thread request is replaced by a mocked request whose session reports the
 * signedIn field as its EMAIL. Each test therefore picks the caller by assigning signedIn, either
 * directly or through account(). The refusal test relies on this: a call naming an account other
 * than the session's must throw.
 */
package com.valdevel.appcore.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.AccessToken;
import com.valdevel.appcore.shared.LicenseState;
import com.valdevel.appcore.shared.PrivacySettings;
import com.valdevel.appcore.shared.Scope;
import com.valdevel.appcore.stubs.SignInStub;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class AppCoreServiceImplTest extends ServerTestCase {

  /** The address the caller's session is signed in as. */
  private String signedIn;

  /**
   * An anonymous subclass whose instance initializer swaps perThreadRequest before any test calls
   * the service; each thread builds its mocked request once, on first use.
   */
  private final AppCoreServiceImpl service = new AppCoreServiceImpl() {
    {
      perThreadRequest = ThreadLocal.withInitial(() -> {
        HttpServletRequest request = request();
        HttpSession session = mock(HttpSession.class);
        // thenAnswer reads signedIn at each call, so a test that changes signedIn after the
        // request is built still changes the caller; thenReturn would freeze the first value.
        when(session.getAttribute(EMAIL)).thenAnswer(i -> signedIn);
        when(request.getSession()).thenReturn(session);
        return request;
      });
    }
  };

  /** The account, with the caller signed in as it. */
  @Override
  protected AccountEntity account(String email) {
    // Set before the account is made, so the new account is also the session's caller.
    signedIn = email;
    return super.account(email);
  }

  @Test
  public void settingsAreStoredPerAccount() throws Exception {
    signedIn = "user@example.com";
    assertTrue(service.getSettings("en", "user@example.com").isEmpty());
    service.setSettings("en", "user@example.com", Collections.singletonMap("theme", "dark"));
    assertEquals("dark", service.getSettings("en", "user@example.com").get("theme"));
    // Switching the caller to another account must show that account's own, still empty, settings,
    // not the first one's.
    signedIn = "other@example.com";
    assertTrue(service.getSettings("en", "other@example.com").isEmpty());
  }

  @Test
  public void acceptTOSStoresEachNewsChoiceUnderItsOwnName() throws Exception {
    account("tos@example.com");
    // The three flags map in order to product, company and support news; with product news off, no
    // sendNewsletter task is queued.
    service.acceptTOS("en", "tos@example.com", false, true, false);
    AccountEntity account = db.getAccountByEmail("tos@example.com");
    assertTrue(account.isTOSAccepted());
    assertFalse(account.isProductNews());
    assertTrue(account.isCompanyNews());
    assertFalse(account.isSupportNews());
    assertTrue(tasks("sendNewsletter").isEmpty());
  }

  @Test
  public void acceptTOSWithProductNewsQueuesTheWelcomeDocument() throws Exception {
    account("welcome@example.com");
    // Product news on queues exactly one sendNewsletter task, whose URL sends the document keyed
    // welcome-doc.
    service.acceptTOS("en", "welcome@example.com", true, false, false);
    assertEquals(1, tasks("sendNewsletter").size());
    assertTrue(tasks("sendNewsletter").get(0).getUrl().startsWith("/sendUltradoc?to="));
    assertTrue(tasks("sendNewsletter").get(0).getUrl().contains("key=welcome-doc"));
  }

  @Test
  public void newsReadMarksTheNewsShown() throws Exception {
    account("news@example.com");
    // Published a minute ago, so the news shows before newsRead and not after it.
    Date published = new Date(System.currentTimeMillis() - 60000);
    assertTrue(db.getAccountByEmail("news@example.com").isShowNews(published));
    service.newsRead("en", "news@example.com");
    assertFalse(db.getAccountByEmail("news@example.com").isShowNews(published));
  }

  @Test
  public void hiddenHintsStayHidden() throws Exception {
    account("hints@example.com");
    service.hideHint("en", "hints@example.com", "welcome");
    // Hiding the same hint twice still lists it once.
    service.hideHint("en", "hints@example.com", "welcome");
    assertEquals(Arrays.asList("welcome"), service.getHiddenHints("en", "hints@example.com"));
  }

  @Test
  public void aNewAccountsLicenseStateIsATrial() throws Exception {
    account("state@example.com");
    LicenseState state = service.getLicenseState("en", "state@example.com");
    assertEquals(TRIAL, state.getLicense().getService());
    assertTrue(state.getLicense().isTrial());
    // The trial must run more than 27 days from now, measured in milliseconds.
    assertTrue(state.getLicense().getExpires() > System.currentTimeMillis() + 27L * 24 * 3600 * 1000);
    assertTrue(state.getState().isEmpty());
  }

  @Test
  public void getAccessTokenRefreshesAnExpiredTokenAndKeepsIt() throws Exception {
    AccountEntity account = account("token@example.com");
    Scope drive = new Scope("https://www.googleapis.com/auth/drive");
    // An expiry of 0 makes the stored access token already stale, forcing a refresh through the
    // stub, which knows refresh-1 as this account's.
    account.setCredentials(new Scope[] { drive }, new AccountEntity.Credentials("refresh-1", "old", 0));
    db.put(account);
    SignInStub.refreshTokens.put("refresh-1", "token@example.com");
    AccessToken token = service.getAccessToken("en", "token@example.com", drive);
    assertEquals("token@example.com", SignInStub.accessTokens.get(token.getToken()));
    assertTrue(token.getExpiresInSeconds() > 3500);
    assertEquals(token.getToken(), db.getAccountByEmail("token@example.com").getCredentials(drive).getAccess());
    // The second call must return the stored token, and the stub must hold just one issued token,
    // so no second refresh took place.
    assertEquals(token.getToken(), service.getAccessToken("en", "token@example.com", drive).getToken());
    assertEquals(1, SignInStub.accessTokens.size());
  }

  @Test
  public void aCallNamingAnotherAccountThanTheSessionsIsRefused() throws Exception {
    AccountEntity account = account("owner@example.com");
    Scope drive = new Scope("https://www.googleapis.com/auth/drive");
    account.setCredentials(new Scope[] { drive }, new AccountEntity.Credentials("refresh-2", "owners-token",
        System.currentTimeMillis() + 3600000));
    db.put(account);
    service.setSettings("en", "owner@example.com", Collections.singletonMap("theme", "dark"));
    // Both a different signed-in address and a signed-out session (null) must be refused; any
    // exception counts, so the catch blocks stay empty.
    for (String caller : new String[] { "intruder@example.com", null }) {
      signedIn = caller;
      try {
        service.getAccessToken("en", "owner@example.com", drive);
        fail("another session got the owner's token");
      } catch (Exception refused) {
      }
      try {
        service.getSettings("en", "owner@example.com");
        fail("another session got the owner's settings");
      } catch (Exception refused) {
      }
    }
  }

  /**
   * Any exception passes; the account has no credentials for the scope.
   */
  @Test(expected = Exception.class)
  public void getAccessTokenFailsWithoutCredentials() throws Exception {
    account("nocredentials@example.com");
    service.getAccessToken("en", "nocredentials@example.com", new Scope("https://www.googleapis.com/auth/drive"));
  }

  @Test
  public void privacySettingsAreStored() throws Exception {
    account("private@example.com");
    service.setPrivacySettings("en", "private@example.com", new PrivacySettings(false, true, false, "FINE", null));
    PrivacySettings settings = service.getPrivacySettings("en", "private@example.com");
    assertFalse(settings.isProductNews());
    assertTrue(settings.isCompanyNews());
    assertFalse(settings.isSupportNews());
    assertEquals("FINE", settings.getLogLevel());
  }

  @Test
  public void generateAccountKeyStoresANewKey() throws Exception {
    account("key@example.com");
    String key = service.generateAccountKey("en", "key@example.com", "EU");
    // Thirty letters or digits, then @ and the region in lower case; the key is kept in the
    // privacy settings, and a second call with no region gives a different one.
    assertTrue(key.matches("[0-9a-zA-Z]{30}@eu"));
    assertEquals(key, service.getPrivacySettings("en", "key@example.com").getAccountKey());
    assertFalse(key.equals(service.generateAccountKey("en", "key@example.com", null)));
  }
}
