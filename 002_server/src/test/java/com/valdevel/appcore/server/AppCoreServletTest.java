/*
 * Drives AppCoreServlet.doGet with mocked requests and checks the page it writes, read back
 * through body. The tests cover the JavaScript dictionary for a signed-out and a signed-in
 * session. They also cover sign-in, which stores a new account and rejects a callback whose state
 * does not match the session's.
 */
package com.valdevel.appcore.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.stubs.SignInStub;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class AppCoreServletTest extends ServerTestCase {

  /**
   * The session's EMAIL attribute is fixed to sessionEmail; null stands for a visitor who has not
   * signed in.
   */
  private String page(String sessionEmail) throws Exception {
    HttpServletRequest request = request();
    HttpSession session = mock(HttpSession.class);
    when(session.getAttribute(EMAIL)).thenReturn(sessionEmail);
    when(request.getSession()).thenReturn(session);
    new AppCoreServlet().doGet(request, response());
    return body.toString();
  }

  @Test
  public void aSignedOutVisitorGetsTheLoginDictionary() throws Exception {
    String page = page(null);
    // Signed out, email and domain are empty and the flags are the strings "false", not JSON
    // booleans.
    assertTrue(page.contains("var user = {\"email\":\"\",\"domain\":\"\",\"admin\":\"false\",\"tos\":\"false\""));
    assertTrue(page.contains("\"logout\":\"\""));
    assertTrue(page.contains("<script src=\"/app/app.nocache.js\"></script>"));
  }

  @Test
  public void aSignedInSessionGetsItsAccountsDictionary() throws Exception {
    AccountEntity account = account("member@corp.example.com");
    account.setDomain("corp.example.com");
    account.setTOSAccepted(true);
    db.put(account);
    String page = page("member@corp.example.com");
    assertTrue(page.contains("\"email\":\"member@corp.example.com\",\"domain\":\"corp.example.com\""));
    // With the TOS accepted the dictionary carries tos "true" and license "ok".
    assertTrue(page.contains("\"tos\":\"true\",\"license\":\"ok\""));
    assertTrue(page.contains("\"marketUrl\":\"http://" + stubs + "/market\""));
  }

  @Test
  public void signingInStoresTheAccountWithATrialAndSignsTheSessionIn() throws Exception {
    HttpSession session = mock(HttpSession.class);
    when(session.getId()).thenReturn("session-1");
    String location = signIn(session, "new.user@corp.example.com");
    assertTrue(location.startsWith("http://" + stubs + "/o/oauth2/auth?client_id=client&"));
    assertTrue(location.contains("redirect_uri=http://localhost:8080/"));
    AccountEntity account = db.getAccountByEmail("new.user@corp.example.com");
    // The display name is the address's local part with its first letter upper-cased, as New.user
    // shows; the account also gets its domain, refresh token, registration date and a trial
    // license.
    assertEquals("New.user", account.getDisplayName());
    assertEquals("corp.example.com", account.getDomain());
    assertEquals("new.user@corp.example.com", SignInStub.refreshTokens.get(account.getOAuth2RefreshToken()));
    assertTrue(account.getEntity().getProperty(AccountEntity.REGISTRATION_DATE) != null);
    assertEquals(TRIAL, db.getLicense("new.user@corp.example.com").getEdition());
    verify(session).setAttribute(EMAIL, "new.user@corp.example.com");
    verify(session).setAttribute("displayName", "New.user");
    assertTrue(body.toString().contains("\"email\":\"new.user@corp.example.com\""));

    // A second callback on the same session with state forged must be refused with 403, since its
    // state does not match a sign-in started on this session.
    HttpServletRequest forged = request("code", "code-2", "state", "forged");
    when(forged.getSession()).thenReturn(session);
    HttpServletResponse refused = response();
    new AppCoreServlet().doGet(forged, refused);
    verify(refused).sendError(403, "Sign-in was not started here");
  }
}
