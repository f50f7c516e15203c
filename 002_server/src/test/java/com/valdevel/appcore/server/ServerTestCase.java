/*
 * Base class for the server tests that starts App Engine's local datastore, task queue, memcache,
 * mail, URL fetch and images services before every test and tears them down after. On the first
 * test in the JVM it starts StubServices on a free port and keeps its address in a static field;
 * each test then clears the stubs' static records and initialises AppCoreServlet with settings
 * that send every outside URL to that address. It also supplies Mockito-built requests, responses
 * and servlet configs, plus helpers that store accounts, licenses and counter sequences, read
 * queued tasks and run the sign-in round trip.
 */
package com.valdevel.appcore.server;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.server.entities.CounterEntity;
import com.valdevel.appcore.server.entities.LicenseEntity;
import com.valdevel.appcore.server.entities.SequenceEntity;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalImagesServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.google.appengine.tools.development.testing.LocalURLFetchServiceTestConfig;
import com.valdevel.appcore.stubs.DirectoryStub;
import com.valdevel.appcore.stubs.DocumentServiceStub;
import com.valdevel.appcore.stubs.GmailStub;
import com.valdevel.appcore.stubs.MarketStub;
import com.valdevel.appcore.stubs.ProcurementStub;
import com.valdevel.appcore.stubs.PusherStub;
import com.valdevel.appcore.stubs.ServiceControlStub;
import com.valdevel.appcore.stubs.SignInStub;
import com.valdevel.appcore.stubs.StubServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.mockito.ArgumentCaptor;

/**
 * Runs each test on App Engine's local services, with AppCoreServlet started on settings that
 * point the outside services at the stand-ins (stubs/services).
 */
public abstract class ServerTestCase implements ServerConstants {

