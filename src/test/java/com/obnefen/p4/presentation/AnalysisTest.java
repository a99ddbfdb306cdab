/*
 * Checks the analysis trees that ProfilerState builds from the later.p4 fixture: the call graph
 * grouped by loader and how it changes when a loader is hidden, the forward and reverse trees of
 * one operation, and the spikes graph before and after a range is selected. JUnit runs the @Before
 * method ahead of each test, so each test starts from a fresh state. A hideLoader or
 * selectPeakRange call in one test therefore does not reach another. The helpers turn a tree's
 * roots or a node's children into a list and one string, so the order of nodes is checked in a
 * single comparison.
 */
package com.obnefen.p4.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnefen.p4.presentation.tree.AggregatePeakNode;
import com.obnefen.p4.presentation.tree.FilteredProfileTree;
import com.obnefen.p4.presentation.tree.ProfileTree;
import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The analysis, through the trees as ProfilerState builds them for the pages. */
public class AnalysisTest {
  private ProfilerState state;

  @Before
  public void loadProfile() throws Exception {
    state = new ProfilerState(null);
    state.addSnapshot(Console.snapshot("later.p4"));
  }

  static List<TreeNode> nodes(Tree tree) {
    // Copies the roots into a list so tests can index them.
    return new ArrayList<TreeNode>(tree.getRoots(null));
  }

  /**
   * Takes a raw Collection so it accepts both getRoots and getChildren results; each text is
   * followed by ';', so two nodes give "a;b;" and an empty collection gives "".
   */
  static String texts(java.util.Collection nodes) {
    StringBuilder text = new StringBuilder();
    for (Object node : nodes) {
      text.append(((TreeNode) node).getText()).append(';');
    }
    return text.toString();
  }

  @Test
  public void callGraphGroupsRootsByLoaderAndLeavesOutHiddenOnes() {
    FilteredProfileTree tree = (FilteredProfileTree) state.getCallGraphTree();
    List<TreeNode> roots = nodes(tree);
    assertEquals("java.lang.Thread.run;com.example.Main.main;", texts(roots));
    assertEquals(1000, tree.getTotalTime());
    // The loader indices come in the same order as the two roots, and their times, 600 + 400, make
    // up the 1000 total.
    assertArrayEquals(new int[] {0, 2}, tree.getLoaderIndices());
    assertEquals(600, tree.getTimeAt(0));
    assertEquals(400, tree.getTimeAt(2));
    // The renderer is expected to put a divider between the two roots because they belong to
    // different loaders.
    assertTrue(tree.getRenderer().dividerBetween(roots.get(0), roots.get(1)));
    assertEquals("com.example.Server.handle;",
        texts(((TreeNode) roots.get(0)).getChildren()));

    state.hideLoader(2);
    // The tree is fetched again after hideLoader; only loader 0's root remains, and
    // hasHiddenLoaders reports that one is hidden.
    tree = (FilteredProfileTree) state.getCallGraphTree();
    assertEquals("java.lang.Thread.run;", texts(nodes(tree)));
    assertArrayEquals(new int[] {0}, tree.getLoaderIndices());
    assertTrue(tree.hasHiddenLoaders());
  }

  @Test
  public void forwardTreeMergesWhatAllCallsOfTheOperationCall() {
    Tree tree = state.getOperationForwardTree(Console.opid(4));
    // Cache.get is called twice: 200 + 50 ms of 1000 ms.
    assertTrue(tree.getRenderer().getNodeTitleHTML(tree).contains("<b>25%</b>"));
    List<TreeNode> roots = nodes(tree);
    assertEquals("com.example.Db.query;", texts(roots));
    // Db.query runs 50 ms under Cache.get, and 50 of 1000 ms gives the expected 5%.
    assertTrue(tree.getRenderer().getNodeHTML(roots.get(0), null, null).contains("<b>5%</b>"));
  }

  @Test
  public void reverseTreeSharesTheOperationsTimeAmongItsCallers() {
    Tree tree = state.getOperationReverseTree(Console.opid(3));
    assertTrue(tree.getRenderer().getNodeTitleHTML(tree).contains("<b>100%</b>"));
    List<TreeNode> callers = nodes(tree);
    // Db.query takes 300 ms under Server.handle and 50 ms under Cache.get.
    assertEquals("com.example.Server.handle;com.example.Cache.get;", texts(callers));
    // The callers' shares are of Db.query's 300 + 50 = 350 ms: 300 / 350 is about 85.7, shown as
    // 86%, and 50 / 350 is about 14.3, shown as 14%.
    assertTrue(tree.getRenderer().getNodeHTML(callers.get(0), null, null).contains("<b>86%</b>"));
    assertTrue(tree.getRenderer().getNodeHTML(callers.get(1), null, null).contains("<b>14%</b>"));
    // The level under a caller lists that caller's own callers, so Cache.get is expected to be
    // reached from Server.handle.
    assertEquals("com.example.Server.handle;", texts(callers.get(1).getChildren()));
  }

  @Test
  public void spikesGraphAggregatesByOperationAndSelectsARange() {
    ProfileTree tree = state.getPeakCallGraphTree();
    List<TreeNode> roots = nodes(tree);
    assertEquals(2, roots.size());
    AggregatePeakNode handle = (AggregatePeakNode) roots.get(0);
    assertEquals(2, handle.getInvocationCount());
    assertEquals(400, handle.getAccumulatedTime());
    assertEquals(400, tree.getTimeAt(1));
    assertEquals(120, tree.getTimeAt(2));
    // The two loader times, 400 + 120, give the 520 total.
    assertEquals(520, tree.getTotalTime());
    AggregatePeakNode query = (AggregatePeakNode) handle.getChildren().iterator().next();
    assertEquals(340, query.getAccumulatedTime());

    // After the selection only one of handle's two spikes remains: it took 250 ms, which lies
    // between 200 and 300, while the other took 400 - 250 = 150 ms. The same handle object shows
    // the new figures, and its children are read again to see Db.query drop from 340 to 200.
    state.selectPeakRange(handle.getNodeID(), 200, 300);
    assertEquals(1, handle.getCurrentPeaks().length);
    assertEquals(250, handle.getAccumulatedTime());
    query = (AggregatePeakNode) handle.getChildren().iterator().next();
    assertEquals(200, query.getAccumulatedTime());
    assertEquals(2, handle.getChildren().size());
  }
}
