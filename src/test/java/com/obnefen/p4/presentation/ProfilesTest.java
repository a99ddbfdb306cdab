package com.obnefen.p4.presentation;

import static org.junit.Assert.assertEquals;

import com.obnefen.p4.client.P4Snapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** Profiles saved from the console load back the same, plain and gzip'd. */
public class ProfilesTest {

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
    other.load("copy.p4z", gzipped);
    assertEquals(true, other.get("hotspots.jsp").contains("com.example.Db"));
  }
}
