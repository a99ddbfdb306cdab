package com.obnefen.p4.client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A profile taken by an agent: the operations it measured, the call tree and the spikes.
 *
 * <p>Saved as UTF-8 XML (a .p4 file, gzip'd for .p4z):
 *
 * <pre>
 * &lt;p4snapshot origin="name" snapTime="ms since the epoch" timeSpan="ms"&gt;
 *   &lt;operation id="1" class="a.B" name="run" module="m"/&gt;   (module left out when none)
 *   &lt;call op="1" loader="0" count="2" self="10" total="40"&gt; (root call; nested calls inside)
 *     &lt;call .../&gt;
 *   &lt;/call&gt;
 *   &lt;peak start="ms since the epoch" op="1" loader="0" count="1" self="5" total="200"&gt;
 *     &lt;info key="thread" value="main"/&gt;                   (extra info, if any)
 *     &lt;peak .../&gt;                                        (invocations inside it)
 *   &lt;/peak&gt;
 * &lt;/p4snapshot&gt;
 * </pre>
 */
public class P4Snapshot {
  private String origin;
  private long snapTime;
  private long timeSpan;
  private final Map<Integer, P4Operation> operations = new LinkedHashMap<Integer, P4Operation>();
  private final Map<String, P4Operation> operationsByKey = new HashMap<String, P4Operation>();
  private final List<P4Call> roots = new ArrayList<P4Call>();
  private final List<P4Peak> peaks = new ArrayList<P4Peak>();
  private final Set<String> peakKeys = new HashSet<String>();

  public P4Snapshot() {
  }

  /**
   * @param snapTime when it was taken, in ms since the epoch
   * @param timeSpan the ms it covers, up to snapTime
   */
  public P4Snapshot(String origin, long snapTime, long timeSpan) {
    this.origin = origin;
    this.snapTime = snapTime;
    this.timeSpan = timeSpan;
  }

  public String getOrigin() {
    return origin;
  }

  public void setOrigin(String origin) {
    this.origin = origin;
  }

  public long getSnapTime() {
    return snapTime;
  }

  public long getTimeSpan() {
    return timeSpan;
  }

  /** The ms measured in all: the inclusive time of the root calls. */
  public long getTotalTime() {
    long total = 0;
    for (P4Call root : roots) {
      total += root.getAccumulatedTime();
    }
    return total;
  }

  public P4Operation[] getOperations() {
    return operations.values().toArray(new P4Operation[operations.size()]);
  }

  /** The operation with this class, name and module, added under the given ID if it is new. */
  public P4Operation addOperation(int id, String className, String operationName, String moduleName) {
    P4Operation op = new P4Operation(this, id, className, operationName, moduleName);
    P4Operation known = operationsByKey.get(op.key());
    if (known != null) {
      return known;
    }
    operations.put(id, op);
    operationsByKey.put(op.key(), op);
    return op;
  }

  /** This snapshot's operation for one of another snapshot, keeping its ID where it is free. */
  private P4Operation importOperation(P4Operation op) {
    int id = op.getID();
    if (!operationsByKey.containsKey(op.key()) && operations.containsKey(id)) {
      id = 1 + operations.keySet().stream().mapToInt(Integer::intValue).max().getAsInt();
    }
    return addOperation(id, op.getClassName(), op.getOperationName(), op.getModuleName());
  }

  /** The root calls of the call tree. */
  public P4Call[] getRoots() {
    return roots.toArray(new P4Call[roots.size()]);
  }

  /** Adds a call under parent, or a root call when parent is null. */
  public P4Call addCall(P4Call parent, P4Operation op, int loaderID, int invocationCount,
      long localTime, long accumulatedTime) {
    P4Call call = new P4Call(parent, op, loaderID, invocationCount, localTime, accumulatedTime);
    (parent == null ? roots : parent.children).add(call);
    return call;
  }

  public P4Peak[] getPeaks() {
    return peaks.toArray(new P4Peak[peaks.size()]);
  }

  /** Adds an invocation inside parent, or a spike when parent is null. */
  public P4Peak addPeak(P4Peak parent, P4Operation op, int loaderID, long startTime,
      int invocationCount, long localTime, long accumulatedTime, Map<String, String> extraInfo) {
    P4Peak peak = new P4Peak(op, loaderID, startTime, invocationCount, localTime, accumulatedTime,
        extraInfo);
    if (parent != null) {
      parent.children.add(peak);
    } else {
      peaks.add(peak);
      peakKeys.add(peak.key());
    }
    return peak;
  }

  private void copyPeak(P4Peak parent, P4Peak peak) {
    P4Peak copy = addPeak(parent, importOperation(peak.getOperation()), peak.getLoaderID(),
        peak.getStartTime(), peak.getInvocationCount(), peak.getLocalTime(),
        peak.getAccumulatedTime(), peak.getExtraInfo());
    for (P4Peak inner : peak.children) {
      copyPeak(copy, inner);
    }
  }

  /** Takes in the given spikes that this snapshot does not hold yet. */
  public void addPeaks(P4Peak[] others) {
    for (P4Peak peak : others) {
      if (!peakKeys.contains(peak.key())) {
        copyPeak(null, peak);
      }
    }
  }

  /** The IDs (Integer) of the class loaders of all calls and spikes. */
  public Set<Integer> getLoaderIDs() {
    Set<Integer> ids = new HashSet<Integer>();
    collectLoaderIDs(roots, ids);
    for (P4Peak peak : peaks) {
      ids.add(peak.getLoaderID());
    }
    return ids;
  }

  private static void collectLoaderIDs(List<P4Call> calls, Set<Integer> ids) {
    for (P4Call call : calls) {
      ids.add(call.getLoaderID());
      collectLoaderIDs(call.children, ids);
    }
  }

  /**
   * The profile of what happened between earlier and this snapshot: per call path the counts and
   * times of this one less those of earlier, and the spikes that this one holds and earlier does
   * not. With prune, call paths with nothing left are dropped.
   */
  public P4Snapshot subtract(P4Snapshot earlier, boolean prune) {
    P4Snapshot diff = new P4Snapshot(origin, snapTime, snapTime - earlier.snapTime);
    diff.subtractCalls(null, roots, earlier.roots, prune);
    for (P4Peak peak : peaks) {
      if (!earlier.peakKeys.contains(peak.key())) {
        diff.copyPeak(null, peak);
      }
    }
    return diff;
  }

  private void subtractCalls(P4Call parent, List<P4Call> calls, List<P4Call> earlier, boolean prune) {
    Map<String, P4Call> earlierByKey = new HashMap<String, P4Call>();
    for (P4Call call : earlier) {
      earlierByKey.put(call.key(), call);
    }
    List<P4Call> siblings = parent == null ? roots : parent.children;
    for (P4Call call : calls) {
      P4Call old = earlierByKey.get(call.key());
      int count = call.getInvocationCount() - (old == null ? 0 : old.getInvocationCount());
      long local = call.getLocalTime() - (old == null ? 0 : old.getLocalTime());
      long total = call.getAccumulatedTime() - (old == null ? 0 : old.getAccumulatedTime());
      P4Call diff = addCall(parent, importOperation(call.getOperation()), call.getLoaderID(), count,
          local, total);
      subtractCalls(diff, call.children, old == null ? new ArrayList<P4Call>() : old.children, prune);
      if (prune && count == 0 && local == 0 && total == 0 && diff.children.isEmpty()) {
        siblings.remove(siblings.size() - 1);
      }
    }
  }

  /** A file name for saving: the origin and the snap time, ending in .p4, or .p4z when compressed. */
  public String getSaveName(boolean compress) {
    String name = origin == null ? "profile" : origin.replaceAll("[^A-Za-z0-9_.-]+", "_");
    return name + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(snapTime))
        + (compress ? ".p4z" : ".p4");
  }

  public void writeXML(OutputStream out) throws IOException {
    Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<p4snapshot");
    attribute(w, "origin", origin);
    attribute(w, "snapTime", "" + snapTime);
    attribute(w, "timeSpan", "" + timeSpan);
    w.write(">\n");
    for (P4Operation op : operations.values()) {
      w.write("<operation");
      attribute(w, "id", "" + op.getID());
      attribute(w, "class", op.getClassName());
      attribute(w, "name", op.getOperationName());
      attribute(w, "module", op.getModuleName());
      w.write("/>\n");
    }
    writeCalls(w, roots);
    writePeaks(w, peaks);
    w.write("</p4snapshot>\n");
    w.flush();
  }

  private static void writeCalls(Writer w, List<P4Call> calls) throws IOException {
    for (P4Call call : calls) {
      w.write("<call");
      times(w, call.getOperation(), call.getLoaderID(), call.getInvocationCount(),
          call.getLocalTime(), call.getAccumulatedTime());
      writeCalls(w, call.children);
      w.write("</call>\n");
    }
  }

  private static void writePeaks(Writer w, List<P4Peak> peaks) throws IOException {
    for (P4Peak peak : peaks) {
      w.write("<peak");
      attribute(w, "start", "" + peak.getStartTime());
      times(w, peak.getOperation(), peak.getLoaderID(), peak.getInvocationCount(),
          peak.getLocalTime(), peak.getAccumulatedTime());
      if (peak.getExtraInfo() != null) {
        for (Map.Entry<String, String> info : peak.getExtraInfo().entrySet()) {
          w.write("<info");
          attribute(w, "key", info.getKey());
          attribute(w, "value", info.getValue());
          w.write("/>\n");
        }
      }
      writePeaks(w, peak.children);
      w.write("</peak>\n");
    }
  }

  /** The attributes that calls and peaks share, closing the start tag. */
  private static void times(Writer w, P4Operation op, int loaderID, int count, long self,
      long total) throws IOException {
    attribute(w, "op", "" + op.getID());
    attribute(w, "loader", "" + loaderID);
    attribute(w, "count", "" + count);
    attribute(w, "self", "" + self);
    attribute(w, "total", "" + total);
    w.write(">\n");
  }

  private static void attribute(Writer w, String name, String value) throws IOException {
    if (value == null) {
      return;
    }
    w.write(" " + name + "=\"");
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': w.write("&amp;"); break;
        case '<': w.write("&lt;"); break;
        case '"': w.write("&quot;"); break;
        default: w.write(c < ' ' ? "&#" + (int) c + ";" : "" + c);
      }
    }
    w.write('"');
  }

  /** Reads a snapshot that writeXML wrote into this (new) snapshot. */
  public void readXML(InputStream in) throws IOException {
    Element top;
    try {
      top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException("Not a P4 snapshot: " + e.getMessage(), e);
    }
    origin = top.hasAttribute("origin") ? top.getAttribute("origin") : null;
    snapTime = Long.parseLong(top.getAttribute("snapTime"));
    timeSpan = Long.parseLong(top.getAttribute("timeSpan"));
    for (Element e : elements(top, "operation")) {
      addOperation(Integer.parseInt(e.getAttribute("id")), e.getAttribute("class"),
          e.getAttribute("name"), e.hasAttribute("module") ? e.getAttribute("module") : null);
    }
    readCalls(top, null);
    readPeaks(top, null);
  }

  private void readCalls(Element parent, P4Call parentCall) {
    for (Element e : elements(parent, "call")) {
      P4Call call = addCall(parentCall, operations.get(Integer.parseInt(e.getAttribute("op"))),
          Integer.parseInt(e.getAttribute("loader")), Integer.parseInt(e.getAttribute("count")),
          Long.parseLong(e.getAttribute("self")), Long.parseLong(e.getAttribute("total")));
      readCalls(e, call);
    }
  }

  private void readPeaks(Element parent, P4Peak parentPeak) {
    for (Element e : elements(parent, "peak")) {
      Map<String, String> info = null;
      for (Element i : elements(e, "info")) {
        if (info == null) {
          info = new LinkedHashMap<String, String>();
        }
        info.put(i.getAttribute("key"), i.getAttribute("value"));
      }
      P4Peak peak = addPeak(parentPeak, operations.get(Integer.parseInt(e.getAttribute("op"))),
          Integer.parseInt(e.getAttribute("loader")), Long.parseLong(e.getAttribute("start")),
          Integer.parseInt(e.getAttribute("count")), Long.parseLong(e.getAttribute("self")),
          Long.parseLong(e.getAttribute("total")), info);
      readPeaks(e, peak);
    }
  }

  private static List<Element> elements(Element parent, String name) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getNodeName())) {
        result.add((Element) n);
      }
    }
    return result;
  }
}
