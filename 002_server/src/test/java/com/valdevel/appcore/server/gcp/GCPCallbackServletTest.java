package com.valdevel.appcore.server.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valdevel.appcore.server.ServerTestCase;
import com.valdevel.appcore.server.entities.GCPAccountEntity;
import com.valdevel.appcore.server.entities.LicenseEntity;
import com.valdevel.appcore.stubs.ProcurementStub;
import com.valdevel.appcore.stubs.PusherStub;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class GCPCallbackServletTest extends ServerTestCase {

  private static final String PROVIDER = "providers/example-provider-public/";

  /**
   * Runs one callback. The servlet is set up for the product appcore.example.com only, so a test
   * can pass another product to check that nothing gets licensed. The servlet must answer 200 in
   * every case, or verify fails.
   */
  private void post(String eventType, String product) throws Exception {
    ProcurementStub.resources.put(PROVIDER + "entitlements/E1", JsonParser.parseString("{\"name\":\"" + PROVIDER
        + "entitlements/E1\",\"product\":\"" + product + "\",\"plan\":\"pro\",\"usageReportingId\":\"U1\","
        + "\"account\":\"" + PROVIDER + "accounts/A1\"}").getAsJsonObject());
    ProcurementStub.resources.put(PROVIDER + "accounts/A1",
        JsonParser.parseString("{\"name\":\"" + PROVIDER + "accounts/A1\"}").getAsJsonObject());
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("products", "appcore.example.com");
    parameters.put("gcpPubsubVerificationToken", "token");
    GCPCallbackServlet servlet = new GCPCallbackServlet();
    servlet.init(config(parameters));
    // The event names only the entitlement id E1, so the plan pro, the usage reporting id U1 and
    // the account that the tests assert can only come from the entitlement stored above.
    String data = "{\"eventType\":\"" + eventType + "\",\"entitlement\":{\"id\":\"E1\"}}";
    // Pub/Sub push sends the message data Base64-encoded inside the message object, so the JSON
    // event is encoded before it is wrapped.
    String envelope = "{\"message\":{\"messageId\":\"1\",\"data\":\""
        + Base64.getEncoder().encodeToString(data.getBytes("UTF-8")) + "\"}}";
    HttpServletRequest request = request();
    when(request.getReader()).thenReturn(new BufferedReader(new StringReader(envelope)));
    HttpServletResponse response = response();
    servlet.doPost(request, response);
    verify(response).setStatus(HttpServletResponse.SC_OK);
  }

  private GCPAccountEntity connectedAccount() {
    GCPAccountEntity gcpAccount = new GCPAccountEntity("A1");
    gcpAccount.setEmail("buyer@example.com");
    gcpAccount.setState(GCPAccountEntity.GCPAccountState.APPROVED);
    db.put(gcpAccount);
    return gcpAccount;
  }

  @Test
  public void anActiveEntitlementLicensesThePlanUntilItIsCancelled() throws Exception {
    connectedAccount();
    post("ENTITLEMENT_ACTIVE", "appcore.example.com");
    LicenseEntity license = db.getLicense("buyer@example.com");
    assertEquals("pro", license.getEdition());
    assertEquals("gcp", license.getMarket());
    // An expiry of 0 fits the test's claim that the plan lasts until it is cancelled rather than
    // until a fixed date.
    assertEquals(0, license.getExpires());
    assertEquals("U1", db.getGCPAccount("A1").getUsageReportingId());
    // The activation pushes exactly one event.
    assertEquals(1, PusherStub.triggered.size());

    // Uses the same stored entitlement, and only the event type changes. The license falls back to
    // FREE and the account loses its plan.
    post("ENTITLEMENT_CANCELLED", "appcore.example.com");
    assertEquals(FREE, db.getLicense("buyer@example.com").getEdition());
    assertNull(db.getGCPAccount("A1").getPlan());
  }

  @Test
  public void aCancelledEntitlementFreesThePlanThatTheLoginTaskApproved() throws Exception {
    connectedAccount();
    // The plan is set directly, as the login task does, so the cancellation has to undo a plan
    // that no callback set.
    db.approvePlan(db.getGCPAccount("A1"), "pro");
    assertEquals("pro", db.getLicense("buyer@example.com").getEdition());
    post("ENTITLEMENT_CANCELLED", "appcore.example.com");
    assertEquals(FREE, db.getLicense("buyer@example.com").getEdition());
  }

  @Test
  public void anEntitlementOfAnotherProductIsLeftAlone() throws Exception {
    connectedAccount();
    // This is the same account and entitlement under another product, so no license is created and
    // no plan is recorded.
    post("ENTITLEMENT_ACTIVE", "other.example.com");
    assertNull(db.getLicense("buyer@example.com"));
    assertNull(db.getGCPAccount("A1").getPlan());
  }
}
