/*
 * Checks the usage report sent for a domain-wide GCP account. report stores account A1 with plan
 * pro, usage reporting id U1 and a valid access token, licenses its domain, seeds the directory
 * and runs the servlet once. The first test reads what ServiceControlStub and DocumentServiceStub
 * recorded. The second makes the billing check fail first and expects no report and a free
 * license.
 */
package com.valdevel.appcore.server.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdevel.appcore.server.ServerTestCase;
import com.valdevel.appcore.server.entities.GCPAccountEntity;

import com.valdevel.appcore.stubs.DirectoryStub;
import com.valdevel.appcore.stubs.DocumentServiceStub;
import com.valdevel.appcore.stubs.ServiceControlStub;
import com.valdevel.appcore.stubs.SignInStub;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Test;

public class GCPReportUsageServletTest extends ServerTestCase {

  private void report() throws Exception {
    GCPAccountEntity gcpAccount = new GCPAccountEntity("A1");
    gcpAccount.setEmail("admin@corp.example.com");
    gcpAccount.setDomain("corp.example.com");
    gcpAccount.setDomainWide(true);
    gcpAccount.setLicensee("corp.example.com");
    gcpAccount.setPlan("pro");
    gcpAccount.setUsageReportingId("U1");
    gcpAccount.setOAuth2AccessToken("access");
    // The token is valid for another hour, so the servlet can use it as it is.
    gcpAccount.setOAuth2ExpirationTime(System.currentTimeMillis() + 3600000);
    db.put(gcpAccount);
    license("corp.example.com", "pro", 0);
    SignInStub.accessTokens.put("access", "admin@corp.example.com");
    // DirectoryStub merges its users with the emails in SignInStub.accessTokens. For
    // corp.example.com that gives a@corp and the admin, so the test expects 2 seats. b@else is
    // left out.
    DirectoryStub.users.add("a@corp.example.com");
    DirectoryStub.users.add("b@else.example.com");
    GCPReportUsageServlet servlet = new GCPReportUsageServlet();
    servlet.init(config(Collections.singletonMap("gcpServiceName", "appcore.example.com")));
    servlet.doGet(request(), response());
  }

  @Test
  public void theSeatsOfTheDomainAreReported() throws Exception {
    report();
    assertEquals(1, ServiceControlStub.reported.size());
    JsonObject report = ServiceControlStub.reported.get(0);
    assertEquals("U1", report.get("consumerId").getAsString());
    JsonObject metric = report.getAsJsonArray("metricValueSets").get(0).getAsJsonObject();
    // The expected name is the gcpServiceName given at init, a slash, the plan pro and _user.
    assertEquals("appcore.example.com/pro_user", metric.get("metricName").getAsString());
    assertEquals(2, metric.getAsJsonArray("metricValues").get(0).getAsJsonObject().get("int64Value").getAsLong());
    assertEquals(1, DocumentServiceStub.runs.size());
    assertEquals("usage-log", DocumentServiceStub.runs.get(0).getKey());
    // The usage log run carries the same seat count, but as a string.
    assertEquals("2", DocumentServiceStub.runs.get(0).getValue().get("metricValue"));
  }

  @Test
  public void aDisabledBillingCancelsThePlanInsteadOfReporting() throws Exception {
    // This is set before report runs, so the check for U1 already fails when the servlet asks.
    ServiceControlStub.checkErrors.put("U1", "BILLING_DISABLED");
    report();
    assertEquals(0, ServiceControlStub.reported.size());
    assertEquals(FREE, db.getLicense("corp.example.com").getEdition());
  }
}
