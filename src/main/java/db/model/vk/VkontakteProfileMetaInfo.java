/*
 * Persists per-account VK profile counts and an update time as DynamoDB items keyed by a string
 * "ID" attribute. Entities become attribute maps through the inherited toAttributeMap before
 * DynamoCommon.putItem. Stored item maps become entities through fromAttributeMap, both for single
 * fetches and for each page of the paged scan. All data-access methods are static, look up the
 * table name via Dynamo.getFinalTableName for this class on every call, and forward the caller's
 * Token to DynamoCommon.
 */
package db.model.vk;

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

@DynamoEntity(tableName = "vkontakte.profile.meta.info")
public class VkontakteProfileMetaInfo extends BaseProfileMetaInfo {

    private static final Logger logger = LoggerFactory.getLogger(VkontakteProfileMetaInfo.class);

    /**
     * Counts are boxed Integers and updateDateTime may be null, since fromAttributeMap passes null
     * for absent attributes. Everything is forwarded positionally to BaseProfileMetaInfo.
     */
    public VkontakteProfileMetaInfo(String accountId,
                                    Integer numberOfFriends,
                                    Integer numberOfSubscribers,
                                    Integer numberOfPost,
                                    Integer othersCommentOnUserPost,
                                    Integer othersLikesOnUserPost,
                                    Integer othersLikesOnUserComment,
                                    LocalDateTime updateDateTime) {
        super(accountId, numberOfFriends, numberOfSubscribers,
                numberOfPost, othersCommentOnUserPost, othersLikesOnUserPost,
                othersLikesOnUserComment, updateDateTime);
    }

    /**
     * Copies all eight values through the getters. Integer and Joda LocalDateTime are immutable,
     * so the copy and the source share no changeable state through these fields.
     */
    public static VkontakteProfileMetaInfo createCopy(VkontakteProfileMetaInfo vkontakteProfileMetaInfo) {
        return new VkontakteProfileMetaInfo(vkontakteProfileMetaInfo.getAccountId(),
                vkontakteProfileMetaInfo.getNumberOfFriends(),
                vkontakteProfileMetaInfo.getNumberOfSubscribers(),
                vkontakteProfileMetaInfo.getNumberOfPost(),
                vkontakteProfileMetaInfo.getOthersCommentOnUserPost(),
                vkontakteProfileMetaInfo.getOthersLikesOnUserPost(),
                vkontakteProfileMetaInfo.getOthersLikesOnUserComment(),
                vkontakteProfileMetaInfo.getUpdateDateTime());
    }

    /**
     * Unlike the influence entity, a missing count or timestamp here becomes null rather than a
     * default, so callers must handle null fields. Counts go through Integer.valueOf, so a stored
     * value like "12.0" or one above Integer.MAX_VALUE throws NumberFormatException.
     */
    public static VkontakteProfileMetaInfo fromAttributeMap(Map<String, AttributeValue> map) {
        // Requires "ID": without it getS is called on null and throws NullPointerException.
        String vkAccountId = map.get("ID").getS();
        Integer numberOfFriends = map.get(NUMBER_OF_FRIENDS_ATTR_NAME) != null ? Integer.valueOf(map.get(NUMBER_OF_FRIENDS_ATTR_NAME).getN()) : null;
        Integer numberOfSubscribers = map.get(NUMBER_OF_SUBSCRIBERS_ATTR_NAME) != null ? Integer.valueOf(map.get(NUMBER_OF_SUBSCRIBERS_ATTR_NAME).getN()) : null;
        Integer numberOfPost = map.get(NUMBER_OF_POST_ATTR_NAME) != null ? Integer.valueOf(map.get(NUMBER_OF_POST_ATTR_NAME).getN()) : null;
        Integer othersCommentOnUserPost = map.get(OTHERS_COMMENT_ON_USER_POST_ATTR_NAME) != null ? Integer.valueOf(map.get(OTHERS_COMMENT_ON_USER_POST_ATTR_NAME).getN()) : null;
        Integer othersLikesOnUserPost = map.get(OTHERS_LIKES_ON_USER_POST_ATTR_NAME) != null ? Integer.valueOf(map.get(OTHERS_LIKES_ON_USER_POST_ATTR_NAME).getN()) : null;
        Integer othersLikesOnUserComment = map.get(OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME) != null ? Integer.valueOf(map.get(OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME).getN()) : null;
        // The timestamp is kept as a string attribute and must be text that Joda's
        // LocalDateTime.parse accepts; otherwise it throws IllegalArgumentException.
        LocalDateTime updateTime = map.get(UPDATE_DATE_TIME_ATTR_NAME) != null ? LocalDateTime.parse(map.get(UPDATE_DATE_TIME_ATTR_NAME).getS()) : null;
        return new VkontakteProfileMetaInfo(vkAccountId, numberOfFriends, numberOfSubscribers, numberOfPost,
                othersCommentOnUserPost, othersLikesOnUserPost, othersLikesOnUserComment, updateTime);
    }


    /**
     * The same put serves both creating and updating, and the argument instance is returned as it
     * was given.
     */
    public static VkontakteProfileMetaInfo createOrUpdate(VkontakteProfileMetaInfo vkProfileMetaInfo,
                                                          Token token) {
        logger.debug("createOrUpdate");
        String finalTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
        Map<String, AttributeValue> attributeValueMap = vkProfileMetaInfo.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);
        return vkProfileMetaInfo;
    }

    /**
     * Returns null when no item comes back for the id. Otherwise it returns the parsed entity,
     * whose count fields may themselves be null.
     */
    public static VkontakteProfileMetaInfo fetchById(String vkAccountId,
                                                     Token token) {
        logger.debug("fetchById");
        String finalTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(vkAccountId));
        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);
        if (attributeValueMap == null) {
            return null;
        }
        return fromAttributeMap(attributeValueMap);
    }

    /**
     * Groups keys the same way the influence entity does. Thirty items give one call with 24 keys
     * and a trailing call with 6, and an empty list sends nothing.
     */
    public static void deleteItems(List<VkontakteProfileMetaInfo> itemList,
                                   Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for (VkontakteProfileMetaInfo eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            keys.add(key);
            counter++;
            // delete in batches of 24 keys
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // A new list rather than clear(), so the list already passed to batchDelete stays
                // as it was.
                keys = new ArrayList<>();
            }
        }
        // Sends the last partial group, if any.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    @Deprecated
    public static List<VkontakteProfileMetaInfo> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
        List<VkontakteProfileMetaInfo> metaInfos = new ArrayList<>();
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            // The projection must cover every attribute fromAttributeMap reads, including the
            // string timestamp. Any attribute omitted here would come back null for all scanned
            // items.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList("ID",
                            NUMBER_OF_FRIENDS_ATTR_NAME,
                            NUMBER_OF_SUBSCRIBERS_ATTR_NAME,
                            NUMBER_OF_POST_ATTR_NAME,
                            OTHERS_COMMENT_ON_USER_POST_ATTR_NAME,
                            OTHERS_LIKES_ON_USER_POST_ATTR_NAME,
                            OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME,
                            UPDATE_DATE_TIME_ATTR_NAME),
                    howMuch,
                    lastEvaluatedKey,
                    token);
            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // An empty continuation list marks the final page. lastEvaluatedKey then turns null,
            // and the loop ends once this page's items are converted.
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
