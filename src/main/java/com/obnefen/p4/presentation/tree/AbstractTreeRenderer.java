/*
 * Builds the HTML for one profile tree node as a small table: an icon chosen from the node's local
 * time share, then a percent label and the bold class and operation name, each wrapped in the same
 * link. getNodeHTML sets the layout and calls appendOperation and getPercentLabel, which
 * subclasses override to change the label or add text. For non-leaf nodes, the constructor flag
 * picks the expanded or collapsed icon set, and a subclass can override isExpandable instead.
 * Every node passed in must be a ProfileNode.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.client.P4Operation;
import com.obnefen.ttl.tabletree.DefaultTreeRenderer;
import com.obnefen.ttl.tabletree.TableTreeTag;
import com.obnefen.ttl.tabletree.TreeNode;

public class AbstractTreeRenderer extends DefaultTreeRenderer {
	
	public String getCloseNodeHTML() {
		return "<img src=\"image/21x21/open.png\" "
			 + "border=0 align=\"middle\">";
	}

	public String getOpenNodeHTML() {
		return "<img src=\"image/21x21/closed.png\" "
			 + "border=0 align=\"middle\">";
	}

	public String getSpaceHTML() {
		return "<img src=\"image/21x21/clear.png\" "
			 + "border=0 align=\"middle\">";
	}

	/**
	 * getNodeHTML calls this method rather than reading the field, so a subclass override takes
	 * priority over the constructor flag.
	 */
	boolean isExpandable() {
		return expandable;
	}
	
	private final boolean expandable;
	
	public AbstractTreeRenderer(boolean expandable) {
		this.expandable = expandable;
	}
	
	public String getNodeHTML(TreeNode node, String link, String target) {
		ProfileNode pn = (ProfileNode) node;
		P4Operation operation = pn.getOperation();
		
		StringBuffer buf = new StringBuffer("");
		buf.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr>");
		buf.append("<td valign=\"middle\">");
		openLink(buf, link, target);
		buf.append("<img border=0 src=\"");
		// Local share is a fraction, so 0.034 becomes round(3.4) = 3 and selects icon index 13.
		// Clamping to -10..10 keeps any share, however large or negative, inside the 21-entry icon
		// arrays.
		int icon = Math.round(pn.getLocalShare()*100);
		if (icon >  10) icon =  10;
		if (icon < -10) icon = -10;
        
		// Leaves always use the plain set. Other nodes pick the d or u set from isExpandable, not
		// from whether this node is open.
		if (node.isLeaf()) {
			buf.append(leafIcons[icon + 10]);
		} else {
			if (isExpandable())
				buf.append(expandedIcons[icon + 10]);
			else
				buf.append(collapsedIcons[icon + 10]);
		}
		
		buf.append("\">");
		closeLink(buf);		
		buf.append("</td>");		
		buf.append("<td width=\"5\">&nbsp;</td>");
		buf.append("<td valign=\"middle\">");			
		// Called while the name's cell is open. appendOperation closes and opens cells itself and
		// must leave one cell open for the closing tag below.
		appendOperation(pn, operation, buf, link, target);
		buf.append("</td>");
		buf.append("</tr></table>");		
		return buf.toString();
	}

	/**
	 * Always writes an anchor tag, a bare one when link and target are both null.
	 */
	protected void openLink(StringBuffer buf, String link, String target) {
		buf.append("<a");
		if (link != null) 
			buf.append(" href=\"" + link + "\"");
		if (target != null)
			buf.append(" target=\"" + target + "\"");
		
		buf.append('>');	
	}

	protected void closeLink(StringBuffer buffer) {
		buffer.append("</a>");
	}

	/**
	 * Writes the percent label into the open cell, closes it, adds an 8-pixel spacer cell and
	 * opens the name cell, so the row ends up with five cells.
	 */
	protected void appendOperation(ProfileNode pn, P4Operation operation,
			StringBuffer buf, String link, String target) {
		openLink(buf, link, target);
		buf.append(getPercentLabel(pn));
		closeLink(buf);
		
		buf.append("</td>");
		buf.append("<td width=\"8\">&nbsp;</td>");
		buf.append("<td valign=\"middle\">");
		
		openLink(buf, link, target);
		buf.append("<b>");
		buf.append(TableTreeTag.escape(operation.getClassName()));
		String method = operation.getOperationName();
		// Operation names starting with '#' are not appended
		if (!method.startsWith("#")) {
			buf.append('.');
			buf.append(TableTreeTag.escape(method));	
		}
		
		buf.append("</b>");
		
		// The module name is shown in parentheses only when it is non-null and non-empty.
		String module = operation.getModuleName(); 
		if (module != null && !"".equals(module)) {
			buf.append(" (");
			buf.append(module);
			buf.append(")");
		}
		closeLink(buf);
	}

	protected Object getPercentLabel(ProfileNode pn) {
		return "<b>" + pn.getAccumulatedShare() + "%</b> ";
	}
	
	/**
	 * Each icon array has 21 entries, indexed by the clamped percent plus 10: index 0 means -10 or
	 * below, 10 means zero, and 20 means 10 or above.
	 */
	String[] expandedIcons = 
	{
		"image/21x21/circle100d.png",	"image/21x21/circle090d.png", 
		"image/21x21/circle080d.png",	"image/21x21/circle070d.png", 
		"image/21x21/circle060d.png",	"image/21x21/circle050d.png",
		"image/21x21/circle040d.png",	"image/21x21/circle030d.png", 
		"image/21x21/circle020d.png",	"image/21x21/circle010d.png", 
		"image/21x21/bcircle000d.png",	"image/21x21/bcircle010d.png",
		"image/21x21/bcircle020d.png",	"image/21x21/bcircle030d.png", 
		"image/21x21/bcircle040d.png",	"image/21x21/bcircle050d.png",
		"image/21x21/bcircle060d.png",	"image/21x21/bcircle070d.png",
		"image/21x21/bcircle080d.png",	"image/21x21/bcircle090d.png",
		"image/21x21/bcircle100d.png"
	};
	
	String[] collapsedIcons = 
	{
			"image/21x21/circle100u.png",	"image/21x21/circle090u.png", 
			"image/21x21/circle080u.png",	"image/21x21/circle070u.png", 
			"image/21x21/circle060u.png",	"image/21x21/circle050u.png",
			"image/21x21/circle040u.png",	"image/21x21/circle030u.png", 
			"image/21x21/circle020u.png",	"image/21x21/circle010u.png", 
			"image/21x21/bcircle000u.png",	"image/21x21/bcircle010u.png",
			"image/21x21/bcircle020u.png",	"image/21x21/bcircle030u.png", 
			"image/21x21/bcircle040u.png",	"image/21x21/bcircle050u.png",
			"image/21x21/bcircle060u.png",	"image/21x21/bcircle070u.png",
			"image/21x21/bcircle080u.png",	"image/21x21/bcircle090u.png",
			"image/21x21/bcircle100u.png"
	};
	
	String[] leafIcons = 
	{
			"image/21x21/circle100.png",	"image/21x21/circle090.png", 
			"image/21x21/circle080.png",	"image/21x21/circle070.png", 
			"image/21x21/circle060.png",	"image/21x21/circle050.png",
			"image/21x21/circle040.png",	"image/21x21/circle030.png", 
			"image/21x21/circle020.png",	"image/21x21/circle010.png", 
			"image/21x21/bcircle000.png",	"image/21x21/bcircle010.png",
			"image/21x21/bcircle020.png",	"image/21x21/bcircle030.png", 
			"image/21x21/bcircle040.png",	"image/21x21/bcircle050.png",
			"image/21x21/bcircle060.png",	"image/21x21/bcircle070.png",
			"image/21x21/bcircle080.png",	"image/21x21/bcircle090.png",
			"image/21x21/bcircle100.png"						
	};
}
