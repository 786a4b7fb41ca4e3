/*
 * Checks TableSegmentLocker, which keeps one lock row per segment of a scanned table, keyed by
 * table name and segment number. Rows are created, locked, released, listed, found by a segmented
 * scan and deleted. A held lock cannot be taken twice, and an unheld one cannot be released.
 */
package db.dynamo.manage.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import example.Example;

import identity.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableSegmentLockerTest {

    private static final Token token = Token.backGroundAccessToke();

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    /**
     * Maps lockers to their segment numbers so lists compare as plain integers.
     */
    private static List<Integer> segments(List<TableSegmentLocker> lockers) {
        return lockers.stream().map(TableSegmentLocker::getSegment).collect(Collectors.toList());
    }

    @Test
    void segmentsAreCreatedLockedReleasedScannedAndDeleted() {
        for (int segment = 0; segment < 3; segment++) {
            // Each row records a total of 3 segments, which fetchById returns below.
            TableSegmentLocker.create("scanned.table", segment, 3, token);
        }
        assertTrue(TableSegmentLocker.lock("scanned.table", 1, token));
        TableSegmentLocker locked = TableSegmentLocker.fetchById("scanned.table", 1, token);
        assertTrue(locked.getLock());
        assertNotNull(locked.getLockTime());
        assertEquals(3, locked.getTotalSegment());
        assertTrue(TableSegmentLocker.release("scanned.table", 1, token));
        assertFalse(TableSegmentLocker.fetchById("scanned.table", 1, token).getLock());

        List<TableSegmentLocker> all = TableSegmentLocker.findAllTableSegmentLockerSortedBySegment("scanned.table", token);
        assertEquals(List.of(0, 1, 2), segments(all));

        String finalTableName = Dynamo.getFinalTableName(TableSegmentLocker.class);
        List<Integer> scanned = new ArrayList<>();
        // Reads the locker table with a parallel scan in two segments, following each segment's
        // pages until no last evaluated key is returned. Rows of other tables are skipped by their
        // ID.
        for (int segment = 0; segment < 2; segment++) {
            Map<String, AttributeValue> lastEvaluatedKey = null;
            do {
                Map<String, List<Map<String, AttributeValue>>> page = DynamoCommon.scanTableBySegments(finalTableName,
                        Lists.newArrayList("ID", TableSegmentLocker.RANGE_KEY_ATTR_NAME), 2, lastEvaluatedKey, segment, 2, token);
                for (Map<String, AttributeValue> eachItem : page.get("SCAN_RESULT_KEY")) {
                    if (eachItem.get("ID").getS().equals("scanned.table")) {
                        scanned.add(Integer.valueOf(eachItem.get(TableSegmentLocker.RANGE_KEY_ATTR_NAME).getN()));
                    }
                }
                List<Map<String, AttributeValue>> last = page.get("SCAN_LAST_EVALUATED_KEY");
                // An empty last-key list marks the final page of the segment.
                lastEvaluatedKey = last.isEmpty() ? null : last.get(0);
            } while (lastEvaluatedKey != null);
        }
        // Rows arrive in scan order across two segments, so the numbers are sorted before
        // comparing.
        scanned.sort(null);
        assertEquals(List.of(0, 1, 2), scanned);

        // fetchThemAll returns lockers of every table, hence containsAll rather than equality.
        assertTrue(segments(TableSegmentLocker.fetchThemAll(token)).containsAll(List.of(0, 1, 2)));
        TableSegmentLocker.deleteItems(all, token);
        assertTrue(TableSegmentLocker.findAllTableSegmentLockerSortedBySegment("scanned.table", token).isEmpty());
    }

    @Test
    void aLockedSegmentCannotBeLockedAgainNorAnUnlockedOneReleased() {
        TableSegmentLocker.create("contended.table", 0, 1, token);
        // Releasing a lock that was never taken reports false. A second lock on a held segment
        // also reports false and leaves the lock held.
        assertFalse(TableSegmentLocker.release("contended.table", 0, token));
        assertTrue(TableSegmentLocker.lock("contended.table", 0, token));
        assertFalse(TableSegmentLocker.lock("contended.table", 0, token));
        assertTrue(TableSegmentLocker.fetchById("contended.table", 0, token).getLock());
    }
}
