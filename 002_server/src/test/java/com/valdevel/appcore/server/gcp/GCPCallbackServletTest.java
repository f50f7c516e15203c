package com.valdevel.appcore.server.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valdevel.appcore.server.ServerTestCase;
import com.valdevel.appcore.server.entities.GCPAccountEntity;
import com.valdevel.appcore.server.entities.LicenseEntity;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class GCPCallbackServletTest extends ServerTestCase {

  private static final String PROVIDER = "/v1/providers/example-provider-public/";

  private void post(String eventType, String product) throws Exception {
    answers.put(PROVIDER + "entitlements/E1", "{\"name\":\"providers/example-provider-public/entitlements/E1\","
        + "\"product\":\"" + product + "\",\"plan\":\"pro\",\"usageReportingId\":\"U1\","
        + "\"account\":\"providers/example-provider-public/accounts/A1\"}");
    answers.put(PROVIDER + "accounts/A1", "{\"name\":\"providers/example-provider-public/accounts/A1\"}");
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("products", "appcore.example.com");
    parameters.put("gcpPubsubVerificationToken", "token");
    GCPCallbackServlet servlet = new GCPCallbackServlet();
    servlet.init(config(parameters));
    String data = "{\"eventType\":\"" + eventType + "\",\"entitlement\":{\"id\":\"E1\"}}";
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
    assertEquals(0, license.getExpires());
    assertEquals("U1", db.getGCPAccount("A1").getUsageReportingId());
    assertEquals(1, calls("POST /apps/1/events").size());

    post("ENTITLEMENT_CANCELLED", "appcore.example.com");
    assertEquals(FREE, db.getLicense("buyer@example.com").getEdition());
    assertNull(db.getGCPAccount("A1").getPlan());
  }

  @Test
  public void anEntitlementOfAnotherProductIsLeftAlone() throws Exception {
    connectedAccount();
    post("ENTITLEMENT_ACTIVE", "other.example.com");
    assertNull(db.getLicense("buyer@example.com"));
    assertEquals(1, calls("GET " + PROVIDER + "entitlements/E1").size());
  }
}
