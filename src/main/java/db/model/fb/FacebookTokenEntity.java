/*
 * Maps Facebook access-token records to and from DynamoDB items, keyed by the string attribute
 * "ID" that holds the account id. Each static method resolves the table name through
 * Dynamo.getFinalTableName, builds key or attribute maps, passes them to DynamoCommon, and turns
 * any item maps that come back into entities through fromAttributeMap. The three date-time fields
 * are stored as string attributes in Joda LocalDateTime's text form and parsed back on read. Batch
 * deletes and batch gets split their input into groups of at most 24 keys per DynamoCommon call,
 * with a final call for any remainder.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.constants.DynamoConstants;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseToken;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method below finds its table through Dynamo.getFinalTableName(FacebookTokenEntity.class)
 * and never uses this name string directly.
 */
@DynamoEntity(tableName = "facebook.token")
public class FacebookTokenEntity extends BaseToken{
    private static final Logger logger = LoggerFactory.getLogger(FacebookTokenEntity.class);

    /**
     * Arguments go to BaseToken in this order: expiry, refresh, then last update. All three are
     * LocalDateTime, so swapping two of them still compiles and silently stores the wrong times.
     */
    public FacebookTokenEntity(final String fbAccountId,
                               final String accessToken,
                               final LocalDateTime timeWhenTokenWillBeExpired,
                               final LocalDateTime refreshDateTime,
                               final LocalDateTime timeWhenTokenWasUpdated) {
        super(fbAccountId, accessToken, timeWhenTokenWillBeExpired, refreshDateTime, timeWhenTokenWasUpdated);
    }

    /**
     * Builds a new instance from the getters. The String and Joda LocalDateTime values it shares
     * with the source are immutable, so neither object can change the other through them.
     */
    public static FacebookTokenEntity createCopy(final FacebookTokenEntity facebookTokenEntity) {
        return new FacebookTokenEntity(facebookTokenEntity.getAccountId(), facebookTokenEntity.getAccessToken(),
                facebookTokenEntity.getTimeWhenTokenWillBeExpired(), facebookTokenEntity.getRefreshDateTime(),
                facebookTokenEntity.getTimeWhenTokenWasUpdated());
    }

    /**
     * The map must hold a string "ID", which is read without a null check. Every other attribute
     * is optional and becomes null when absent, so a partial item, such as one written by
     * updateToken with no expiry, still loads.
     */
    public static FacebookTokenEntity fromAttributeMap(final Map<String, AttributeValue> map) {
        final String fbAccountId = map.get("ID").getS();
        final String accessToken = map.get(ACCESS_TOKEN_ATTR_NAME) != null ? map.get(ACCESS_TOKEN_ATTR_NAME).getS() : null;
        final String timeWhenTokenWillBeExpiredMillisAsString =
                map.get(TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME) != null ? map.get(TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME).getS() : null;
        final String refreshDateAsString = map.get(REFRESH_DATE_ATTR_NAME) != null ? map.get(REFRESH_DATE_ATTR_NAME).getS() : null;
        final String timeWhenTokenWasUpdatedAsString =
                map.get(TIME_WHEN_TOKEN_WAS_UPDATED) != null ? map.get(TIME_WHEN_TOKEN_WAS_UPDATED).getS() : null;

        // LocalDateTime.parse reads the ISO text that toString writes in create and updateToken.
        // Any stored value in another format makes parse throw.
        final LocalDateTime timeWhenTokenWillBeExpiredMillis =
                timeWhenTokenWillBeExpiredMillisAsString != null ?
                LocalDateTime.parse(timeWhenTokenWillBeExpiredMillisAsString) : null;
        final LocalDateTime refreshDate = refreshDateAsString != null ?
                LocalDateTime.parse(refreshDateAsString) : null;
        final LocalDateTime timeWhenTokenWasUpdated = timeWhenTokenWasUpdatedAsString != null ?
                LocalDateTime.parse(timeWhenTokenWasUpdatedAsString) : null;

        return new FacebookTokenEntity(fbAccountId, accessToken, timeWhenTokenWillBeExpiredMillis, refreshDate,
                timeWhenTokenWasUpdated);
    }

