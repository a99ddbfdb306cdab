<%@ page import="com.obnefen.p4.presentation.*" %><%@ taglib prefix="ttl" uri="/WEB-INF/tabletree.tld" %><%
ProfilerState ps = ProfilerState.get(request);
ps.setMode(ProfilerState.CALL_GRAPH_MODE); %>
<html><head><title>P4</title><link rel="stylesheet" href="p4.css"></head><body>
<b>call graph</b> | <a href="hotspots.jsp">hot spots</a> | <a href="spikes_graph.jsp">spikes</a>
<p>profile: <%= ps.describeCurrentProfile() %></p>
<% if (ps.getSnapshot() != null) { %><ttl:tree factory="com.obnefen.p4.presentation.CallGraphFactory"/><% } %>
</body></html>
