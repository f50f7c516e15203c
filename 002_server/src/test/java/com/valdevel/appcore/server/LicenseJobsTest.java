/*
 * Runs the license servlets one by one against the test datastore, the task queue and the market
 * and Pusher stubs. The jobs covered are queuing license fetches, expiring licenses, storing,
 * serving and granting a license, disabling and enabling accounts, sending reminders and resetting
 * counting sequences. Each test sets up licenses or accounts through the ServerTestCase helpers
 * and calls doGet or doPost. It then reads the datastore, queued task URLs, the stubs' records or
 * the response body.
 */
package com.valdevel.appcore.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.server.entities.LicenseEntity;
import com.valdevel.appcore.server.entities.SequenceEntity;
import com.valdevel.appcore.stubs.MarketStub;
import com.valdevel.appcore.stubs.PusherStub;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class LicenseJobsTest extends ServerTestCase {

  /**
   * One day in milliseconds, 86,400,000.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  @Test
  public void checkAllLicensesQueuesAFetchForEachPaidLicense() throws Exception {
    // Only the paid license gets a fetchLicense task; its URL starts with the service and carries
    // the licensee with @ encoded as %40.
    license("free@example.com", FREE, 0);
    license("pro@example.com", "pro", System.currentTimeMillis() + DAY);
    new CheckAllLicensesServlet().doGet(request(), response());
    List<QueueStateInfo.TaskStateInfo> tasks = tasks("fetchLicense");
    assertEquals(1, tasks.size());
    assertTrue(tasks.get(0).getUrl().contains("licensee=pro%40example.com"));
    assertTrue(tasks.get(0).getUrl().startsWith("/fetchLicense?service=pro"));
  }

  @Test
  public void checkLicensesTurnsAJustExpiredLicenseFreeAndTellsTheLicensee() throws Exception {
    license("late@example.com", "pro", System.currentTimeMillis() - DAY);
    // A license one day past expiry turns free and is pushed once on its private channel; one five
    // days past is left as pro.
    license("old@example.com", "pro", System.currentTimeMillis() - 5 * DAY);
    new CheckLicensesServlet().doGet(request(), response());
    assertEquals(FREE, db.getLicense("late@example.com").getEdition());
    assertEquals("pro", db.getLicense("old@example.com").getEdition());
    assertEquals(1, PusherStub.triggered.size());
    // The channel is private- followed by the licensee, the same name ChannelManager.fireEvent
    // builds for a topic.
    assertEquals("private-late@example.com", PusherStub.triggered.get(0)[0]);
  }

  @Test
  public void fetchLicenseStoresTheLicenseTheMarketAnswers() throws Exception {
    // The market answers this licensee with JSON that marks it a trial, yet the stored license
    // must not be a trial.
    MarketStub.paidLicenses.put("buyer@example.com",
        "{\"licensee\":\"buyer@example.com\",\"service\":\"pro\",\"owner\":\"boss@example.com\",\"expires\":4102444800000,"
            + "\"properties\":{\"documents\":\"100\"},\"trial\":true}");
    new FetchLicenseServlet().doGet(request("service", "pro", "licensee", "buyer@example.com"), response());
    LicenseEntity license = db.getLicense("buyer@example.com");
    assertEquals("pro", license.getEdition());
    assertEquals("boss@example.com", license.getOwner());
    assertFalse(license.isTrial());
    assertEquals("100", license.getProperties().get("documents"));
  }

  @Test
  public void fetchLicenseKeepsTheLicenseWhenTheMarketKnowsNone() throws Exception {
    license("nobody@example.com", "pro", 0);
    // The market stub knows no license for this licensee, so the stored pro license stays and
    // nothing is pushed.
    new FetchLicenseServlet().doGet(request("service", "pro", "licensee", "nobody@example.com"), response());
    assertEquals("pro", db.getLicense("nobody@example.com").getEdition());
    assertTrue(PusherStub.triggered.isEmpty());
  }

  @Test
  public void getLicenseAnswersTheLicenseAsJsonOr404() throws Exception {
    license("json@example.com", "pro", 0);
    new GetLicenseServlet().doGet(request("licensee", "json@example.com"), response());
    assertTrue(body.toString().contains("\"licensee\":\"json@example.com\""));
    assertTrue(body.toString().contains("\"service\":\"pro\""));
    HttpServletResponse response = response();
    // An unknown licensee gets a 404 naming it.
    new GetLicenseServlet().doGet(request("licensee", "none@example.com"), response);
    verify(response).sendError(404, "No license found for licensee=none@example.com");
  }

  @Test
  public void grantLicenseGivesTheAccountALicenseForSomeDays() throws Exception {
    AccountEntity account = account("granted@example.com");
    account.setDisplayName("Granted User");
    db.put(account);
    new GrantLicenseServlet().doPost(
        request("service", "pro", "email", "granted@example.com", "days", "10", "property:seats", "5"), response());
    LicenseEntity license = db.getLicense("granted@example.com");
    assertEquals("pro", license.getEdition());
    assertEquals("5", license.getProperties().get("seats"));
    long expected = System.currentTimeMillis() + 10 * DAY;
    assertTrue(Math.abs(license.getExpires() - expected) < 60000);
    assertTrue(body.toString().contains("\"fullName\":\"Granted User\""));
  }

  @Test
  public void grantLicenseDescribesItsParameters() throws Exception {
    // The cmd values ip and op each describe a parameter list; days is among the first, expires
    // among the second.
    new GrantLicenseServlet().doGet(request("cmd", "ip"), response());
    assertTrue(body.toString().contains("name : 'days'"));
    new GrantLicenseServlet().doGet(request("cmd", "op"), response());
    assertTrue(body.toString().contains("name : 'expires'"));
  }

  @Test
  public void disableAllAccountsDisablesEveryEnabledAccount() throws Exception {
    HttpSession session = mock(HttpSession.class);
    when(session.getId()).thenReturn("session-1");
    // Signing in stores an account that is not disabled, which the servlet must then disable and
    // stamp with a disabled date.
    signIn(session, "active@example.com");
    new DisableAllAccountsServlet().doGet(request(), response());
    assertTrue(db.getAccountByEmail("active@example.com").isDisabled());
    assertTrue(db.getAccountByEmail("active@example.com").getDisabledDate() != null);
  }

  @Test
  public void enableLicensedAccountsEnablesDisabledAccountsWithAPaidLicense() throws Exception {
    for (String email : new String[] { "paid@example.com", "unpaid@example.com" }) {
      AccountEntity account = account(email);
      account.setDisabled(true);
      db.put(account);
    }
    // Both accounts start disabled; only the one with a non-free license is enabled again.
    license("paid@example.com", "pro", 0);
    license("unpaid@example.com", FREE, 0);
    new EnableLicensedAccountsServlet().doGet(request(), response());
    assertFalse(db.getAccountByEmail("paid@example.com").isDisabled());
    assertTrue(db.getAccountByEmail("unpaid@example.com").isDisabled());
  }

  @Test
  public void sendReminderQueuesEachMailOnceAndCountsTheReminders() throws Exception {
    LicenseEntity expiring = license("soon@example.com", "pro", System.currentTimeMillis() + DAY);
    expiring.setOwner("owner@example.com");
    db.put(expiring);
    license("free@example.com", FREE, 0);
    // Two runs: the expiring license's owner gets a reminder and the free licensee an expired
    // mail, each queued once on the fetchLicense queue, while the counters end at 1 and 2.
    new SendReminderServlet().doGet(request(), response());
    new SendReminderServlet().doGet(request(), response());
    List<QueueStateInfo.TaskStateInfo> tasks = tasks("fetchLicense");
    assertEquals(2, tasks.size());
    String urls = tasks.get(0).getUrl() + " " + tasks.get(1).getUrl();
    assertTrue(urls.contains("/sendEmail?to=owner%40example.com&msg=expiresReminderEmail"));
    assertTrue(urls.contains("/sendEmail?to=free%40example.com&msg=expiredEmail"));
    assertEquals(1, db.getLicense("soon@example.com").getReminder());
    assertEquals(2, db.getLicense("free@example.com").getReminder());
  }

  @Test
  public void resetSequencesDeletesTheSequenceAndItsCounters() throws Exception {
    license("counted@example.com", "pro", 0).setProperties(Collections.singletonMap("documents", "10"));
    Key sequenceKey = sequence("L:counted@example.com:documents", 7, SequenceEntity.DAILY_RESET);
    // Resetting by the key name deletes the counter and answers Counter deleted; an unknown key
    // answers not found.
    new ResetSequencesServlet().doGet(request("key", sequenceKey.getName()), response());
    assertTrue(body.toString().contains("Counter deleted"));
    assertNull(counted(sequenceKey));
    new ResetSequencesServlet().doGet(request("key", "missing"), response());
    assertTrue(body.toString().contains("not found"));
  }

  @Test
  public void resetSequencesResetsAllSequencesOfTheFrequency() throws Exception {
    Key daily = sequence("daily", 3, SequenceEntity.DAILY_RESET);
    Key monthly = sequence("monthly", 4, SequenceEntity.MONTHLY_RESET);
    // Only sequences with the daily reset frequency are cleared; the monthly one keeps its count
    // of 4.
    new ResetSequencesServlet().doGet(request("frequency", String.valueOf(SequenceEntity.DAILY_RESET)), response());
    assertNull(counted(daily));
    assertEquals(Long.valueOf(4), counted(monthly));
  }
}
