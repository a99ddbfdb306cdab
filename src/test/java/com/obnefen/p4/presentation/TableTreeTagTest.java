/*
 * Checks the table-tree tag on the console's pages for one loaded profile. The call graph is first
 * written closed and then with one node opened, and the detail page, reached without an operation,
 * writes no tree script.
 */
package com.obnefen.p4.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The table-tree tag on the console's pages. */
public class TableTreeTagTest {

  static int count(String text, String part) {
    // The split limit -1 keeps trailing empty pieces, so the count is the number of pieces minus
    // one; part is used as a regular expression.
    return text.split(part, -1).length - 1;
  }

  @Test
  public void writesTheCallGraphAndOpensANode() throws Exception {
    Console console = new Console();
    console.load("later.p4", Console.fixture("later.p4"));
    String page = console.get("call_graph.jsp");
    assertTrue(page.contains("Profile of "));
    assertTrue(page.contains("java.lang.Thread.run"));
    assertTrue(page.contains("com.example.Main"));
    // One divider opens the list, one stands where the loader changes.
    assertEquals(2, count(page, "class=\"divider_body1\""));
    // Server is only expected to appear once node 1 has been opened.
    assertFalse(page.contains("com.example.Server"));

    String opened = console.get(
        "call_graph.jsp?__t=com.obnefen.p4.presentation.CallGraphFactory&__n=1");
    assertTrue(opened.contains("com.example.Server"));
    assertTrue(opened.contains("function ttlgo("));
  }

  @Test
  public void writesNothingWhenTheFactoryHasNoTree() throws Exception {
    Console console = new Console();
    console.load("later.p4", Console.fixture("later.p4"));
    // Without an opid the page gets no tree, so no ttlgo script is written.
    assertFalse(console.get("opdetail.jsp").contains("ttlgo"));
  }
}
