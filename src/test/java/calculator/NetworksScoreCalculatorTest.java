/*
 * Checks NetworksScoreCalculator against its formula for Facebook and Vkontakte. Each of six
 * profile counts goes through a log-normal cumulative distribution built from the formula
 * arguments. The results are weighted into a breadth, an activity and an authority sub score.
 * These are weighted again into an influence of at most 100. One test checks only the range; the
 * other recomputes every stored part from the same arguments.
 */
package calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import db.model.base.BaseInfluence;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;

import org.apache.commons.math3.distribution.LogNormalDistribution;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

class NetworksScoreCalculatorTest {

    private static final double DELTA = 1e-9;

    /**
     * The log-normal's underlying normal has mean log(mean) and standard deviation
     * log(standartDeviation). cumulativeProbability(count) is the share of the distribution at or
     * below count, a value from 0 to 1.
     */
    private static double cdf(double mean, double standartDeviation, double count) {
        return new LogNormalDistribution(Math.log(mean), Math.log(standartDeviation)).cumulativeProbability(count);
    }

    /** Checks each part of the influence against the formula, from the counts actually used. */
    private static void assertInfluence(BaseInfluence influence, double[] counts, double[] means, double[] deviations,
                                        double[] kf) {
        // Index order in every array is friends, subscribers, posts, others' comments on the
        // user's posts, others' likes on the user's posts, and others' likes on the user's
        // comments.
        double[] p = new double[6];
        for (int i = 0; i < 6; i++) {
            p[i] = cdf(means[i], deviations[i], counts[i]);
        }
        // Breadth uses kf[0] and kf[1] on friends and subscribers. The posts probability p[2] is
        // the activity sub score by itself. Authority uses kf[2] to kf[4] on the last three
        // probabilities.
        double breadth = kf[0] * p[0] + kf[1] * p[1];
        double authority = kf[2] * p[3] + kf[3] * p[4] + kf[4] * p[5];
        assertEquals(p[0], influence.getFriendsCumulativeProbability(), DELTA);
        assertEquals(p[1], influence.getSubscribersCumulativeProbability(), DELTA);
        assertEquals(breadth, influence.getBreadthSubScore(), DELTA);
        assertEquals(p[2], influence.getActivitySubScore(), DELTA);
        assertEquals(p[3], influence.getOthersCommentOnUserPostCumulativeProbability(), DELTA);
        assertEquals(p[4], influence.getOthersLikesOnUserPostCumulativeProbability(), DELTA);
        assertEquals(p[5], influence.getOthersLikesOnUserCommentCumulativeProbability(), DELTA);
        assertEquals(authority, influence.getAuthoritySubScore(), DELTA);
        // The three sub scores are scaled by 100 and weighted by kf[5] to kf[7]. With the weights
        // used below, breadth weights sum to 1, authority weights sum to 1 and 0.25 + 0.35 + 0.4 =
        // 1, so the influence cannot exceed 100.
        assertEquals(kf[5] * breadth * 100 + kf[6] * p[2] * 100 + kf[7] * authority * 100, influence.getDnaInfluence(), DELTA);
    }

    @Test
    void influencesAreBetween0And100() {
        // Realistic counts with the default arguments must give influences strictly between 0 and
        // 100. The returned entities keep the account id they were given.
        FacebookInfluenceEntity fb = NetworksScoreCalculator.calculateFbInfluence(
                new FacebookProfileMetaInfo("fb-1", 180, 3, 25, 10, 60, 1, LocalDateTime.now()), FacebookFormulaArgumentsEntity.defaultArgs());
        VkontakteInfluenceEntity vk = NetworksScoreCalculator.calculateVkInfluence(
                new VkontakteProfileMetaInfo("vk-1", 250, 40, 120, 35, 300, 8, LocalDateTime.now()), VkontakteFormulaArgumentsEntity.defaultArgs());
        assertEquals("fb-1", fb.getAccountId());
        assertEquals("vk-1", vk.getAccountId());
        assertTrue(fb.getDnaInfluence() > 0 && fb.getDnaInfluence() < 100);
        // The vk profile has larger counts than the fb one in every field, and with its defaults
        // it must score higher.
        assertTrue(vk.getDnaInfluence() > fb.getDnaInfluence() && vk.getDnaInfluence() < 100);
    }

