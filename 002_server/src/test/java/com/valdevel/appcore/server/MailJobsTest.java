/*
 * Drives the mail and newsletter servlets directly with mock requests and checks their effects in
 * the datastore, the local mail service, the task queue, and the static records kept by GmailStub
 * and DocumentServiceStub. Each test first builds accounts through the inherited account helper,
 * then calls a servlet and reads the output captured by the last response() call. One test instead
 * opens a loopback socket to prove that SMTPGateway connects to the port it was given.
 */
package com.valdevel.appcore.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdevel.appcore.server.email.EmailGatewayManager;
import com.valdevel.appcore.server.email.SMTPGateway;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.Scope;
import com.valdevel.appcore.stubs.DocumentServiceStub;
import com.valdevel.appcore.stubs.GmailStub;
import com.valdevel.appcore.stubs.SignInStub;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.mail.MailService;
import com.google.appengine.api.mail.MailServicePb.MailMessage;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.MessagingException;
import javax.mail.Session;

import org.junit.Test;

public class MailJobsTest extends ServerTestCase {

  @Test
  public void configureNewsletterShowsTheFormAndStoresTheChoice() throws Exception {
    // The account must exist before the first GET, since the form is filled from the stored
    // record; with only "e" given, the servlet renders the form and the new account's "c" box
    // comes out checked.
    account("reader@example.com");
    new ConfigureNewsletterServlet().doGet(request("e", "reader@example.com"), response());
    assertTrue(body.toString().contains("value=\"reader@example.com\""));
    assertTrue(body.toString().contains("name=\"c\" value=\"true\" checked"));
    // With "u" and "c" set to true and no other flags sent, company news is stored as true and
    // product and support news as false, so flags missing from the request are saved as off.
    new ConfigureNewsletterServlet().doGet(request("e", "reader@example.com", "u", "true", "c", "true"), response());
    // The account is read back from the datastore rather than from the earlier instance, so the
    // assertions see what the servlet wrote.
    AccountEntity account = db.getAccountByEmail("reader@example.com");
    assertTrue(account.isCompanyNews());
    assertFalse(account.isProductNews());
    assertFalse(account.isSupportNews());
    assertTrue(body.toString().contains("company news true, product news false, support news false"));
  }

  @Test
  public void getNewsletterConfigurationAnswersTheFlags() throws Exception {
    // Only support news is turned off, yet company and product come back true, which is what a
    // fresh account holds; an address with no account answers all three as false.
    AccountEntity account = account("flags@example.com");
    account.setSupportNews(false);
    db.put(account);
    new GetNewsletterConfigurationServlet().doGet(request("e", "flags@example.com"), response());
    assertEquals("{ company : true, product : true, support : false }", body.toString().trim());
    new GetNewsletterConfigurationServlet().doGet(request("e", "unknown@example.com"), response());
    assertEquals("{ company : false, product : false, support : false }", body.toString().trim());
  }

  @Test
  public void sendEmailSendsTheMessageFromTheMessageFile() throws Exception {
    // "msg" names the message file, which supplies the subject and a body that opens by greeting
    // the recipient's address.
    new SendEmailServlet().doGet(request("to", "late@example.com", "msg", "expiredEmail"), response());
    // The local mail service keeps every message sent during the test, and helper.setUp clears it,
    // so exactly one is expected.
    List<MailMessage> sent = LocalMailServiceTestConfig.getLocalMailService().getSentMessages();
    assertEquals(1, sent.size());
    assertEquals("Your license has expired", sent.get(0).getSubject());
    assertEquals("late@example.com", sent.get(0).getTo(0));
    assertTrue(sent.get(0).getTextBody().startsWith("Hello late@example.com,\n\n"));
  }

  @Test
  public void sendNewsletterQueuesTheDocumentForSubscribersOnly() throws Exception {
    AccountEntity unsubscribed = account("quiet@example.com");
    unsubscribed.setProductNews(false);
    db.put(unsubscribed);
    AccountEntity subscriber = account("subscriber@example.com");
    subscriber.setProductNews(true);
    db.put(subscriber);
    // The servlet only queues work; because ServerTestCase disables automatic task execution, the
    // task stays in the sendNewsletter queue where tasks() can read it.
    new SendNewsletterServlet().doGet(request("key", "doc-1", "category", AccountEntity.PRODUCT_NEWS), response());
    assertEquals("{ newsletters : 1 }", body.toString().trim());
    assertEquals(1, tasks("sendNewsletter").size());
    // The queued task addresses the subscriber by the string form of its datastore key, and the
    // unsubscribed account gets no task, so the reported count is 1.
    assertTrue(tasks("sendNewsletter").get(0).getUrl().contains("to="
        + KeyFactory.keyToString(subscriber.getEntity().getKey())));
  }

