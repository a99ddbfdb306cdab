<%@ page import="com.obnefen.p4.presentation.*" contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/escape.jspf" %><%!
static String u(String s) throws java.io.IOException {
  return java.net.URLEncoder.encode(String.valueOf(s), "UTF-8");
}
%><% ProfilerState ps = ProfilerState.get(request); %>
<html><head><title>P4</title><link rel="stylesheet" href="p4.css"></head><body>
<form action="top"><input type="hidden" name="action" value="connect">
host <input name="host" value="<%= h(ps.getConnectHost()) %>">
port <input name="port" size="5" value="<%= h(ps.getConnectPort()) %>">
<input type="submit" value="connect"></form>
<% java.io.IOException err = ps.getConnectError();
   if (err != null) { %><span class="error">cannot connect: <%= h(err.getMessage() != null ? err.getMessage() : err.toString()) %></span><% } %>
<br>agents:
<% String sel = ps.getSelectedServerID();
   String[] names = ps.getServerNames(), ids = ps.getServerIDs();
   for (int i = 0; i < ids.length && i < names.length; i++) { %>
<img src="top?action=connect_image&amp;vmid=<%= u(ids[i]) %>" alt="" width="21" height="21" align="middle"><a href="top?action=select_server&amp;serverID=<%= u(ids[i]) %>"><%= ids[i].equals(sel) ? "<b>" + h(names[i]) + "</b>" : h(names[i]) %></a>
<% } %>
<a href="top?action=reconnect">reconnect</a>
<br>located:
<% ObservedAgent[] located = ObservedAgentRegistry.getNonConnectedAgents(ps);
   for (int i = 0; i < located.length; i++) { %>
<a href="top?action=connect&amp;host=<%= u(located[i].getHost()) %>&amp;port=<%= located[i].getPort() %>"><%= h(located[i].getPrintName()) %></a>
<% } %>
<a href="main?action=locate_agents" target="main">locate agents</a>
<% if (sel != null) {
     long[] from = ps.getSnapshots(), to = ps.getSnapshotsTo();
     long selFrom = ps.getSelectedSnapshotFrom(), selTo = ps.getSelectedSnapshotTo(); %>
<br><form action="top"><input type="hidden" name="action" value="select_mark_from">
marks from <select name="snapshot" onchange="this.form.submit()">
<% for (int i = 0; i < from.length; i++) { %><option value="<%= from[i] %>"<%= from[i] == selFrom ? " selected" : "" %>><%= h(ps.idToString(from[i])) %></option>
<% } %></select></form>
<form action="top"><input type="hidden" name="action" value="select_mark_to">
to <select name="snapshot" onchange="this.form.submit()">
<% for (int i = 0; i < to.length; i++) { %><option value="<%= to[i] %>"<%= to[i] == selTo ? " selected" : "" %>><%= h(ps.idToString(to[i])) %></option>
<% } %></select></form>
<a href="top?action=set_mark">set mark</a>
<% if (ps.getSnapshot() != null) { %>| <a href="top?action=tag_diff">tag profile</a><% } %>
<% } %>
<br><a href="top?action=goto_profiles">profiles</a>
| <a href="manage.jsp" target="main">save</a>
<br><%= h(ps.getStatusMessage()) %>
<span class="version">P4 <%= h(Version.getVersion()) %></span>
<script>if (parent.main) parent.main.location = 'main';</script>
</body></html>
