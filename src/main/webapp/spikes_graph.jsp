<%@ page import="com.obnefen.p4.presentation.*" %><%@ taglib prefix="ttl" uri="/WEB-INF/tabletree.tld" %><%
ProfilerState ps = ProfilerState.get(request);
ps.setMode(ProfilerState.SPIKES_CALL_GRAPH_MODE); %>
<html><head><title>P4</title><link rel="stylesheet" href="p4.css"><script src="overlib.js"></script></head><body>
<a href="call_graph.jsp">call graph</a> | <a href="hotspots.jsp">hot spots</a> | <b>spikes</b>
<p>profile: <%= ps.describeCurrentProfile() %></p>
<% if (ps.getSnapshot() != null) { %><ttl:tree factory="com.obnefen.p4.presentation.PeakCallGraphFactory"/><% } %>
</body></html>
