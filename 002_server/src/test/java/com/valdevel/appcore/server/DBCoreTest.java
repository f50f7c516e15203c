/*
 * Checks how DBCore picks the license for an account. A domain license is preferred over the
 * user's own, and an expired license turns into the free plan. A dedicated deployment shares one
 * license, and a license state reports a count for each property.
 */
package com.valdevel.appcore.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.server.entities.LicenseEntity;
import com.valdevel.appcore.shared.LicenseState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DBCoreTest extends ServerTestCase {

  private AccountEntity member(String email, String domain) {
    // Sets the domain on the returned wrapper; no db.put follows.
    AccountEntity account = account(email);
    account.setDomain(domain);
    return account;
  }

  @Test
  public void theDomainsLicenseComesBeforeTheUsersOwn() {
    license("member@corp.example.com", "basic", 0);
    license("corp.example.com", "enterprise", 0);
    // With the domain set the enterprise license wins; with a null domain the user's basic one is
    // found.
    assertEquals("enterprise", db.getLicense(member("member@corp.example.com", "corp.example.com")).getEdition());
    assertEquals("basic", db.getLicense(member("member@corp.example.com", null)).getEdition());
  }

  @Test
  public void anExpiredLicenseBecomesTheFreePlan() {
    // Expired a second ago: both lookups must give the free plan with expires 0, not marked as a
    // trial.
    license("expired@example.com", "pro", System.currentTimeMillis() - 1000);
    LicenseEntity license = db.getLicense(member("expired@example.com", null));
    assertEquals(FREE, license.getEdition());
    assertEquals(0, license.getExpires());
    assertEquals(FREE, db.getLicense("expired@example.com").getEdition());
    assertFalse(db.getLicense("expired@example.com").isTrial());
  }

  @Test
  public void aDedicatedDeploymentHasOneLicenseForAll() throws Exception {
    settings.put(DEPLOYMENT, DEDICATED_DEPLOYMENT);
    new AppCoreServlet().init(config(settings));
    // After init with a dedicated deployment, an account without a domain gets no license. The
    // first account with a domain creates a license keyed by its domain, and an account of another
    // domain gets that same license.
    assertEquals(null, db.getLicense(member("first@example.com", null)));
    LicenseEntity created = db.getLicense(member("first@corp.example.com", "corp.example.com"));
    assertEquals("corp.example.com", created.getEntity().getKey().getName());
    assertEquals("corp.example.com",
        db.getLicense(member("other@else.example.com", "else.example.com")).getEntity().getKey().getName());
  }

  @Test
  public void theLicenseStateCountsEachProperty() {
    LicenseEntity license = license("counted@example.com", "pro", 0);
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("documents", "100");
    properties.put("seats", "5");
    license.setProperties(properties);
    // The counter named L:licensee:property holds 42 for documents; seats, with no counter, counts
    // 0, and a license without properties has an empty state.
    sequence("L:counted@example.com:documents", 42, 0);
    LicenseState state = db.getLicenseState(license.toLicense());
    assertEquals(Integer.valueOf(42), state.getState().get("documents"));
    assertEquals(Integer.valueOf(0), state.getState().get("seats"));
    assertEquals(Collections.emptyMap(), db.getLicenseState(license("none@example.com", "pro", 0).toLicense()).getState());
  }
}
