/*
 * Samples the stacks of its own JVM every interval ms on a daemon thread, merging the frames of
 * each runnable thread, keyed by operation and loader IDs, into a growing call tree while tracking
 * each thread's live invocations; when invocations end, the lowest one becomes a spike if its time
 * reaches the threshold. snapshot() turns the tree, plus the spikes gathered since the previous
 * snapshot, into a P4Snapshot; one is taken at construction and another on each SNAP command.
 * Sampling and snapshotting share state under the agent's monitor. Each client thread sends "P4"
 * and the vmid, then answers LIST, SNAP and PING, and a Locate datagram makes the agent call the
 * given reply URL with its port, vmid and name.
 */
package com.obnefen.p4.agent;

import com.obnefen.p4.client.P4Call;
import com.obnefen.p4.client.P4Client;
import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Peak;
import com.obnefen.p4.client.P4Snapshot;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small working replacement (stand-in) of a P4 agent, for trying and testing the console. It
 * samples the stacks of the JVM it runs in, builds the call tree and the spikes from the samples,
 * serves snapshots over the protocol described in P4Client and answers Locate datagrams.
 *
 * <p>Load it with -javaagent:p4-agent.jar[=settings], the settings being comma-separated key=value:
 * port (default P4Client.DEFAULT_SERVICE_PORT, 0 for any free port), name (default the vmid),
 * interval (sampling ms, default 10), threshold (spike ms, default 100) and locatePort (default
 * 8889).
 */
public class P4Agent {
  private static final String THREAD_PREFIX = "p4-agent-";

  private final String vmid = UUID.randomUUID().toString();
  private final long startTime = System.currentTimeMillis();
  private final String name;
  private final String origin;
  private final int interval;
  private final int threshold;
  private final ServerSocket server;
  private DatagramSocket locate;
  private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

  private final Map<String, Integer> opIDs = new HashMap<String, Integer>();
  private final List<StackTraceElement> opFrames = new ArrayList<StackTraceElement>();
  private final Map<String, Integer> loaderIDs = new HashMap<String, Integer>();
  private final Node root = new Node(0, 0);
  private final Map<Thread, List<Node>> live = new HashMap<Thread, List<Node>>();
  private final List<Map.Entry<String, Node>> spikes = new ArrayList<Map.Entry<String, Node>>();
  private final List<P4Snapshot> snapshots = new ArrayList<P4Snapshot>();
  private long lastSample = startTime;
  private long lastSnapTime;

  /**
   * A call path of the call tree (children in inner), a live invocation (invocations ended inside
   * it in inner) or a record of ended invocations merged by operation and loader.
   */
  private static final class Node {
    final long key;
    final long start;
    int count;
    int line;
    long self;
    long total;
    final Map<Long, Node> inner = new LinkedHashMap<Long, Node>();

    Node(long key, long start) {
      this.key = key;
      this.start = start;
    }
  }

  public static void premain(String args, Instrumentation inst) {
    try {
      start(args);
    } catch (IOException e) {
      System.err.println("P4 agent not started: " + e);
    }
  }

  public static P4Agent start(String args) throws IOException {
    return new P4Agent(args);
  }

