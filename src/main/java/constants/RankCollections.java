package constants;

/**
 * Ranks over the DNA score range 0-100, each starting at its lower bound.
 */
public enum RankCollections {

    BRONZE(0),
    SILVER(20),
    GOLD(40),
    PLATINUM(60),
    DIAMOND(80);

    private final long lowerBound;

    RankCollections(long lowerBound) {
        this.lowerBound = lowerBound;
    }

    /**
     * @return the highest rank whose lower bound the score reaches
     */
    public static RankCollections getRankByScore(long score) {
        RankCollections result = BRONZE;
        for (RankCollections eachRank : values()) {
            if (score >= eachRank.lowerBound) {
                result = eachRank;
            }
        }
        return result;
    }
}
