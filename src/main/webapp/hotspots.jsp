<%@ page import="com.obnefen.p4.presentation.*,com.obnefen.p4.client.*,com.obnefen.p4.data.FlatData,com.obnefen.p4.analysis.ReverseProfile,java.util.*" contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/escape.jspf" %><% ProfilerState ps = ProfilerState.get(request);
ps.setMode(ProfilerState.HOT_SPOTS_MODE);
P4Snapshot snap = ps.getSnapshot(); %>
<html><head><title>P4</title><link rel="stylesheet" href="p4.css"></head><body>
<a href="call_graph.jsp">call graph</a> | <b>hot spots</b> | <a href="spikes_graph.jsp">spikes</a>
<p>profile: <%= ps.describeCurrentProfile() %></p>
<% if (snap != null) {
  P4Operation[] ops = snap.getOperations();
  // rows of {self time, inclusive time, index into ops}
  List<long[]> rows = new ArrayList<long[]>();
  for (int i = 0; i < ops.length; i++) {
    FlatData d = (FlatData) new ReverseProfile(snap, ops[i], ps.getHiddenLoaders()).getRoots()[0];
    if (d.getAccumulatedTime() != 0)
      rows.add(new long[] { d.getLocalTime(), d.getAccumulatedTime(), i });
  }
  Collections.sort(rows, new Comparator<long[]>() {
    public int compare(long[] a, long[] b) { return Long.compare(b[0], a[0]); }
  }); %>
<table>
<tr><th>self (ms)</th><th>inclusive (ms)</th><th>operation</th></tr>
<% for (long[] r : rows) {
     P4Operation op = ops[(int) r[2]];
     String name = op.getClassName();
     if (!op.getOperationName().startsWith("#")) name += "." + op.getOperationName();
     String module = op.getModuleName();
     if (module != null && module.length() > 0) name += " (" + module + ")"; %>
<tr><td class="num"><%= r[0] %></td><td class="num"><%= r[1] %></td><td><a href="opdetail.jsp?opid=<%= op.getID() %>" target="bottom"><%= h(name) %></a></td></tr>
<% } %>
</table>
<% } %>
</body></html>
