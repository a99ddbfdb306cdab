<%@ page import="com.obnefen.p4.presentation.*" contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/escape.jspf" %><%!
static String links(String id) {
  String a = "<a href=\"main?action=save_selected_profile&amp;selected_profile=" + id + "&amp;compress=";
  return a + "false\">save as .p4</a> | " + a + "true\">save as .p4z</a>";
}
%><% ProfilerState ps = ProfilerState.get(request);
   boolean any = ps.getSnapshot() != null; %>
<html><head><title>P4</title><link rel="stylesheet" href="p4.css"></head><body>
<% if (request.getParameter("wait") != null) { %>
<p>Locating agents...</p>
<script>// parent.top is the outermost window, so the frame named top is taken by index
setTimeout(function () { parent.frames[0].location = 'top?action=goto_connections'; }, 1500);</script>
<% } %>
<% if (any) { %>
<p>current profile: <%= h(ps.describeCurrentProfile()) %> <%= links("-1") %></p>
<% } %>
<% if (ps.getTopMode() == ProfilerState.TAGGED_DIFFS_MODE) {
     long[] ids = ps.getSnapshots();
     for (int i = 0; i < ids.length; i++) { any = true; %>
<br><%= h(ps.idToString(ids[i])) %> <%= links("" + ids[i]) %>
<% } } %>
<% if (!any && request.getParameter("wait") == null) { %>
<p>Connect to an agent or load a profile (top frame).</p>
<% } %>
</body></html>
