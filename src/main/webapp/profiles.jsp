<%@ page import="com.obnefen.p4.presentation.*" contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/escape.jspf" %><% ProfilerState ps = ProfilerState.get(request);
   long[] from = ps.getSnapshots(), to = ps.getSnapshotsTo();
   long selFrom = ps.getSelectedSnapshotFrom(), selTo = ps.getSelectedSnapshotTo();
   String selName = null; %>
<html><head><title>P4</title><link rel="stylesheet" href="p4.css"></head><body>
<% if (from.length == 0) { %>no stored profiles
<% } else { %>
<form action="top"><input type="hidden" name="action" value="select_tagged_diff1">
profile <select name="snapshot" onchange="this.form.submit()">
<% for (int i = 0; i < from.length; i++) {
     String name = ps.idToString(from[i]);
     if (from[i] == selFrom) selName = name; %><option value="<%= from[i] %>"<%= from[i] == selFrom ? " selected" : "" %>><%= h(name) %></option>
<% } %></select></form>
<form action="top"><input type="hidden" name="action" value="select_tagged_diff2">
compare with <select name="snapshot" onchange="this.form.submit()">
<option value="0">-none-</option>
<% for (int i = 0; i < to.length; i++) { %><option value="<%= to[i] %>"<%= to[i] == selTo ? " selected" : "" %>><%= h(ps.idToString(to[i])) %></option>
<% } %></select></form>
<% if (selName != null) { %>
<br><form action="top"><input type="hidden" name="action" value="rename_diff">
<input type="hidden" name="renamedDiffId" value="<%= selFrom %>">
<input name="renamedDiff" size="40" value="<%= h(selName) %>"> <input type="submit" value="rename"></form>
<% } } %>
<br><form action="top" method="post" enctype="multipart/form-data">
<input type="hidden" name="action" value="load_profile">
<input type="file" name="profile" accept=".p4,.p4z"> <input type="submit" value="load"></form>
<br><a href="top?action=goto_connections">agents</a>
| <a href="manage.jsp" target="main">save</a>
<br><%= h(ps.getStatusMessage()) %>
<script>if (parent.main) parent.main.location = 'main';</script>
</body></html>
