/*
 * Stores Facebook influence scores for one account in DynamoDB, one item per account keyed by the
 * string attribute "ID". fromAttributeMap turns a stored item back into an entity, reading each
 * score as a DynamoDB number and falling back to 0.0 when it is absent. save writes the map
 * produced by the inherited toAttributeMap. Each static data method looks up the table name from
 * this class and passes the caller's Token through to DynamoCommon; fetchById and fetchThemAll
 * reuse fromAttributeMap to rebuild entities.
 */
package db.model.fb;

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

@DynamoEntity(tableName = "facebook.influence")
public class FacebookInfluenceEntity extends BaseInfluence {

    private static final Logger logger = LoggerFactory.getLogger(FacebookInfluenceEntity.class);

    /**
     * Passes the nine scores to BaseInfluence in the same order. The constructor accepts null
     * scores, but fromAttributeMap never passes one because it defaults absent scores to 0.0.
     */
    public FacebookInfluenceEntity(String accountId, Double friendsCumulativeProbability, Double subscribersCumulativeProbability, Double breadthSubScore, Double activitySubScore, Double othersCommentOnUserPostCumulativeProbability, Double othersLikesOnUserPostCumulativeProbability, Double othersLikesOnUserCommentCumulativeProbability, Double authoritySubScore, Double dnaInfluence) {
        super(accountId, friendsCumulativeProbability, subscribersCumulativeProbability, breadthSubScore, activitySubScore, othersCommentOnUserPostCumulativeProbability, othersLikesOnUserPostCumulativeProbability, othersLikesOnUserCommentCumulativeProbability, authoritySubScore, dnaInfluence);
    }

    /**
     * Builds a new entity field by field from the source's getters. The boxed Double values are
     * immutable, so sharing them between the copies cannot carry later changes across. A null
     * source throws NullPointerException on the first getter.
     */
    public static FacebookInfluenceEntity createCopy(FacebookInfluenceEntity facebookInfluenceEntity) {
        return new FacebookInfluenceEntity(
                facebookInfluenceEntity.getAccountId(),
                facebookInfluenceEntity.getFriendsCumulativeProbability(),
                facebookInfluenceEntity.getSubscribersCumulativeProbability(),
                facebookInfluenceEntity.getBreadthSubScore(),
                facebookInfluenceEntity.getActivitySubScore(),
                facebookInfluenceEntity.getOthersCommentOnUserPostCumulativeProbability(),
                facebookInfluenceEntity.getOthersLikesOnUserPostCumulativeProbability(),
                facebookInfluenceEntity.getOthersLikesOnUserCommentCumulativeProbability(),
                facebookInfluenceEntity.getAuthoritySubScore(),
                facebookInfluenceEntity.getDnaInfluence()
        );
    }

