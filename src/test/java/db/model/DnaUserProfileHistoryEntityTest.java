/*
 * Saves three profile snapshots for one account, scored 10, 30 and 20, and checks each history
 * query against them: order by snapshot time, a time window, a descending walk from a given time,
 * and descending score order. A filtered full scan then supplies the items to delete, and an empty
 * re-query confirms the deletion.
 */
package db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Example;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DnaUserProfileHistoryEntityTest {

    private static final Token token = new Token("history-test");

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    /** Snapshots of the profile with the given scores, one millisecond or more apart, in that order. */
    static List<DnaUserProfileHistoryEntity> snapshots(String dnaId, long... scores) throws InterruptedException {
        List<DnaUserProfileHistoryEntity> result = new ArrayList<>();
        for (long eachScore : scores) {
            result.add(new DnaUserProfileHistoryEntity(new DnaUserProfileEntity(dnaId, "Anna", null, null, null, null,
                    eachScore, "fb-1", null, null, null, null, null, null, Collections.<String>emptySet(), null)));
            // The pause separates successive constructions in time, so the snapshot times that the
            // queries below order and filter by do not tie.
            Thread.sleep(3);
        }
        return result;
    }

    private static List<Long> scores(List<DnaUserProfileHistoryEntity> history) {
        return history.stream().map(DnaUserProfileHistoryEntity::getScores).collect(Collectors.toList());
    }

    @Test
    void historyIsSavedAndQueriedBySnapshotTimeAndByScores() throws InterruptedException {
        List<DnaUserProfileHistoryEntity> history = snapshots("history-dna", 10, 30, 20);
        DnaUserProfileHistoryEntity.saveList(history, token);
        // first and second are the times of the snapshots scored 10 and 30.
        LocalDateTime first = history.get(0).getSnapshotDateTime();
        LocalDateTime second = history.get(1).getSnapshotDateTime();

        List<DnaUserProfileHistoryEntity> all =
                DnaUserProfileHistoryEntity.findAllDnaUserProfileHistorySortedBySnapshotTime("history-dna", token);
        assertEquals(List.of(10L, 30L, 20L), scores(all));
        // Comparing toString checks that every printed field reads back as saved, not only the
        // score.
        assertEquals(history.get(2).toString(), all.get(2).toString());
        // Both bounds are inclusive: the window from the first to the second time yields 10 and
        // 30.
        assertEquals(List.of(10L, 30L), scores(DnaUserProfileHistoryEntity
                .findAllDnaUserProfileHistorySortedBySnapshotTimeBetweenTwoDates("history-dna", first, second, token)));
        // This walks back in time from the second snapshot with a limit of 5, giving 30 then 10,
        // so the later snapshot scored 20 is left out.
        assertEquals(List.of(30L, 10L), scores(DnaUserProfileHistoryEntity
                .findAllDnaUserProfileHistorySortedBySnapshotTimeStartedFromDateInDescOrder("history-dna", second, 5, token)));
        assertEquals(List.of(30L, 20L, 10L), scores(DnaUserProfileHistoryEntity
                .findAllDnaUserProfileHistorySortedByScoresInDescOrder("history-dna", token)));

        // The scan covers the whole table, so it is narrowed to this account before counting and
        // deleting.
        List<DnaUserProfileHistoryEntity> scanned = DnaUserProfileHistoryEntity.fetchThemAll(token).stream()
                .filter(h -> h.getAccountId().equals("history-dna")).collect(Collectors.toList());
        assertEquals(3, scanned.size());
        DnaUserProfileHistoryEntity.deleteItems(scanned, token);
        assertTrue(DnaUserProfileHistoryEntity.findAllDnaUserProfileHistorySortedBySnapshotTime("history-dna", token).isEmpty());
    }
}
