/*
 * Stores per-account Facebook profile counts and an update time in DynamoDB, one item per account
 * keyed by the string attribute "ID". The counts cover friends, subscribers, posts, and comments
 * and likes received. fromAttributeMap rebuilds an instance from a stored item, leaving absent
 * attributes null, and createOrUpdate writes the inherited toAttributeMap output. Each static data
 * method resolves the table name from this class and hands the caller's Token to DynamoCommon.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.constants.DynamoConstants;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseProfileMetaInfo;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DynamoEntity(tableName = "facebook.profile.meta.info")
public class FacebookProfileMetaInfo extends BaseProfileMetaInfo {

    private static final Logger logger = LoggerFactory.getLogger(FacebookProfileMetaInfo.class);

    /**
     * Any count or the time may be null; fromAttributeMap passes null for each absent attribute.
     */
    public FacebookProfileMetaInfo(String accountId, Integer numberOfFriends, Integer numberOfSubscribers, Integer numberOfPost, Integer othersCommentOnUserPost, Integer othersLikesOnUserPost, Integer othersLikesOnUserComment, LocalDateTime updateDateTime) {
        super(accountId, numberOfFriends, numberOfSubscribers, numberOfPost, othersCommentOnUserPost, othersLikesOnUserPost, othersLikesOnUserComment, updateDateTime);
    }

    /**
     * Copies field by field through the getters. Integer and Joda LocalDateTime values are
     * immutable, so sharing them between the copies cannot carry later changes across.
     */
    public static FacebookProfileMetaInfo createCopy(FacebookProfileMetaInfo facebookProfileMetaInfo) {
        return new FacebookProfileMetaInfo(
                facebookProfileMetaInfo.getAccountId(),
                facebookProfileMetaInfo.getNumberOfFriends(),
                facebookProfileMetaInfo.getNumberOfSubscribers(),
                facebookProfileMetaInfo.getNumberOfPost(),
                facebookProfileMetaInfo.getOthersCommentOnUserPost(),
                facebookProfileMetaInfo.getOthersLikesOnUserPost(),
                facebookProfileMetaInfo.getOthersLikesOnUserComment(),
                facebookProfileMetaInfo.getUpdateDateTime());
    }

    /**
     * Unlike FacebookInfluenceEntity, absent counts become null here rather than zero, so callers
     * must handle null separately from 0. Counts are parsed with Integer.valueOf on the number
     * text: "42" gives 42, but "42.0" or a value beyond int range throws NumberFormatException.
     * The update time is read from a string attribute with LocalDateTime.parse, which expects
     * ISO-8601 text. A missing "ID" throws NullPointerException.
     */
    public static FacebookProfileMetaInfo fromAttributeMap(Map<String, AttributeValue> map) {
        String fbAccountId = map.get("ID").getS();
        Integer numberOfFriends = map.get(NUMBER_OF_FRIENDS_ATTR_NAME) != null ? Integer.valueOf(map.get(NUMBER_OF_FRIENDS_ATTR_NAME).getN()) : null;
        Integer numberOfSubscribers = map.get(NUMBER_OF_SUBSCRIBERS_ATTR_NAME) != null ? Integer.valueOf(map.get(NUMBER_OF_SUBSCRIBERS_ATTR_NAME).getN()) : null;
        Integer numberOfPost = map.get(NUMBER_OF_POST_ATTR_NAME) != null ? Integer.valueOf(map.get(NUMBER_OF_POST_ATTR_NAME).getN()) : null;
        Integer othersCommentOnUserPost = map.get(OTHERS_COMMENT_ON_USER_POST_ATTR_NAME) != null ? Integer.valueOf(map.get(OTHERS_COMMENT_ON_USER_POST_ATTR_NAME).getN()) : null;
        Integer othersLikesOnUserPost = map.get(OTHERS_LIKES_ON_USER_POST_ATTR_NAME) != null ? Integer.valueOf(map.get(OTHERS_LIKES_ON_USER_POST_ATTR_NAME).getN()) : null;
        Integer othersLikesOnUserComment = map.get(OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME) != null ? Integer.valueOf(map.get(OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME).getN()) : null;
        LocalDateTime updateTime = map.get(UPDATE_DATE_TIME_ATTR_NAME) != null ? LocalDateTime.parse(map.get(UPDATE_DATE_TIME_ATTR_NAME).getS()) : null;

        return new FacebookProfileMetaInfo(
                fbAccountId,
                numberOfFriends,
                numberOfSubscribers,
                numberOfPost,
                othersCommentOnUserPost,
                othersLikesOnUserPost,
                othersLikesOnUserComment,
                updateTime
        );
    }

    /**
     * Writes the item built by toAttributeMap and returns the argument itself rather than a reread
     * copy.
     */
    public static FacebookProfileMetaInfo createOrUpdate(FacebookProfileMetaInfo facebookProfileMetaInfo, Token token) {
        logger.debug("createOrUpdate");
        String finalTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
        Map<String, AttributeValue> attributeValueMap = facebookProfileMetaInfo.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);
        return facebookProfileMetaInfo;
    }

    /**
     * Returns null when no item exists under the id; otherwise fromAttributeMap rebuilds it,
     * keeping absent fields null.
     */
    public static FacebookProfileMetaInfo fetchById(String fbAccountId, Token token) {
        logger.debug("fetchById");
        String finalTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));

        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);
        if (attributeValueMap == null) {
            return null;
        }
        return fromAttributeMap(attributeValueMap);
    }

    public static void deleteItems(List<FacebookProfileMetaInfo> itemList, Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        // Keys are flushed in batches of 24, plus the remainder after the loop, so 30 items give
        // one call with 24 keys and one with 6. An empty list sends nothing.
        int counter = 0;
        for (FacebookProfileMetaInfo eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            keys.add(key);
            counter++;

            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                keys = new ArrayList<>();
            }
        }
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }

    }

    @Deprecated
    public static List<FacebookProfileMetaInfo> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
        List<FacebookProfileMetaInfo> metaInfos = new ArrayList<>();

        // Upper bound on items fetched by each scan call.
        int howMuch = 50;
        List<Map<String, AttributeValue>> itemList;
        Map<String, AttributeValue> lastEvaluatedKey = null;

        // Repeats the scan, projecting the key, the six counts and the update time, until the
        // returned SCAN_LAST_EVALUATED_KEY list is empty. When present, its first entry becomes
        // the start key for the next page. That list must be non-null, or isEmpty throws. Every
        // page is appended to one in-memory list.
        do {
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList("ID",
                            NUMBER_OF_FRIENDS_ATTR_NAME,
                            NUMBER_OF_SUBSCRIBERS_ATTR_NAME,
                            NUMBER_OF_POST_ATTR_NAME,
                            OTHERS_COMMENT_ON_USER_POST_ATTR_NAME,
                            OTHERS_LIKES_ON_USER_POST_ATTR_NAME,
                            OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME,
                            UPDATE_DATE_TIME_ATTR_NAME), howMuch, lastEvaluatedKey, token);
            itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }
            for (Map<String, AttributeValue> eachItem : itemList) {
                metaInfos.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return metaInfos;
    }
}
