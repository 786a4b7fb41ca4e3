/*
 * Holds per-account counts and the time they were updated, and converts them into DynamoDB
 * attribute maps keyed by the string attribute "ID". keyMap gives just that key, and
 * toAttributeMap gives the key plus every count that is set.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class BaseProfileMetaInfo {

    public static final String NUMBER_OF_FRIENDS_ATTR_NAME = "FRIENDS";
    public static final String NUMBER_OF_SUBSCRIBERS_ATTR_NAME = "SUBSCRIBERS";
    public static final String NUMBER_OF_POST_ATTR_NAME = "POSTS";
    public static final String OTHERS_COMMENT_ON_USER_POST_ATTR_NAME = "OTHER_COMMENTS_ON_USER_POSTS";
    public static final String OTHERS_LIKES_ON_USER_POST_ATTR_NAME = "OTHER_LIKES_ON_USER_POSTS";
    public static final String OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME = "OTHER_LIKES_ON_USER_COMMENTS";
    /**
     * The update time is stored as a string, not a number, unlike the count attributes above.
     */
    public static final String UPDATE_DATE_TIME_ATTR_NAME = "UPDATE_TIME";

    private String accountId;
    /**
     * Integer rather than int so an unknown count can stay null and be left out of the item.
     */
    private Integer numberOfFriends;
    private Integer numberOfSubscribers;
    private Integer numberOfPost;
    private Integer othersCommentOnUserPost;
    private Integer othersLikesOnUserPost;
    private Integer othersLikesOnUserComment;
    private LocalDateTime updateDateTime;

    public BaseProfileMetaInfo(String accountId, Integer numberOfFriends, Integer numberOfSubscribers,
                               Integer numberOfPost, Integer othersCommentOnUserPost, Integer othersLikesOnUserPost,
                               Integer othersLikesOnUserComment, LocalDateTime updateDateTime) {
        this.accountId = accountId;
        this.numberOfFriends = numberOfFriends;
        this.numberOfSubscribers = numberOfSubscribers;
        this.numberOfPost = numberOfPost;
        this.othersCommentOnUserPost = othersCommentOnUserPost;
        this.othersLikesOnUserPost = othersLikesOnUserPost;
        this.othersLikesOnUserComment = othersLikesOnUserComment;
        this.updateDateTime = updateDateTime;
    }

    public String getAccountId() {
        return accountId;
    }

    public Integer getNumberOfFriends() {
        return numberOfFriends;
    }

    public Integer getNumberOfSubscribers() {
        return numberOfSubscribers;
    }

    public Integer getNumberOfPost() {
        return numberOfPost;
    }

    public Integer getOthersCommentOnUserPost() {
        return othersCommentOnUserPost;
    }

    public Integer getOthersLikesOnUserPost() {
        return othersLikesOnUserPost;
    }

    public Integer getOthersLikesOnUserComment() {
        return othersLikesOnUserComment;
    }

    public LocalDateTime getUpdateDateTime() {
        return updateDateTime;
    }

    /**
     * Key-only map used to locate this account's item.
     */
    public Map<String, AttributeValue> keyMap() {
        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(accountId));
        return keyMap;
    }

    /**
     * ID is always written; each count is added as a number only when non-null, so a count of 0 is
     * stored while a null count is omitted entirely.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();
        map.put("ID", new AttributeValue().withS(accountId));
        if(numberOfFriends!=null)
            map.put(NUMBER_OF_FRIENDS_ATTR_NAME, new AttributeValue().withN(numberOfFriends.toString()));
        if(numberOfSubscribers!=null)
            map.put(NUMBER_OF_SUBSCRIBERS_ATTR_NAME, new AttributeValue().withN(numberOfSubscribers.toString()));
        if(numberOfPost!=null)
            map.put(NUMBER_OF_POST_ATTR_NAME, new AttributeValue().withN(numberOfPost.toString()));
        if(othersCommentOnUserPost!=null)
            map.put(OTHERS_COMMENT_ON_USER_POST_ATTR_NAME, new AttributeValue().withN(othersCommentOnUserPost.toString()));
        if(othersLikesOnUserPost!=null)
            map.put(OTHERS_LIKES_ON_USER_POST_ATTR_NAME, new AttributeValue().withN(othersLikesOnUserPost.toString()));
        if(othersLikesOnUserComment!=null)
            map.put(OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME, new AttributeValue().withN(othersLikesOnUserComment.toString()));
        if(updateDateTime!=null)
            map.put(UPDATE_DATE_TIME_ATTR_NAME, new AttributeValue().withS(updateDateTime.toString()));
        return map;
    }
}
