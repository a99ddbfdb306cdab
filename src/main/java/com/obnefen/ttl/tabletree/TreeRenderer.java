package com.obnefen.ttl.tabletree;

/**
 * Supplies the HTML of a tree's table. The tag escapes nothing a renderer returns.
 */
public interface TreeRenderer {

  int getLeftColumnCount(Tree tree);

  String getLeftColumnTitleHTML(int column);

  String getLeftColumnHTML(int column, TreeNode node);

  int getRightColumnCount(Tree tree);

  String getRightColumnTitleHTML(int column);

  String getRightColumnHTML(int column, TreeNode node);

  /**
   * Attributes of a column's cells: -1 is the last left column, 0 the node column, 1 and up the
   * right columns (left columns further out get -2, -3 and so on).
   */
  String getColumnAttributes(Tree tree, int column);

  /**
   * Heading of the node column.
   */
  String getNodeTitleHTML(Tree tree);

  /**
   * The node itself; link and target are null when the node has none.
   */
  String getNodeHTML(TreeNode node, String link, String target);

  String getLink(TreeNode node);

  String getTarget(TreeNode node);

  /**
   * Whether a divider goes between two consecutive roots; a is null before the first root.
   */
  boolean dividerBetween(TreeNode a, TreeNode b);

  /**
   * The divider shown above the given root.
   */
  String getDividerHTML(Tree tree, TreeNode node);

  /**
   * Icon of a closed node; a click opens it.
   */
  String getOpenNodeHTML();

  /**
   * Icon of an open node; a click closes it.
   */
  String getCloseNodeHTML();

  /**
   * Icon of a leaf, and the unit of indentation.
   */
  String getSpaceHTML();
}
