<%@ page import="com.obnefen.p4.presentation.*" %><%@ taglib prefix="ttl" uri="/WEB-INF/tabletree.tld" %><%
ProfilerState ps = ProfilerState.get(request); %>
<html><head><title>P4</title><link rel="stylesheet" href="p4.css"><script src="overlib.js"></script></head><body>
<b>calls</b>
<ttl:tree factory="com.obnefen.p4.presentation.OperationForwardFactory"/>
<b>callers</b>
<ttl:tree factory="com.obnefen.p4.presentation.OperationReverseFactory"/>
<% if (ps.getCurrentSpikes(request).length > 0) { %>
<b>spikes</b>
<ttl:tree factory="com.obnefen.p4.presentation.PeakGraphFactory"/>
<% } %>
</body></html>
