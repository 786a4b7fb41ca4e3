/*
 * Holds one row of numeric parameters in a DynamoDB table and converts it to and from the SDK's
 * attribute maps. Each instance carries six mean and deviation pairs, six InsteadZero values,
 * eight kf values and an update timestamp. toAttributeMap writes the non-null ones under the short
 * attribute names declared below, and fromAttributeMap reads them back, filling a fixed default
 * for any that are absent. The static update, fetch and delete methods all address the same item,
 * whose key attribute ID always holds KEY, so every write replaces that one item. fetch is the
 * usual entry point: when it gets no item it first stores defaultArgs() through update and returns
 * that, so a read can cause a write.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The storage methods do not use this literal directly; each asks Dynamo.getFinalTableName for the
 * name to use with this class.
 */
@DynamoEntity(tableName = "vkontakte.formula.arguments")
public class VkontakteFormulaArgumentsEntity {

    /**
     * Used only for a debug line at the start of update, fetch and delete.
     */
    private static final Logger logger = LoggerFactory.getLogger(VkontakteFormulaArgumentsEntity.class);
    /**
     * This is the value of the key, not the key attribute's name: every map built here stores it
     * under the attribute named ID, and both constructors also assign it to id, so all instances
     * share one identity and the table holds at most one item written by this class.
     */
    public static final String KEY = "unique.id";
    /**
     * Attribute names for the stored numbers follow. Changing any constant changes which attribute
     * is both written and read, so an item already stored under the old name would be read back
     * with that value replaced by its default.
     */
    public static final String FRIENDS_MEAN_ATTR_NAME = "FRIENDS_MEAN";
    public static final String FRIENDS_STANDART_DEVIATION_ATTR_NAME = "FRIENDS_ST_DV";
    public static final String SUBSCRIBERS_MEAN_ATTR_NAME = "SUB_MEAN";
    public static final String SUBSCRIBERS_STANDART_DEVIATION_ATTR_NAME = "SUB_ST_DV";
    public static final String POST_MEAN_ATTR_NAME = "POSTS_MEAN";
    public static final String POST_STANDART_DEVIATION_ATTR_NAME = "POSTS_ST_DV";
    public static final String OTHER_COMMENTS_USER_POSTS_MEAN_ATTR_NAME = "OTH_COM_US_POSTS_MEAN";
    public static final String OTHER_COMMENTS_USER_POSTS_DEVIATION_ATTR_NAME = "OTH_COM_US_POSTS_ST_DV";
    public static final String OTHER_LIKES_USER_POSTS_MEAN_ATTR_NAME = "OTH_LIKES_US_POSTS_MEAN";
    public static final String OTHER_LIKES_USER_POSTS_DEVIATION_ATTR_NAME = "OTH_LIKES_US_POSTS_ST_DV";
    public static final String OTHER_LIKES_USER_COMMENTS_MEAN_ATTR_NAME = "OTH_LIKES_US_COM_MEAN";
    public static final String OTHER_LIKES_USER_COMMENTS_DEVIATION_ATTR_NAME = "OTH_LIKES_US_COM_ST_DV";
    /**
     * Names for the six InsteadZero values; when any is missing from a stored item,
     * fromAttributeMap substitutes 0.01 for it.
     */
    public static final String FRIENDS_INSTEAD_ZERO = "FR_ZERO";
    public static final String SUBSCRIBERS_INSTEAD_ZERO = "SUB_ZERO";
    public static final String POSTS_INSTEAD_ZERO = "POSTS_ZERO";
    public static final String OTHER_COMMENTS_USER_POSTS_INSTEAD_ZERO = "OCUP_ZERO";
    public static final String OTHER_LIKES_USER_POSTS_INSTEAD_ZERO = "OLUP_ZERO";
    public static final String OTHER_LIKES_USER_COMMENTS_INSTEAD_ZERO = "OLUC_ZERO";
    /**
     * Names for the eight kf values; each has a fixed default that is the same number in
     * fromAttributeMap and in defaultArgs.
     */
    public static final String KF_BREADTH_SUB_SCORE_FRIENDS = "KF_BREADTH_FR";
    public static final String KF_BREADTH_SUB_SCORE_SUBSCRIBERS = "KF_BREADTH_SUB";
    public static final String KF_AUTHORITY_SUB_SCORE_OTHERS_COMMENTS_ON_USER_POST = "KF_AUTH_OCUP";
    public static final String KF_AUTHORITY_SUB_SCORE_OTHERS_LIKES_ON_USER_POST = "KF_AUTH_OLUP";
    public static final String KF_AUTHORITY_SUB_SCORE_OTHERS_LIKES_ON_USER_COMMENTS = "KF_AUTH_OLUC";
    public static final String KF_FINAL_BREADTH_SUB_SCORE = "KF_FINAL_BREADTH";
    public static final String KF_FINAL_ACTIVITY_SUB_SCORE = "KF_FINAL_ACTIVITY";
    public static final String KF_FINAL_AUTHORITY_SUB_SCORE = "KF_FINAL_AUTH";
    /**
     * Stored as a string attribute rather than a number, because it holds the timestamp's text
     * form.
     */
    public static final String UPDATED_AT_ATTR_NAME = "UPDATED_AT";
    /**
     * Always equal to KEY; toAttributeMap writes KEY itself under ID rather than reading this
     * field.
     */
    private String id;
    /**
     * Means and standard deviations, one pair per measured quantity. A null value means unset and
     * produces no attribute in toAttributeMap.
     */
    private Double friendsMean;
    private Double friendsStandartDeviation;
    private Double subscribersMean;
    private Double subscribersStandartDeviation;
    private Double postsMean;
    private Double postsStandartDeviation;
    private Double otherCommentsOnUserPostMean;
    private Double otherCommentsOnUserPostStandartDeviation;
    private Double otherLikesOnUserPostMean;
    private Double otherLikesOnUserPostStandartDeviation;
    private Double otherLikesOnUserCommentsMean;
    private Double otherLikesOnUserCommentsStandartDeviation;
    /**
     * InsteadZero values may be null in memory, but instances built by fromAttributeMap always
     * have them, with 0.01 for any that were absent.
     */
    private Double friendsInsteadZero;
    private Double subscribersInsteadZero;
    private Double postsInsteadZero;
    private Double otherCommentsUserPostsInsteadZero;
    private Double otherLikesUserPostsInsteadZero;
    private Double otherLikesUsersCommentsInsteadZero;
    /**
     * The kf values and updatedAt are final, so changing them means building a new instance, for
     * example through the first constructor.
     */
    private final Double kfBreadthSubScoreFriends;
    private final Double kfBreadthSubScoreSubscribers;
    private final Double kfAuthoritySubScoreOthersCommentOnUserPost;
    private final Double kfAuthoritySubScoreOthersLikesOnUserPost;
    private final Double kfAuthoritySubScoreOthersLikesOnUserComment;
    private final Double kfFinalBreadthSubScore;
    private final Double kfFinalActivitySubScore;
    private final Double kfFinalAuthoritySubScore;
    /**
     * Joda-Time value without a zone; kept in the item as text via toString and restored with
     * LocalDateTime.parse.
     */
    private final LocalDateTime updatedAt;

