/*
 * Keeps a process-wide set of agents keyed by VM id, plus a name-sorted array rebuilt after each
 * change so getAgents can return it without locking. Changes to the map synchronize on the class.
 * Agents enter through add or connect_succeded and leave through remove or connect_failed.
 * getNonConnectedAgents filters the array against live server pings.
 */
package com.obnefen.p4.presentation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ObservedAgentRegistry {

	static Map agents = new HashMap();
	/**
	 * Rebuilt as a new array by resetAgentsList after each map change; getAgents hands it out
	 * directly.
	 */
	static volatile ObservedAgent[] agents_list = new ObservedAgent[0];
	
	
	public static synchronized void add(ObservedAgent agent) {
		if (agent == null)
			throw new NullPointerException();

		// Remove any previous agent with the same name coming from the same host
		if (agent.isNamed()) {
			for (int i = 0; i < agents_list.length; i++) { // Iterates the array copy, since entries are removed from the map in the loop
				if (agent.getName().equals(agents_list[i].getName())) {	
					// A name match alone is not enough; the hosts must also match, so the same
					// name coming from two machines keeps both entries.
					if (isSameHost(agent.getHost(), agents_list[i].getHost())) {
						agents.remove(agents_list[i].getVMID());
					}
				}
			}
		}
		agents.put(agent.getVMID(), agent);
		resetAgentsList();		
	}
	
	/**
	 * Compares the strings first, then the resolved addresses. A host name and its numeric address
	 * therefore match, and any failed lookup counts as different hosts.
	 */
	private static boolean isSameHost(String host_1, String host_2) {
		if (host_1.equals(host_2)) 
			return true;
 		
		try {
			InetAddress a1 = InetAddress.getByName(host_1);
			InetAddress a2 = InetAddress.getByName(host_2);
			return a1.getHostAddress().equals(a2.getHostAddress());
		} catch (UnknownHostException e) {
			return false;
		}
	}

	private static void resetAgentsList() {
		agents_list = (ObservedAgent[]) agents.values().toArray(new ObservedAgent[agents.size()]);
		// Orders by name through ObservedAgent.compareTo.
		Arrays.sort(agents_list);
	}
	
	public static synchronized void remove(String vmid) {
		Object removed = agents.remove(vmid);
		if (removed != null)
			resetAgentsList();
	}

	public static ObservedAgent[] getAgents() {
		return agents_list;
	}

	
	/** Returns all agents that are not connected. The method does filter agents on the basis of successful ping
	 * and not on agents.  
	 */
	public static ObservedAgent[] getNonConnectedAgents(ProfilerState ps) {
		// Starts from the agents not flagged connected, then drops any whose VM id belongs to a
		// server that answers a ping. The result follows HashMap order, not the sorted list.
		ObservedAgent[] remaining = getAgents();
		if (remaining.length == 0)
			return remaining;
		
		Map remaining_set = new HashMap();
		for (int i = 0; i < remaining.length; i++) {
			if (!remaining[i].isConnected())
				remaining_set.put(remaining[i].getVMID(), remaining[i]);
		}
		
		ServerConnection[] cons = ps.getConnectionControl().getServers();
		for (int i = 0; i < cons.length;i ++) {
			boolean connected = cons[i].ping();
			if (connected) {
				remaining_set.remove(cons[i].getVMID());
			}
		}
		return (ObservedAgent[]) remaining_set.values().toArray(new ObservedAgent[0]);
	}

	public static void connect_failed(String host, String port) {
		int p;
		try {
			p = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return; // no agent is listed under a port that is not a number
		}
		// Removes only the first agent with this exact host text and port; the host is compared as
		// a string, not resolved.
		for (int i = 0; i < agents_list.length; i++) {
			if (agents_list[i].getHost().equals(host) && agents_list[i].getPort() == p) {
				// remove takes the class lock itself, so this scan of the array runs without it.
				remove(agents_list[i].getVMID());
				return;
			}
		}
	}

	public static void disconnected(String vmid) {
		ObservedAgent agent = getAgent(vmid);
		if (agent != null) {
			agent.setConnected(false);
		}
	}

	static synchronized ObservedAgent getAgent(String vmid) {
		return (ObservedAgent)agents.get(vmid);
	}

	/**
	 * An unknown server is registered as a new agent. If it is named, this also replaces
	 * same-named agents from the same host.
	 */
	public static void connect_succeded(ServerConnection server) {
		ObservedAgent agent = getAgent(server.getVMID());
		if (agent != null) {
			agent.setConnected(true);
		} else {
			add(new ObservedAgent(server.getHost(), server.getPort(), server.getVMID(), server.getName()));
		}
	}

	
}
