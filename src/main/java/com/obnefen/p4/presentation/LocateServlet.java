/*
 * Registers an agent that answers a locate broadcast: GET and POST both read the port, vmid and
 * name parameters and add an ObservedAgent to the shared registry. The host recorded is the
 * caller's remote address; the host parameter is read but not used.
 */
package com.obnefen.p4.presentation;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Expecting: host = hostname, port = port, vmid = VM id, name = name */
public class LocateServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		do_service(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		do_service(request, response);
	}

	private void do_service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.getParameter("host");
		// A missing or non-numeric port makes parseInt throw NumberFormatException, so nothing is
		// registered.
		int port = Integer.parseInt(request.getParameter("port"));
		String vmid = request.getParameter("vmid");
		String name = request.getParameter("name");
		String address = request.getRemoteAddr();
		
		// The registry keys agents by vmid, so a repeat call with the same vmid replaces the
		// earlier entry.
		ObservedAgentRegistry.add(new ObservedAgent(address, port, vmid, name));
				
	}
}
