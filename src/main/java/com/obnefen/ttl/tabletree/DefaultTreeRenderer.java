package com.obnefen.ttl.tabletree;

/**
 * Plain answers for a renderer: no extra columns, no dividers, the node's text as the node and
 * text icons.
 */
public class DefaultTreeRenderer implements TreeRenderer {

  public int getLeftColumnCount(Tree tree) {
    return 0;
  }

  public String getLeftColumnTitleHTML(int column) {
    return "";
  }

  public String getLeftColumnHTML(int column, TreeNode node) {
    return "";
  }

  public int getRightColumnCount(Tree tree) {
    return 0;
  }

  public String getRightColumnTitleHTML(int column) {
    return "";
  }

  public String getRightColumnHTML(int column, TreeNode node) {
    return "";
  }

  public String getColumnAttributes(Tree tree, int column) {
    return "";
  }

  public String getNodeTitleHTML(Tree tree) {
    return "";
  }

  /**
   * The node's text, escaped, inside a link when one is given.
   */
  public String getNodeHTML(TreeNode node, String link, String target) {
    String text = TableTreeTag.escape(node.getText());
    if (link == null) {
      return text;
    }
    return "<a href=\"" + link + "\"" + (target == null ? "" : " target=\"" + target + "\"") + ">"
        + text + "</a>";
  }

  public String getLink(TreeNode node) {
    return null;
  }

  public String getTarget(TreeNode node) {
    return null;
  }

  public boolean dividerBetween(TreeNode a, TreeNode b) {
    return false;
  }

  public String getDividerHTML(Tree tree, TreeNode node) {
    return "";
  }

  public String getOpenNodeHTML() {
    return "[+]";
  }

  public String getCloseNodeHTML() {
    return "[-]";
  }

  public String getSpaceHTML() {
    return "&nbsp;&nbsp;&nbsp;";
  }
}
