/*
 * Holds one account's set of numeric scores and probabilities and turns them into DynamoDB
 * attribute maps keyed by the string attribute "ID". keyMap gives just the key, while
 * toAttributeMap gives the key plus every score that is set, each stored as a number. Values are
 * fixed at construction and only read back through getters.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

public class BaseInfluence {

    /**
     * Attribute names used by toAttributeMap; items written with these names must be read back
     * with the same ones.
     */
    public static final String FRIENDS_CUMULATIVE_PROPABILITY_ATTR_NAME = "FRIENDS_PROB";
    public static final String SUBSCRIBERS_CUMULATIVE_PROPABILITY_ATTR_NAME = "SUB_PROB";
    public static final String BREADTH_SUB_SCORE_ATTR_NAME = "BREADTH_SUB_SCORE";
    public static final String ACTIVITY_SUB_SCORE_ATTR_NAME = "ACTIVITY_SUB_SCORE";
    public static final String OTHER_COMMENT_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME = "OT_COMM_ON_US_POST_PROB";
    public static final String OTHER_LIKES_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME = "OT_LIKES_ON_US_POST_PROB";
    public static final String OTHER_LIKES_ON_USER_COMMENTS_CUMULATIVE_PROPABILITY_ATTR_NAME = "OT_LIKES_ON_US_COMM_PROB";
    public static final String AUTHORITY_SUB_SCORE_ATTR_NAME = "AUTHORITY_SUB_SCORE";
    public static final String DNA_INFLUENCE_ATTR_NAME = "DNA_SCORES";

    /**
     * Becomes the "ID" key attribute in both keyMap and toAttributeMap.
     */
    private String accountId;
    private Double friendsCumulativeProbability;
    private Double subscribersCumulativeProbability;
    private Double breadthSubScore;
    private Double activitySubScore;
    private Double othersCommentOnUserPostCumulativeProbability;
    private Double othersLikesOnUserPostCumulativeProbability;
    private Double othersLikesOnUserCommentCumulativeProbability;
    private Double authoritySubScore;
    private Double dnaInfluence;

    /**
     * Builds only the key part of the item, for calls that need to locate it rather than write its
     * values.
     */
    public Map<String, AttributeValue> keyMap() {
        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(accountId));
        return keyMap;
    }
    
    /**
     * Always includes ID, then adds each score only when it is non-null, sent as a number through
     * Double.toString, so 0.25 is stored as "0.25". A null score produces no attribute at all
     * rather than an explicit null or zero.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();
        map.put("ID", new AttributeValue().withS(accountId));

        if(friendsCumulativeProbability!=null)
            map.put(FRIENDS_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue().withN(friendsCumulativeProbability.toString()));
        if(subscribersCumulativeProbability!=null)
            map.put(SUBSCRIBERS_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue().withN(subscribersCumulativeProbability.toString()));
        if(breadthSubScore!=null)
            map.put(BREADTH_SUB_SCORE_ATTR_NAME, new AttributeValue().withN(breadthSubScore.toString()));
        if(activitySubScore!=null)
            map.put(ACTIVITY_SUB_SCORE_ATTR_NAME, new AttributeValue().withN(activitySubScore.toString()));
        if(othersCommentOnUserPostCumulativeProbability!=null)
            map.put(OTHER_COMMENT_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue().withN(othersCommentOnUserPostCumulativeProbability.toString()));
        if(othersLikesOnUserPostCumulativeProbability!=null)
            map.put(OTHER_LIKES_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue().withN(othersLikesOnUserPostCumulativeProbability.toString()));
        if(othersLikesOnUserCommentCumulativeProbability!=null)
            map.put(OTHER_LIKES_ON_USER_COMMENTS_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue().withN(othersLikesOnUserCommentCumulativeProbability.toString()));
        if(authoritySubScore!=null)
            map.put(AUTHORITY_SUB_SCORE_ATTR_NAME, new AttributeValue().withN(authoritySubScore.toString()));
        if(dnaInfluence!=null)
            map.put(DNA_INFLUENCE_ATTR_NAME, new AttributeValue().withN(dnaInfluence.toString()));

        return map;
    }

    /**
     * Any score may be null; a null score is simply left out of the attribute map.
     */
    public BaseInfluence(String accountId,
                         Double friendsCumulativeProbability,
                         Double subscribersCumulativeProbability,
                         Double breadthSubScore,
                         Double activitySubScore,
                         Double othersCommentOnUserPostCumulativeProbability,
                         Double othersLikesOnUserPostCumulativeProbability,
                         Double othersLikesOnUserCommentCumulativeProbability,
                         Double authoritySubScore,
                         Double dnaInfluence) {
        this.accountId = accountId;
        this.friendsCumulativeProbability = friendsCumulativeProbability;
        this.subscribersCumulativeProbability = subscribersCumulativeProbability;
        this.breadthSubScore = breadthSubScore;
        this.activitySubScore = activitySubScore;
        this.othersCommentOnUserPostCumulativeProbability = othersCommentOnUserPostCumulativeProbability;
        this.othersLikesOnUserPostCumulativeProbability = othersLikesOnUserPostCumulativeProbability;
        this.othersLikesOnUserCommentCumulativeProbability = othersLikesOnUserCommentCumulativeProbability;
        this.authoritySubScore = authoritySubScore;
        this.dnaInfluence = dnaInfluence;
    }

    public String getAccountId() {
        return accountId;
    }

    public Double getFriendsCumulativeProbability() {
        return friendsCumulativeProbability;
    }

    public Double getSubscribersCumulativeProbability() {
        return subscribersCumulativeProbability;
    }

    public Double getBreadthSubScore() {
        return breadthSubScore;
    }

    public Double getActivitySubScore() {
        return activitySubScore;
    }

    public Double getOthersCommentOnUserPostCumulativeProbability() {
        return othersCommentOnUserPostCumulativeProbability;
    }

    public Double getOthersLikesOnUserPostCumulativeProbability() {
        return othersLikesOnUserPostCumulativeProbability;
    }

    public Double getOthersLikesOnUserCommentCumulativeProbability() {
        return othersLikesOnUserCommentCumulativeProbability;
    }

    public Double getDnaInfluence() {
        return dnaInfluence;
    }

    public Double getAuthoritySubScore() {
        return authoritySubScore;
    }
}
