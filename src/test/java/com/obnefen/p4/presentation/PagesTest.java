/*
 * Walks one browser session through the console. It opens the frames and the connections page,
 * uploads two fixture profiles and picks them as the two ends of a comparison. It then opens each
 * analysis page, the manage page with a save, the locate page and the static files. The last check
 * uses a fresh session. id finds the numeric option value in front of a label, and assertHas
 * checks that a page contains every listed piece of text.
 */
package com.obnefen.p4.presentation;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every page opens through the servlet or link that reaches it, on two compared profiles. */
public class PagesTest {

  static String id(String page, String label) {
    // The label is a regular expression, so callers escape dots; the first match's value is
    // returned, and a missing label fails the test with the label as its message.
    Matcher m = Pattern.compile("value=\"(\\d+)\"[^>]*>[^<]*" + label).matcher(page);
    assertTrue(label, m.find());
    return m.group(1);
  }

  static void assertHas(String page, String... parts) {
    for (String part : parts) {
      assertTrue(part + " in " + page, page.contains(part));
    }
  }

  @Test
  public void everyPageShowsWhatItLists() throws Exception {
    Console console = new Console();
    assertHas(console.get("index.jsp"), "src=\"top?action=goto_connections\"", "name=\"bottom\"");
    assertHas(console.get("top?action=goto_connections"), "name=\"host\"", "locate agents",
        "action=goto_profiles", "P4 ");
    console.load("earlier.p4", Console.fixture("earlier.p4"));
    String profiles = console.load("later.p4", Console.fixture("later.p4"));
    // The labels end in the time span of each profile, 1 m 0 s for the earlier one and 1 m 40 s
    // for the later one.
    String earlier = id(profiles, "shop at [^<]* 0h 1m 0\\.000s");
    String later = id(profiles, "shop at [^<]* 0h 1m 40\\.000s");
    console.get("top?action=select_tagged_diff1&snapshot=" + earlier);
    // diff1 picks the first profile and diff2 the second; the page answering diff2 is expected to
    // show the later profile as selected.
    assertHas(console.get("top?action=select_tagged_diff2&snapshot=" + later),
        "value=\"" + later + "\" selected", "name=\"renamedDiff\"", "multipart/form-data");

    // The compared profile is what happened between the two: the console's own diff.
    assertHas(console.get("main"), "Profile of ", "java.lang.Thread.run", "divider_body1");
    // __t names the factory and __n the node to open; node 1 is opened first, then node 2.
    String open = "call_graph.jsp?__t=com.obnefen.p4.presentation.CallGraphFactory&__n=";
    console.get(open + 1);
    // The constructor name appears HTML-escaped, with < and > written as entities.
    assertHas(console.get(open + 2), "com.example.Server.&lt;init&gt;</b>");
    String hotspots = console.get("hotspots.jsp");
    assertHas(hotspots, "<td class=\"num\">250</td>");
    // Db.query is expected to be listed above Cache in the hot spots.
    assertTrue(hotspots.indexOf("com.example.Db.query") < hotspots.indexOf("com.example.Cache"));
    assertHas(console.get("spikes_graph.jsp"), "overlib.js", "com.example.Server", "ttlgo(");
    assertHas(console.get("opdetail.jsp?opid=2"), "com.example.Db", "com.example.Server",
        "1 spike of com.example.Server.handle", "worker-2", "overlib(");
    String manage = console.get("manage.jsp");
    // selected_profile=-1 is the same value that ProfilesTest uses to save the current profile.
    assertHas(manage, "selected_profile=-1&amp;compress=true", "selected_profile=" + later);
    assertHas(console.get("main?action=save_selected_profile&selected_profile=" + later),
        "snapTime=\"1700000100000\"");
    assertHas(console.get("main?action=locate_agents"), "setTimeout(");

    assertHas(console.get("overlib.js"), "function nd(");
    assertHas(console.get("p4.css"), "tree_table_dimmed");
    console.getBytes("image/21x21/bcircle100d.png");
    console.getBytes("image/bar/black.png");
    // A new Console has no cookies, so this main page belongs to a new session and is expected to
    // link back to index.jsp.
    assertHas(new Console().get("main"), "href=\"index.jsp\"");
  }
}
