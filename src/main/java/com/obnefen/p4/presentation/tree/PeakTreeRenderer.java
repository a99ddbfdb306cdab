/*
 * Renders a tree of AggregatePeakNode entries, each grouping the peaks of one operation. A left
 * column holds a small bar histogram of peak durations, and four right columns show the min-max
 * range, count and times. The node label shows the invocation count times the average duration.
 * Nodes with no current peaks are dimmed, and a single current peak adds its start time. The code
 * expects each node's peaks to be non-empty and sorted by ascending accumulated time, reading
 * index 0 as the minimum and the last index as the maximum.
 */
package com.obnefen.p4.presentation.tree;

import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Peak;
import com.obnefen.ttl.tabletree.Tree;
import com.obnefen.ttl.tabletree.TreeNode;
import com.obnefen.ttl.tabletree.TreeRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PeakTreeRenderer extends AbstractTreeRenderer implements TreeRenderer {

	public PeakTreeRenderer() {
		super(true);
	}

	public int getRightColumnCount(Tree tree) {
		return 4;
	}

	public int getLeftColumnCount(Tree tree) {
		return 1;
	}

	public String getLeftColumnTitleHTML(int column) {
		return "";
	}

	public String getLeftColumnHTML(int column, TreeNode node) {
		AggregatePeakNode peakNode = (AggregatePeakNode) node;
		return getPeakBar(peakNode);
	}

	public String getRightColumnTitleHTML(int column) {
		switch (column) {
		case 0:
			return "min-max";
		case 1:
			return "invocation<br/>count";
		case 2:
			return "self<br/>time";
		case 3:
			return "inclusive<br/>time";
		}
		return null;
	}

	public String getRightColumnHTML(int column, TreeNode node) {
		AggregatePeakNode peakNode = (AggregatePeakNode) node;
		switch (column) {
		case 0: {
			P4Peak[] peaks = peakNode.getPeaks();
			return "<small><nobr>" + peaks[0].getAccumulatedTime() + "ms -</nobr> " + peaks[peaks.length-1].getAccumulatedTime() + "ms</small>";
		} 
		case 1:
			return "" + peakNode.getInvocationCount();
		case 2:
			return "" + peakNode.getLocalTime() + "ms";
		case 3:
			return "" + peakNode.getAccumulatedTime() + "ms";
		}
		return null;
	}

	/**
	 * Nodes with no invocations get no link, so their anchors are bare.
	 */
	public String getLink(TreeNode node) {
		AggregatePeakNode n = (AggregatePeakNode) node;
		if (n.getInvocationCount() == 0)
			return null;
		return "opdetail.jsp?opid=" + n.getOperationID();
	}

	public String getTarget(TreeNode node) {
		return "bottom";
	}

	boolean isExpandable() {
		return true;
	}

	public String getNodeTitleHTML(Tree tree) {
		return ((ProfileTree) tree).getTitle();
	}

	/**
	 * Loaders are compared through each node's first peak. A divider precedes the first node and
	 * never follows the last.
	 */
	public boolean dividerBetween(TreeNode a, TreeNode b) {
		if (a == null)
		    return true;
		if (b == null)
		    return false;

		AggregatePeakNode tna = (AggregatePeakNode) a;
		AggregatePeakNode tnb = (AggregatePeakNode) b;
		return tna.getPeaks()[0].getLoaderID() != tnb.getPeaks()[0].getLoaderID();
	}

	public String getDividerHTML(Tree tree, TreeNode node) {
		AggregatePeakNode tn = (AggregatePeakNode) node;
		ProfileTree pt = (ProfileTree) tree;
		int tli = tn.getPeaks()[0].getLoaderID();

		StringBuffer buffer = new StringBuffer();

		// Header bar
		buffer
				.append("<table width=\"100%\" cellpadding=0 cellspacing=0 border=0>");
		buffer.append("<tr><td class=\"divider_body1\"><nobr>");

		long total = pt.getTotalTime();
		long myTimeAt = pt.getTimeAt(tli);
		// Truncated whole percent: 250ms of 1000ms gives 25. A zero total gives 0%.
		buffer.append(total == 0 ? 0 : 100 * myTimeAt / total);
		buffer.append("% (");
		buffer.append(myTimeAt);
		buffer.append("ms)");

		buffer
				.append("</nobr></td><td align=\"right\" width=\"100%\" class=\"divider_body2\"><nobr>");

		boolean actionsWritten = false;
		// Hide and focus appear only with more than one loader, and show all only when loaders are
		// hidden, with a separator bar when both appear.
		if (pt.getLoaderIndices().length > 1) {

			buffer
					.append("<a class=\"divider_action\" href=\"main?action=hide_loader&id=");
			buffer.append(tli);
			buffer.append("\">");
			buffer.append("hide</a>");
			buffer
					.append(" | <a class=\"divider_action\" href=\"main?action=focus_loader&id=");
			buffer.append(tli);
			buffer.append("\">");
			buffer.append("focus</a>");
			actionsWritten = true;
		}

		if (pt.hasHiddenLoaders()) {
			if (actionsWritten)
				buffer.append(" | ");
			buffer
					.append("<a class=\"divider_action\" href=\"main?action=all_loaders\">show all</a>&nbsp;");
		}

		buffer.append("</nobr></td>");
		buffer.append("</tr>");
		buffer.append("</table>");
		
		return buffer.toString();
	}

	/**
	 * Hour.minute:second followed by month-day, in the default locale and time zone. Shared by all
	 * renderers, so calls to it are synchronized on it.
	 */
	static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH.mm:ss MMM-dd");

	public String getNodeHTML(TreeNode node, String link, String target) {
		// When no peak of the node is current, the whole node table is wrapped in a dimmed span.
		if (((AggregatePeakNode) node).getCurrentPeaks().length == 0)
			return "<span class=\"tree_table_dimmed\">" + super.getNodeHTML(node, link, target) + "</span>";
		else
			return super.getNodeHTML(node, link, target);
	}

	protected void appendOperation(ProfileNode pn, P4Operation operation, StringBuffer buf, String link, String target) {
		super.appendOperation(pn, operation, buf, link, target);
		AggregatePeakNode peakNode = (AggregatePeakNode) pn;
		P4Peak[] peaks = peakNode.getCurrentPeaks();
		// The start time is appended after the name only for exactly one current peak, and only
		// when the node reports a start time.
		if (peaks.length == 1) {
			P4Peak peak = peaks[0];
			if (peakNode.hasStartTime()) {
				long startTime = peak.getStartTime();
				buf.append(" @ ");
				synchronized (DATE_FORMAT) {
					buf.append(DATE_FORMAT.format(new Date(startTime)));
				}
			}
		}
	}
	
	/**
	 * Checking for zero avoids dividing by the count. Three invocations with 90ms accumulated show
	 * "3 × 30ms".
	 */
	protected Object getPercentLabel(ProfileNode pn) {
		AggregatePeakNode peakNode = (AggregatePeakNode) pn;
		if (peakNode.getInvocationCount() == 0)
			return "<b>0 &times;</b> "; 
		else
			return "<b>" + peakNode.getInvocationCount() + " &times; " + 
					peakNode.getAccumulatedTime() / peakNode.getInvocationCount() + 
					"ms</b> ";
	}

	static final int BAR_WIDTH = 3;
	static final int SEGMENT_COUNT = 15;
	/**
	 * 3 pixels times 15 segments plus 2 gives 47, used for the bar table's width and the left
	 * column's width.
	 */
	static final int BAR_TOTAL_WIDTH = BAR_WIDTH * SEGMENT_COUNT + 2;
	
	/**
	 * Draws the histogram once per node and stores it on the node, and later calls return the
	 * stored text unchanged.
	 */
	String getPeakBar(AggregatePeakNode peakNode) {
		
		// For performance we cache the text for each bar
		String cachedText = peakNode.getCachedText();
		if (cachedText != null)
			return cachedText;
		
		P4Peak[] peaks = peakNode.getPeaks();
		P4Peak[] currentPeaks = peakNode.getCurrentPeaks();
		
		StringBuffer buf = new StringBuffer();
		
		long min = peaks[0].getAccumulatedTime();
		// The +1 keeps the largest peak below the upper bound. With 38 peaks, peaksPerPixel is 2
		// peaks per pixel.
		long max = peaks[peaks.length-1].getAccumulatedTime() + 1;
		// Number of peaks per pixel of bar height
		float peaksPerPixel = peaks.length / 19.0F;
		
		long bucketStart = min;
		// A height of 21 fits a 19-pixel bar plus the grey 1-pixel lines above and below it.
		buf.append("<table cellpadding=0 border=0 cellspacing=0 width=\"" + BAR_TOTAL_WIDTH + "\" height=\"21\">");
		buf.append("<tr>");
		buf.append("<td><img src=\"image/bar/edge.png\"></td>");
		int j = 0;
		int i = 0;
		int segment = 1;
		long barSize = max - min;
		while (segment <= SEGMENT_COUNT) {
			int inBucket = 0;
			int currentInBucket = 0;
			// Buckets split the range evenly: with min 100 and max 250, barSize is 150, so segment
			// 1 ends at 110 and segment 2 at 120.
			long bucketEnd = min + (segment * barSize) / SEGMENT_COUNT;
			// The last bucket takes every remaining peak, so rounding in bucketEnd cannot drop any.
			if (segment == SEGMENT_COUNT) {
				inBucket = peaks.length - i;
				currentInBucket = currentPeaks.length - j;
				bucketEnd = max;
			} else {
				// Indices i and j only move forward across segments, so each peak is counted once,
				// and both arrays must be in ascending order.
				while (i < peaks.length && peaks[i].getAccumulatedTime() < bucketEnd) {
					i++;
					inBucket++;
				}
				while (j < currentPeaks.length && currentPeaks[j].getAccumulatedTime() < bucketEnd) {
					j++;
					currentInBucket++;
				}
			}
			// With 38 peaks, or 2 per pixel, a bucket holding 3 peaks is ceil(1.5) = 2 pixels
			// tall.
			int totalHeight = (int) Math.ceil(inBucket / peaksPerPixel);
			
			int currentHeight = (int) Math.ceil(currentInBucket / peaksPerPixel);
			
			// Past peaks are the ones that are not current. The clamp keeps the dark segment from
			// going negative.
			int pastHeight = totalHeight - currentHeight;
			if (pastHeight < 0)
				pastHeight = 0;
			
			// Each column stacks a grey top line, white filler, dark past peaks, black current
			// peaks and a grey bottom line, with white filling whatever the peaks leave of 19
			// pixels.
			int grayHeight = (19 - totalHeight);
			buf.append("<td>");
			// Only non-empty buckets link to selecting the range from bucketStart to bucketEnd.
			if (totalHeight != 0) {
				buf.append(
						"<a href=\"javascript:ttlgo('main?action=select_peak_range&node=" + peakNode.getNodeID()+ "&" +
						"from=" + bucketStart + "&" +
						"to=" + bucketEnd + "')\" " +
						"onmouseover=\"return overlib(" +
							"'Select the " +  inBucket + " spike" + (inBucket > 1 ? "s" : "")  + " in the range " +
				 			"from " + bucketStart + "ms to " + bucketEnd + "ms',ABOVE,HEIGHT,30,WIDTH,100,FOLLOWMOUSE);\" " +
				 		"onmouseout=\"return nd();\" " +
				 		" >");
			}
			buf.append("<table cellpadding=0 border=0 cellspacing=0>");
			buf.append("<tr><td><img border=\"0\" src=\"image/bar/grey.png\" width=\"" +	BAR_WIDTH + "\" height=\"1\"></td></tr>");
			if (grayHeight != 0)
				buf.append("<tr><td><img border=\"0\" src=\"image/bar/white.png\" width=\"" + BAR_WIDTH + "\" height=\"" + grayHeight + "\"></td></tr>");
			if (pastHeight != 0)
				buf.append("<tr><td><img border=\"0\" src=\"image/bar/dark.png\"  width=\"" + BAR_WIDTH + "\" height=\"" + pastHeight + "\"></td></tr>");
			if (currentHeight != 0)
				buf.append("<tr><td><img border=\"0\" src=\"image/bar/black.png\"   width=\"" + BAR_WIDTH + "\" height=\"" + currentHeight + "\"></td></tr>");
			buf.append("<tr><td><img border=\"0\" src=\"image/bar/grey.png\" width=\"" + BAR_WIDTH + "\" height=\"1\"></td></tr>");
			buf.append("</table>");
			
			if (totalHeight != 0) {
				buf.append("</a>");
			}
			buf.append("</td>");
			
			// The next bucket starts where this one ended, so the link ranges cover min to max
			// without gaps.
			bucketStart = bucketEnd;
			segment++;
		}		
		
		buf.append("<td><img src=\"image/bar/edge.png\"></td>");
		buf.append("</table>");
		
		// Cache in tree node
		cachedText = buf.toString();
		peakNode.setCachedText(cachedText);
		return cachedText;
	}

	
	/**
	 * Column -1 gets the bar width, column 0 takes the remaining width, and every other column is
	 * right-aligned.
	 */
	public String getColumnAttributes(Tree tree, int column) {
		if (column == -1) 
			return "width=\"" + BAR_TOTAL_WIDTH + "\"";
		else if (column == 0) 
			return "width=\"100%\"";
		else if (column != 0)
			return "align=\"right\"";
		else
			return "";
	}

}
