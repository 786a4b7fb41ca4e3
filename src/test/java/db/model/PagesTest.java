/*
 * Checks that paged queries on friends, profile snapshots and events resume after a given start
 * item and respect their limits. It reuses the data builders from the other entity tests under its
 * own account id.
 */
package db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import example.Example;

import identity.Token;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PagesTest {

    private static final Token token = new Token("pages-test");

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    private static List<String> friendIds(List<DnaFriendsEntity> friends) {
        return friends.stream().map(DnaFriendsEntity::getFriendId).collect(Collectors.toList());
    }

    @Test
    void pagesStartAfterTheGivenItem() throws InterruptedException {
        // friends a (10), b (30), c (20)
        DnaFriendsEntity.saveList(FriendsTest.dnaFriends("paged-dna"), token);
        // Starting after friend-a with limit 1 gives only friend-b, and a null start begins at the
        // lowest id.
        assertEquals(List.of("friend-b"), friendIds(DnaFriendsEntity.findAllFriendsSortedByFriendId("paged-dna", "friend-a", 1, token)));
        assertEquals(List.of("friend-a", "friend-b"), friendIds(DnaFriendsEntity.findAllFriendsSortedByFriendId("paged-dna", null, 2, token)));
        // With 20 and the other arguments null, only friends scored 20 or below come back, highest
        // first. The second call resumes after friend-b at score 30 and, with a limit of 1,
        // returns friend-c.
        assertEquals(List.of("friend-c", "friend-a"), friendIds(DnaFriendsEntity
                .findAllFriendsSortedByFriendScoresInDescOrder("paged-dna", 20L, null, null, null, token)));
        assertEquals(List.of("friend-c"), friendIds(DnaFriendsEntity
                .findAllFriendsSortedByFriendScoresInDescOrder("paged-dna", 30L, "friend-b", 30L, 1, token)));

        List<DnaUserProfileHistoryEntity> history = DnaUserProfileHistoryEntityTest.snapshots("paged-dna", 10, 30, 20);
        DnaUserProfileHistoryEntity.saveList(history, token);
        // The start point is the snapshot scored 30, given by its time and its score. The next
        // lower score, 20, follows it, and with no limit the page goes on to 10.
        List<DnaUserProfileHistoryEntity> page = DnaUserProfileHistoryEntity.findAllDnaUserProfileHistorySortedByScoresInDescOrder(
                "paged-dna", history.get(1).getSnapshotDateTime(), 30L, 1, token);
        assertEquals(List.of(20L), page.stream().map(DnaUserProfileHistoryEntity::getScores).collect(Collectors.toList()));
        assertEquals(List.of(20L, 10L), DnaUserProfileHistoryEntity.findAllDnaUserProfileHistorySortedByScoresInDescOrder(
                "paged-dna", history.get(1).getSnapshotDateTime(), 30L, null, token)
                .stream().map(DnaUserProfileHistoryEntity::getScores).collect(Collectors.toList()));

        // events 1, 2, 10
        StandartEventEntity.saveList(StandartEventEntityTest.events("paged-dna"), token);
        // Starting after index 10 skips that event and gives 2 then 1. A null start with limit 1
        // returns only the highest index.
        assertEquals(List.of(2L, 1L), StandartEventEntityTest.indexes(
                StandartEventEntity.findAllEventsSortedByIndexInDescOrder("paged-dna", 10L, 5, token)));
        assertEquals(List.of(10L), StandartEventEntityTest.indexes(
                StandartEventEntity.findAllEventsSortedByIndexInDescOrder("paged-dna", null, 1, token)));
    }
}
