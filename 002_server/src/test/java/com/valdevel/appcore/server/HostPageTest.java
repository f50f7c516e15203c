package com.valdevel.appcore.server;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.valdevel.appcore.server.entities.AccountEntity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class HostPageTest extends ServerTestCase {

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
    assertTrue(page.contains("\"tos\":\"true\",\"license\":\"ok\""));
    assertTrue(page.contains("\"marketUrl\":\"" + outside.replace("=", "\\u003d") + "/market\""));
  }
}
