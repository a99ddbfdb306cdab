/*
 * Runs one agent on loopback for the whole class and drives the console through its page actions.
 * Tests that need a second agent start it on a free port and stop it themselves. Most checks look
 * at page text or the path of a returned image. The reconnect test builds the profiler state
 * directly instead.
 */
package com.obnefen.p4.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnefen.p4.agent.P4Agent;

import java.lang.reflect.Constructor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The console with the agent stand-in on loopback, driven through its pages as a user does. */
public class AgentTest {
  private static P4Agent agent;

  @BeforeClass
  public static void startAgent() throws Exception {
    // Port 0 lets the system choose a free port; tests read it back with getPort.
    agent = P4Agent.start("port=0,name=busy-agent,threshold=50");
  }

  @AfterClass
  public static void stopAgent() {
    agent.stop();
  }

  static double busyFor(long ms) {
    double sum = 0;
    // Spins until the wall clock passes ms. The clock is read only after each 100000 iterations,
    // so a call can run slightly over.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
      for (int i = 0; i < 100000; i++) {
        sum += i % 7;
      }
    }
    return sum;
  }

  @Test
  public void aMarkShowsTheMethodThatWasKeptBusy() throws Exception {
    Console console = new Console();
    console.open();
    console.get("top?action=connect&host=localhost&port=" + agent.getPort());
    // The thread is joined, so both busy calls have finished before the mark is set.
    Thread busy = new Thread(() -> {
      busyFor(400);
      busyFor(100);
    });
    busy.start();
    busy.join();
    Thread.sleep(100);
    console.get("top?action=set_mark");

    assertTrue(console.get("hotspots.jsp").contains("AgentTest.busyFor"));
    assertTrue(console.get("spikes_graph.jsp").contains("AgentTest.busyFor"));
  }

  @Test
  public void pingTurnsFalseOnceTheAgentStops() throws Exception {
    P4Agent other = P4Agent.start("port=0,locatePort=0");
    Console console = new Console();
    console.open();
    console.get("top?action=connect&host=127.0.0.1&port=" + other.getPort());
    String vmid = null;
    // The VM ID is found by matching the agent's port; if none matches, vmid stays null and the
    // URL carries "null".
    for (ObservedAgent known : ObservedAgentRegistry.getAgents()) {
      if (known.getPort() == other.getPort()) {
        vmid = known.getVMID();
      }
    }
    String image = "top?action=connect_image&vmid=" + vmid;
    // The same URL is requested before and after the stop; only the image path in the response
    // changes.
    assertTrue(console.send(image).uri().getPath().endsWith("/circle000.png"));
    other.stop();
    assertTrue(console.send(image).uri().getPath().endsWith("/circle100.png"));
  }

  @Test
  public void connectingAgainAfterADropTakesMarksAndAMistypedPortIsReported() throws Exception {
    Constructor<ConnectionManager> manager = ConnectionManager.class.getDeclaredConstructor();
    // The constructor is not public, so it is opened by reflection.
    manager.setAccessible(true);
    ProfilerState state = new ProfilerState(null);
    state.setConnectionControl(manager.newInstance());
    state.setTopMode(ProfilerState.JVMS_MODE);
    state.connect("127.0.0.1", "" + agent.getPort());
    // After the connection drops, connecting again must work: the next makeSnapshot adds exactly
    // one mark.
    state.getCurrentRemoteJVM().disconnect();
    state.connect("127.0.0.1", "" + agent.getPort());
    int marks = state.getSnapshots().length;
    state.makeSnapshot();
    assertEquals(marks + 1, state.getSnapshots().length);

    Console console = new Console();
    console.open();
    // 78x20 is not a number, so the console must report that it cannot connect.
    assertTrue(console.get("top?action=connect&host=127.0.0.2&port=78x20")
        .contains("cannot connect"));
  }

  @Test
  public void locatingListsEveryAgentOnThisMachine() throws Exception {
    P4Agent other = P4Agent.start("port=0,name=other-agent");
    Console console = new Console();
    console.open();
    assertTrue(console.get("main?action=locate_agents").contains("locat"));
    String page = "";
    String otherLink = "port=" + other.getPort();
    // Polls up to 50 times, 100 ms apart, until the connections page lists both agents by name and
    // by port.
    for (int i = 0; i < 50 && !(page.contains("busy-agent") && page.contains(otherLink)); i++) {
      Thread.sleep(100);
      page = console.get("top?action=goto_connections");
    }
    // The second agent is stopped before the assertion, so a failed check does not leave it
    // running; the page text is the failure message.
    other.stop();
    assertTrue(page, page.contains("busy-agent") && page.contains(otherLink));
  }
}