  /**
   * Reading queue.xml makes the app's named queues exist, and turning off automatic task execution
   * leaves queued tasks in place so tests can inspect them through tasks().
   */
  protected final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig(),
      new LocalTaskQueueTestConfig().setQueueXmlPath("src/main/webapp/WEB-INF/queue.xml")
          .setDisableAutoTaskExecution(true),
      new LocalMemcacheServiceTestConfig(), new LocalMailServiceTestConfig(), new LocalURLFetchServiceTestConfig(),
      new LocalImagesServiceTestConfig());

  /**
   * Static, so StubServices is started once and its "host:port" address is reused by every later
   * test in the same JVM.
   */
  protected static String stubs;

  /** The settings AppCoreServlet was started on. */
  protected final Map<String, String> settings = new LinkedHashMap<String, String>();
  protected DBCore db;
  protected StringWriter body;
  protected ByteArrayOutputStream bytes;

  @Before
  public void setUpServices() throws Exception {
    helper.setUp();
    // These stub maps and lists are static and outlive a single test, so they are emptied before
    // each one to keep tests from seeing each other's records.
    for (Map<?, ?> kept : Arrays.asList(SignInStub.codes, SignInStub.refreshTokens, SignInStub.accessTokens,
        MarketStub.paidLicenses, ProcurementStub.resources, ServiceControlStub.checkErrors)) {
      kept.clear();
    }
    for (Collection<?> kept : Arrays.asList(ServiceControlStub.reported, GmailStub.sent, DirectoryStub.users,
        PusherStub.triggered, DocumentServiceStub.runs)) {
      kept.clear();
    }
    if (stubs == null) {
      StubServices.setPusherApp("key", "secret");
      // Port 0 lets StubServices pick a free port, and the value it returns is used as the port in
      // the address.
      stubs = "127.0.0.1:" + StubServices.start(0);
    }
    // The Pusher key and secret here match the ones given to StubServices above, so signatures
    // made by the app verify on that side.
    settings.put("pusherAppId", "1");
    settings.put("pusherKey", "key");
    settings.put("pusherSecret", "secret");
    settings.put("pusherHost", stubs);
    settings.put(MARKET_URL, "http://" + stubs + "/market");
    settings.put(CLIENT_ID, "client");
    settings.put(CLIENT_SECRET, "clientSecret");
    settings.put("authUrl", "http://" + stubs + "/o/oauth2/auth");
    settings.put("tokenUrl", "http://" + stubs + "/token");
    settings.put("userInfoUrl", "http://" + stubs + "/userinfo");
    settings.put("gmailRootUrl", "http://" + stubs + "/");
    settings.put("directoryRootUrl", "http://" + stubs + "/");
    settings.put("procurementRootUrl", "http://" + stubs + "/");
    settings.put("serviceControlRootUrl", "http://" + stubs + "/");
    settings.put("ultradocUrl", "http://" + stubs + "/runAsync/");
    settings.put("usageLogUrl", "http://" + stubs + "/run/usage-log");
    settings.put("welcomeUltradocKey", "welcome-doc");
    // AppCoreServlet is initialised anew for each test after helper.setUp, so the DBCore it
    // exposes works on this test's fresh local datastore.
    new AppCoreServlet().init(config(settings));
    db = AppCoreServlet.getDB();
  }

  @After
  public void tearDownServices() {
    helper.tearDown();
  }

  protected static ServletConfig config(Map<String, String> parameters) {
    ServletConfig config = mock(ServletConfig.class);
    // thenAnswer builds a new enumeration on every call, since an Enumeration can be walked only
    // once; the LinkedHashMap keeps the names in the order they were put.
    when(config.getInitParameterNames()).thenAnswer(i -> Collections.enumeration(parameters.keySet()));
    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
      when(config.getInitParameter(parameter.getKey())).thenReturn(parameter.getValue());
    }
    return config;
  }

  /** A request with the given parameter names and values. */
  protected static HttpServletRequest request(String... namesAndValues) {
    // Arguments alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException; a
    // repeated name keeps its last value, and unknown names return null from the mock.
    HttpServletRequest request = mock(HttpServletRequest.class);
    Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      parameters.put(namesAndValues[i], new String[] { namesAndValues[i + 1] });
      when(request.getParameter(namesAndValues[i])).thenReturn(namesAndValues[i + 1]);
    }
    when(request.getParameterMap()).thenReturn(parameters);
    when(request.getParameterNames()).thenAnswer(i -> Collections.enumeration(parameters.keySet()));
    return request;
  }

  /** A response whose text lands in body and whose bytes land in bytes. */
  protected HttpServletResponse response() throws IOException {
    // Each call replaces the body and bytes fields, so tests read what the most recent response
    // wrote; the first form in MailJobsTest relies on this between its two GETs.
    body = new StringWriter();
    bytes = new ByteArrayOutputStream();
    return response(body, bytes);
  }

  /** A response whose text lands in body and whose bytes land in bytes. */
  protected static HttpServletResponse response(StringWriter body, ByteArrayOutputStream bytes) throws IOException {
    HttpServletResponse response = mock(HttpServletResponse.class);
    when(response.getWriter()).thenReturn(new PrintWriter(body, true));
    // Writes go one byte at a time into the given buffer; isReady always answers true and a write
    // listener is ignored.
    when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
      @Override
      public void write(int b) {
        bytes.write(b);
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setWriteListener(WriteListener listener) {
      }
    });
    return response;
  }

  /**
   * Signs the address in through AppCoreServlet in the session, as the login page's form and the
   * sign-in page's answer do; answers where the form sent the visitor.
   */
  protected String signIn(HttpSession session, String email) throws Exception {
    // A POST with no parameters makes AppCoreServlet redirect to the sign-in page; the redirect
    // target is captured to pull out its state parameter.
    HttpServletRequest post = request();
    when(post.getSession()).thenReturn(session);
    when(post.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/"));
    HttpServletResponse response = response();
    new AppCoreServlet().doPost(post, response);
    ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
    verify(response).sendRedirect(location.capture());
    String state = location.getValue().replaceAll(".*[?&]state=([^&]*).*", "$1");
    // Registering the code with SignInStub lets the token exchange for "code-" plus the address
    // resolve to that address when the callback below is handled.
    SignInStub.codes.put("code-" + email, email);
    HttpServletRequest callback = request("code", "code-" + email, "state", state);
    when(callback.getSession()).thenReturn(session);
    when(callback.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/"));
    new AppCoreServlet().doGet(callback, response());
    return location.getValue();
  }

  protected AccountEntity account(String email) {
    // The account's key name is its email, so a second call with the same address overwrites the
    // first record.
    AccountEntity account = new AccountEntity(new Entity(AccountEntity.KIND, email));
    account.setEmail(email);
    db.put(account);
    return account;
  }

  protected LicenseEntity license(String licensee, String edition, long expires) {
    LicenseEntity license = new LicenseEntity(new Entity(LicenseEntity.KIND, licensee));
    license.setEdition(edition);
    license.setExpires(expires);
    db.put(license);
    return license;
  }

  /** The tasks waiting in the queue. */
  protected static List<QueueStateInfo.TaskStateInfo> tasks(String queue) {
    // Queue names must appear in queue.xml; get() returns null for any other name, and the call
    // then throws NullPointerException.
    return LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get(queue).getTaskInfo();
  }

  /** A sequence of two counters that add up to the value. */
  protected Key sequence(String name, long value, int frequency) {
    // The value is split over two counters so the sequence's total is spread across entities, e.g.
    // value 10 stores 9 and 1.
    CounterEntity first = new CounterEntity(new Entity(CounterEntity.KIND));
    first.setValue(value - 1);
    CounterEntity second = new CounterEntity(new Entity(CounterEntity.KIND));
    second.setValue(1);
    db.put(first);
    db.put(second);
    SequenceEntity sequence = new SequenceEntity(new Entity(SequenceEntity.KIND, name));
    sequence.setCounters(Arrays.asList(first.getEntity().getKey(), second.getEntity().getKey()));
    sequence.setResetFrequency(frequency);
    db.put(sequence);
    return sequence.getEntity().getKey();
  }

  /** The sequence's value, null when it is gone. */
  protected Long counted(Key key) {
    try {
      // Any failure, such as the key no longer finding an entity, is turned into null rather than
      // a test error.
      return db.getSequenceValue(new SequenceEntity(db.getDatastore().get(key)));
    } catch (Exception e) {
      return null;
    }
  }
}
