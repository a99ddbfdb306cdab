/*
 * Renders one tree into the page on each tag start. It builds the named factory by reflection and
 * applies any toggle the request asks for to the tree's open set. It then writes a script and a
 * table of rows. Node icons link back to the same page with its own parameters plus the factory
 * and node ID, so a click reloads the page with one node toggled. The script adds the scroll
 * offsets to that reload and restores them after it.
 */
package com.obnefen.ttl.tabletree;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Writes the tree of a TreeFactory as an HTML table. A node's icon links back to the page with
 * __t (the factory class name) and __n (the node ID), which toggles that node; __x and __y carry
 * the scroll position across the reload.
 */
public class TableTreeTag extends TagSupport {
  private String factory;

  public void setFactory(String factory) {
    this.factory = factory;
  }

  public int doStartTag() throws JspException {
    AbstractTree tree;
    try {
      // A new factory instance is made by its no-arg constructor on every tag start; the tree it
      // returns must be an AbstractTree.
      tree = (AbstractTree) ((TreeFactory) Class.forName(factory).getDeclaredConstructor()
          .newInstance()).getTree(pageContext);
    } catch (ReflectiveOperationException e) {
      throw new JspException("Cannot create tree factory " + factory, e);
    }
    if (tree == null) {
      return SKIP_BODY;
    }
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    // Toggles only when the request names this tag's factory, so tags with other factories leave
    // their trees as they are.
    if (factory.equals(request.getParameter("__t"))) {
      tree.toggle(request.getParameter("__n"));
    }
    StringBuilder out = new StringBuilder();
    appendScript(out, request.getParameter("__x"), request.getParameter("__y"));
    appendTable(out, tree, tree.getRoots(pageContext), toggleLink(request, factory));
    try {
      pageContext.getOut().write(out.toString());
    } catch (IOException e) {
      throw new JspException(e);
    }
    return SKIP_BODY;
  }

