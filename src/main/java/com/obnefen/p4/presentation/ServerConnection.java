package com.obnefen.p4.presentation;

import com.obnefen.p4.client.P4Client;
import com.obnefen.p4.client.P4Snapshot;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Wraps one P4Client and names it from the ObservedAgentRegistry when the agent is registered
 * there.
 */
public class ServerConnection {
  private P4Client client;

  private int instanceIndex;

  public ServerConnection(P4Client client) {
    this.client = client;
  }

  /**
   * Connects during construction; the declared exceptions come from opening the client.
   */
  public ServerConnection(String host, int port) throws UnknownHostException, IOException {
    this(new P4Client(host, port));
  }

  /**
   * Returns true if this server is still connected, false if not.
   */
  public boolean isConnected() {
    return client.isConnected();
  }

  /**
   * Disconnects from this server.
   */
  public void disconnect() {
    client.close();
  }

  /**
   * Retrieves snapshots from the server.
   */
  public P4Snapshot[] getSnapshots() {
    return client.getSnapshots();
  }

  public String getName() {
    // Return the print name of the agent if it is registered
    ObservedAgent agent = ObservedAgentRegistry.getAgent(getVMID());
    if (agent != null) {
      return agent.getPrintName();
    }

    // Fallback: host and port, followed by the instance index if it is not zero.
    return getHost() + ":" + getPort()
        + (this.instanceIndex == 0 ? "" : " (" + this.instanceIndex + ")");
  }

  public int getPort() {
    return client.getPort();
  }

  public String getHost() {
    return client.getHost();
  }

  /**
   * Forces a snapshot to be made on the server.
   */
  public P4Snapshot makeSnapshot() throws IOException {
    return client.getSnapshot(true);
  }

  /**
   * Internal method for connection management only.
   */
  public void setInstanceIndex(int instanceIndex) {
    this.instanceIndex = instanceIndex;
  }

  public String getVMID() {
    return client.getVMID();
  }

  public boolean ping() {
    boolean ping = client.ping();
    // A failed ping marks the agent disconnected in the registry, but the connection stays in the
    // manager's list.
    if (!ping) {
      ObservedAgentRegistry.disconnected(getVMID());
    }
    return ping;
  }
}
