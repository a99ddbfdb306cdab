<%@ page import="com.obnefen.p4.presentation.*" %><% ProfilerState.get(request); %>
<html><head><title>P4</title><link rel="stylesheet" href="p4.css"></head>
<frameset rows="170,*,30%">
<frame name="top" src="top?action=goto_connections">
<frame name="main" src="main">
<frame name="bottom" src="about:blank">
</frameset>
</html>
