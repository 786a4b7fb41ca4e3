/*
 * Persists VK account influence scores as DynamoDB items keyed by a string "ID" attribute that
 * holds the account id. Writes turn an entity into an attribute map with the inherited
 * toAttributeMap and hand it to DynamoCommon.putItem. Reads go the other way: each returned item
 * map becomes an entity through fromAttributeMap, so that method and the scan projection must name
 * the same attributes. Every data-access method is static, resolves the table name through
 * Dynamo.getFinalTableName for this class on each call, and passes the caller's Token through to
 * DynamoCommon unchanged.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.constants.DynamoConstants;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseInfluence;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DynamoEntity(tableName = "vkontakte.influence")
public class VkontakteInfluenceEntity extends BaseInfluence {

    private static final Logger logger = LoggerFactory.getLogger(VkontakteInfluenceEntity.class);

    /**
     * Arguments are forwarded positionally to BaseInfluence, so the order here must match its
     * constructor; fromAttributeMap always supplies non-null values.
     */
    public VkontakteInfluenceEntity(String accountId,
                                    Double friendsCumulativeProbability,
                                    Double subscribersCumulativeProbability,
                                    Double breadthSubScore,
                                    Double activitySubScore,
                                    Double othersCommentOnUserPostCumulativeProbability,
                                    Double othersLikesOnUserPostCumulativeProbability,
                                    Double othersLikesOnUserCommentCumulativeProbability,
                                    Double authoritySubScore,
                                    Double dnaInfluence) {
        super(accountId,
                friendsCumulativeProbability,
                subscribersCumulativeProbability,
                breadthSubScore,
                activitySubScore,
                othersCommentOnUserPostCumulativeProbability,
                othersLikesOnUserPostCumulativeProbability,
                othersLikesOnUserCommentCumulativeProbability,
                authoritySubScore,
                dnaInfluence);
    }

    /**
     * Builds a separate entity from the source's getter values, and sharing the immutable Double
     * values between the two objects is fine; a null source throws NullPointerException at the
     * first getter call.
     */
    public static VkontakteInfluenceEntity createCopy(VkontakteInfluenceEntity vkontakteInfluenceEntity) {
        return new VkontakteInfluenceEntity(vkontakteInfluenceEntity.getAccountId(),
                vkontakteInfluenceEntity.getFriendsCumulativeProbability(),
                vkontakteInfluenceEntity.getSubscribersCumulativeProbability(),
                vkontakteInfluenceEntity.getBreadthSubScore(),
                vkontakteInfluenceEntity.getActivitySubScore(),
                vkontakteInfluenceEntity.getOthersCommentOnUserPostCumulativeProbability(),
                vkontakteInfluenceEntity.getOthersLikesOnUserPostCumulativeProbability(),
                vkontakteInfluenceEntity.getOthersLikesOnUserCommentCumulativeProbability(),
                vkontakteInfluenceEntity.getAuthoritySubScore(),
                vkontakteInfluenceEntity.getDnaInfluence());
    }


    /**
     * Each score is read as a DynamoDB number string and parsed with Double.parseDouble. An absent
     * attribute becomes 0.0 rather than null, so an item stored without the authority sub-score
     * comes back with authoritySubScore 0.0. A present but non-numeric value throws
     * NumberFormatException.
     */
    public static VkontakteInfluenceEntity fromAttributeMap(Map<String, AttributeValue> map) {
        // The "ID" attribute is required: without it map.get returns null and getS throws
        // NullPointerException.
        String vkAccountId = map.get("ID").getS();
        // Number text such as "0.75" parses to 0.75, and the primitive double is boxed when passed
        // to the constructor.
        double friendsCumulativeProbability = map.get(FRIENDS_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ?
                Double.parseDouble(map.get(FRIENDS_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0;
        double subscribersCumulativeProbability = map.get(SUBSCRIBERS_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ?
                Double.parseDouble(map.get(SUBSCRIBERS_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0;
        double breadthSubScore = map.get(BREADTH_SUB_SCORE_ATTR_NAME) != null ? Double.parseDouble(map.get(BREADTH_SUB_SCORE_ATTR_NAME).getN()) : 0.0;
        double activitySubScore = map.get(ACTIVITY_SUB_SCORE_ATTR_NAME) != null ? Double.parseDouble(map.get(ACTIVITY_SUB_SCORE_ATTR_NAME).getN()) : 0.0;
        double othersCommentOnUserPostCumulativeProbability = map.get(OTHER_COMMENT_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ?
                Double.parseDouble(map.get(OTHER_COMMENT_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0;
        double othersLikesOnUserPostCumulativeProbability = map.get(OTHER_LIKES_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ?
                Double.parseDouble(map.get(OTHER_LIKES_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0;
        double othersLikesOnUserCommentCumulativeProbability = map.get(OTHER_LIKES_ON_USER_COMMENTS_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ?
                Double.parseDouble(map.get(OTHER_LIKES_ON_USER_COMMENTS_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0;
        double authoritySubScore = map.get(AUTHORITY_SUB_SCORE_ATTR_NAME) != null ? Double.parseDouble(map.get(AUTHORITY_SUB_SCORE_ATTR_NAME).getN()) : 0.0;
        double dnaInfluence = map.get(DNA_INFLUENCE_ATTR_NAME) != null ? Double.parseDouble(map.get(DNA_INFLUENCE_ATTR_NAME).getN()) : 0.0;
        return new VkontakteInfluenceEntity(vkAccountId,
                friendsCumulativeProbability,
                subscribersCumulativeProbability,
                breadthSubScore,
                activitySubScore,
                othersCommentOnUserPostCumulativeProbability,
                othersLikesOnUserPostCumulativeProbability,
                othersLikesOnUserCommentCumulativeProbability,
                authoritySubScore,
                dnaInfluence);
    }

    /**
     * Returns the same instance it was given, so callers can keep using or chaining on it.
     */
    public static VkontakteInfluenceEntity save(VkontakteInfluenceEntity entity,
                                                Token token) {
        logger.debug("save");
        String finalTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
        Map<String, AttributeValue> item = entity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, item, token);
        return entity;
    }

    /**
     * A null result from DynamoCommon.fetchItem is returned as null, not as an entity with zero
     * scores.
     */
    public static VkontakteInfluenceEntity fetchById(String vkAccountId,
                                                     Token token) {
        logger.debug("fetchById");
        String finalTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(vkAccountId));
        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, key, token);
        if (item == null) {
            return null;
        }
        return fromAttributeMap(item);
    }

    /**
     * Builds one key map per entity from its account id and sends the keys to
     * DynamoCommon.batchDelete in groups, so 50 entities give calls with 24, 24 and then 2 keys.
     * An empty list makes no call.
     */
    public static void deleteItems(List<VkontakteInfluenceEntity> itemList,
                                   Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for (VkontakteInfluenceEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            keys.add(key);
            counter++;
            // delete in batches of 24 keys
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // A fresh list is created instead of clearing the old one, so the list just handed
                // to batchDelete is not changed afterward.
                keys = new ArrayList<>();
            }
        }
        // Sends the keys that did not fill a group of 24, and skips the call when nothing is left.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    @Deprecated
    public static List<VkontakteInfluenceEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
        List<VkontakteInfluenceEntity> influences = new ArrayList<>();
        // Page size passed to scanTable on each request.
        int howMuch = 50;
        // Null on the first request starts the scan from the beginning. After that it holds the
        // key where the previous page stopped.
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            // The projection lists "ID" and every attribute fromAttributeMap reads. Leaving one
            // out here would make that score read back as 0.0 for every scanned item.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList("ID",
                            FRIENDS_CUMULATIVE_PROPABILITY_ATTR_NAME,
                            SUBSCRIBERS_CUMULATIVE_PROPABILITY_ATTR_NAME,
                            BREADTH_SUB_SCORE_ATTR_NAME,
                            ACTIVITY_SUB_SCORE_ATTR_NAME,
                            OTHER_COMMENT_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME,
                            OTHER_LIKES_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME,
                            OTHER_LIKES_ON_USER_COMMENTS_CUMULATIVE_PROPABILITY_ATTR_NAME,
                            AUTHORITY_SUB_SCORE_ATTR_NAME,
                            DNA_INFLUENCE_ATTR_NAME),
                    howMuch,
                    lastEvaluatedKey,
                    token);
            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // scanTable reports the continuation key as a list. An empty list means the scan has
            // reached the end, so lastEvaluatedKey becomes null and the do-while exits after this
            // page's items are added.
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }
            // Items are converted even on the final page, because the loop condition is checked
            // only after this step.
            for (Map<String, AttributeValue> eachItem : itemList) {
                influences.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return influences;
    }

}