    /**
     * A missing "ID" attribute makes map.get("ID").getS() throw NullPointerException. Each score
     * is read with getN and parsed by Double.parseDouble, so a stored "0.75" becomes 0.75, a
     * missing attribute becomes 0.0, and non-numeric text throws NumberFormatException. After
     * reading, a missing score and a stored zero cannot be told apart.
     */
    public static FacebookInfluenceEntity fromAttributeMap(Map<String, AttributeValue> map) {
        String fbAccountId = map.get("ID").getS();
        double friendsCumulativeProbability = map.get(FRIENDS_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ? Double.parseDouble(map.get(FRIENDS_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0D;
        double subscribersCumulativeProbability = map.get(SUBSCRIBERS_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ? Double.parseDouble(map.get(SUBSCRIBERS_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0D;
        double breadthSubScore = map.get(BREADTH_SUB_SCORE_ATTR_NAME) != null ? Double.parseDouble(map.get(BREADTH_SUB_SCORE_ATTR_NAME).getN()) : 0.0D;
        double activitySubScore = map.get(ACTIVITY_SUB_SCORE_ATTR_NAME) != null ? Double.parseDouble(map.get(ACTIVITY_SUB_SCORE_ATTR_NAME).getN()) : 0.0D;
        double othersCommentOnUserPostCumulativeProbability = map.get(OTHER_COMMENT_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ? Double.parseDouble(map.get(OTHER_COMMENT_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0D;
        double othersLikesOnUserPostCumulativeProbability = map.get(OTHER_LIKES_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ? Double.parseDouble(map.get(OTHER_LIKES_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0D;
        double othersLikesOnUserCommentCumulativeProbability = map.get(OTHER_LIKES_ON_USER_COMMENTS_CUMULATIVE_PROPABILITY_ATTR_NAME) != null ? Double.parseDouble(map.get(OTHER_LIKES_ON_USER_COMMENTS_CUMULATIVE_PROPABILITY_ATTR_NAME).getN()) : 0.0D;
        double authoritySubScore = map.get(AUTHORITY_SUB_SCORE_ATTR_NAME) != null ? Double.parseDouble(map.get(AUTHORITY_SUB_SCORE_ATTR_NAME).getN()) : 0.0D;
        double dnaInfluence = map.get(DNA_INFLUENCE_ATTR_NAME) != null ? Double.parseDouble(map.get(DNA_INFLUENCE_ATTR_NAME).getN()) : 0.0D;

        return new FacebookInfluenceEntity(
                fbAccountId,
                friendsCumulativeProbability,
                subscribersCumulativeProbability,
                breadthSubScore,
                activitySubScore,
                othersCommentOnUserPostCumulativeProbability,
                othersLikesOnUserPostCumulativeProbability,
                othersLikesOnUserCommentCumulativeProbability,
                authoritySubScore,
                dnaInfluence
        );
    }

    /**
     * Writes the entity's attribute map and returns the same instance rather than a reread copy.
     */
    public static FacebookInfluenceEntity save(FacebookInfluenceEntity entity, Token token) {
        logger.debug("save");
        String finalTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
        Map<String, AttributeValue> item = entity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, item, token);
        return entity;
    }

    /**
     * Looks up a single item by its "ID" key. Returns null when DynamoCommon.fetchItem finds
     * nothing; otherwise the item goes through fromAttributeMap, so absent scores come back as
     * 0.0.
     */
    public static FacebookInfluenceEntity fetchById(String fbAccountId, Token token) {
        logger.debug("fetchById");
        String finalTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));
        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, key, token);
        if (item == null) {
            return null;
        }
        return fromAttributeMap(item);
    }

    /**
     * Deletion uses only each entity's account id as the key.
     */
    public static void deleteItems(List<FacebookInfluenceEntity> itemList, Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        // counter counts the keys in the current batch. A batch is sent once it reaches 24 keys
        // and a fresh list is started, so 50 entities give calls of 24, 24 and 2 keys. An empty
        // list makes no call.
        int counter = 0;
        for (FacebookInfluenceEntity eachItem : itemList) {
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
        // Sends the remainder left after the loop. When the count was an exact multiple of 24, the
        // loop has already flushed everything and this is skipped.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }

    }

    @Deprecated
    public static List<FacebookInfluenceEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
        List<FacebookInfluenceEntity> influences = new ArrayList<>();

        int howMuch = 50;
        List<Map<String, AttributeValue>> itemList;
        Map<String, AttributeValue> lastEvaluatedKey = null;

        // Scans page by page, up to 50 items per call, requesting only the key and the nine score
        // attributes. The SCAN_LAST_EVALUATED_KEY list in the returned map must be non-null, or
        // isEmpty throws. A non-empty list supplies the resume key for the next page, and an empty
        // one ends the loop after the current page is added. All items are held in memory before
        // returning.
        do {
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
                            DNA_INFLUENCE_ATTR_NAME), howMuch, lastEvaluatedKey, token);
            itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }
            for (Map<String, AttributeValue> eachItem : itemList) {
                influences.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return influences;
    }
}