    /**
     * Stamps the update time with LocalDateTime.now(), which Joda takes in the JVM default time
     * zone. It writes every field from toAttributeMap in one putItem and returns the in-memory
     * entity, not a re-read of the stored item.
     */
    public static FacebookTokenEntity create(final String fbAccountId, final String accessToken,
                                             final LocalDateTime timeWhenTokenWillBeExpired,
                                             final LocalDateTime refreshDateTime,
                                             final Token token) {
        logger.debug("create fbAccountId : " + fbAccountId);
        final String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
        final FacebookTokenEntity facebookTokenEntity =
                new FacebookTokenEntity(fbAccountId, accessToken, timeWhenTokenWillBeExpired, refreshDateTime,
                        LocalDateTime.now());
        final Map<String, AttributeValue> attributeValueMap = facebookTokenEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);
        return facebookTokenEntity;
    }

    /**
     * Looks up a single item by its "ID" key. A null map from fetchItem is passed back to the
     * caller as null.
     */
    public static FacebookTokenEntity fetchById(final String fbAccountId, final Token token) {
        logger.debug("fetchById fbAccountId : " + fbAccountId);
        final String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
        final Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));
        final Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);
        if (attributeValueMap == null) {
            return null;
        }
        return FacebookTokenEntity.fromAttributeMap(attributeValueMap);
    }

    /**
     * Sends only the attributes in updatedItems, keyed by "ID", and builds its result from the map
     * that updateMultipleAttributes returns.
     */
    public static FacebookTokenEntity updateToken(final String fbAccountId, final String accessToken,
                                                  final LocalDateTime timeWhenTokenWillBeExpired,
                                                  final LocalDateTime refreshDateTime,
                                                  final Token token) {
        final String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);

        final Map<String, AttributeValue> updatedItems = new HashMap<>();
        updatedItems.put(ACCESS_TOKEN_ATTR_NAME, new AttributeValue().withS(accessToken));
        // A null expiry or refresh date is left out of the update map, so no value for it is sent.
        // The access token, by contrast, is always put.
        if (timeWhenTokenWillBeExpired != null) {
            updatedItems.put(TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME, new AttributeValue().withS(timeWhenTokenWillBeExpired.toString()));
        }
        if (refreshDateTime != null) {
            updatedItems.put(REFRESH_DATE_ATTR_NAME, new AttributeValue().withS(refreshDateTime.toString()));
        }
        // The update time is always set to the current time, even when only the token changes.
        updatedItems.put(TIME_WHEN_TOKEN_WAS_UPDATED, new AttributeValue().withS(LocalDateTime.now().toString()));

        final Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));
        final Map<String, AttributeValue> entity =
                DynamoCommon.updateMultipleAttributes(finalTableName, key, updatedItems, token);
        // A null map from updateMultipleAttributes gives a null result instead of being parsed.
        if (entity == null){
            return null;
        } else {
            return FacebookTokenEntity.fromAttributeMap(entity);
        }
    }

    /**
     * Sends one batchDelete per 24 keys plus one for the remainder. For example, 50 entities give
     * calls of 24, 24 and 2 keys. An empty list makes no call.
     */
    public static void deleteItems(final List<FacebookTokenEntity> itemList, final Token token) {
        logger.debug("deleteItems");
        final String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for (FacebookTokenEntity eachItem : itemList) {
            final Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            keys.add(key);
            counter++;
            if (counter >= 24){
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // A new list replaces the old one rather than clearing it, so the list already
                // given to batchDelete is not changed afterwards.
                keys = new ArrayList<>();
            }
        }
        if (counter > 0){
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    /**
     * Gets tokens in groups of 24 ids through batchGet and gathers the returned items under this
     * table's name. The size and order of the result follow the returned items, not idList.
     */
    public static List<FacebookTokenEntity> fetchByIdList(final List<String> idList, final Token token) {
        logger.debug("fetchByIdList");
        final List<FacebookTokenEntity> result = new ArrayList<>();
        final String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
        Map<String, List<Map<String, AttributeValue>>> keyMap = new HashMap<>();
        List<Map<String, AttributeValue>> keys =  new ArrayList<>();
        // keys is placed into keyMap by reference, so each add to keys also fills the request.
        // After each batch, both are rebuilt and linked again.
        keyMap.put(finalTableName, keys);
        int itemCounter = 0;
        final Map<String, List<Map<String, AttributeValue>>> finalResponse = new HashMap<>();
        for (String eachId : idList){
            final Map<String, AttributeValue> key =  new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachId));
            keys.add(key);
            itemCounter++;
            if (itemCounter >= 24){
                itemCounter = 0;
                Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
                keyMap =  new HashMap<>();
                keys =  new ArrayList<>();
                keyMap.put(finalTableName, keys);

                List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
                if (existingItems == null){
                    existingItems =  new ArrayList<>();
                    finalResponse.put(finalTableName, existingItems);
                }
                // Only this table's entry in each response is appended to the running list.
                existingItems.addAll(response.get(finalTableName));
            }
        }
        // Sends the leftover ids. For example, 30 ids give one batch of 24 in the loop and one of
        // 6 here.
        if (itemCounter > 0){
            final Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
            keyMap =  new HashMap<>();
            keys =  new ArrayList<>();
            keyMap.put(finalTableName, keys);

            List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
            if (existingItems == null){
                existingItems =  new ArrayList<>();
                finalResponse.put(finalTableName, existingItems);
            }
            existingItems.addAll(response.get(finalTableName));
        }
        // When idList is empty, no batchGet is made, items stays null, and an empty list is
        // returned.
        final List<Map<String, AttributeValue>> items = finalResponse.get(finalTableName);
        if (items != null && !items.isEmpty()) {
            for (Map<String, AttributeValue> eachItem : items) {
                result.add(FacebookTokenEntity.fromAttributeMap(eachItem));
            }
        }
        return result;
    }

    /**
     * Scans the whole table in pages of up to 50 items, asking for only the five token attributes.
     * Each page's last evaluated key is passed into the next scan until none is returned.
     */
    @Deprecated
    public static List<FacebookTokenEntity> fetchThemAll(final Token token) {
        logger.debug("fetchThemAll");
        final String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);
        final List<FacebookTokenEntity> tokens = new ArrayList<>();
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            final Map<String, List<Map<String, AttributeValue>>> map =
                    DynamoCommon.scanTable(finalTableName,
                            Lists.newArrayList("ID",
                                    ACCESS_TOKEN_ATTR_NAME,
                                    TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME,
                                    REFRESH_DATE_ATTR_NAME,
                                    TIME_WHEN_TOKEN_WAS_UPDATED),
                            howMuch, lastEvaluatedKey, token);

            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // The result map must contain a SCAN_LAST_EVALUATED_KEY list. Only its first element
            // is used as the next start key, and an empty list ends the loop.
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()){
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }
            for (Map<String, AttributeValue> eachItem : itemList) {
                tokens.add(FacebookTokenEntity.fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return tokens;
    }

}