  /**
   * The page's URI and parameters, less those starting with "__", ending in "__t=key&__n=" for
   * the node ID to follow.
   */
  static String toggleLink(HttpServletRequest request, String key) {
    // Parameters starting with "__" are dropped, so the last toggle and scroll position are not
    // carried into the next link. Every value of a repeated parameter is kept. For example,
    // /p.jsp?a=1&__n=5 with key F gives /p.jsp?a=1&__t=F&__n=.
    StringBuilder url = new StringBuilder(request.getRequestURI()).append('?');
    for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
      if (!entry.getKey().startsWith("__")) {
        for (String value : entry.getValue()) {
          url.append(encode(entry.getKey())).append('=').append(encode(value)).append('&');
        }
      }
    }
    return url.append("__t=").append(encode(key)).append("&__n=").toString();
  }

  /**
   * Defines ttlgo(url), and scrolls back to x, y on load when both are integers.
   */
  static void appendScript(StringBuilder out, String x, String y) {
    // The toggle link always holds '?', so ttlgo joins __x with '&'.
    out.append("<script type=\"text/javascript\">\n"
        + "function ttlgo(url) {\n"
        + "  location.href = url + (url.indexOf('?') < 0 ? '?' : '&') + '__x='"
        + " + Math.round(window.pageXOffset) + '&__y=' + Math.round(window.pageYOffset);\n"
        + "}\n");
    // Integer.parseInt also throws NumberFormatException on null, so a missing or non-numeric x or
    // y skips the restore; both must parse.
    try {
      int left = Integer.parseInt(x);
      int top = Integer.parseInt(y);
      out.append("window.addEventListener('load', function() { window.scrollTo(").append(left)
          .append(", ").append(top).append("); });\n");
    } catch (NumberFormatException e) {
      // No position to restore.
    }
    out.append("</script>\n");
  }

  static void appendTable(StringBuilder out, AbstractTree tree, Collection roots, String link) {
    TreeRenderer renderer = tree.getRenderer();
    out.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\""
        + " cellpadding=\"0\">\n");
    // The null node makes the heading row.
    appendRow(out, tree, renderer, null, 0, link);
    TreeNode previous = null;
    for (Object o : roots) {
      TreeNode root = (TreeNode) o;
      if (renderer.dividerBetween(previous, root)) {
        // The divider cell spans the left columns, the node column and the right columns.
        out.append("<tr><td colspan=\"")
            .append(renderer.getLeftColumnCount(tree) + 1 + renderer.getRightColumnCount(tree))
            .append("\">")
            .append(renderer.getDividerHTML(tree, root)).append("</td></tr>\n");
      }
      appendRow(out, tree, renderer, root, 0, link);
      previous = root;
    }
    out.append("</table>\n");
  }

  /**
   * The row of a node and, when it is open, the rows of its children; a null node gives the title
   * row.
   */
  static void appendRow(StringBuilder out, AbstractTree tree, TreeRenderer renderer,
      TreeNode node, int depth, String link) {
    int left = renderer.getLeftColumnCount(tree);
    out.append("<tr>");
    for (int i = 0; i < left; i++) {
      // With three left columns, i = 0, 1, 2 pass -3, -2, -1, as getColumnAttributes numbers them.
      appendCell(out, renderer.getColumnAttributes(tree, i - left),
          node == null ? renderer.getLeftColumnTitleHTML(i) : renderer.getLeftColumnHTML(i, node));
    }
    // A leaf is never open, even if its ID is in the open set, so its children are never asked
    // for.
    boolean open = node != null && !node.isLeaf() && tree.isOpen(node.getNodeID());
    if (node == null) {
      appendCell(out, renderer.getColumnAttributes(tree, 0), renderer.getNodeTitleHTML(tree));
    } else {
      StringBuilder html = new StringBuilder("<table border=\"0\" cellspacing=\"0\""
          + " cellpadding=\"0\"><tr><td nowrap>");
      for (int i = 0; i < depth; i++) {
        html.append(renderer.getSpaceHTML());
      }
      if (node.isLeaf()) {
        // A leaf gets one indent unit in place of the icon, so its text lines up with siblings
        // that have an icon.
        html.append(renderer.getSpaceHTML());
      } else {
        // The node ID is URL-encoded onto the link, then the whole URL is HTML-escaped for the
        // attribute. The onclick runs ttlgo to add the scroll position and returns false, so the
        // browser does not follow the plain href as well.
        html.append("<a href=\"").append(escape(link + encode(node.getNodeID())))
            .append("\" onclick=\"ttlgo(this.href); return false;\">")
            .append(open ? renderer.getCloseNodeHTML() : renderer.getOpenNodeHTML()).append("</a>");
      }
      html.append("</td><td>")
          .append(renderer.getNodeHTML(node, renderer.getLink(node), renderer.getTarget(node)))
          .append("</td></tr></table>");
      appendCell(out, renderer.getColumnAttributes(tree, 0), html.toString());
    }
    for (int i = 0; i < renderer.getRightColumnCount(tree); i++) {
      appendCell(out, renderer.getColumnAttributes(tree, i + 1), node == null
          ? renderer.getRightColumnTitleHTML(i) : renderer.getRightColumnHTML(i, node));
    }
    out.append("</tr>\n");
    // Children are drawn only under an open node, one indent deeper, right after its own row.
    if (open) {
      for (Object child : node.getChildren()) {
        appendRow(out, tree, renderer, (TreeNode) child, depth + 1, link);
      }
    }
  }

  static void appendCell(StringBuilder out, String attributes, String html) {
    out.append("<td ").append(attributes).append('>').append(html).append("</td>");
  }

  static String encode(String s) {
    // Form encoding: spaces become '+', and other characters outside the safe set become UTF-8
    // percent escapes.
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /**
   * Escapes text for HTML content and quoted attribute values.
   */
  public static String escape(String s) {
    // & is replaced first so the entities added after it are not escaped again; for example, a<b&c
    // gives a&lt;b&amp;c.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }
}