    /**
     * Builds an entity that keeps the statistics, InsteadZero values and timestamp of
     * formulaArgumentsEntity but takes all eight kf values from the arguments. A null source
     * throws NullPointerException on the first field read. Null kf arguments are accepted and are
     * then left out by toAttributeMap, so a later fromAttributeMap brings back their defaults
     * instead.
     */
    public VkontakteFormulaArgumentsEntity(
            VkontakteFormulaArgumentsEntity formulaArgumentsEntity,
            Double kfBreadthSubScoreFriends,
            Double kfBreadthSubScoreSubscribers,
            Double kfAuthoritySubScoreOthersCommentOnUserPost,
            Double kfAuthoritySubScoreOthersLikesOnUserPost,
            Double kfAuthoritySubScoreOthersLikesOnUserComment,
            Double kfFinalBreadthSubScore,
            Double kfFinalActivitySubScore,
            Double kfFinalAuthoritySubScore
    ) {
        // Fixed key regardless of the source, so the result still addresses the one stored item.
        this.id = KEY;
        // Source values are shared by reference; Double is immutable, so the two instances cannot
        // affect each other through these fields.
        this.friendsMean = formulaArgumentsEntity.friendsMean;
        this.friendsStandartDeviation = formulaArgumentsEntity.friendsStandartDeviation;
        this.subscribersMean = formulaArgumentsEntity.subscribersMean;
        this.subscribersStandartDeviation = formulaArgumentsEntity.subscribersStandartDeviation;
        this.postsMean = formulaArgumentsEntity.postsMean;
        this.postsStandartDeviation = formulaArgumentsEntity.postsStandartDeviation;
        this.otherCommentsOnUserPostMean = formulaArgumentsEntity.otherCommentsOnUserPostMean;
        this.otherCommentsOnUserPostStandartDeviation = formulaArgumentsEntity.otherCommentsOnUserPostStandartDeviation;
        this.otherLikesOnUserPostMean = formulaArgumentsEntity.otherLikesOnUserPostMean;
        this.otherLikesOnUserPostStandartDeviation = formulaArgumentsEntity.otherLikesOnUserPostStandartDeviation;
        this.otherLikesOnUserCommentsMean = formulaArgumentsEntity.otherLikesOnUserCommentsMean;
        this.otherLikesOnUserCommentsStandartDeviation = formulaArgumentsEntity.otherLikesOnUserCommentsStandartDeviation;
        this.friendsInsteadZero = formulaArgumentsEntity.friendsInsteadZero;
        this.subscribersInsteadZero = formulaArgumentsEntity.subscribersInsteadZero;
        this.postsInsteadZero = formulaArgumentsEntity.postsInsteadZero;
        this.otherCommentsUserPostsInsteadZero = formulaArgumentsEntity.otherCommentsUserPostsInsteadZero;
        this.otherLikesUserPostsInsteadZero = formulaArgumentsEntity.otherLikesUserPostsInsteadZero;
        this.otherLikesUsersCommentsInsteadZero = formulaArgumentsEntity.otherLikesUsersCommentsInsteadZero;
        // Only these eight fields differ from the source; the caller decides every one of them,
        // including repeating an old value.
        this.kfBreadthSubScoreFriends = kfBreadthSubScoreFriends;
        this.kfBreadthSubScoreSubscribers = kfBreadthSubScoreSubscribers;
        this.kfAuthoritySubScoreOthersCommentOnUserPost = kfAuthoritySubScoreOthersCommentOnUserPost;
        this.kfAuthoritySubScoreOthersLikesOnUserPost = kfAuthoritySubScoreOthersLikesOnUserPost;
        this.kfAuthoritySubScoreOthersLikesOnUserComment = kfAuthoritySubScoreOthersLikesOnUserComment;
        this.kfFinalBreadthSubScore = kfFinalBreadthSubScore;
        this.kfFinalActivitySubScore = kfFinalActivitySubScore;
        this.kfFinalAuthoritySubScore = kfFinalAuthoritySubScore;
        // The timestamp is copied, not refreshed, so storing the result records the source's
        // updatedAt rather than the time of the change.
        this.updatedAt = formulaArgumentsEntity.updatedAt;
    }

