package com.obnefen.p4.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The console's connection to a P4 agent, which holds the snapshots received from it.
 *
 * <p>Protocol, over TCP with DataInputStream/DataOutputStream: on accept the agent writes the
 * UTF strings "P4" and its VM id. The client then sends commands as UTF strings:
 * <ul>
 * <li>"LIST": the agent writes an int n and then its n snapshots, oldest first;
 * <li>"SNAP": the agent takes a new snapshot and writes it;
 * <li>"PING": the agent writes the UTF string "PONG".
 * </ul>
 * A snapshot goes as an int byte length followed by that many bytes of P4Snapshot.writeXML.
 */
public class P4Client {
  public static final int DEFAULT_SERVICE_PORT = 7820;

  private final String host;
  private final int port;
  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  private final String vmid;
  private final List<P4Snapshot> snapshots = new ArrayList<P4Snapshot>();
  private volatile boolean connected = true;

  /** Connects, reads the agent's greeting and fetches all the snapshots the agent holds. */
  public P4Client(String host, int port) throws UnknownHostException, IOException {
    this.host = host;
    this.port = port;
    socket = new Socket(host, port);
    try {
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      if (!"P4".equals(in.readUTF())) {
        throw new IOException("No P4 agent at " + host + ":" + port);
      }
      vmid = in.readUTF();
      send("LIST");
      for (int n = in.readInt(); n > 0; n--) {
        snapshots.add(readSnapshot());
      }
    } catch (IOException e) {
      socket.close();
      throw e;
    }
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  /** The agent's VM id, unique per agent run. */
  public String getVMID() {
    return vmid;
  }

  public boolean isConnected() {
    return connected;
  }

  /** True while the agent answers; false once it is gone. */
  public synchronized boolean ping() {
    try {
      send("PING");
      in.readUTF();
      return true;
    } catch (IOException e) {
      close();
      return false;
    }
  }

  public void close() {
    connected = false;
    try {
      socket.close();
    } catch (IOException e) {
      // closed anyway
    }
  }

  /** The snapshots received so far, oldest first, without asking the agent. */
  public synchronized P4Snapshot[] getSnapshots() {
    return snapshots.toArray(new P4Snapshot[snapshots.size()]);
  }

  /** With takeNew, has the agent take a new snapshot and returns it; else the newest one held. */
  public synchronized P4Snapshot getSnapshot(boolean takeNew) throws IOException {
    if (takeNew) {
      try {
        send("SNAP");
        snapshots.add(readSnapshot());
      } catch (IOException e) {
        close();
        throw e;
      }
    }
    return snapshots.isEmpty() ? null : snapshots.get(snapshots.size() - 1);
  }

  private void send(String command) throws IOException {
    out.writeUTF(command);
    out.flush();
  }

  private P4Snapshot readSnapshot() throws IOException {
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    P4Snapshot snapshot = new P4Snapshot();
    snapshot.readXML(new ByteArrayInputStream(bytes));
    return snapshot;
  }
}
