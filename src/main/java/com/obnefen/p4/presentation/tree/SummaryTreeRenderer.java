/*
 * Renders PeakNode rows of a SummaryProfileTree as HTML. Each row gets two right-hand columns with
 * self time and inclusive time, and a link to the operation detail page that opens in the bottom
 * frame. The node label is extended with the peak's start time and, when the node has extra info,
 * with an info icon whose overlib tooltip lists the entries. Each node passed in must be a
 * PeakNode and the tree a SummaryProfileTree, because both are cast without a check.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.client.P4Peak;
import com.obnefen.ttl.tabletree.TableTreeTag;
import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeNode;
import com.obnefen.ttl.tabletree.TreeRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class SummaryTreeRenderer extends AbstractTreeRenderer implements
		TreeRenderer {

	public SummaryTreeRenderer() {
		super(true);
	}

	public int getRightColumnCount(Tree t) {
		return 2;
	}

	/**
	 * Column 0 is self time and column 1 is inclusive time, matching getRightColumnHTML; any other
	 * index yields null.
	 */
	public String getRightColumnTitleHTML(int index) {
		if (index == 0)
			return "self<br/>time";
		if (index == 1)
			return "inclusive<br/>time";
		return null;
	}

	public String getRightColumnHTML(int index, TreeNode n) {
		PeakNode peakNode = (PeakNode) n;
		P4Peak peak = peakNode.call.getPeak();
		if (index == 0)
			return "" + peak.getLocalTime();
		if (index == 1)
			return "" + peak.getAccumulatedTime();
		return null;

	}

	public String getLink(TreeNode n) {
		PeakNode peakNode = (PeakNode) n;
		// The link carries only the operation ID, so all nodes of one operation point to the same
		// detail page.
		return "opdetail.jsp?opid=" + peakNode.getOperationID();
	}

	public String getTarget(TreeNode n) {
		return "bottom";
	}

	boolean isExpandable() {
		return true;
	}

	public String getNodeTitleHTML(Tree t) {
		SummaryProfileTree spt = (SummaryProfileTree) t;
		// The title is escaped before it is placed in the HTML header.
		return TableTreeTag.escape(spt.getTitle());
	}

	public boolean dividerBetween(TreeNode node, TreeNode nextNode) {
		return false;
	}

	/**
	 * All renderers share one formatter. SimpleDateFormat holds mutable state, so calls to it are
	 * synchronized on it.
	 */
	static SimpleDateFormat startTimeFormat = new SimpleDateFormat(
			"HH.mm:ss MMM-dd");

	@Override
	public String getNodeHTML(TreeNode node, String color, String font) {
		PeakNode pn = (PeakNode) node;
		String startTimeText = "";
		// Nodes without a recorded start time get no " @ " suffix.
		if (pn.hasStartTime()) {
			long time = pn.getPeak().getStartTime();
			synchronized (startTimeFormat) {
				startTimeText = " @ " + startTimeFormat.format(new Date(time));
			}
		}
		Map extraInfo = pn.getExtraInfoMap();
		if (extraInfo != null) {
			StringBuffer html = new StringBuffer();
			html.append(super.getNodeHTML(node, color, font));
			html.append(' ');
			html.append(startTimeText);
			html.append("&nbsp;");
			html
					.append("<a onmouseover=\"return overlib('");
			int width = 0;
			// Keys and values must be Strings. Each entry adds one tooltip line, and width tracks
			// the longest line as key length plus value length plus one.
			for (Iterator iterator = extraInfo.keySet().iterator(); iterator
					.hasNext();) {
				String key = (String) iterator.next();
				String value = (String) extraInfo.get(key);
				width = Math.max(width, key.length() + value.length() + 1);
				html.append(escapeTooltip(key)).append(": ").append(escapeTooltip(value)).append("<br/>");
			}
			// Tooltip size scales with the entries: 12 per line in height and 6 per character of
			// the longest line in width. Two entries whose longest line is "host: db01" give
			// HEIGHT 24 and WIDTH 54.
			html
					.append("',ABOVE,HEIGHT,").append(extraInfo.size() * 12)
					.append(",WIDTH,").append(width * 6).append(",FOLLOWMOUSE);\" ")
					.append("onmouseout=\"return nd();\" >");
			html.append("<img src=\"image/info_fff.gif\" border=\"0\"></a>");
			return html.toString();
		} else {
			return super.getNodeHTML(node, color, font) + startTimeText;
		}
	}

	// Escapes tooltip text: HTML shown by overlib, inside a JavaScript string,
	// inside a double-quoted HTML attribute.
	private static String escapeTooltip(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			// Entities are encoded twice. The browser decodes the attribute, so "&amp;lt;" reaches
			// overlib as "&lt;" and is shown as "<". Quotes become entities, so they cannot end
			// the JavaScript string or the attribute.
			case '<': out.append("&amp;lt;"); break;
			case '>': out.append("&amp;gt;"); break;
			case '&': out.append("&amp;amp;"); break;
			case '"': out.append("&amp;quot;"); break;
			case '\'': out.append("&amp;#39;"); break;
			// Backslashes and line breaks become JavaScript escapes, so they stay inside the
			// single-quoted string passed to overlib.
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	protected Object getPercentLabel(ProfileNode node) {
		PeakNode pn = (PeakNode) node;
		// Long division truncates: 250 ms over 3 invocations shows as 83ms/inv.
		return "<b>" + (pn.getPeak().getAccumulatedTime() / pn.getPeak().getInvocationCount()) + "ms/inv</b> ";
	}

	String getDistributionHTML() {
		P4Peak peaks[] = null;
		StringBuffer html = new StringBuffer();
		long min = peaks[0].getAccumulatedTime();
		long max = peaks[peaks.length - 1].getAccumulatedTime();
		float scale = (float) peaks.length / 19;
		double segmentLeft = max - min / 10.0;
		int peak = 0;
		html.append("<img src=\"bar/edge.png\">");
		int segmentCount = Math.min(peaks.length, 10);
		for (int i = 0; i < segmentCount; i++) {
			long segmentMax = min + (max - min) * (i + 1) / segmentCount;
			int count = 0;
			while (peaks[peak].getAccumulatedTime() <= segmentMax) {
				peak++;
				count++;
			}
			int scaledCount = Math.round(count / scale);
			html.append("<img src=\"bar/dist")
					.append(scaledCount < 10 ? ("0" + scaledCount)
							: "" + scaledCount).append(".png\">");
		}
		html.append("<img src=\"bar/edge.png\">");
		return html.toString();

	}

}
