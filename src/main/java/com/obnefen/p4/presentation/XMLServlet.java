/*
 * Streams a snapshot from the session as XML for download, gzipped when the compress parameter is
 * "true".
 */
package com.obnefen.p4.presentation;

import com.obnefen.p4.client.P4Snapshot;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XMLServlet extends HttpServlet {

   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      ProfilerState state = ProfilerState.get(request);
      String id = request.getParameter("id");
      boolean compress = "true".equals(request.getParameter("compress"));
      P4Snapshot snap;
      // No id, or -1, means the current diff snapshot of the active series; otherwise the snapshot
      // with that ID is looked up, and a non-numeric id throws NumberFormatException.
      if (id == null || id.equals("-1"))
         snap = state.getSnapshot();
      else
         snap = state.getSnapshot(Long.parseLong(id));
      if (snap == null) {
         response.setStatus(HttpServletResponse.SC_NOT_FOUND);
         return;
      }
      response.setContentType(compress ? "application/snapshot+xml+gzip" : "application/snapshot+xml");
      // Last-Modified carries the snapshot time, taken as milliseconds by setDateHeader.
      response.setDateHeader("Last-Modified", snap.getSnapTime());
      OutputStream os = response.getOutputStream();
      if (compress) {
         GZIPOutputStream gos = new GZIPOutputStream(os);
         snap.writeXML(gos);
         // finish writes the gzip trailer before the response stream is closed.
         gos.finish();
         gos.flush();
      } else
         snap.writeXML(os);
      os.close();
   }

}