  @Test
  public void sendNotificationMailsThroughTheAccountsGmail() throws Exception {
    AccountEntity account = account("notified@example.com");
    account.setDisplayName("Nora");
    // The account is given the Gmail send scope and an access token whose expiry is one hour
    // (3600000 ms) after the current time.
    account.setCredentials(new Scope[] { new Scope(GMAIL_SEND_SCOPE.getScope()) },
        new AccountEntity.Credentials("refresh", "access", System.currentTimeMillis() + 3600000));
    db.put(account);
    // SignInStub is told which address the "access" token belongs to.
    SignInStub.accessTokens.put("access", "notified@example.com");
    new SendNotificationServlet().doGet(request("msg", "notification", "to", "notified@example.com"), response());
    assertEquals(1, GmailStub.sent.size());
    // Each GmailStub.sent entry holds the sending user at index 0 and the raw MIME text at index
    // 1.
    assertEquals("notified@example.com", GmailStub.sent.get(0)[0]);
    String mime = GmailStub.sent.get(0)[1];
    assertTrue(mime.contains("Subject: News for your account"));
    assertTrue(mime.contains("To: notified@example.com"));
    assertTrue(mime.contains("Hello Nora,"));
    // Sending also records the message name "notification" on the stored account.
    assertTrue(db.getAccountByEmail("notified@example.com").getNotifications().contains("notification"));

    // A second message carrying both a plain and an HTML body goes through the default gateway; it
    // lands at index 1 in GmailStub.sent, after the notification.
    MailService.Message both = new MailService.Message("Nora <notified@example.com>", "notified@example.com",
        "Both bodies", "Plain words");
    both.setHtmlBody("<p>Rich words</p>");
    EmailGatewayManager.getEmailGateway().sendMail(Locale.ENGLISH, account, null, both);
    mime = GmailStub.sent.get(1)[1];
    assertTrue(mime.contains("Content-Type: multipart/alternative"));
    // The two bodies become a multipart/alternative message with the plain part placed before the
    // HTML part.
    assertTrue(mime.indexOf("Plain words") < mime.indexOf("Rich words"));
  }

  @Test
  public void smtpMailGoesToTheGatewaysPortWhicheverSessionWasMadeFirst() throws Exception {
    // a session of other properties made first, as another gateway may
    Session.getDefaultInstance(new Properties());
    // Port 0 asks for any free port on the loopback address, and the 10 second timeout makes
    // accept fail instead of hanging the test if no connection arrives.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      server.setSoTimeout(10000);
      // The listener accepts one connection and closes it at once, so the SMTP exchange breaks and
      // sendMail's MessagingException is expected and ignored.
      Future<Boolean> connected = Executors.newSingleThreadExecutor().submit(() -> {
        try (Socket client = server.accept()) {
          return true;
        }
      });
      try {
        new SMTPGateway("127.0.0.1", server.getLocalPort(), "user", "password").sendMail(Locale.ENGLISH,
            account("smtp@example.com"), null, new MailService.Message("smtp@example.com", "to@example.com", "Hi", "Hi"));
      } catch (MessagingException closedByTheServer) {
      }
      // get() returns true only when accept succeeded; if it timed out, the thrown exception
      // surfaces here as an ExecutionException and fails the test.
      assertTrue(connected.get());
    }
  }

  @Test
  public void sendUltradocRunsTheDocumentForTheAccount() throws Exception {
    AccountEntity account = account("doc@example.com");
    account.setDisplayName("Doc Reader");
    db.put(account);
    // "to" carries the account's string key, and "cache" is passed through unchanged.
    new SendUltradocServlet().doGet(
        request("key", "doc-1", "to", KeyFactory.keyToString(account.getEntity().getKey()), "cache", "true"), response());
    assertEquals(1, DocumentServiceStub.runs.size());
    assertEquals("doc-1", DocumentServiceStub.runs.get(0).getKey());
    // Each recorded run pairs the document key with the parameter map the document was run with;
    // email and fullName come from the account.
    Map<String, String> parameters = DocumentServiceStub.runs.get(0).getValue();
    assertEquals("doc@example.com", parameters.get("email"));
    assertEquals("Doc Reader", parameters.get("fullName"));
    assertEquals("true", parameters.get("cache"));
  }
}
