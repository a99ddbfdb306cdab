/*
 * Describes one discovered agent: a fixed host, port, VM id and name, plus a lazily resolved host
 * name and a connection flag. Equality and hashing use only the VM id, while ordering uses the
 * name. The registry keys agents by the first and sorts them by the second.
 */
package com.obnefen.p4.presentation;

import com.obnefen.p4.client.P4Client;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ObservedAgent implements Serializable, Comparable {
	
	private final String host;
	private final int port;
	private final String VMID;
	private final String name;
	private String hostname;
	private boolean connected;
	
	public ObservedAgent(String host, int port, String vmid, String name) {
		this.host = host;
		this.port = port;
		this.VMID = vmid;
		this.name = name;
				
	}
	
	public int hashCode() {
		return VMID.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof ObservedAgent)
			return VMID.equals(((ObservedAgent)obj).VMID);
		else
			return false;
	}
	public String getVMID() {
		return VMID;
	}
	
	public String getHost() {
		return host;
	}
	
	/**
	 * Resolves the canonical name once and caches it. If lookup fails, the raw host string is
	 * cached instead; a null host gives null.
	 */
	public String getHostName() {
		if (hostname == null && host != null) {
			try {
				this.hostname  = InetAddress.getByName(host).getCanonicalHostName();
			} catch (UnknownHostException e) {
				this.hostname = host;
			}
		}
	    return hostname;
	}
	
	public String getName() {
		return name;
	}
	public int getPort() {
		return port;
	}
	/**
	 * Throws ClassCastException for a non-agent and NullPointerException when either name is null.
	 */
	public int compareTo(Object other) {
		return this.name.compareTo(((ObservedAgent)other).name);
	}
	
	public void setConnected(boolean connected) {
		this.connected = false;
	}
	
	public boolean isConnected() { 
		return connected;
	}

	/**
	 * When the name equals the VM id, the agent is treated as unnamed and getPrintName shows host
	 * and port instead.
	 */
	public boolean isNamed() {
		return !getVMID().equals(getName());
	}

	public String getPrintName() {
		if (isNamed()) return getName();
		// The port is appended only when it differs from the default service port, for example
		// host:9000 versus plain host.
		return getHostName()+(getPort() == P4Client.DEFAULT_SERVICE_PORT ? "" : ":" + getPort());
	}

}