    /**
     * Full constructor taking every value in field order, with no checks, so any argument may be
     * null. fromAttributeMap, createCopy and defaultArgs all pass the 27 values positionally, and
     * all but the last have type Double, so inserting or reordering a parameter must be mirrored
     * in those three calls or values land in the wrong fields without a compile error.
     */
    public VkontakteFormulaArgumentsEntity(
            Double friendsMean,
            Double friendsStandartDeviation,
            Double subscribersMean,
            Double subscribersStandartDeviation,
            Double postsMean,
            Double postsStandartDeviation,
            Double otherCommentsOnUserPostMean,
            Double otherCommentsOnUserPostStandartDeviation,
            Double otherLikesOnUserPostMean,
            Double otherLikesOnUserPostStandartDeviation,
            Double otherLikesOnUserCommentsMean,
            Double otherLikesOnUserCommentsStandartDeviation,
            Double friendsInsteadZero,
            Double subscribersInsteadZero,
            Double postsInsteadZero,
            Double otherCommentsUserPostsInsteadZero,
            Double otherLikesUserPostsInsteadZero,
            Double otherLikesUsersCommentsInsteadZero,
            Double kfBreadthSubScoreFriends,
            Double kfBreadthSubScoreSubscribers,
            Double kfAuthoritySubScoreOthersCommentOnUserPost,
            Double kfAuthoritySubScoreOthersLikesOnUserPost,
            Double kfAuthoritySubScoreOthersLikesOnUserComment,
            Double kfFinalBreadthSubScore,
            Double kfFinalActivitySubScore,
            Double kfFinalAuthoritySubScore,
            LocalDateTime updatedAt
    ) {
        // id is not a parameter; it is always KEY.
        this.id = KEY;
        this.friendsMean = friendsMean;
        this.friendsStandartDeviation = friendsStandartDeviation;
        this.subscribersMean = subscribersMean;
        this.subscribersStandartDeviation = subscribersStandartDeviation;
        this.postsMean = postsMean;
        this.postsStandartDeviation = postsStandartDeviation;
        this.otherCommentsOnUserPostMean = otherCommentsOnUserPostMean;
        this.otherCommentsOnUserPostStandartDeviation = otherCommentsOnUserPostStandartDeviation;
        this.otherLikesOnUserPostMean = otherLikesOnUserPostMean;
        this.otherLikesOnUserPostStandartDeviation = otherLikesOnUserPostStandartDeviation;
        this.otherLikesOnUserCommentsMean = otherLikesOnUserCommentsMean;
        this.otherLikesOnUserCommentsStandartDeviation = otherLikesOnUserCommentsStandartDeviation;
        this.friendsInsteadZero = friendsInsteadZero;
        this.subscribersInsteadZero = subscribersInsteadZero;
        this.postsInsteadZero = postsInsteadZero;
        this.otherCommentsUserPostsInsteadZero = otherCommentsUserPostsInsteadZero;
        this.otherLikesUserPostsInsteadZero = otherLikesUserPostsInsteadZero;
        this.otherLikesUsersCommentsInsteadZero = otherLikesUsersCommentsInsteadZero;
        this.kfBreadthSubScoreFriends = kfBreadthSubScoreFriends;
        this.kfBreadthSubScoreSubscribers = kfBreadthSubScoreSubscribers;
        this.kfAuthoritySubScoreOthersCommentOnUserPost = kfAuthoritySubScoreOthersCommentOnUserPost;
        this.kfAuthoritySubScoreOthersLikesOnUserPost = kfAuthoritySubScoreOthersLikesOnUserPost;
        this.kfAuthoritySubScoreOthersLikesOnUserComment = kfAuthoritySubScoreOthersLikesOnUserComment;
        this.kfFinalBreadthSubScore = kfFinalBreadthSubScore;
        this.kfFinalActivitySubScore = kfFinalActivitySubScore;
        this.kfFinalAuthoritySubScore = kfFinalAuthoritySubScore;
        this.updatedAt = updatedAt;
    }

