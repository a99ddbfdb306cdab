/*
 * Per-session holder of the profiler web UI's state: which top view is shown, which agent is
 * selected, the snapshot series behind each view, and lazily built trees for the pages. There are
 * two snapshot sources: one series per connected agent, keyed by VMID, and one local series of
 * stored or uploaded profiles. getActiveSnapshotControl picks between them by topMode, so the
 * snapshot getters and setters act on whichever series the current mode selects. Trees are cached
 * in fields and built on first request, and calls that change mode, server, time range or hidden
 * loaders run resetDataForMainView so the next getter rebuilds them. Instances are obtained
 * through get, which keeps one per HTTP session.
 */
package com.obnefen.p4.presentation;

import com.obnefen.p4.analysis.CallGraphData;
import com.obnefen.p4.analysis.PeakCallGraphData;
import com.obnefen.p4.analysis.ProfileCallTree;
import com.obnefen.p4.client.P4Client;
import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Peak;
import com.obnefen.p4.client.P4Snapshot;
import com.obnefen.p4.presentation.tree.FilteredProfileTree;
import com.obnefen.p4.presentation.tree.ForwardOperationTree;
import com.obnefen.p4.presentation.tree.ProfileTree;
import com.obnefen.p4.presentation.tree.ReverseOperationTree;
import com.obnefen.p4.presentation.tree.SummaryProfileTree;
import com.obnefen.ttl.tabletree.Tree;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ProfilerState {

   /**
    * Sub-view within the current top view; it starts at INITIAL_MODE, and TopServlet sets it to
    * CALL_GRAPH_MODE after a connect or profile load and back to INITIAL_MODE when a connect
    * fails.
    */
   String mode = INITIAL_MODE;

   public final static String INITIAL_MODE = "CONNECT";

   public final static String CALL_GRAPH_MODE = "CALL_GRAPH";

   public final static String HOT_SPOTS_MODE = "HOT_SPOTS";

   public final static String SPIKES_CALL_GRAPH_MODE = "SPIKES";

   public final static String MANAGEMENT_MODE = "IMPORT_EXPORT";

   /**
    * Compared by reference against JVMS_MODE and TAGGED_DIFFS_MODE, so it has to hold those
    * constants themselves; while it is null neither matches and the local profile series is
    * active.
    */
   String topMode;

   public String getMode() {
      return mode;
   }

   public void setMode(String mode) {
      this.mode = mode;
   }

   public String getTopMode() {
      return topMode;
   }

   public final static String JVMS_MODE = "JVMS";

   public final static String TAGGED_DIFFS_MODE = "PROFILES";

   /**
    * The new mode is stored first, so the diffSnapshot cleared below belongs to the series of the
    * view being entered; cached trees are then dropped.
    */
   public void setTopMode(String mode) {
      this.topMode = mode;
      getActiveSnapshotControl().diffSnapshot = null;
      resetDataForMainView();
   }

   public ProfilerState(HttpServletRequest req) {
   }

   public synchronized static ProfilerState get(HttpServletRequest req) {
      return get(req, true);
   }

   /**
    * Static synchronized, so the check-then-create on the session attribute runs under one
    * class-wide lock and two concurrent requests of a session cannot each store their own state.
    * With create false it returns null when there is no session or no stored state, which
    * TopServlet uses to send the user to restart.jsp.
    */
   public synchronized static ProfilerState get(HttpServletRequest req, boolean create) {
      HttpSession session = req.getSession(create);
      if (session == null)
         return null;
      ProfilerState state = (ProfilerState) session.getAttribute("ProfilerState");
      if (state == null) {
         if (!create)
            return null;
         state = new ProfilerState(req);
         session.setAttribute("ProfilerState", state);
         // The connection manager is attached only when the state is first created; later calls
         // return the stored instance unchanged.
         state.connControl = ConnectionManager.get(req);
      }
      return state;
   }

   /**
    * Drops the three main-view trees so their getters rebuild them from the current snapshot and
    * hidden loaders; the per-operation forward and reverse trees are not cleared here and instead
    * rebuild when the requested operation changes.
    */
   public void resetDataForMainView() {
      callGraphTree = null;
      peakGraphTree = null;
      peakCallGraphTree = null;
   }

   public Tree getCallGraphTree() {
      // Built only when the cache is empty, from the active series' current snapshot filtered by
      // the hidden loaders, and then recorded as the current tree.
      if (callGraphTree == null) {
         P4Snapshot snap = getSnapshot();
         CallGraphData data = new CallGraphData(snap, getHiddenLoaders());
         callGraphTree = new FilteredProfileTree(data, this);
      }
      currentTree = callGraphTree;
      return callGraphTree;
   }

   private FilteredProfileTree callGraphTree;

   private ForwardOperationTree operationForwardTree;

   private ReverseOperationTree operationReverseTree;

   /**
    * The tree most recently handed out by one of the main-view getters.
    */
   private Tree currentTree;

   /**
    * VMID to ServerSnapshotSeries for each agent connected in this session; consulted only while
    * topMode is JVMS_MODE.
    */
   private SortedMap snapshotControlByServer = new TreeMap();

   /**
    * Last operation ID seen in a request, reused by getDetailOperation when a later request has no
    * opid parameter.
    */
   private String opid;

   public P4Snapshot getSnapshot() {
      return getActiveSnapshotControl().getDiffSnapshot();
   }

   /**
    * Accepts either host and port separately or a "host:port" string in hostname, where the text
    * after the colon replaces strPort; for example "db1:7777" gives host db1 and port 7777. With
    * hostname null the host stays localhost, and a missing or non-numeric port leaves
    * DEFAULT_SERVICE_PORT.
    */
   public void connect(String hostname, String strPort) throws UnknownHostException, IOException {
      String host = "localhost";
      int port = P4Client.DEFAULT_SERVICE_PORT;
      if (hostname != null) {
         int idx = hostname.indexOf(":");
         if (idx > 0) {
            host = hostname.substring(0, idx);
            if (hostname.length() > idx) {
               strPort = hostname.substring(idx + 1);
            }
         } else {
            host = hostname;
         }
      }

      if (strPort != null) {
         try {
            port = Integer.parseInt(strPort);
         } catch (NumberFormatException e) {
            // Ignore
         }
      }
      // After connecting, the agent gets a snapshot series and becomes the selected server, which
      // also clears the cached trees.
      ServerConnection control = connControl.connect(host, port);
      ensureSnapshotControl(control);
      setSelectedServerID(control.getVMID());
      callGraphTree = null;
      peakGraphTree = null;
   }

   /**
    * Keeps an existing series, and with it its snapshots, only when it is bound to this very
    * connection object; otherwise a fresh series overwrites the entry for the VMID.
    */
   private void ensureSnapshotControl(ServerConnection control) {
      String vmid = control.getVMID();
      // The series of a connection that has since been replaced is replaced too
      ServerSnapshotSeries known = (ServerSnapshotSeries) snapshotControlByServer.get(vmid);
      if (known != null && known.getServer() == control)
         return;
      ServerSnapshotSeries result = new ServerSnapshotSeries(control);
      snapshotControlByServer.put(vmid, result);
   }

   public boolean isConnected() {
      ServerConnection jvm = getCurrentRemoteJVM();
      if (jvm == null)
         return false;
      else
         return jvm.isConnected();
   }

   /**
    * Linear scan of the manager's servers for the selected VMID; returns null when nothing is
    * selected, since equals(null) is false, or when that VMID is no longer listed.
    */
   public ServerConnection getCurrentRemoteJVM() {
      ServerConnection[] jvms = getRemoteJVMs();
      for (int i = 0; i < jvms.length; i++) {
         if (jvms[i].getVMID().equals(getSelectedServerID())) {
            return jvms[i];
         }
      }
      return null;
   }

   Tree getCurrentTree() {
      return currentTree;
   }

   /**
    * Looks the ID up in the current snapshot's operations; null when there is no snapshot or no
    * match.
    */
   public P4Operation getOperation(int opid) {
      P4Snapshot snap = getSnapshot();
      if (snap == null)
         return null;
      P4Operation[] ops = snap.getOperations();
      for (int i = 0; i < ops.length; i++)
         if (ops[i].getID() == opid)
            return ops[i];
      return null;
   }

   public Tree getOperationForwardTree(HttpServletRequest req) {
      P4Operation op = getDetailOperation(req);
      if (op == null)
         return null;
      // Rebuilt only when the requested operation is a different object from the one the cached
      // tree was built for.
      if (operationForwardTree == null || operationForwardTree.getOperation() != op) {
         operationForwardTree = new ForwardOperationTree(op, getHiddenLoaders());
      }
      return operationForwardTree;
   }

   public Tree getOperationReverseTree(HttpServletRequest req) {
      P4Operation op = getDetailOperation(req);
      if (op == null)
         return null;
      // Same caching rule as the forward tree, keyed on operation identity.
      if (operationReverseTree == null || operationReverseTree.getOperation() != op) {
         operationReverseTree = new ReverseOperationTree(op, getHiddenLoaders());
      }
      return operationReverseTree;
   }

   /** Returns the active snapshot control depending on the mode. 
    */
   private AbstractSnapshotSeries getActiveSnapshotControl() {
      // In JVMS_MODE the selected agent's series is used, falling back to NULL_SNAP_CONTROL when
      // nothing is selected or no series exists, so callers never get null; every other topMode
      // value, including null, uses the local profile series.
      if (topMode == JVMS_MODE) {
         ServerSnapshotSeries control = getSelectedServerID() == null ? null : (ServerSnapshotSeries) snapshotControlByServer.get(getSelectedServerID());
         if (control == null)
            return NULL_SNAP_CONTROL;
         else
            return control;
      } else
         return profilesControl;
   }

   /**
    * Series with no server, returned in JVMS_MODE when no agent series exists; makeSnapshot sees
    * its null server and does nothing.
    */
   static final ServerSnapshotSeries NULL_SNAP_CONTROL = new ServerSnapshotSeries(null);

   private IOException connectError;

   private String connectErrorMessage;

   private String connectHost;

   private String connectPort;

   private SummaryProfileTree peakGraphTree;

   /**
    * Operation the peak graph tree was built for; a different operation triggers a rebuild.
    */
   private P4Operation peakGraphOperation;

   private ProfileTree peakCallGraphTree;

   /**
    * One-shot message for the next page; getStatusMessage clears it after reading.
    */
   private String statusMessage;

   private ConnectionManager connControl;

   /**
    * Local series of stored or uploaded profiles, active whenever topMode is not JVMS_MODE.
    */
   private LocalSnapshotSeries profilesControl = new LocalSnapshotSeries();

   public void addSnapshot(final P4Snapshot snapshot) {
      // The view is switched before adding, so the switch's reset of diffSnapshot and trees
      // happens first and the snapshot lands in the series that is then active.
      if (getTopMode() != TAGGED_DIFFS_MODE) {
         setTopMode(TAGGED_DIFFS_MODE);
      }
      profilesControl.addSnapshot(snapshot);
   }

   public String[] getServerNames() {
      ServerConnection[] servers = getConnectionControl().getServers();
      String[] result = new String[servers.length];
      for (int i = 0; i < servers.length; i++) {
         result[i] = servers[i].getName();
      }
      return result;
   }

   public boolean[] getServersConnected() {
      ServerConnection[] servers = getConnectionControl().getServers();
      boolean[] result = new boolean[servers.length];
      for (int i = 0; i < servers.length; i++) {
         result[i] = servers[i].isConnected();
      }
      return result;
   }

   public String[] getServerIDs() {
      ServerConnection[] servers = getConnectionControl().getServers();
      String[] result = new String[servers.length];
      for (int i = 0; i < servers.length; i++) {
         result[i] = servers[i].getVMID();
      }
      return result;
   }

   public void pingServers() {
      getConnectionControl().pingServers();
   }

   public void setSelectedServerID(String selectedServerID) {
      // Changing the selected agent changes the active series in JVMS_MODE, so the cached trees
      // are dropped.
      this.selectedServerID = selectedServerID;
      resetDataForMainView();
   }

   private String selectedServerID;

   public String getSelectedServerID() {
      return selectedServerID;
   }

   public String getSelectedServerName() {
      ServerConnection[] jvms = getRemoteJVMs();
      for (int i = 0; i < jvms.length; i++) {
         if (jvms[i].getVMID().equals(getSelectedServerID())) {
            return jvms[i].getName();
         }
      }
      return null;
   }

   public long[] getSnapshots() {
      return getActiveSnapshotControl().getSnapshotTimes();
   }

   public long[] getSnapshotsTo() {
      return getActiveSnapshotControl().getTimesFromStart();
   }

   public long getSelectedSnapshotFrom() {
      return getActiveSnapshotControl().getStartTime();
   }

   public long getSelectedSnapshotTo() {
      return getActiveSnapshotControl().getEndTime();
   }

   public void setSelectedSnapshotFrom(long timeStamp) {
      // A range change alters the diff snapshot the trees are built from, hence the reset; the
      // same applies to setSelectedSnapshotTo below.
      getActiveSnapshotControl().setStartTime(timeStamp);
      resetDataForMainView();
   }

   public void setSelectedSnapshotTo(long timeStamp) {
      getActiveSnapshotControl().setEndTime(timeStamp);
      resetDataForMainView();
   }

   void makeSnapshot() throws IOException {
      // Acts only in JVMS_MODE, where the active series is always a ServerSnapshotSeries so the
      // cast holds; a missing or disconnected server is skipped without error.
      if (topMode == JVMS_MODE) {
         ServerConnection jvm = ((ServerSnapshotSeries) getActiveSnapshotControl()).getServer();
         if (jvm == null || !jvm.isConnected())
            return;
         jvm.makeSnapshot();
      }
   }

   ServerConnection[] getRemoteJVMs() {
      return getConnectionControl().getServers();
   }

   public String idToString(long id) {
      return getActiveSnapshotControl().idToString(id);
   }

   public P4Operation getDetailOperation(HttpServletRequest req) {
      // The opid request parameter wins and is remembered, and without it the remembered ID is
      // used, so detail pages keep their operation across requests. A non-numeric value makes
      // Integer.parseInt throw NumberFormatException.
      String str = null;
      if (req != null) {
         str = req.getParameter("opid");
      }
      if (str == null) {
         str = opid;
      } else {
         opid = str;
      }
      if (str == null)
         return null;
      return getOperation(Integer.parseInt(str));
   }

   public void storeCurrentSnapshot() {
      // Copies the selected agent's current diff snapshot into the local profile series, selects
      // the newest entry there and switches to the profiles view; outside JVMS_MODE it does
      // nothing.
      if (topMode != JVMS_MODE) {
         return;
      }
      P4Snapshot snap = getSnapshot();
      profilesControl.addSnapshot(snap);
      profilesControl.resetToLatest();
      setTopMode(TAGGED_DIFFS_MODE);
   }

   public void setConnectError(IOException e) {
      this.connectError = e;
   }

   public IOException getConnectError() {
      return connectError;
   }

   public void clearConnectError() {
      this.connectError = null;
      this.connectErrorMessage = null;
   }

   public void setConnectHost(String connectHost) {
      this.connectHost = connectHost;
   }

   public String getConnectHost() {
      // Defaults for the connect form: localhost here, and the client's default service port as
      // text in getConnectPort.
      if (connectHost == null)
         return "localhost";
      else
         return connectHost;
   }

   public void setConnectPort(String connectPort) {
      this.connectPort = connectPort;
   }

   public String getConnectPort() {
      if (connectPort == null)
         return "" + P4Client.DEFAULT_SERVICE_PORT;
      else
         return connectPort;
   }

   public Tree getPeakGraphTree(HttpServletRequest req) {
      P4Operation op = getDetailOperation(req);
      if (op == null)
         return null;
      // Rebuilt when empty or when the operation differs by identity; the tree covers only that
      // operation's spikes within the current snapshot.
      if (peakGraphTree == null || peakGraphOperation != op) {
         peakGraphOperation = op;
         P4Snapshot snap = getSnapshot();
         ProfileCallTree data = new ProfileCallTree(snap, op.getSpikes());
         peakGraphTree = new SummaryProfileTree(data);
      }
      currentTree = peakGraphTree;
      return peakGraphTree;
   }

   public ProfileTree getPeakCallGraphTree() {
      if (peakCallGraphTree != null) {
         // The cache is discarded when it was built from a different snapshot object than the
         // active one, so a changed range or server still yields fresh data even without a reset.
         if (peakCallGraphTree.getSnapshot() != getSnapshot())
            peakCallGraphTree = null;
      }
      if (peakCallGraphTree == null) {
         P4Snapshot snap = getSnapshot();
         PeakCallGraphData data = new PeakCallGraphData(snap, getHiddenLoaders());
         peakCallGraphTree = new ProfileTree(data, this);
      }
      currentTree = peakCallGraphTree;
      return peakCallGraphTree;
   }

   public void selectPeakRange(String id, long from, long to) {
      // Ignored until getPeakCallGraphTree has built a tree.
      if (peakCallGraphTree == null)
         return;
      peakCallGraphTree.selectPeakRange(id, from, to);
   }

   public void renameDiff(long timeStamp, String newName) {
      // Always acts on the local profile series, whatever the top mode.
      profilesControl.cacheDescription(timeStamp, newName);
   }

   public P4Snapshot getSnapshot(long id) {
      return getActiveSnapshotControl().getSnapshot(id);
   }

   public P4Peak[] getCurrentSpikes(HttpServletRequest req) {
      P4Operation op = getDetailOperation(req);
      if (op == null)
         return new P4Peak[0];
      return op.getSpikes();
   }

   public void setStatusMessage(String message) {
      this.statusMessage = message;
   }

   public String getStatusMessage() {
      // Read-once: returns the message, or an empty string when there is none, and clears it so it
      // appears on one page only.
      String ret = statusMessage;
      statusMessage = "";
      return ret == null ? "" : ret;
   }

   public void hideLoader(int loaderID) {
      // Trees read the hidden set when they are built, so adding a loader to it drops them;
      // focusLoader and showAllLoaders below do the same after removing one ID or clearing the
      // set.
      getActiveSnapshotControl().addLoaderID(loaderID);
      resetDataForMainView();
   }

   public Set getHiddenLoaders() {
      AbstractSnapshotSeries active = getActiveSnapshotControl();
      // Hands out the active series' own loaderIDs set, not a copy, so trees built from it see
      // later hide and show calls.
      if (active != null)
         return active.loaderIDs;
      else
         return Collections.EMPTY_SET;
   }

   public void focusLoader(int loaderID) {
      getActiveSnapshotControl().removeLoaderID(loaderID);
      resetDataForMainView();
   }

   public void showAllLoaders() {
      getActiveSnapshotControl().clearLoaderIDs();
      resetDataForMainView();
   }

   public String describeCurrentProfile() {
      P4Snapshot snap = getSnapshot();
      if (snap == null)
         return "none selected";
      else
         return snap.getSaveName(false);
   }

   public ConnectionManager getConnectionControl() {
      return connControl;
   }

   public void setConnectionControl(ConnectionManager connControl) {
      this.connControl = connControl;
   }
}
