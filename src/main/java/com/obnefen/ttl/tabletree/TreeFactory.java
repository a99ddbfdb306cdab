package com.obnefen.ttl.tabletree;

import javax.servlet.jsp.PageContext;

/**
 * Hands the tree tag the tree of a page. Implementations need a no-arg constructor.
 */
public interface TreeFactory {

  /**
   * The tree to show, or null when there is nothing to show; the tag then writes nothing.
   */
  Tree getTree(PageContext pageContext);
}
