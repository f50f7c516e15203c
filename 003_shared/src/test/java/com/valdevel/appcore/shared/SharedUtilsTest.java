/*
 * Checks SharedUtils' quoting. A double or single quote keeps commas and semicolons inside one
 * value, and in SCSV a semicolon outside quotes ends a row.
 */
package com.valdevel.appcore.shared;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SharedUtilsTest {

  @Test
  public void aQuotedLastValueEndsAtTheClosingQuote() {
    assertEquals(Arrays.asList("a", "b,c"), SharedUtils.fromCSV("a,\"b,c\""));
  }

  @Test
  public void aQuotedColumnEndsBeforeARowDelimiterAndAtTheEnd() {
    assertEquals(Arrays.asList(Arrays.asList("a", "b;c"), Arrays.asList("d", "e,f")),
        SharedUtils.fromSCSV("a,\"b;c\";\"d\",'e,f'"));
  }
}