  private P4Agent(String args) throws IOException {
    Map<String, String> settings = new HashMap<String, String>();
    for (String setting : args == null ? new String[0] : args.split(",")) {
      int eq = setting.indexOf('=');
      if (eq > 0) {
        settings.put(setting.substring(0, eq).trim(), setting.substring(eq + 1).trim());
      }
    }
    interval = Integer.parseInt(settings.getOrDefault("interval", "10"));
    threshold = Integer.parseInt(settings.getOrDefault("threshold", "100"));
    server = new ServerSocket(Integer.parseInt(settings.getOrDefault("port",
        "" + P4Client.DEFAULT_SERVICE_PORT)), 50, InetAddress.getLoopbackAddress());
    name = settings.getOrDefault("name", vmid);
    origin = settings.containsKey("name") ? name : "localhost:" + getPort();
    snapshot();
    thread("sampler", this::sampleLoop);
    thread("server", this::accept);
    int locatePort = Integer.parseInt(settings.getOrDefault("locatePort", "8889"));
    try {
      locate = new MulticastSocket(locatePort);
      thread("locate", this::locateLoop);
    } catch (SocketException e) {
      System.err.println("P4 agent: no locating on port " + locatePort + ": " + e.getMessage());
    }
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** Closes the server, every client connection and the locate socket; the threads then end. */
  public void stop() {
    close(server);
    close(locate);
    for (Socket client : clients) {
      close(client);
    }
  }

  private static void close(Closeable c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (IOException e) {
      // closed anyway
    }
  }

  private static void thread(String name, Runnable run) {
    Thread t = new Thread(run, THREAD_PREFIX + name);
    t.setDaemon(true);
    t.start();
  }

  // Sampling

  private void sampleLoop() {
    while (!server.isClosed()) {
      try {
        Thread.sleep(interval);
      } catch (InterruptedException e) {
        return;
      }
      sample();
    }
  }

  private void sample() {
    long now = System.currentTimeMillis();
    long time = Math.max(1, now - lastSample);
    lastSample = now;
    Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
    synchronized (this) {
      for (Iterator<Map.Entry<Thread, List<Node>>> i = live.entrySet().iterator(); i.hasNext();) {
        Map.Entry<Thread, List<Node>> gone = i.next();
        if (!stacks.containsKey(gone.getKey())) {
          end(gone.getKey(), gone.getValue(), 0);
          i.remove();
        }
      }
      for (Map.Entry<Thread, StackTraceElement[]> e : stacks.entrySet()) {
        Thread t = e.getKey();
        StackTraceElement[] stack = e.getValue();
        if (!t.getName().startsWith(THREAD_PREFIX) && t.getState() == Thread.State.RUNNABLE
            && stack.length > 0 && !stack[0].isNativeMethod()) {
          sample(t, stack, now, time);
        }
      }
    }
  }

  /** Adds one sample of a thread, frames indexed from the bottom of the stack. */
  private void sample(Thread t, StackTraceElement[] stack, long now, long time) {
    int n = stack.length;
    long[] keys = new long[n];
    for (int i = 0; i < n; i++) {
      StackTraceElement f = stack[n - 1 - i];
      keys[i] = (long) opID(f) << 32 | loaderID(f);
    }
    List<Node> invocations = live.computeIfAbsent(t, k -> new ArrayList<Node>());
    int kept = 0;
    while (kept < n && kept < invocations.size() && invocations.get(kept).key == keys[kept]
        && (kept == 0 || invocations.get(kept - 1).line == stack[n - kept].getLineNumber())) {
      kept++;
    }
    end(t, invocations, kept);
    Node path = root;
    for (int i = 0; i < n; i++) {
      path = path.inner.computeIfAbsent(keys[i], k -> new Node(k, 0));
      if (i >= kept) {
        path.count++;
        Node invocation = new Node(keys[i], now);
        invocation.count = 1;
        invocations.add(invocation);
      }
      Node invocation = invocations.get(i);
      invocation.line = stack[n - 1 - i].getLineNumber();
      path.total += time;
      invocation.total += time;
      if (i == n - 1) {
        path.self += time;
        invocation.self += time;
      }
    }
  }

  /** Ends the invocations from index kept up, the lowest one becoming a spike if it took long. */
  private void end(Thread t, List<Node> invocations, int kept) {
    for (int i = invocations.size() - 1; i >= kept; i--) {
      Node ended = invocations.remove(i);
      if (i > 0) {
        merge(invocations.get(i - 1).inner, ended);
      }
      if (i == kept && ended.total >= threshold) {
        spikes.add(Map.entry(t.getName(), ended));
      }
    }
  }

  private static void merge(Map<Long, Node> records, Node ended) {
    Node record = records.computeIfAbsent(ended.key, k -> new Node(k, ended.start));
    record.count += ended.count;
    record.self += ended.self;
    record.total += ended.total;
    for (Node inner : ended.inner.values()) {
      merge(record.inner, inner);
    }
  }

  private int opID(StackTraceElement f) {
    String key = f.getClassName() + "." + f.getMethodName() + "/" + f.getModuleName();
    return opIDs.computeIfAbsent(key, k -> {
      opFrames.add(f);
      return opFrames.size();
    });
  }

  private int loaderID(StackTraceElement f) {
    String loader = f.getClassLoaderName();
    return loader == null ? 0 : loaderIDs.computeIfAbsent(loader, k -> loaderIDs.size() + 1);
  }

  // Snapshots

  /** Takes a snapshot of the call tree since the start and of the spikes since the last one. */
  private synchronized P4Snapshot snapshot() {
    long snapTime = Math.max(System.currentTimeMillis(), lastSnapTime + 1);
    lastSnapTime = snapTime;
    P4Snapshot snapshot = new P4Snapshot(origin, snapTime, snapTime - startTime);
    addCalls(snapshot, null, root);
    for (Map.Entry<String, Node> spike : spikes) {
      addPeak(snapshot, null, spike.getValue(), Map.of("thread", spike.getKey()));
    }
    spikes.clear();
    snapshots.add(snapshot);
    return snapshot;
  }

  private void addCalls(P4Snapshot snapshot, P4Call parent, Node node) {
    for (Node c : node.inner.values()) {
      addCalls(snapshot, snapshot.addCall(parent, operation(snapshot, c), (int) c.key, c.count,
          c.self, c.total), c);
    }
  }

  private void addPeak(P4Snapshot snapshot, P4Peak parent, Node node, Map<String, String> info) {
    P4Peak peak = snapshot.addPeak(parent, operation(snapshot, node), (int) node.key, node.start,
        node.count, node.self, node.total, info);
    for (Node inner : node.inner.values()) {
      addPeak(snapshot, peak, inner, null);
    }
  }

  private P4Operation operation(P4Snapshot snapshot, Node node) {
    int id = (int) (node.key >>> 32);
    StackTraceElement f = opFrames.get(id - 1);
    return snapshot.addOperation(id, f.getClassName(), f.getMethodName(), f.getModuleName());
  }

  // Serving

  private void accept() {
    try {
      while (true) {
        Socket client = server.accept();
        clients.add(client);
        thread("client", () -> serve(client));
      }
    } catch (IOException e) {
      // closed by stop()
    }
  }

  private void serve(Socket client) {
    try (client) {
      DataInputStream in = new DataInputStream(client.getInputStream());
      DataOutputStream out =
          new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
      out.writeUTF("P4");
      out.writeUTF(vmid);
      while (true) {
        out.flush();
        String command = in.readUTF();
        if (command.equals("LIST")) {
          List<P4Snapshot> all;
          synchronized (this) {
            all = new ArrayList<P4Snapshot>(snapshots);
          }
          out.writeInt(all.size());
          for (P4Snapshot snapshot : all) {
            write(out, snapshot);
          }
        } else if (command.equals("SNAP")) {
          write(out, snapshot());
        } else if (command.equals("PING")) {
          out.writeUTF("PONG");
        }
      }
    } catch (IOException e) {
      // the client went away or the agent stopped
    } finally {
      clients.remove(client);
    }
  }

  private static void write(DataOutputStream out, P4Snapshot snapshot) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    snapshot.writeXML(bytes);
    out.writeInt(bytes.size());
    bytes.writeTo(out);
  }

  // Locating

  private void locateLoop() {
    byte[] buf = new byte[4096];
    while (!locate.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        locate.receive(packet);
        DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
        if (in.readUTF().equals("Locate")) {
          reply(in.readUTF());
        }
      } catch (IOException e) {
        // a bad datagram or no console at the reply URL; closed by stop()
      }
    }
  }

  /** Tells the console at replyUrl where this agent is. */
  private void reply(String replyUrl) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(replyUrl + "?host=localhost&port=" + getPort()
        + "&vmid=" + URLEncoder.encode(vmid, StandardCharsets.UTF_8)
        + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)).openConnection();
    c.getResponseCode();
    c.disconnect();
  }
}
