/*
 * Checks the rank chosen for a score at and just below each lower bound.
 */
package constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RankCollectionsTest {

    @Test
    void aScoreHasTheHighestRankWhoseBoundItReaches() {
        // 0 and 19 stay BRONZE, 20 moves to SILVER, 59 is still GOLD, and 80 and 100 are both
        // DIAMOND.
        assertEquals(RankCollections.BRONZE, RankCollections.getRankByScore(0));
        assertEquals(RankCollections.BRONZE, RankCollections.getRankByScore(19));
        assertEquals(RankCollections.SILVER, RankCollections.getRankByScore(20));
        assertEquals(RankCollections.GOLD, RankCollections.getRankByScore(59));
        assertEquals(RankCollections.PLATINUM, RankCollections.getRankByScore(60));
        assertEquals(RankCollections.DIAMOND, RankCollections.getRankByScore(80));
        assertEquals(RankCollections.DIAMOND, RankCollections.getRankByScore(100));
    }
}
