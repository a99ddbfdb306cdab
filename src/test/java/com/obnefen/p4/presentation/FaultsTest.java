/*
 * Each test builds its own ProfilerState from the fixtures and checks one result. The results
 * checked are the spike tree that belongs to an operation's detail, the HTML of one spike tree
 * rendered from two threads at once, and a comparison of two snapshots that keeps its diff and its
 * selected range. The last test checks how LocalSnapshotSeries formats the time span in a
 * profile's label.
 */
package com.obnefen.p4.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnefen.p4.client.P4Snapshot;
import com.obnefen.p4.presentation.tree.AggregatePeakNode;
import com.obnefen.p4.presentation.tree.ProfileTree;
import com.obnefen.p4.presentation.tree.SummaryProfileTree;
import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeNode;
import com.obnefen.ttl.tabletree.TreeRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** Faults of the first commit that gave wrong results, each mended in place. */
public class FaultsTest {

  @Test
  public void spikesOfTheDetailFollowTheOperation() throws Exception {
    ProfilerState state = new ProfilerState(null);
    state.addSnapshot(Console.snapshot("later.p4"));
    // opid 2 is expected to be Server.handle with two spikes and opid 6 Util.parse with one, whose
    // title uses the singular word spike. A state with no snapshot, given a null request, yields
    // null rather than a tree.
    SummaryProfileTree handle = (SummaryProfileTree) state.getPeakGraphTree(Console.opid(2));
    assertEquals("2 spikes of com.example.Server.handle", handle.getTitle());
    SummaryProfileTree parse = (SummaryProfileTree) state.getPeakGraphTree(Console.opid(6));
    assertEquals("1 spike of com.example.Util.parse", parse.getTitle());
    assertNull(new ProfilerState(null).getPeakGraphTree(null));
  }

  @Test
  public void spikeStartTimesStayRightWhenTreesRenderAtOnce() throws Exception {
    ProfilerState state = new ProfilerState(null);
    state.addSnapshot(Console.snapshot("later.p4"));
    Tree tree = state.getPeakGraphTree(Console.opid(2));
    TreeRenderer renderer = tree.getRenderer();
    ExecutorService pool = Executors.newFixedThreadPool(2);
    List<Future<Boolean>> results = new ArrayList<>();
    for (Object node : tree.getRoots(null)) {
      // Each root's HTML is rendered once on the test thread, then rendered 20000 more times on a
      // pool thread; any difference makes that task return false.
      String expected = renderer.getNodeHTML((TreeNode) node, null, null);
      results.add(pool.submit(() -> {
        for (int i = 0; i < 20000; i++) {
          if (!expected.equals(renderer.getNodeHTML((TreeNode) node, null, null))) {
            return false;
          }
        }
        return true;
      }));
    }
    pool.shutdown();
    // There are two roots and two pool threads, so both tasks can render at the same time through
    // the shared renderer.
    assertEquals(2, results.size());
    for (Future<Boolean> result : results) {
      // get waits for each task to end and rethrows any exception from the task wrapped in an
      // ExecutionException.
      assertTrue(result.get());
    }
  }

  @Test
  public void comparedProfilesKeepTheirDiffAndTheSelectedRange() throws Exception {
    ProfilerState state = new ProfilerState(null);
    state.addSnapshot(Console.snapshot("earlier.p4"));
    state.addSnapshot(Console.snapshot("later.p4"));
    long[] ids = state.getSnapshots();
    // The test takes ids[0] as the start and ids[1] as the end of the comparison.
    state.setSelectedSnapshotFrom(ids[0]);
    state.setSelectedSnapshotTo(ids[1]);
    // assertSame requires the compared snapshot to be returned again as the same object, not built
    // anew on each call.
    assertSame(state.getSnapshot(), state.getSnapshot());

    ProfileTree tree = state.getPeakCallGraphTree();
    AggregatePeakNode handle = (AggregatePeakNode) tree.getRoots(null).iterator().next();
    // No spike of handle lies in the range 0 to 100, so no current spikes are left, yet the tree
    // object stays the same and stays the current one.
    state.selectPeakRange(handle.getNodeID(), 0, 100);
    assertSame(tree, state.getPeakCallGraphTree());
    assertSame(tree, state.getCurrentTree());
    assertEquals(0, handle.getCurrentPeaks().length);
  }

  @Test
  public void profileLabelsPadMillisecondsAndCountHoursOn() {
    LocalSnapshotSeries series = new LocalSnapshotSeries();
    // 3004 ms is expected as 0h 0m 3.004s, with the milliseconds padded to three digits; 25 *
    // 3600000 ms stays 25h instead of wrapping into days.
    assertTrue(series.describeSnapshot(new P4Snapshot("a", 1700000000000L, 3004))
        .endsWith(" + 0h 0m 3.004s"));
    assertTrue(series.describeSnapshot(new P4Snapshot("a", 1700000000000L, 25 * 3600000L))
        .endsWith(" + 25h 0m 0.000s"));
  }
}
