/*
 * Checks snapshot arithmetic on two snapshots read from classpath resources: subtracting one from
 * the other, and merging one's peaks into the other. describe renders a call as "name
 * count/self/inclusive", so one string compares all three figures.
 */
package com.obnefen.p4.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

public class SnapshotModelTest {

  static P4Snapshot read(String name) throws IOException {
    P4Snapshot snapshot = new P4Snapshot();
    snapshot.readXML(SnapshotModelTest.class.getResourceAsStream("/com/obnefen/p4/" + name));
    return snapshot;
  }

  static String describe(P4Call call) {
    return call.getOperation().getShortName() + " " + call.getInvocationCount() + "/"
        + call.getLocalTime() + "/" + call.getAccumulatedTime();
  }

  @Test
  public void subtractGivesTheCountsTimesAndSpikesOfTheInterval() throws IOException {
    P4Snapshot diff = read("later.p4").subtract(read("earlier.p4"), true);

    assertEquals(1700000100000L, diff.getSnapTime());
    assertEquals(40000, diff.getTimeSpan());
    // The Main.main path did not change, so it is dropped.
    P4Call[] roots = diff.getRoots();
    assertEquals(1, roots.length);
    assertEquals("Thread.run 0/0/400", describe(roots[0]));
    P4Call handle = roots[0].getChildren()[0];
    // Inclusive 400 is self 60 plus the children's 200 and 140; Cache.get's 140 is likewise 90
    // plus 50.
    assertEquals("Server.handle 3/60/400", describe(handle));
    assertEquals("Db.query 1/200/200", describe(handle.getChildren()[0]));
    P4Call cache = handle.getChildren()[1];
    assertEquals("Cache.get 2/90/140", describe(cache));
    // A path that is new in the interval keeps all of its counts.
    assertEquals("Db.query 1/50/50", describe(cache.getChildren()[0]));
    // The total equals the inclusive time of the single remaining root.
    assertEquals(400, diff.getTotalTime());

    P4Peak[] peaks = diff.getPeaks();
    assertEquals(2, peaks.length);
    assertEquals(1700000070000L, peaks[0].getStartTime());
    assertEquals(1700000080000L, peaks[1].getStartTime());
    assertSame(diff, peaks[0].getOperation().getSnapshot());
    // The first peak's operation lists only that peak as its spike.
    assertArrayEquals(new P4Peak[] {peaks[0]}, peaks[0].getOperation().getSpikes());
  }

  @Test
  public void addPeaksTakesInOnlyNewSpikesAsItsOwn() throws IOException {
    P4Snapshot earlier = read("earlier.p4");
    P4Snapshot later = read("later.p4");
    earlier.addPeaks(later.getPeaks());
    // The second addPeaks passes the same peaks again and must add nothing, so the count stays at
    // what the first call left.
    earlier.addPeaks(later.getPeaks());

    assertEquals(3, earlier.getPeaks().length);
    P4Peak[] spikes = earlier.getPeaks()[1].getOperation().getSpikes();
    assertEquals(2, spikes.length);
    // Merged spikes take the snapshot they were added to as their own.
    assertSame(earlier, spikes[0].getOperation().getSnapshot());
    // Ascending by accumulated time, whatever order they came in.
    assertEquals(150, spikes[0].getAccumulatedTime());
    assertEquals(250, spikes[1].getAccumulatedTime());
    assertEquals(1, spikes[0].getChildren().length);
  }
}
