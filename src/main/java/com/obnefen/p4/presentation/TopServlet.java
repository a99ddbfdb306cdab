/*
 * Single controller servlet for the profiler UI. Every GET and POST goes through do_service, which
 * loads the session's ProfilerState and takes the action from a request parameter or a multipart
 * upload field. It applies the action through doAction and then redirects, so a reload does not
 * repeat the action; requests without an action render the current view directly. Connecting runs
 * through doConnect and profile uploads through getUploadData and loadProfile, both updating
 * ProfilerState and reporting problems through its status message.
 */
package com.obnefen.p4.presentation;

import com.obnefen.p4.client.P4Snapshot;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;

public class TopServlet extends HttpServlet {

   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      do_service(request, response);
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      do_service(request, response);
   }

   private void do_service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      // No state is created here; a missing session or state sends the user to restart.jsp.
      ProfilerState data = ProfilerState.get(request, false);
      String nextPage;
      if (data == null) {
         response.sendRedirect(request.getContextPath() + "/restart.jsp");
         return;
      }
      String action = request.getParameter("action");
      // For multipart forms the action is taken from the parsed upload fields, which may also load
      // a profile and which replace any query parameter.
      if (FileUpload.isMultipartContent(request)) {
         action = getUploadData(request, data, action);
      }
      if (action == null) {
         // Without an action, the JSP for the current top view is included into this response
         // instead of redirecting.
         request.getRequestDispatcher(getPresentation(data)).include(request, response);
         return;
      }
      if (action != null) {
         nextPage = doAction(data, action, request, response);
      } else {
         nextPage = null;
      }
      if (nextPage == null)
         nextPage = getPresentation(data);
      // Redirect after every action; nextPage is a context-relative path such as "/jvms.jsp".
      response.sendRedirect(request.getContextPath() + nextPage);
   }

   private String getPresentation(ProfilerState data) {
      // Profiles view when topMode is the TAGGED_DIFFS_MODE constant, otherwise the agent list.
      if (data.getTopMode() == ProfilerState.TAGGED_DIFFS_MODE)
         return "/profiles.jsp";
      else
         return "/jvms.jsp";
   }

   /**
    * Take action and return the name of the next presentation or null to stay
    * on the same level.
    */
   private String doAction(ProfilerState data, String action, HttpServletRequest req, HttpServletResponse response) {
      String nextPage = null;
      // Returns a status icon path as the redirect target: circle000 when the agent answers a
      // ping, circle100 when it is unknown or does not answer.
      if ("connect_image".equals(action)) {
         String vmid = req.getParameter("vmid");
         ServerConnection found = data.getConnectionControl().findServerByVMID(vmid);
         if (found != null && found.ping())
            nextPage = "/image/21x21/circle000.png";
         else
            nextPage = "/image/21x21/circle100.png";
      } else if ("goto_profiles".equals(action)) {
         data.setTopMode(ProfilerState.TAGGED_DIFFS_MODE);
      } else if ("goto_connections".equals(action)) {
         data.setTopMode(ProfilerState.JVMS_MODE);
      } else if ("select_server".equals(action)) {
         data.setSelectedServerID(req.getParameter("serverID"));
      } else if ("reconnect".equals(action)) {
         ServerConnection jvm = data.getCurrentRemoteJVM();
         if (jvm != null) {
            nextPage = doConnect(data, jvm.getHost(), "" + jvm.getPort());
         } else {
            data.setStatusMessage("No current P4 Agent");
         }
      } else if ("connect".equals(action)) {
         nextPage = doConnect(data, req.getParameter("host"), req.getParameter("port"));
      } else if ("select_mark_from".equals(action)) {
         data.setSelectedSnapshotFrom(Long.parseLong(req.getParameter("snapshot")));
      } else if ("select_mark_to".equals(action)) {
         data.setSelectedSnapshotTo(Long.parseLong(req.getParameter("snapshot")));
      } else if ("set_mark".equals(action)) {
         // Takes a new snapshot and moves the range forward, so the old end becomes the start and
         // the newest snapshot becomes the end; a range ending at 1000 plus a new snapshot at 2000
         // becomes 1000 to 2000.
         try {
            long oldTo = data.getSelectedSnapshotTo();
            data.makeSnapshot();
            long[] snapshots = data.getSnapshots();
            data.setSelectedSnapshotTo(snapshots[snapshots.length - 1]);
            data.setSelectedSnapshotFrom(oldTo);
         } catch (IOException e) {
            data.setStatusMessage("Failed to set mark.");
         }
      } else if ("tag_diff".equals(action)) {
         data.storeCurrentSnapshot();
         data.setTopMode(ProfilerState.TAGGED_DIFFS_MODE);
      } else if ("select_tagged_diff1".equals(action)) {
         data.setSelectedSnapshotFrom(Long.parseLong(req.getParameter("snapshot")));
         data.resetDataForMainView();
      } else if ("select_tagged_diff2".equals(action)) {
         data.setSelectedSnapshotTo(Long.parseLong(req.getParameter("snapshot")));
         data.resetDataForMainView();
      } else if ("rename_diff".equals(action)) {
         try {
            // A non-numeric ID is printed and otherwise ignored.
            data.renameDiff(Long.parseLong(req.getParameter("renamedDiffId")), req.getParameter("renamedDiff"));
         } catch (NumberFormatException e) {
            e.printStackTrace();
         }
      } else if ("load_profile".equals(action)) {
         // Reached after a successful upload, when getUploadData returns this action; it shows the
         // profiles view in call-graph mode.
         data.setTopMode(ProfilerState.TAGGED_DIFFS_MODE);
         data.setMode(ProfilerState.CALL_GRAPH_MODE);
         data.resetDataForMainView();
      } else {
         data.setStatusMessage("Unknown action: " + action);
      }
      return nextPage;
   }

   /**
    * Stores the form values first so the connect page can show them again on failure; always
    * returns null, so the caller redirects to the current view.
    */
   private String doConnect(ProfilerState data, String host, String port) {
      try {
         data.setConnectPort(port);
         data.setConnectHost(host);
         String lastId = data.getSelectedServerID();
         data.connect(host, port);
         data.setConnectError(null);
         // A changed selected VMID means a new agent was reached and is registered; otherwise only
         // a notice is shown.
         if (lastId == null || !lastId.equals(data.getSelectedServerID())) {
            ObservedAgentRegistry.connect_succeded(data.getCurrentRemoteJVM());
         } else {
            data.setStatusMessage("Already connected to " + host + ":" + port);
         }
      } catch (IOException e) {
         // The failure is recorded, the error kept for display, and the view sent back to the
         // connect mode.
         ObservedAgentRegistry.connect_failed(host, port);
         data.setConnectError(e);
         data.setMode(ProfilerState.INITIAL_MODE);
         return null;
      }
      try {
         // An initial snapshot is taken and the newest one selected as the range end, so the call
         // graph has data right away.
         data.makeSnapshot();
      } catch (IOException e) {
         data.setStatusMessage("Unable to get snapshot from remote host " + host);
         return null;
      }
      long[] snaps = data.getSnapshots();
      if (snaps.length != 0) {
         data.setSelectedSnapshotTo(snaps[snaps.length - 1]);
      }
      data.resetDataForMainView();
      data.setMode(ProfilerState.CALL_GRAPH_MODE);
      return null;
   }

   /**
    * Parses the multipart body; the last file item is kept, and an action form field overrides the
    * given action. Only load_profile with a file loads anything. A FileUploadException keeps the
    * action, while any other exception sets a status message and returns null, so do_service
    * renders the page instead of acting.
    */
   private String getUploadData(HttpServletRequest request, ProfilerState data, String action) {
      @SuppressWarnings("deprecation")
      DiskFileUpload upload = new DiskFileUpload();
      try {
         FileItem xmlFile = null;
         List items = upload.parseRequest(request);
         Iterator iter = items.iterator();
         while (iter.hasNext()) {
            FileItem item = (FileItem) iter.next();
            if (!item.isFormField()) {
               xmlFile = item;
               continue;
            }
            String key = item.getFieldName();
            String str = item.getString();
            if ("action".equals(key)) {
               action = str;
            }
         }
         if ("load_profile".equals(action) && xmlFile != null) {
            loadProfile(xmlFile, data);
         } else {
            data.setStatusMessage("Unknown action for file upload: " + action);
         }
      } catch (FileUploadException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
         data.setStatusMessage("Unable to load profile: " + e);
         action = null;
      }
      return action;
   }

   private void loadProfile(FileItem xmlFile, ProfilerState data) throws Exception {
      // Files whose name ends in p4z, in any case, are read through gunzip; others are read as
      // plain XML.
      boolean compressed = xmlFile.getName().toLowerCase().endsWith("p4z");
      InputStream inStream = xmlFile.getInputStream();
      try {
         P4Snapshot snap = new P4Snapshot();
         if (compressed)
            inStream = new GZIPInputStream(inStream);
         snap.readXML(inStream);
         data.addSnapshot(snap);
      } finally {
         // Closing the outer stream also closes the wrapped upload stream when gzip is used.
         inStream.close();
      }
   }

}