    /**
     * Returns a new instance holding the same 27 references. Double and Joda LocalDateTime are
     * immutable, so sharing them yields an independent copy. A null argument throws
     * NullPointerException.
     */
    public static VkontakteFormulaArgumentsEntity createCopy(VkontakteFormulaArgumentsEntity formulaArgumentsEntity) {
        return new VkontakteFormulaArgumentsEntity(
                formulaArgumentsEntity.friendsMean,
                formulaArgumentsEntity.friendsStandartDeviation,
                formulaArgumentsEntity.subscribersMean,
                formulaArgumentsEntity.subscribersStandartDeviation,
                formulaArgumentsEntity.postsMean,
                formulaArgumentsEntity.postsStandartDeviation,
                formulaArgumentsEntity.otherCommentsOnUserPostMean,
                formulaArgumentsEntity.otherCommentsOnUserPostStandartDeviation,
                formulaArgumentsEntity.otherLikesOnUserPostMean,
                formulaArgumentsEntity.otherLikesOnUserPostStandartDeviation,
                formulaArgumentsEntity.otherLikesOnUserCommentsMean,
                formulaArgumentsEntity.otherLikesOnUserCommentsStandartDeviation,
                formulaArgumentsEntity.friendsInsteadZero,
                formulaArgumentsEntity.subscribersInsteadZero,
                formulaArgumentsEntity.postsInsteadZero,
                formulaArgumentsEntity.otherCommentsUserPostsInsteadZero,
                formulaArgumentsEntity.otherLikesUserPostsInsteadZero,
                formulaArgumentsEntity.otherLikesUsersCommentsInsteadZero,
                formulaArgumentsEntity.kfBreadthSubScoreFriends,
                formulaArgumentsEntity.kfBreadthSubScoreSubscribers,
                formulaArgumentsEntity.kfAuthoritySubScoreOthersCommentOnUserPost,
                formulaArgumentsEntity.kfAuthoritySubScoreOthersLikesOnUserPost,
                formulaArgumentsEntity.kfAuthoritySubScoreOthersLikesOnUserComment,
                formulaArgumentsEntity.kfFinalBreadthSubScore,
                formulaArgumentsEntity.kfFinalActivitySubScore,
                formulaArgumentsEntity.kfFinalAuthoritySubScore,
                formulaArgumentsEntity.updatedAt);
    }

    /**
     * Each getter returns the stored reference unchanged, so it may return null for an instance
     * built with null arguments; instances from fromAttributeMap return null only from
     * getUpdatedAt.
     */
    public Double getFriendsMean() {
        return friendsMean;
    }

    public Double getFriendsStandartDeviation() {
        return friendsStandartDeviation;
    }

    public Double getSubscribersMean() {
        return subscribersMean;
    }

    public Double getSubscribersStandartDeviation() {
        return subscribersStandartDeviation;
    }

    public Double getPostsMean() {
        return postsMean;
    }

    public Double getPostsStandartDeviation() {
        return postsStandartDeviation;
    }

    public Double getOtherCommentsOnUserPostMean() {
        return otherCommentsOnUserPostMean;
    }

    public Double getOtherCommentsOnUserPostStandartDeviation() {
        return otherCommentsOnUserPostStandartDeviation;
    }

    public Double getOtherLikesOnUserPostMean() {
        return otherLikesOnUserPostMean;
    }

    public Double getOtherLikesOnUserPostStandartDeviation() {
        return otherLikesOnUserPostStandartDeviation;
    }

    public Double getOtherLikesOnUserCommentsMean() {
        return otherLikesOnUserCommentsMean;
    }

    public Double getOtherLikesOnUserCommentsStandartDeviation() {
        return otherLikesOnUserCommentsStandartDeviation;
    }

    /**
     * For instances from fromAttributeMap or defaultArgs these InsteadZero getters return 0.01
     * unless a stored item held another number.
     */
    public Double getFriendsInsteadZero() {
        return friendsInsteadZero;
    }

    public Double getSubscribersInsteadZero() {
        return subscribersInsteadZero;
    }

    public Double getPostsInsteadZero() {
        return postsInsteadZero;
    }

    public Double getOtherCommentsUserPostsInsteadZero() {
        return otherCommentsUserPostsInsteadZero;
    }

    public Double getOtherLikesUserPostsInsteadZero() {
        return otherLikesUserPostsInsteadZero;
    }

    public Double getOtherLikesUsersCommentsInsteadZero() {
        return otherLikesUsersCommentsInsteadZero;
    }

    /**
     * In defaultArgs the kf values come in groups of 0.7 and 0.3, then 0.6, 0.2 and 0.2, then 0.3,
     * 0.3 and 0.4, so each group sums to 1.0.
     */
    public Double getKfBreadthSubScoreFriends() {
        return kfBreadthSubScoreFriends;
    }

    public Double getKfBreadthSubScoreSubscribers() {
        return kfBreadthSubScoreSubscribers;
    }

    public Double getKfAuthoritySubScoreOthersCommentOnUserPost() {
        return kfAuthoritySubScoreOthersCommentOnUserPost;
    }

    public Double getKfAuthoritySubScoreOthersLikesOnUserPost() {
        return kfAuthoritySubScoreOthersLikesOnUserPost;
    }

    public Double getKfAuthoritySubScoreOthersLikesOnUserComment() {
        return kfAuthoritySubScoreOthersLikesOnUserComment;
    }

    public Double getKfFinalBreadthSubScore() {
        return kfFinalBreadthSubScore;
    }

    public Double getKfFinalActivitySubScore() {
        return kfFinalActivitySubScore;
    }

    public Double getKfFinalAuthoritySubScore() {
        return kfFinalAuthoritySubScore;
    }

