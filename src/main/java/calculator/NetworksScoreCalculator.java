/*
 * Turns one profile's raw counts from Facebook or Vkontakte into an influence score, using
 * per-network formula arguments for means, spreads, fallback values and weights. Each count is
 * placed on a log-normal curve, and its cumulative probability, a value from 0 to 1, says how far
 * up that curve the profile sits. These probabilities are weighted into Breadth, Activity and
 * Authority sub-scores, which are scaled by 100 and weighted again into dnaInfluence. Both methods
 * are static, build fresh distributions on each call and share only the logger, so calls need no
 * order. The returned entities feed DnaScoreCalculator, which reads their dnaInfluence.
 */
package calculator;

import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;

import org.apache.commons.math3.distribution.LogNormalDistribution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state; the Facebook and Vkontakte methods run the same steps and differ only in the
 * metadata, argument and result types they use.
 */
public class NetworksScoreCalculator {
	
   private static final Logger logger = LoggerFactory.getLogger(NetworksScoreCalculator.class);	
	
	/*
	Facebook scoring formulas. Contains subformulas that calculates different aspects of users Breadth, Activity and Authority.
	1. Subscribers and Friends for Breadth
	2. Activity based on Posts
	3. Authority is calculated from Likes of posts, Comments on post and Likes on comments
	*/
	
