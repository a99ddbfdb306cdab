package com.obnefen.p4.presentation;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds one session's server connections, stored in the ProfilerState for the request.
 */
public final class ConnectionManager {
  private ConnectionManager() {
     super();// hides constructor from public view
  }

  // Returns the connection manager of the profiler state, creating it if needed
  static synchronized ConnectionManager get(HttpServletRequest request) {
    ProfilerState state = ProfilerState.get(request);
    if (state.getConnectionControl() == null) {
      state.setConnectionControl(new ConnectionManager());
    }
    return state.getConnectionControl();
  }

  ArrayList servers = new ArrayList();// ServerConnection
  boolean active;

  ServerConnection[] getServers() {
    return (ServerConnection[]) servers.toArray(new ServerConnection[servers.size()]);
  }

  /**
   * Searches for a connection to the server with the given name.
   *
   * @param name The name of the server as returned by ServerConnection.getName()
   * @return The server connection or null if not connected
   */
  ServerConnection findServerByName(String name) {
    for (int i = 0; i < servers.size(); i++) {
      ServerConnection s = (ServerConnection) servers.get(i);
      if (s.getName().equals(name)) {
        return s;
      }
    }
    return null;
  }

  /**
   * Connects to an already got or newly created server connection.
   *
   * @return The connection object
   * @throws IOException If connection could not be established to this host and port
   * @throws UnknownHostException If host could not be resolved
   */
  ServerConnection connect(String host, int port) throws UnknownHostException, IOException {
    for (int i = 0; i < servers.size(); i++) {
      ServerConnection s = (ServerConnection) servers.get(i);
      // ping runs first, so this pass also reports dead agents to the registry. A dead entry with
      // a matching host and port is skipped, and a new connection is opened.
      if (s.ping() && s.getHost().equals(host) && port == s.getPort()) {
        return s;
      }
    }
    ServerConnection created = new ServerConnection(host, port);
    int instanceIndex = 0;
    for (int i = 0; i < servers.size(); i++) {
      ServerConnection s = (ServerConnection) servers.get(i);
      // The same VM reached through another address keeps its existing entry, and the new
      // connection is closed; a dead entry is replaced by the new connection.
      if (s.getVMID().equals(created.getVMID())) {
        if (!s.isConnected()) {
          servers.set(i, created);
          return created;
        }
        created.disconnect();
        return s;
      }
      // Counts existing entries on this host and port, which are either dead or a different VM.
      // With two such entries the new one gets index 2 and the name "host:port (2)".
      if (s.getHost().equals(created.getHost()) && (s.getPort() == created.getPort())) {
        instanceIndex++;
      }
    }
    created.setInstanceIndex(instanceIndex);
    servers.add(created);
    return created;
  }

  // Validates client connections.
  public void pingServers() {
    for (int svr = 0; svr < servers.size(); svr++) {
      ((ServerConnection) servers.get(svr)).ping();
    }
  }

  // Gets a server connection from the registered agent VMID, if any
  public ServerConnection findServerByVMID(String vmid) {
    for (int i = 0; i < servers.size(); i++) {
      ServerConnection s = (ServerConnection) servers.get(i);
      // vmid must not be null.
      if (vmid.equals(s.getVMID())) {
        return s;
      }
    }
    return null;
  }

}
