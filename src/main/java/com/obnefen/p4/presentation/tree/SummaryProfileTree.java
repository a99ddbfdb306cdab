/*
 * Adapts a ProfileCallTree to the table-tree view. Root call nodes are wrapped as PeakNode objects
 * once and cached, and a SummaryTreeRenderer draws them. The snapshot and the title come unchanged
 * from the profile, so the title does not use the duration formatting kept here.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.analysis.CallTreeNode;
import com.obnefen.p4.analysis.ProfileCallTree;
import com.obnefen.p4.client.P4Snapshot;
import com.obnefen.ttl.tabletree.AbstractTree;
import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.jsp.PageContext;

public class SummaryProfileTree extends AbstractTree implements Tree {
  private final ProfileCallTree profile;

  private Collection roots;

  private int counter;

  public SummaryProfileTree(ProfileCallTree profile) {
    super();
    this.profile = profile;
  }

  /**
   * The first call fixes the root list, and every later call returns the same collection whatever
   * page context is passed.
   */
  public Collection getRoots(PageContext pageContext) {
    if (roots == null) {
      List rs = new ArrayList();
      CallTreeNode[] rootNodes = this.profile.getRoots();
      for (int i = 0; i < rootNodes.length; i++) {
        rs.add(new PeakNode(this, rootNodes[i]));
      }
      roots = rs;
    }
    return roots;
  }

  public TreeRenderer getRenderer() {
    return new SummaryTreeRenderer();
  }

  /**
   * Starts at zero and pre-increments, so the numbers returned are 1, 2, 3 and so on.
   */
  int nextCounter() {
    return ++counter;
  }

  public P4Snapshot getSnapshot() {
    return this.profile.getSnapshot();
  }

  public String getTitle() {
    return this.profile.getTitle();
  }

  /**
   * Zero units above seconds are left out. 61,500 gives "1m 1.5s", but 120,000 gives "2m 0ms"
   * because a zero seconds part falls back to milliseconds.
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

}
