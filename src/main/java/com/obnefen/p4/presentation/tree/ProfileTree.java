/*
 * Adapts a PeakCallGraphData to the table-tree view. Root call nodes are wrapped as
 * AggregatePeakNode objects on the first getRoots call and cached. A PeakTreeRenderer draws them,
 * and totals, per-loader times and loader indices are passed through from the profile. The title
 * gives the interval start (snapshot time minus span) and its formatted length. A peak range can
 * be selected only after the roots have been built.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.analysis.CallTreeNode;
import com.obnefen.p4.analysis.PeakCallGraphData;
import com.obnefen.p4.client.P4Snapshot;
import com.obnefen.p4.presentation.ProfilerState;
import com.obnefen.ttl.tabletree.AbstractTree;
import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.PageContext;

public class ProfileTree extends AbstractTree implements Tree {
  private final PeakCallGraphData profile;

  private Collection roots;

  private int counter;

  private final ProfilerState state;

  public ProfileTree(PeakCallGraphData profile, ProfilerState state) {
    super();
    this.profile = profile;
    this.state = state;
  }

  /**
   * Built once and reused, so selectPeakRange later works on these same node objects.
   */
  public Collection getRoots(PageContext pageContext) {
    if (roots == null) {
      List rs = new ArrayList();
      CallTreeNode[] rootNodes = this.profile.getRoots();
      for (int i = 0; i < rootNodes.length; i++) {
        rs.add(new AggregatePeakNode(this, rootNodes[i]));
      }
      roots = rs;
    }
    return roots;
  }

  public TreeRenderer getRenderer() {
    return new PeakTreeRenderer();
  }

  public P4Snapshot getSnapshot() {
    return this.profile.getSnapshot();
  }

  public String getTitle() {
    P4Snapshot s = getSnapshot();
    long snapTime = s.getSnapTime();
    long span = s.getTimeSpan();
    return "Profile of " + new Date(snapTime - span) + " + " + formatDuration(s.getTimeSpan());
  }

  /**
   * Units come from plain division of t in milliseconds: 90,061,250 gives d=1, h=1, m=1, s=1,
   * ms=250, shown as "1d 1h 1m 1.25s". A year counts as 365 days, so days wrap at 365.
   */
  String formatDuration(long t) {
    long ms = t % 1000;
    long s = (t / 1000) % 60;
    long m = (t / 60000) % 60;
    long h = (t / 3600000) % 24;
    long d = (t / 86400000) % 365;
    long y = (t / 31536000000L);
    StringBuffer result = new StringBuffer();
    if (y != 0) {
      result.append(y).append("y ");
    }
    if (d != 0) {
      result.append(d).append("d ");
    }
    if (h != 0) {
      result.append(h).append("h ");
    }
    if (m != 0) {
      result.append(m).append("m ");
    }
    if (s == 0) {
      result.append(ms).append("ms");
    } else {
      result.append((s * 1000f + ms) / 1000).append('s');
    }
    return result.toString();
  }

  /**
   * Does nothing until getRoots has run, because there are no nodes to select in yet. It stops at
   * the first root whose own selectPeakRange returns true, so at most one root subtree takes the
   * selection.
   */
  public void selectPeakRange(String name, long start, long end) {
    if (this.roots == null) {
      return;
    }
    for (Iterator i = this.roots.iterator(); i.hasNext();) {
      AggregatePeakNode root = (AggregatePeakNode) i.next();
      if (root.selectPeakRange(name, start, end)) {
        break;
      }
    }
  }

  public long getTotalTime() {
    return profile.getTotalTime();
  }

  public long getTimeAt(int loaderID) {
    return profile.getTimeAt(loaderID);
  }

  /**
   * True when the state holds at least one hidden loader. The profile data is not consulted.
   */
  public boolean hasHiddenLoaders() {
    return !state.getHiddenLoaders().isEmpty();
  }

  public int[] getLoaderIndices() {
    return profile.getLoaderIndices();
  }

}
