/*
 * Acts as the front controller for the profiler pages. Each GET or POST looks up the
 * ProfilerState, optionally runs one named action, then redirects to a page chosen by the action
 * or by the state's current mode. With no state it redirects to the restart page. The
 * locate_agents action also sends a UDP datagram from each local address that is not IPv6
 * link-local. The datagram carries a reply URL ending in /locate_response.
 */
package com.obnefen.p4.presentation;

import com.obnefen.p4.client.P4Snapshot;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MainServlet extends HttpServlet implements Servlet {

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// ps comes back null when no state exists for this request, and that case goes to the
		// restart page.
		ProfilerState ps = ProfilerState.get(req, false);

		// if there is no profiler state, we redirect to restart.
		if (ps == null) {
			resp.sendRedirect(req.getContextPath() + "/restart.jsp");
			return;
		}
		
		// Stays null when there is no action parameter or doAction returns null; the page is then
		// picked from the current mode.
		String next_url = null;
		
		String action = req.getParameter("action");
		if (action != null) {
			next_url = doAction(ps, action, req, resp);
		}
		
		// Go to presentation
		if (next_url == null) 
			next_url = getPresentation(ps);
		
		// Every path ends in a redirect relative to the context path, so the browser makes a new
		// request for the chosen page.
		resp.sendRedirect(req.getContextPath() + next_url);
	}

	/**
	 * Tagged-diffs mode with no snapshots goes to the manage page before any mode check. Any mode
	 * not matched below also falls back to the manage page.
	 */
	private String getPresentation(ProfilerState ps) {
		if (ps.getTopMode() == ProfilerState.TAGGED_DIFFS_MODE && ps.getSnapshots().length == 0)
			return "/manage.jsp";

		if (ProfilerState.CALL_GRAPH_MODE == ps.getMode())
			return "/call_graph.jsp";
		
		if (ProfilerState.HOT_SPOTS_MODE == ps.getMode()) 
			return "/hotspots.jsp";
		
		if (ProfilerState.SPIKES_CALL_GRAPH_MODE == ps.getMode()) 
			return "/spikes_graph.jsp";
		
		return "/manage.jsp";
	}

	/**
	 * Runs one action and returns a context-relative URL to redirect to, or null to let
	 * getPresentation choose. Unknown actions only set a status message. Number parameters are
	 * parsed unchecked, so a missing or bad value throws NumberFormatException out of doGet.
	 */
	private String doAction(ProfilerState ps, String action, HttpServletRequest req, HttpServletResponse resp) throws UnknownHostException, IOException {
		if ("call_graph".equals(action)) { 
			ps.resetDataForMainView();
		}	
		else if ("locate_agents".equals(action)) {
			sendLocate(req, resp);
			return "/manage.jsp?wait";
		}		
		else if ("save_selected_profile".equals(action)) {
			// An id of -1 picks the current snapshot instead of a stored one. For example,
			// selected_profile=3 with compress=true yields /save/<save name>?id=3&compress=true.
			int snapshotid = Integer.parseInt(req.getParameter("selected_profile"));
			boolean compress = "true".equalsIgnoreCase(req.getParameter("compress"));
			
			P4Snapshot snapshot;
			if (snapshotid == -1) // means current
				snapshot = ps.getSnapshot();
			else
				snapshot = ps.getSnapshot(snapshotid);

			StringBuffer ret = new StringBuffer("/save/");
			ret.append(snapshotSaveName(snapshot, compress));
			ret.append("?id=").append(snapshotid);
			ret.append("&compress=").append(compress ? "true" : "false");
			return ret.toString();
		}

		else if ("select_peak_range".equals(action)) {
			long from = Long.parseLong(req.getParameter("from"));
			long to =  Long.parseLong(req.getParameter("to"));
			String node = req.getParameter("node");
			ps.selectPeakRange(node, from, to);
			ps.setMode(ProfilerState.SPIKES_CALL_GRAPH_MODE);
			// __x and __y are copied through as given; an absent one is appended as the text null.
			return "/spikes_graph.jsp?__x="+req.getParameter("__x")+"&__y="+req.getParameter("__y");
		}
		else if ("hide_loader".equals(action)) {
			int loaderId = Integer.parseInt(req.getParameter("id"));
			ps.hideLoader(loaderId);
		}
		else if ("focus_loader".equals(action)) {
			int loaderId = Integer.parseInt(req.getParameter("id"));
			ps.focusLoader(loaderId);
		}
		else if ("all_loaders".equals(action)) {
			ps.showAllLoaders();
		}
		else {
			ps.setStatusMessage("Unknown action " + action);
		}
		
		return null;
	}

	
	private String snapshotSaveName(P4Snapshot snapshot, boolean compress) {
		return snapshot.getSaveName(compress);
	}

	// Locating agents

	static final String LICENSE_CHECKER_ADDRESS = System.getProperty("obnefen.p4.locate.address", "233.0.0.1");
	/**
	 * Datagrams go to this fixed UDP port. The target address comes from the system property
	 * above, with a default.
	 */
	static final int LICENSE_CHECKER_PORT = 8889;
	
	/**
	 * Matches only on the textual fe80: prefix of IPv6 link-local addresses, so IPv4 addresses
	 * never match.
	 */
	private static boolean isLinkLocal(InetAddress addr) {
		String txt = addr.getHostAddress();
		return txt.startsWith("fe80:") || txt.startsWith("FE80:");
	}
	
	/**
	 * Resolves every address of the local host name, falling back to the single local host
	 * address. It returns an empty array if lookup fails or is denied, and then nothing is sent.
	 */
	private static InetAddress[] allLocalInterfaces() {
		InetAddress[] addrs;
		try {
			try {
				addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			} catch (UnknownHostException e2) {
				try {
					addrs = new InetAddress[] { InetAddress.getLocalHost() };
				} catch (UnknownHostException e3) {
					addrs = new InetAddress[0];
				}
			}
		} catch (SecurityException e1) {
			addrs = new InetAddress[0];
		}
		return addrs;
	}
	
	public static void sendLocate(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			// Runs in doPrivileged so socket and lookup calls use this class's permissions under a
			// security manager. An IOException from any send is wrapped in
			// PrivilegedActionException and swallowed, which also skips the remaining addresses.
			AccessController.doPrivileged(new PrivilegedExceptionAction() {			
				public Object run() throws IOException {
					InetAddress[] addrs = allLocalInterfaces();
					for (int i = 0; i < addrs.length; i++) {
						if (!isLinkLocal(addrs[i]))
							sendLocate(request, response, addrs[i]);
					}
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			// Ignore
		}
	}

	private static void sendLocate(HttpServletRequest request, HttpServletResponse response, InetAddress localAddr) throws IOException {
		
		// Each local address gets its own socket, which the finally block closes even when sending
		// fails.
		MulticastSocket ms = new MulticastSocket();
		try {
			ms.setInterface(localAddr);
			
			InetAddress addr = InetAddress.getByName(LICENSE_CHECKER_ADDRESS);
			// Joins the group only for a multicast address, so a plain unicast target is also sent
			// to without joining.
			if (addr.isMulticastAddress())
				ms.joinGroup(addr);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			String url = request.getRequestURL().toString();
			
			request.getRequestedSessionId();
			String reply_url = url.substring(0, url.length() - request.getServletPath().length())+"/locate_response";

			// The payload is two modified-UTF-8 strings, each with a two-byte length prefix: the
			// word Locate, then the reply URL.
			dos.writeUTF("Locate");
			dos.writeUTF(reply_url);
			
			dos.flush();
			
			byte[] buf = baos.toByteArray();
			
			ms.send(new DatagramPacket(buf, buf.length, addr, LICENSE_CHECKER_PORT));
			
		} finally {
			ms.close();
		}
	}
	


}