    /**
     * Null only when built with a null timestamp or read from an item with no UPDATED_AT
     * attribute.
     */
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Builds the item written by update: the key attribute ID holding the string KEY, then each
     * non-null field under its constant name. Numbers are written as N values from
     * Double.toString. A null field produces no attribute at all rather than an empty one, which
     * fromAttributeMap later turns into that field's default. A new HashMap is built on every
     * call, so the caller may modify it.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();
        // The key is a string attribute; fetch and delete build a one-entry key map with the same
        // name and value.
        map.put("ID", new AttributeValue().withS(KEY));
        // Each block below repeats one pattern: skip when null, otherwise write the decimal text.
        // Example: friendsMean 194.9268292682927 gives attribute FRIENDS_MEAN with N value
        // 194.9268292682927.
        if (friendsMean != null) {
            map.put(
                    FRIENDS_MEAN_ATTR_NAME,
                    new AttributeValue().withN(friendsMean.toString())
            );
        }
        if (friendsStandartDeviation != null) {
            map.put(
                    FRIENDS_STANDART_DEVIATION_ATTR_NAME,
                    new AttributeValue().withN(friendsStandartDeviation.toString())
            );
        }
        if (subscribersMean != null) {
            map.put(
                    SUBSCRIBERS_MEAN_ATTR_NAME,
                    new AttributeValue().withN(subscribersMean.toString())
            );
        }
        if (subscribersStandartDeviation != null) {
            map.put(
                    SUBSCRIBERS_STANDART_DEVIATION_ATTR_NAME,
                    new AttributeValue().withN(subscribersStandartDeviation.toString())
            );
        }
        // The post constants are named POST_ in the singular while their attribute text says
        // POSTS; the attribute text is what reaches the item.
        if (postsMean != null) {
            map.put(
                    POST_MEAN_ATTR_NAME,
                    new AttributeValue().withN(postsMean.toString())
            );
        }
        if (postsStandartDeviation != null) {
            map.put(
                    POST_STANDART_DEVIATION_ATTR_NAME,
                    new AttributeValue().withN(postsStandartDeviation.toString())
            );
        }
        if (otherCommentsOnUserPostMean != null) {
            map.put(
                    OTHER_COMMENTS_USER_POSTS_MEAN_ATTR_NAME,
                    new AttributeValue().withN(otherCommentsOnUserPostMean.toString())
            );
        }
        if (otherCommentsOnUserPostStandartDeviation != null) {
            map.put(
                    OTHER_COMMENTS_USER_POSTS_DEVIATION_ATTR_NAME,
                    new AttributeValue().withN(otherCommentsOnUserPostStandartDeviation.toString())
            );
        }
        if (otherLikesOnUserPostMean != null) {
            map.put(
                    OTHER_LIKES_USER_POSTS_MEAN_ATTR_NAME,
                    new AttributeValue().withN(otherLikesOnUserPostMean.toString())
            );
        }
        if (otherLikesOnUserPostStandartDeviation != null) {
            map.put(
                    OTHER_LIKES_USER_POSTS_DEVIATION_ATTR_NAME,
                    new AttributeValue().withN(otherLikesOnUserPostStandartDeviation.toString())
            );
        }
        if (otherLikesOnUserCommentsMean != null) {
            map.put(
                    OTHER_LIKES_USER_COMMENTS_MEAN_ATTR_NAME,
                    new AttributeValue().withN(otherLikesOnUserCommentsMean.toString())
            );
        }
        if (otherLikesOnUserCommentsStandartDeviation != null) {
            map.put(
                    OTHER_LIKES_USER_COMMENTS_DEVIATION_ATTR_NAME,
                    new AttributeValue().withN(otherLikesOnUserCommentsStandartDeviation.toString())
            );
        }
        // InsteadZero values are written like the statistics; one left out here reads back as 0.01
        // rather than null.
        if (friendsInsteadZero != null) {
            map.put(
                    FRIENDS_INSTEAD_ZERO,
                    new AttributeValue().withN(friendsInsteadZero.toString())
            );
        }
        if (subscribersInsteadZero != null) {
            map.put(
                    SUBSCRIBERS_INSTEAD_ZERO,
                    new AttributeValue().withN(subscribersInsteadZero.toString())
            );
        }
        if (postsInsteadZero != null) {
            map.put(
                    POSTS_INSTEAD_ZERO,
                    new AttributeValue().withN(postsInsteadZero.toString())
            );
        }
        if (otherCommentsUserPostsInsteadZero != null) {
            map.put(
                    OTHER_COMMENTS_USER_POSTS_INSTEAD_ZERO,
                    new AttributeValue().withN(otherCommentsUserPostsInsteadZero.toString())
            );
        }
        if (otherLikesUserPostsInsteadZero != null) {
            map.put(
                    OTHER_LIKES_USER_POSTS_INSTEAD_ZERO,
                    new AttributeValue().withN(otherLikesUserPostsInsteadZero.toString())
            );
        }
        if (otherLikesUsersCommentsInsteadZero != null) {
            map.put(
                    OTHER_LIKES_USER_COMMENTS_INSTEAD_ZERO,
                    new AttributeValue().withN(otherLikesUsersCommentsInsteadZero.toString())
            );
        }
        // A kf value left out here reads back with its fixed default, for example an absent
        // KF_BREADTH_FR becomes 0.7.
        if (kfBreadthSubScoreFriends != null) {
            map.put(
                    KF_BREADTH_SUB_SCORE_FRIENDS,
                    new AttributeValue().withN(kfBreadthSubScoreFriends.toString())
            );
        }
        if (kfBreadthSubScoreSubscribers != null) {
            map.put(
                    KF_BREADTH_SUB_SCORE_SUBSCRIBERS,
                    new AttributeValue().withN(kfBreadthSubScoreSubscribers.toString())
            );
        }
        if (kfAuthoritySubScoreOthersCommentOnUserPost != null) {
            map.put(
                    KF_AUTHORITY_SUB_SCORE_OTHERS_COMMENTS_ON_USER_POST,
                    new AttributeValue().withN(kfAuthoritySubScoreOthersCommentOnUserPost.toString())
            );
        }
        if (kfAuthoritySubScoreOthersLikesOnUserPost != null) {
            map.put(
                    KF_AUTHORITY_SUB_SCORE_OTHERS_LIKES_ON_USER_POST,
                    new AttributeValue().withN(kfAuthoritySubScoreOthersLikesOnUserPost.toString())
            );
        }
        if (kfAuthoritySubScoreOthersLikesOnUserComment != null) {
            map.put(
                    KF_AUTHORITY_SUB_SCORE_OTHERS_LIKES_ON_USER_COMMENTS,
                    new AttributeValue().withN(kfAuthoritySubScoreOthersLikesOnUserComment.toString())
            );
        }
        if (kfFinalBreadthSubScore != null) {
            map.put(
                    KF_FINAL_BREADTH_SUB_SCORE,
                    new AttributeValue().withN(kfFinalBreadthSubScore.toString())
            );
        }
        if (kfFinalActivitySubScore != null) {
            map.put(
                    KF_FINAL_ACTIVITY_SUB_SCORE,
                    new AttributeValue().withN(kfFinalActivitySubScore.toString())
            );
        }
        if (kfFinalAuthoritySubScore != null) {
            map.put(
                    KF_FINAL_AUTHORITY_SUB_SCORE,
                    new AttributeValue().withN(kfFinalAuthoritySubScore.toString())
            );
        }
        // Joda's toString gives ISO-8601 text, which LocalDateTime.parse in fromAttributeMap
        // accepts, so the timestamp round-trips.
        if (updatedAt != null) {
            map.put(
                    UPDATED_AT_ATTR_NAME,
                    new AttributeValue().withS(updatedAt.toString())
            );
        }
        // The map always contains at least the ID attribute, even when every field is null.
        return map;
    }

    /**
     * Rebuilds an entity from an item map such as the one fetch receives. Every numeric attribute
     * is optional: an absent one becomes 0.0 for the twelve means and deviations, 0.01 for the six
     * InsteadZero values, and a fixed constant for each kf value. The ID attribute is not read;
     * the result's id is KEY whatever the map holds. Attributes with names not listed here are
     * ignored.
     */
    public static VkontakteFormulaArgumentsEntity fromAttributeMap(Map<String, AttributeValue> map) {
        // Locals are primitive, so the ternaries yield 0.0 rather than null for absent attributes
        // and every numeric field of the result is non-null after boxing in the constructor call.
        double friendsMean;
        double friendsStandartDeviation;
        double subscribersMean;
        double subscribersStandartDeviation;
        double postsMean;
        double postsStandartDeviation;
        double otherCommentsOnUserPostMean;
        double otherCommentsOnUserPostStandartDeviation;
        double otherLikesOnUserPostMean;
        double otherLikesOnUserPostStandartDeviation;
        double otherLikesOnUserCommentsMean;
        double otherLikesOnUserCommentsStandartDeviation;
        double friendsInsteadZero;
        double subscribersInsteadZero;
        double postsInsteadZero;
        double otherCommentsUserPostsInsteadZero;
        double otherLikesUserPostsInsteadZero;
        double otherLikesUsersCommentsInsteadZero;
        double kfBreadthSubScoreFriends;
        double kfBreadthSubScoreSubscribers;
        double kfAuthoritySubScoreOthersCommentOnUserPost;
        double kfAuthoritySubScoreOthersLikesOnUserPost;
        double kfAuthoritySubScoreOthersLikesOnUserComment;
        double kfFinalBreadthSubScore;
        double kfFinalActivitySubScore;
        double kfFinalAuthoritySubScore;
        LocalDateTime updatedAt;
        // A present attribute must carry an N value: one stored with another type makes getN
        // return null and Double.parseDouble throw NullPointerException, and unreadable text
        // throws NumberFormatException. Neither is caught here, so one bad attribute fails the
        // whole read.
        friendsMean = map.get(FRIENDS_MEAN_ATTR_NAME) != null ? Double.parseDouble(map.get(FRIENDS_MEAN_ATTR_NAME).getN()) : 0;
        friendsStandartDeviation = map.get(FRIENDS_STANDART_DEVIATION_ATTR_NAME) != null ? Double.parseDouble(map.get(FRIENDS_STANDART_DEVIATION_ATTR_NAME).getN())
                : 0;
        // Same lookup-or-zero pattern for each remaining mean and deviation; a missing SUB_MEAN
        // yields 0.0, not the value defaultArgs would supply.
        subscribersMean =
                map.get(SUBSCRIBERS_MEAN_ATTR_NAME) != null ? Double.parseDouble(map.get(SUBSCRIBERS_MEAN_ATTR_NAME).getN()) : 0;
        subscribersStandartDeviation = map.get(SUBSCRIBERS_STANDART_DEVIATION_ATTR_NAME) != null ?
                Double.parseDouble(map.get(SUBSCRIBERS_STANDART_DEVIATION_ATTR_NAME).getN()) : 0;
        postsMean = map.get(POST_MEAN_ATTR_NAME) != null ? Double.parseDouble(map.get(POST_MEAN_ATTR_NAME).getN()) : 0;
        postsStandartDeviation = map.get(POST_STANDART_DEVIATION_ATTR_NAME) != null ?
                Double.parseDouble(map.get(POST_STANDART_DEVIATION_ATTR_NAME).getN()) : 0;
        otherCommentsOnUserPostMean = map.get(OTHER_COMMENTS_USER_POSTS_MEAN_ATTR_NAME) != null ?
                Double.parseDouble(map.get(OTHER_COMMENTS_USER_POSTS_MEAN_ATTR_NAME).getN()) : 0;
        otherCommentsOnUserPostStandartDeviation = map.get(OTHER_COMMENTS_USER_POSTS_DEVIATION_ATTR_NAME) != null ?
                Double.parseDouble(map.get(OTHER_COMMENTS_USER_POSTS_DEVIATION_ATTR_NAME).getN()) : 0;
        otherLikesOnUserPostMean = map.get(OTHER_LIKES_USER_POSTS_MEAN_ATTR_NAME) != null ?
                Double.parseDouble(map.get(OTHER_LIKES_USER_POSTS_MEAN_ATTR_NAME).getN()) : 0;
        otherLikesOnUserPostStandartDeviation = map.get(OTHER_LIKES_USER_POSTS_DEVIATION_ATTR_NAME) != null ?
                Double.parseDouble(map.get(OTHER_LIKES_USER_POSTS_DEVIATION_ATTR_NAME).getN()) : 0;
        otherLikesOnUserCommentsMean = map.get(OTHER_LIKES_USER_COMMENTS_MEAN_ATTR_NAME) != null ?
                Double.parseDouble(map.get(OTHER_LIKES_USER_COMMENTS_MEAN_ATTR_NAME).getN()) : 0;
        otherLikesOnUserCommentsStandartDeviation = map.get(OTHER_LIKES_USER_COMMENTS_DEVIATION_ATTR_NAME) != null ?
                Double.parseDouble(map.get(OTHER_LIKES_USER_COMMENTS_DEVIATION_ATTR_NAME).getN()) : 0;
        // InsteadZero defaults are 0.01 rather than 0, the same number defaultArgs uses.
        friendsInsteadZero =
                map.get(FRIENDS_INSTEAD_ZERO) != null ? Double.parseDouble(map.get(FRIENDS_INSTEAD_ZERO).getN())
                        : 0.01;
        subscribersInsteadZero = map.get(SUBSCRIBERS_INSTEAD_ZERO) != null ?
                Double.parseDouble(map.get(SUBSCRIBERS_INSTEAD_ZERO).getN()) : 0.01;
        postsInsteadZero = map.get(POSTS_INSTEAD_ZERO) != null ?
                Double.parseDouble(map.get(POSTS_INSTEAD_ZERO).getN()) : 0.01;
        otherCommentsUserPostsInsteadZero = map.get(OTHER_COMMENTS_USER_POSTS_INSTEAD_ZERO) != null ?
                Double.parseDouble(map.get(OTHER_COMMENTS_USER_POSTS_INSTEAD_ZERO).getN()) : 0.01;
        otherLikesUserPostsInsteadZero = map.get(OTHER_LIKES_USER_POSTS_INSTEAD_ZERO) != null ?
                Double.parseDouble(map.get(OTHER_LIKES_USER_POSTS_INSTEAD_ZERO).getN()) : 0.01;
        otherLikesUsersCommentsInsteadZero = map.get(OTHER_LIKES_USER_COMMENTS_INSTEAD_ZERO) != null ?
                Double.parseDouble(map.get(OTHER_LIKES_USER_COMMENTS_INSTEAD_ZERO).getN())
                : 0.01;
        // kf defaults match defaultArgs: 0.7 and 0.3 for the two breadth values, 0.6, 0.2 and 0.2
        // for the three authority values, then 0.3, 0.3 and 0.4 for the three final values.
        kfBreadthSubScoreFriends = map.get(KF_BREADTH_SUB_SCORE_FRIENDS) != null ?
                Double.parseDouble(map.get(KF_BREADTH_SUB_SCORE_FRIENDS).getN()) : 0.7;
        kfBreadthSubScoreSubscribers = map.get(KF_BREADTH_SUB_SCORE_SUBSCRIBERS) != null ?
                Double.parseDouble(map.get(KF_BREADTH_SUB_SCORE_SUBSCRIBERS).getN()) : 0.3;
        kfAuthoritySubScoreOthersCommentOnUserPost = map.get(KF_AUTHORITY_SUB_SCORE_OTHERS_COMMENTS_ON_USER_POST) != null ?
                Double.parseDouble(map.get(KF_AUTHORITY_SUB_SCORE_OTHERS_COMMENTS_ON_USER_POST).getN()) : 0.6;
        kfAuthoritySubScoreOthersLikesOnUserPost = map.get(KF_AUTHORITY_SUB_SCORE_OTHERS_LIKES_ON_USER_POST) != null ?
                Double.parseDouble(map.get(KF_AUTHORITY_SUB_SCORE_OTHERS_LIKES_ON_USER_POST).getN()) : 0.2;
        kfAuthoritySubScoreOthersLikesOnUserComment = map.get(KF_AUTHORITY_SUB_SCORE_OTHERS_LIKES_ON_USER_COMMENTS) != null ?
                Double.parseDouble(map.get(KF_AUTHORITY_SUB_SCORE_OTHERS_LIKES_ON_USER_COMMENTS).getN()) : 0.2;
        // The three final values are read independently; nothing here checks that they, or any
        // other group, sum to 1.0.
        kfFinalBreadthSubScore = map.get(KF_FINAL_BREADTH_SUB_SCORE) != null ?
                Double.parseDouble(map.get(KF_FINAL_BREADTH_SUB_SCORE).getN()) : 0.3;
        kfFinalActivitySubScore = map.get(KF_FINAL_ACTIVITY_SUB_SCORE) != null ?
                Double.parseDouble(map.get(KF_FINAL_ACTIVITY_SUB_SCORE).getN()) : 0.3;
        kfFinalAuthoritySubScore = map.get(KF_FINAL_AUTHORITY_SUB_SCORE) != null ?
                Double.parseDouble(map.get(KF_FINAL_AUTHORITY_SUB_SCORE).getN()) : 0.4;
        // The only field that can come back null, when UPDATED_AT is absent; text that
        // LocalDateTime.parse cannot read throws IllegalArgumentException.
        updatedAt = map.get(UPDATED_AT_ATTR_NAME) != null ?
                LocalDateTime.parse(map.get(UPDATED_AT_ATTR_NAME).getS()) : null;
        // Arguments are passed in the full constructor's order, which the local declarations above
        // mirror.
        return new VkontakteFormulaArgumentsEntity(
                friendsMean,
                friendsStandartDeviation,
                subscribersMean,
                subscribersStandartDeviation,
                postsMean,
                postsStandartDeviation,
                otherCommentsOnUserPostMean,
                otherCommentsOnUserPostStandartDeviation,
                otherLikesOnUserPostMean,
                otherLikesOnUserPostStandartDeviation,
                otherLikesOnUserCommentsMean,
                otherLikesOnUserCommentsStandartDeviation,
                friendsInsteadZero,
                subscribersInsteadZero,
                postsInsteadZero,
                otherCommentsUserPostsInsteadZero,
                otherLikesUserPostsInsteadZero,
                otherLikesUsersCommentsInsteadZero,
                kfBreadthSubScoreFriends,
                kfBreadthSubScoreSubscribers,
                kfAuthoritySubScoreOthersCommentOnUserPost,
                kfAuthoritySubScoreOthersLikesOnUserPost,
                kfAuthoritySubScoreOthersLikesOnUserComment,
                kfFinalBreadthSubScore,
                kfFinalActivitySubScore,
                kfFinalAuthoritySubScore,
                updatedAt
        );
    }

    /**
     * Returns a new entity with literal starting values; fetch stores it through update when it
     * gets no item. Nothing is written here. Each call stamps its own LocalDateTime.now(), taken
     * in the default time zone, so two calls differ only in updatedAt.
     */
    public static VkontakteFormulaArgumentsEntity defaultArgs() {
        // Positional arguments: twelve literals for the mean and deviation parameters in pairs,
        // mean first; six InsteadZero values of 0.01; eight kf values; then the timestamp. The
        // twelve statistics appear only here, while fromAttributeMap uses 0.0 for any of them
        // missing from an item.
        return new VkontakteFormulaArgumentsEntity(
                194.9268292682927,
                215.35978933973314,
                1.5365853658536586,
                5.123543668215579,
                33.27642276422764,
                61.06490779611212,
                14.682926829268293,
                28.714912180387902,
                70.5691056910569,
                240.80766018059458,
                1.2195121951219512,
                3.3401103971297106,
                0.01,
                0.01,
                0.01,
                0.01,
                0.01,
                0.01,
                0.7,
                0.3,
                0.6,
                0.2,
                0.2,
                0.3,
                0.3,
                0.4,
                LocalDateTime.now()
        );
    }

    /**
     * Stores vkontakte formula arguments
     *
     * @param vkontakteFormulaArgumentsEntity - formula arguments to store
     * @return stored formula arguments
     */
    public static VkontakteFormulaArgumentsEntity update(VkontakteFormulaArgumentsEntity vkontakteFormulaArgumentsEntity,
                                                        Token token) {
        logger.debug("update");
        // Returns the same instance it was given, not a re-read copy, so the caller holds exactly
        // what was sent. Any exception from putItem propagates, since nothing is caught here.
        String finalTableName = Dynamo.getFinalTableName(VkontakteFormulaArgumentsEntity.class);
        Map<String, AttributeValue> item = vkontakteFormulaArgumentsEntity.toAttributeMap();
        // Because toAttributeMap always sets ID to KEY, this write targets the same item fetch
        // reads and delete removes.
        DynamoCommon.putItem(finalTableName, item, token);
        return vkontakteFormulaArgumentsEntity;
    }

    /**
     * Reads the item keyed by ID equal to KEY and decodes it with fromAttributeMap and its
     * per-attribute defaults. When fetchItem returns null, the method instead stores defaultArgs()
     * through update, so the first fetch against an empty table both seeds the item and returns
     * values stamped with the current time.
     */
    public static VkontakteFormulaArgumentsEntity fetch(Token token) {
        logger.debug("fetch");
        String finalTableName = Dynamo.getFinalTableName(VkontakteFormulaArgumentsEntity.class);
        Map<String, AttributeValue> key = new HashMap<>();
        // Must match what toAttributeMap writes: attribute ID with the string value KEY.
        key.put("ID", new AttributeValue().withS(KEY));
        Map<String, AttributeValue> item = DynamoCommon.fetchItem(
                finalTableName,
                key,
                token
        );
        // Returning update's result gives the in-memory defaults object itself, not a decoded copy
        // of the stored item.
        if (item == null) {
            return update(defaultArgs(), token);
        }
        return fromAttributeMap(item);
    }

    /**
     * Removes the item by the same ID key. If a later fetch then gets null from fetchItem, it
     * writes a fresh defaultArgs() item, so delete followed by fetch resets every stored value to
     * its default.
     */
    public static void delete(Token token) {
        logger.debug("delete");
        String finalTableName = Dynamo.getFinalTableName(VkontakteFormulaArgumentsEntity.class);
        Map<String, AttributeValue> key = new HashMap<>();
        // Same single-entry key as fetch; deleting with any other ID value would not touch the
        // item this class writes.
        key.put("ID", new AttributeValue().withS(KEY));
        DynamoCommon.deleteItem(
                finalTableName,
                key,
                token
        );
    }
}