	public static FacebookInfluenceEntity calculateFbInfluence(FacebookProfileMetaInfo metaInfo,
			FacebookFormulaArgumentsEntity formulaArguments) {
		
		logger.debug("calculateFbInfluence : start");
		
		// Breadth = kfFriends * Friends + kfSubscribers * Subscribers
		
		final double numberOfFriends = (metaInfo.getNumberOfFriends() < 1) ? formulaArguments.getFriendsInsteadZero() : metaInfo.getNumberOfFriends();
		// Commons Math takes the scale and shape of the underlying normal, so the log of the
		// configured mean becomes the median: a friend count equal to getFriendsMean() yields a
		// cumulative probability of exactly 0.5. The shape is the log of the configured deviation,
		// and a deviation from 0 up to 1 gives a shape of zero or less, which the library rejects
		// by throwing.
		final LogNormalDistribution friendLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getFriendsMean()), Math.log(formulaArguments.getFriendsStandartDeviation()));
	
        logger.debug("calculateFbInfluence : " + "numberOfFriends : " + numberOfFriends);
        
        // As with friends just above, a subscriber count under 1 is swapped for the configured
        // fallback, since the cumulative probability at 0 or below is 0 and would drop this term
        // entirely.
        final double numberOfSubscribers = (metaInfo.getNumberOfSubscribers() < 1) ? formulaArguments.getSubscribersInsteadZero() : metaInfo.getNumberOfSubscribers();
        final LogNormalDistribution subscribersLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getSubscribersMean()), Math.log(formulaArguments.getSubscribersStandartDeviation()));

        logger.debug("calculateFbInfluence : " + "numberOfSubscribers : " + numberOfSubscribers);
        
        final double friendsCumulativeProbability = friendLogNormalDistribution.cumulativeProbability(numberOfFriends);
        final double subscribersCumulativeProbability = subscribersLogNormalDistribution.cumulativeProbability(numberOfSubscribers);
        // Breadth is a weighted mix of two probabilities; with weights 0.5 and 0.5, a friends
        // probability of 0.5 and a subscribers probability of 0.8 give 0.25 + 0.4 = 0.65, and it
        // stays within 0 to 1 only while the two weights are non-negative and sum to at most 1.
        final double breadthSubScore = (formulaArguments.getKfBreadthSubScoreFriends() * friendsCumulativeProbability) + (formulaArguments.getKfBreadthSubScoreSubscribers() * subscribersCumulativeProbability);        
        
        logger.debug("calculateFbInfluence : " + "friendsCumulativeProbability : " + friendsCumulativeProbability);
        
        logger.debug("calculateFbInfluence : " + "subscribersCumulativeProbability : " + subscribersCumulativeProbability);
        
        logger.debug("calculateFbInfluence : " + "breadthSubScore : " + breadthSubScore);
        
        // Activity from the number of posts
        
		final double numberOfPost = (metaInfo.getNumberOfPost() < 1) ? formulaArguments.getPostsInsteadZero() : metaInfo.getNumberOfPost();

        logger.debug("calculateFbInfluence : " + "numberOfPost : " + numberOfPost);
        
        // Built the same way as the breadth curves, so a post count equal to getPostsMean() scores
        // 0.5; counts under 1 were already replaced by getPostsInsteadZero().
        final LogNormalDistribution numberOfPostLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getPostsMean()), Math.log(formulaArguments.getPostsStandartDeviation()));

        // Activity rests on this single probability with no weight of its own, so it always lies
        // in 0 to 1.
        final double activitySubScore = numberOfPostLogNormalDistribution.cumulativeProbability(numberOfPost);
        
        logger.debug("calculateFbInfluence : " + "activityScore : " + activitySubScore);
        
        // Authority = weighted sum of (OthersCommentOnUserPost), (OthersLikesOnUserPost) and (OthersLikesOnUserComment)
                
		final double othersCommentOnUserPost = (metaInfo.getOthersCommentOnUserPost() < 1) ? formulaArguments.getOtherCommentsUserPostsInsteadZero() : metaInfo.getOthersCommentOnUserPost(); 
        // Like the comment count above, likes on posts and likes on comments under 1 fall back to
        // their configured values, so a profile with no reactions still gets a baseline on those
        // terms instead of 0.
        final double othersLikesOnUserPost = (metaInfo.getOthersLikesOnUserPost() < 1) ? formulaArguments.getOtherLikesUserPostsInsteadZero() : metaInfo.getOthersLikesOnUserPost();
        final double othersLikesOnUserComment = (metaInfo.getOthersLikesOnUserComment() < 1) ? formulaArguments.getOtherLikesUsersCommentsInsteadZero() : metaInfo.getOthersLikesOnUserComment();

        // One curve per authority signal, each with its own median and spread, so the three
        // signals are ranked independently before they are weighted.
        final LogNormalDistribution othersCommentOnUserPostLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getOtherCommentsOnUserPostMean()), Math.log(formulaArguments.getOtherCommentsOnUserPostStandartDeviation()));
        final LogNormalDistribution othersLikesOnUserPostLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getOtherLikesOnUserPostMean()), Math.log(formulaArguments.getOtherLikesOnUserPostStandartDeviation()));
        final LogNormalDistribution othersLikesOnUserCommentLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getOtherLikesOnUserCommentsMean()), Math.log(formulaArguments.getOtherLikesOnUserCommentsStandartDeviation()));

        logger.debug("calculateFbInfluence : " + "othersLikesOnUserPost : " + othersLikesOnUserPost);
        
        logger.debug("calculateFbInfluence : " + "othersCommentOnUserPost : " + othersCommentOnUserPost);
        
        logger.debug("calculateFbInfluence : " + "othersLikesOnUserComment : " + othersLikesOnUserComment);
        
		final double othersCommentOnUserPostCumulativeProbability = othersCommentOnUserPostLogNormalDistribution.cumulativeProbability(othersCommentOnUserPost);
        final double othersLikesOnUserPostCumulativeProbability = othersLikesOnUserPostLogNormalDistribution.cumulativeProbability(othersLikesOnUserPost);
        final double othersLikesOnUserCommentCumulativeProbability = othersLikesOnUserCommentLogNormalDistribution.cumulativeProbability(othersLikesOnUserComment);
        // Authority sums three weighted probabilities like breadth does, so its range depends on
        // the three getKfAuthoritySubScore weights; weights 0.4, 0.4 and 0.2 with probabilities
        // 0.5, 0.9 and 0.3 give 0.2 + 0.36 + 0.06 = 0.62.
        final double authoritySubScore = (formulaArguments.getKfAuthoritySubScoreOthersCommentOnUserPost() * othersCommentOnUserPostCumulativeProbability) + (formulaArguments.getKfAuthoritySubScoreOthersLikesOnUserPost() * othersLikesOnUserPostCumulativeProbability) + (formulaArguments.getKfAuthoritySubScoreOthersLikesOnUserComment() * othersLikesOnUserCommentCumulativeProbability);    
        
        logger.debug("calculateFbInfluence : " + "othersCommentOnUserPostCumulativeProbability : " + othersCommentOnUserPostCumulativeProbability);
        logger.debug("calculateFbInfluence : " + "othersLikesOnUserPostCumulativeProbability : " + othersLikesOnUserPostCumulativeProbability);
        logger.debug("calculateFbInfluence : " + "othersLikesOnUserCommentCumulativeProbability : " + othersLikesOnUserCommentCumulativeProbability);
        // In the dnaInfluence that follows, each sub-score is multiplied by 100 before the final
        // weighting, so final weights 0.3, 0.3 and 0.4 with sub-scores 0.65, 0.5 and 0.8 give 19.5
        // + 15 + 32 = 66.5, on the 0 to 100 scale that DnaScoreCalculator's RANGE works with.
        logger.debug("calculateFbInfluence : " + "authoritySubScore : " + authoritySubScore);
        
        // Influence = weighted sum of Breadth, Activity and Authority, each scaled to 100
        final double dnaInfluence = formulaArguments.getKfFinalBreadthSubScore() * (breadthSubScore * 100) + formulaArguments.getKfFinalActivitySubScore() * (activitySubScore * 100) + formulaArguments.getKfFinalAuthoritySubScore() * (authoritySubScore * 100);    
        logger.debug("calculateFbInfluence : " + "Calculate dnaInfluence using : 0.3 * (breadthSubScore * 100) + 0.3 * (activitySubScore * 100) + 0.4 * (authoritySubScore * 100)");
        logger.debug("calculateFbInfluence : " + "dnaInfluence : " + dnaInfluence);
        
		// The arguments are positional: account id, the two breadth probabilities, breadth,
		// activity, the three authority probabilities, authority, then dnaInfluence. Since the
		// values passed are all doubles, their types do not tell them apart, and the order must
		// follow the entity's constructor.
		return new FacebookInfluenceEntity(metaInfo.getAccountId(), friendsCumulativeProbability, subscribersCumulativeProbability, breadthSubScore, activitySubScore, othersCommentOnUserPostCumulativeProbability, othersLikesOnUserPostCumulativeProbability, othersLikesOnUserCommentCumulativeProbability, authoritySubScore, dnaInfluence);

    }
	
	/*
	 * Vkontakte scoring formulas. Contains subformulas that calculates different aspects of users Breadth, Activity and Authority.
	 *  1. Subscribers and Friends for Breadth
	 *  2. Activity based on Posts
	 *  3. Authority is calculated from Likes of posts, Comments on post and Likes on comments
	 */

	public static VkontakteInfluenceEntity calculateVkInfluence(VkontakteProfileMetaInfo metaInfo,
			VkontakteFormulaArgumentsEntity formulaArguments) {

		// Runs the same steps as the Facebook formula against Vkontakte metadata and its own
		// argument set, so the two networks can be tuned apart; a change to one method's steps is
		// not picked up by the other.
		logger.debug("calculateVkInfluence : start");
		
		// Breadth = kfFriends * Friends + kfSubscribers * Subscribers
		final double numberOfFriends = (metaInfo.getNumberOfFriends() < 1) ? formulaArguments.getFriendsInsteadZero() : metaInfo.getNumberOfFriends();
		// Friends are scored on a log-normal curve whose median is getFriendsMean(); a count under
		// 1 was already swapped for getFriendsInsteadZero(), so a profile with no friends gets the
		// configured baseline rather than a probability of 0.
		final LogNormalDistribution friendLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getFriendsMean()), Math.log(formulaArguments.getFriendsStandartDeviation()));
	
        logger.debug("calculateVkInfluence : " + "numberOfFriends : " + numberOfFriends);
        
        final double numberOfSubscribers = (metaInfo.getNumberOfSubscribers() < 1) ? formulaArguments.getSubscribersInsteadZero() : metaInfo.getNumberOfSubscribers();
        final LogNormalDistribution subscribersLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getSubscribersMean()), Math.log(formulaArguments.getSubscribersStandartDeviation()));

        logger.debug("calculateVkInfluence : " + "numberOfSubscribers : " + numberOfSubscribers);
        
        final double friendsCumulativeProbability = friendLogNormalDistribution.cumulativeProbability(numberOfFriends);
        // The subscribers curve uses its own mean and deviation, so the same count can rank
        // differently for friends and subscribers; 200 subscribers score exactly 0.5 when
        // getSubscribersMean() is 200.
        final double subscribersCumulativeProbability = subscribersLogNormalDistribution.cumulativeProbability(numberOfSubscribers);
        final double breadthSubScore = (formulaArguments.getKfBreadthSubScoreFriends() * friendsCumulativeProbability) + (formulaArguments.getKfBreadthSubScoreSubscribers() * subscribersCumulativeProbability);        
        
        logger.debug("calculateVkInfluence : " + "friendsCumulativeProbability : " + friendsCumulativeProbability);
        
        logger.debug("calculateVkInfluence : " + "subscribersCumulativeProbability : " + subscribersCumulativeProbability);
        
        logger.debug("calculateVkInfluence : " + "breadthSubScore : " + breadthSubScore);
        
        // Activity from the number of posts
        
		final double numberOfPost = (metaInfo.getNumberOfPost() < 1) ? formulaArguments.getPostsInsteadZero() : metaInfo.getNumberOfPost();

        logger.debug("calculateVkInfluence : " + "numberOfPost : " + numberOfPost);
        
        final LogNormalDistribution numberOfPostLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getPostsMean()), Math.log(formulaArguments.getPostsStandartDeviation()));

        // Activity is the raw posts probability, from 0 to 1, and gets its weight only in the
        // final sum.
        final double activitySubScore = numberOfPostLogNormalDistribution.cumulativeProbability(numberOfPost);
        
        logger.debug("calculateVkInfluence : " + "activityScore : " + activitySubScore);
        
        // Authority = weighted sum of (Comments on user posts), (Likes on user posts) and (Likes on user comments)
                
		final double othersCommentOnUserPost = (metaInfo.getOthersCommentOnUserPost() < 1) ? formulaArguments.getOtherCommentsUserPostsInsteadZero() : metaInfo.getOthersCommentOnUserPost(); 
        // Likes on posts and likes on comments get their fallbacks the same way as the comment
        // count; an account with 0 likes on its posts is scored as if it had
        // getOtherLikesUserPostsInsteadZero() likes.
        final double othersLikesOnUserPost = (metaInfo.getOthersLikesOnUserPost() < 1) ? formulaArguments.getOtherLikesUserPostsInsteadZero() : metaInfo.getOthersLikesOnUserPost();
        final double othersLikesOnUserComment = (metaInfo.getOthersLikesOnUserComment() < 1) ? formulaArguments.getOtherLikesUsersCommentsInsteadZero() : metaInfo.getOthersLikesOnUserComment();

        final LogNormalDistribution othersCommentOnUserPostLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getOtherCommentsOnUserPostMean()), Math.log(formulaArguments.getOtherCommentsOnUserPostStandartDeviation()));
        final LogNormalDistribution othersLikesOnUserPostLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getOtherLikesOnUserPostMean()), Math.log(formulaArguments.getOtherLikesOnUserPostStandartDeviation()));
        // A configured deviation from 0 up to 1 makes the shape zero or less, and building that
        // distribution throws, so the whole Vkontakte score fails rather than returning a partial
        // entity.
        final LogNormalDistribution othersLikesOnUserCommentLogNormalDistribution = new LogNormalDistribution(Math.log(formulaArguments.getOtherLikesOnUserCommentsMean()), Math.log(formulaArguments.getOtherLikesOnUserCommentsStandartDeviation()));

        logger.debug("calculateVkInfluence : " + "othersLikesOnUserPost : " + othersLikesOnUserPost);
        
        logger.debug("calculateVkInfluence : " + "othersCommentOnUserPost : " + othersCommentOnUserPost);
        
        logger.debug("calculateVkInfluence : " + "othersLikesOnUserComment : " + othersLikesOnUserComment);
        
		final double othersCommentOnUserPostCumulativeProbability = othersCommentOnUserPostLogNormalDistribution.cumulativeProbability(othersCommentOnUserPost);
        final double othersLikesOnUserPostCumulativeProbability = othersLikesOnUserPostLogNormalDistribution.cumulativeProbability(othersLikesOnUserPost);
        final double othersLikesOnUserCommentCumulativeProbability = othersLikesOnUserCommentLogNormalDistribution.cumulativeProbability(othersLikesOnUserComment);
        // The Vkontakte weights are read here, so they can differ from the Facebook ones while the
        // formula stays identical.
        final double authoritySubScore = (formulaArguments.getKfAuthoritySubScoreOthersCommentOnUserPost() * othersCommentOnUserPostCumulativeProbability) + (formulaArguments.getKfAuthoritySubScoreOthersLikesOnUserPost() * othersLikesOnUserPostCumulativeProbability) + (formulaArguments.getKfAuthoritySubScoreOthersLikesOnUserComment() * othersLikesOnUserCommentCumulativeProbability);    
        
        logger.debug("calculateVkInfluence : " + "othersCommentOnUserPostCumulativeProbability : " + othersCommentOnUserPostCumulativeProbability);
        logger.debug("calculateVkInfluence : " + "othersLikesOnUserPostCumulativeProbability : " + othersLikesOnUserPostCumulativeProbability);
        logger.debug("calculateVkInfluence : " + "othersLikesOnUserCommentCumulativeProbability : " + othersLikesOnUserCommentCumulativeProbability);
        logger.debug("calculateVkInfluence : " + "authoritySubScore : " + authoritySubScore);
        
        // Influence = DnaScore = weighted sum of Breadth, Activity and Authority, each scaled to 100
        final double dnaInfluence = (formulaArguments.getKfFinalBreadthSubScore() * (breadthSubScore * 100)) + (formulaArguments.getKfFinalActivitySubScore() * (activitySubScore * 100)) + (formulaArguments.getKfFinalAuthoritySubScore() * (authoritySubScore * 100));    
        logger.debug("calculateVkInfluence : " + "Calculate dnaInfluence using : 0.3 * (breadthSubScore * 100) + 0.3 * (activitySubScore * 100) + 0.4 * (authoritySubScore * 100)");
        // DnaScoreCalculator places this value first in its chain, so a Vkontakte score counts in
        // full while a Facebook score only fills the share of the 0 to 100 range it leaves:
        // Vkontakte 60 and Facebook 50 give 60 + 0.4 * 50 = 80.
        logger.debug("calculateVkInfluence : " + "dnaInfluence : " + dnaInfluence);
        
		// Uses the same positional order as the Facebook entity; the metadata's account id ties
		// the score back to the profile it came from.
		return new VkontakteInfluenceEntity(metaInfo.getAccountId(), friendsCumulativeProbability, subscribersCumulativeProbability, breadthSubScore, activitySubScore, othersCommentOnUserPostCumulativeProbability, othersLikesOnUserPostCumulativeProbability, othersLikesOnUserCommentCumulativeProbability, authoritySubScore, dnaInfluence);

    }
}
