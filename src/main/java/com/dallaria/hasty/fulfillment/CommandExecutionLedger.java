package com.dallaria.hasty.fulfillment;

import java.util.LinkedHashSet;
import java.util.Set;

/** Records which snapshot commands have already succeeded, so they are not run twice. */
final class CommandExecutionLedger {
    private final Set<String> succeeded;

    CommandExecutionLedger(Set<String> succeeded) {
        // A non-null set is kept by reference, so record() also changes the caller's set.
        this.succeeded = succeeded == null ? new LinkedHashSet<>() : succeeded;
    }

    boolean succeeded(String snapshotId, int position) {
        return succeeded.contains(key(snapshotId, position));
    }

    void record(String snapshotId, int position) {
        succeeded.add(key(snapshotId, position));
        // Bound the ledger size by evicting the oldest entries
        while (succeeded.size() > 10_000) succeeded.remove(succeeded.iterator().next());
    }

    Set<String> values() {
        return succeeded;
    }

    private String key(String snapshotId, int position) {
        // Snapshot "s1" at position 3 gives the key "s1:3".
        return snapshotId + ":" + position;
    }
}
