package com.obnefen.ttl.tabletree;

import java.util.Collection;

import javax.servlet.jsp.PageContext;

/**
 * A tree shown by the tree tag: its top-level nodes and the renderer that draws them.
 */
public interface Tree {

  /**
   * The top-level TreeNodes, in display order.
   */
  Collection getRoots(PageContext pageContext);

  TreeRenderer getRenderer();
}
