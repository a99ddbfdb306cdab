/*
 * Uploads a fixture profile through the console, saves the current profile back both plain and
 * gzip'd, and compares the results. Every side is read and rewritten through P4Snapshot before the
 * comparison, so differences in layout or formatting of the raw bytes do not count. It also loads
 * a hand-written profile whose only call took no time, and a .p4z file that is not gzip'd.
 */
package com.obnefen.p4.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnefen.p4.client.P4Snapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** Profiles saved from the console load back the same, plain and gzip'd. */
public class ProfilesTest {

  /**
   * Reading and writing again puts both sides into the same form before they are compared.
   */
  static String xml(InputStream in) throws Exception {
    P4Snapshot snapshot = new P4Snapshot();
    snapshot.readXML(in);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    snapshot.writeXML(out);
    return out.toString("UTF-8");
  }

  @Test
  public void theCurrentProfileIsSavedAndLoadsBackTheSame() throws Exception {
    Console console = new Console();
    byte[] original = Console.fixture("later.p4");
    console.load("later.p4", original);
    String expected = xml(new ByteArrayInputStream(original));

    byte[] plain = console.getBytes("main?action=save_selected_profile&selected_profile=-1");
    assertEquals(expected, xml(new ByteArrayInputStream(plain)));

    byte[] gzipped = console.getBytes(
        "main?action=save_selected_profile&selected_profile=-1&compress=true");
    assertEquals(expected, xml(new GZIPInputStream(new ByteArrayInputStream(gzipped))));

    Console other = new Console();
    // A second session loads the gzip'd bytes under a .p4z name and is expected to show the same
    // hot spots.
    other.load("copy.p4z", gzipped);
    assertEquals(true, other.get("hotspots.jsp").contains("com.example.Db"));
  }

  @Test
  public void anIdleProfileShowsItsCallGraphAndABrokenFileIsReported() throws Exception {
    Console console = new Console();
    // One operation with one call whose self and total are both 0 is expected to render as 0%
    // (0ms).
    console.load("idle.p4", ("<p4snapshot origin=\"idle\" snapTime=\"1700000001000\" "
        + "timeSpan=\"1000\"><operation id=\"1\" class=\"a.Idle\" name=\"run\"/>"
        + "<call op=\"1\" loader=\"0\" count=\"1\" self=\"0\" total=\"0\"/></p4snapshot>")
        .getBytes("UTF-8"));
    assertTrue(console.get("call_graph.jsp").contains("0% (0ms)"));

    // Visiting hot spots first makes it the page that main is expected to show in bold after the
    // failed load.
    console.get("hotspots.jsp");
    assertTrue(console.load("broken.p4z", "not gzip'd".getBytes("UTF-8"))
        .contains("Unable to load profile"));
    assertTrue(console.get("main").contains("<b>hot spots</b>"));
  }
}