    @Test
    void influenceIsTheWeightedSumOfTheDistributionsAndZeroCountsAreReplaced() {
        // distinct weights, so that a weight applied to the wrong part shows
        FacebookFormulaArgumentsEntity fbArgs = new FacebookFormulaArgumentsEntity(
                FacebookFormulaArgumentsEntity.defaultArgs(), 0.6, 0.4, 0.5, 0.3, 0.2, 0.25, 0.35, 0.4);
        // The same eight weights are given again as kf below, so a weight that reaches the wrong
        // part breaks the assertions. All six counts are zero, so the expected counts are the
        // InsteadZero values of the arguments, not zeros.
        FacebookInfluenceEntity fb = NetworksScoreCalculator.calculateFbInfluence(
                new FacebookProfileMetaInfo("fb-1", 0, 0, 0, 0, 0, 0, LocalDateTime.now()), fbArgs);
        assertInfluence(fb,
                new double[] {fbArgs.getFriendsInsteadZero(), fbArgs.getSubscribersInsteadZero(), fbArgs.getPostsInsteadZero(),
                        fbArgs.getOtherCommentsUserPostsInsteadZero(), fbArgs.getOtherLikesUserPostsInsteadZero(),
                        fbArgs.getOtherLikesUsersCommentsInsteadZero()},
                new double[] {fbArgs.getFriendsMean(), fbArgs.getSubscribersMean(), fbArgs.getPostsMean(),
                        fbArgs.getOtherCommentsOnUserPostMean(), fbArgs.getOtherLikesOnUserPostMean(), fbArgs.getOtherLikesOnUserCommentsMean()},
                new double[] {fbArgs.getFriendsStandartDeviation(), fbArgs.getSubscribersStandartDeviation(), fbArgs.getPostsStandartDeviation(),
                        fbArgs.getOtherCommentsOnUserPostStandartDeviation(), fbArgs.getOtherLikesOnUserPostStandartDeviation(),
                        fbArgs.getOtherLikesOnUserCommentsStandartDeviation()},
                new double[] {0.6, 0.4, 0.5, 0.3, 0.2, 0.25, 0.35, 0.4});

        VkontakteFormulaArgumentsEntity vkArgs = new VkontakteFormulaArgumentsEntity(
                VkontakteFormulaArgumentsEntity.defaultArgs(), 0.6, 0.4, 0.5, 0.3, 0.2, 0.25, 0.35, 0.4);
        VkontakteInfluenceEntity vk = NetworksScoreCalculator.calculateVkInfluence(
                new VkontakteProfileMetaInfo("vk-1", 250, 40, 120, 35, 300, 8, LocalDateTime.now()), vkArgs);
        // No vk count is zero, so the profile's own numbers are the expected counts.
        assertInfluence(vk, new double[] {250, 40, 120, 35, 300, 8},
                new double[] {vkArgs.getFriendsMean(), vkArgs.getSubscribersMean(), vkArgs.getPostsMean(),
                        vkArgs.getOtherCommentsOnUserPostMean(), vkArgs.getOtherLikesOnUserPostMean(), vkArgs.getOtherLikesOnUserCommentsMean()},
                new double[] {vkArgs.getFriendsStandartDeviation(), vkArgs.getSubscribersStandartDeviation(), vkArgs.getPostsStandartDeviation(),
                        vkArgs.getOtherCommentsOnUserPostStandartDeviation(), vkArgs.getOtherLikesOnUserPostStandartDeviation(),
                        vkArgs.getOtherLikesOnUserCommentsStandartDeviation()},
                new double[] {0.6, 0.4, 0.5, 0.3, 0.2, 0.25, 0.35, 0.4});
    }
}
