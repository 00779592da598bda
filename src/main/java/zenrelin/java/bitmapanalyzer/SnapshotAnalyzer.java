/*
 * Analyzer contract: filterKey names the target class; onProcess consumes a parsed snapshot.
 */
package zenrelin.java.bitmapanalyzer;

import com.squareup.haha.perflib.Snapshot;

public interface SnapshotAnalyzer {
    String filterKey();
    void onProcess(Snapshot snapshot);
}
