/*
 * Maps VK access-token records between entity objects and DynamoDB items keyed by the string
 * attribute "ID", which holds the VK account id. Each static method gets its table name by passing
 * this class to Dynamo.getFinalTableName, builds key or item maps, and hands them with the
 * caller's Token to DynamoCommon for put, get, update, batch get, batch delete or paged scan.
 * Every read path ends in fromAttributeMap, which parses the stored date strings back into Joda
 * LocalDateTime values. The batch methods split their input into chunks of at most 24 keys and
 * send the last partial chunk after the loop.
 */
package db.model.vk;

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

@DynamoEntity(tableName = "vkontakte.token")
public class VkontakteTokenEntity extends BaseToken {

    private static final Logger logger = LoggerFactory.getLogger(VkontakteTokenEntity.class);


    /**
     * All five values go straight to BaseToken. The last argument is the last-update time, which
     * create and updateToken set to the current time.
     */
    public VkontakteTokenEntity(String vkAccountId,
                                String accessToken,
                                LocalDateTime timeWhenTokenWillBeExpired,
                                LocalDateTime refreshDateTime,
                                LocalDateTime timeWhenTokenWasUpdated) {

        super(vkAccountId, accessToken, timeWhenTokenWillBeExpired, refreshDateTime, timeWhenTokenWasUpdated);
    }


    /**
     * Builds a new entity from the getters of the given one. Joda LocalDateTime values are
     * immutable, so the copy can share them.
     */
    public static VkontakteTokenEntity createCopy(VkontakteTokenEntity vkontakteTokenEntity) {
        return new VkontakteTokenEntity(vkontakteTokenEntity.getAccountId(),
                vkontakteTokenEntity.getAccessToken(),
                vkontakteTokenEntity.getTimeWhenTokenWillBeExpired(),
                vkontakteTokenEntity.getRefreshDateTime(),
                vkontakteTokenEntity.getTimeWhenTokenWasUpdated());
    }

    /**
     * Only "ID" is required; every other attribute may be absent and then becomes null. The date
     * attributes are stored as text in the form LocalDateTime.toString produces, which updateToken
     * writes and LocalDateTime.parse reads back.
     */
    public static VkontakteTokenEntity fromAttributeMap(Map<String, AttributeValue> map) {
        // If there is no "ID" entry, map.get returns null and getS throws a NullPointerException.
        String vkAccountId = map.get("ID").getS();
        String accessToken = map.get(ACCESS_TOKEN_ATTR_NAME) != null ? map.get(ACCESS_TOKEN_ATTR_NAME).getS() : null;
        String timeWhenTokenWillBeExpiredMillisAsString = (map.get(TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME) != null) ? map
                .get(TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME)
                .getS() : null;
        String refreshDateAsString = map.get(REFRESH_DATE_ATTR_NAME) != null ? map.get(REFRESH_DATE_ATTR_NAME).getS() : null;
        String timeWhenTokenWasUpdatedAsString = (map.get(TIME_WHEN_TOKEN_WAS_UPDATED) != null) ? map
                .get(TIME_WHEN_TOKEN_WAS_UPDATED)
                .getS() : null;

        // Joda's parse throws IllegalArgumentException on text it cannot read, so one malformed
        // stored date makes the whole conversion fail.
        LocalDateTime timeWhenTokenWillBeExpiredMillis = (timeWhenTokenWillBeExpiredMillisAsString != null) ? LocalDateTime.parse(
                timeWhenTokenWillBeExpiredMillisAsString) : null;
        LocalDateTime refreshDate = (refreshDateAsString != null) ? LocalDateTime.parse(refreshDateAsString) : null;
        LocalDateTime timeWhenTokenWasUpdated = (timeWhenTokenWasUpdatedAsString != null) ? LocalDateTime.parse(
                timeWhenTokenWasUpdatedAsString) : null;

        return new VkontakteTokenEntity(vkAccountId,
                accessToken,
                timeWhenTokenWillBeExpiredMillis,
                refreshDate,
                timeWhenTokenWasUpdated);
    }


    /**
     * Stamps the update time with LocalDateTime.now() rather than taking it from the caller,
     * writes the item with putItem, and returns the in-memory entity without reading it back.
     */
    public static VkontakteTokenEntity create(String vkAccountId,
                                              String accessToken,
                                              LocalDateTime timeWhenTokenWillBeExpired,
                                              LocalDateTime refreshDateTime,
                                              Token token) {
        logger.debug("create vkAccountId : " + vkAccountId);
        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        VkontakteTokenEntity vkontakteTokenEntity = new VkontakteTokenEntity(vkAccountId,
                accessToken,
                timeWhenTokenWillBeExpired,
                refreshDateTime,
                LocalDateTime.now());

        Map<String, AttributeValue> attributeValueMap = vkontakteTokenEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);

        return vkontakteTokenEntity;
    }

    /**
     * Single-key lookup on "ID". Returns null when DynamoCommon.fetchItem returns null; otherwise
     * the item goes through fromAttributeMap.
     */
    public static VkontakteTokenEntity fetchById(String vkAccountId, Token token) {
        logger.debug("fetchById vkAccountId : " + vkAccountId);
        final String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(vkAccountId));

        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);

        if (attributeValueMap == null) {
            return null;
        }

        return fromAttributeMap(attributeValueMap);
    }

    /**
     * Updates the token attributes of the entity in dynamo and returns the updated entity.
     */
    public static VkontakteTokenEntity updateToken(String vkAccountId,
                                                   String accessToken,
                                                   LocalDateTime timeWhenTokenWillBeExpired,
                                                   LocalDateTime refreshDateTime,
                                                   Token token) {

        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        // Only the attributes put into this map take part in the update. The access token is
        // always included.
        final Map<String, AttributeValue> updatedItems = new HashMap<>();
        updatedItems.put(ACCESS_TOKEN_ATTR_NAME, new AttributeValue()
                .withS(accessToken));

        // A null expiry or refresh time is left out of the map instead of being written, so a
        // caller can pass null for a time it does not want to change.
        if (timeWhenTokenWillBeExpired != null) {
            updatedItems.put(TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME, new AttributeValue()
                    .withS(timeWhenTokenWillBeExpired.toString()));
        }

        if (refreshDateTime != null) {
            updatedItems.put(REFRESH_DATE_ATTR_NAME, new AttributeValue()
                    .withS(refreshDateTime.toString()));
        }

        // The update time is always replaced with the current time, whatever the caller passed.
        updatedItems.put(TIME_WHEN_TOKEN_WAS_UPDATED, new AttributeValue()
                .withS(LocalDateTime.now().toString()));

        final Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue()
                .withS(vkAccountId));


        // The returned attribute map is converted by fromAttributeMap. A null response makes this
        // method return null.
        final Map<String, AttributeValue> entity = DynamoCommon.updateMultipleAttributes(finalTableName,
                key,
                updatedItems,
                token);

        if (entity == null) {
            return null;
        }

        return fromAttributeMap(entity);
    }


    /**
     * Collects keys into chunks of 24 and sends each full chunk to batchDelete. For example, 50
     * entities give calls with 24, 24 and 2 keys. An empty list makes no call.
     */
    public static void deleteItems(List<VkontakteTokenEntity> itemList, Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for (VkontakteTokenEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));

            keys.add(key);

            counter++;

            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // Starts a new list instead of clearing the old one, so the list already passed to
                // batchDelete is not changed afterwards.
                keys = new ArrayList<>();
            }
        }

        // Sends the leftover chunk. When the item count is a multiple of 24, counter is back at 0
        // and no extra call is made.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    /**
     * Looks up ids in chunks of 24 through batchGet, gathers the items returned for this table in
     * finalResponse, and converts them at the end. An empty idList makes no call and returns an
     * empty list.
     */
    public static List<VkontakteTokenEntity> fetchByIdList(List<String> idList, Token token) {
        logger.debug("fetchByIdList");

        List<VkontakteTokenEntity> result = new ArrayList<>();
        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        Map<String, List<Map<String, AttributeValue>>> keyMap = new HashMap<>();
        List<Map<String, AttributeValue>> keys = new ArrayList<>();

        // keyMap holds the same keys list, so each key added below is already part of the request
        // filed under the table name.
        keyMap.put(finalTableName, keys);

        Map<String, List<Map<String, AttributeValue>>> finalResponse = new HashMap<>();
        int itemCounter = 0;
        for (String eachId : idList) {

            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachId));

            keys.add(key);

            // The pre-increment counts the current id before the check, so the 24th id added
            // triggers the request. For example, 30 ids give requests of 24 and 6.
            if (++itemCounter >= 24) {
                itemCounter = 0;
                Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);

                // The request map and key list are replaced together, so the next chunk starts
                // empty and is again filed under the table name.
                keyMap = new HashMap<>();
                keys = new ArrayList<>();
                keyMap.put(finalTableName, keys);


                // The list for the table is created the first time a response comes back and is
                // then extended by each later batch.
                List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
                if (existingItems == null) {
                    existingItems = new ArrayList<>();
                    finalResponse.put(finalTableName, existingItems);
                }
                existingItems.addAll(response.get(finalTableName));
            }
        }

        if (itemCounter > 0) {
            Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);

            keyMap = new HashMap<>();
            keys = new ArrayList<>();
            keyMap.put(finalTableName, keys);


            List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
            if (existingItems == null) {
                existingItems = new ArrayList<>();
                finalResponse.put(finalTableName, existingItems);
            }
            existingItems.addAll(response.get(finalTableName));
        }

        // This is null only when no batch was sent, that is, when idList was empty.
        List<Map<String, AttributeValue>> items = finalResponse.get(finalTableName);

        if (items != null && !items.isEmpty()) {
            for (Map<String, AttributeValue> eachItem : items) {
                result.add(fromAttributeMap(eachItem));
            }
        }

        return result;
    }

    @Deprecated
    public static List<VkontakteTokenEntity> fetchThemAll(Token token) {
        // Scans the whole table in pages of at most 50 items, reading only "ID" and the four token
        // attributes, and keeps going until the scan reports no continuation key.
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        List<VkontakteTokenEntity> tokens = new ArrayList<>();

        int howMuch = 50;

        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            Map<String, List<Map<String, AttributeValue>>> map =
                    DynamoCommon.scanTable(finalTableName,
                            Lists.newArrayList("ID", ACCESS_TOKEN_ATTR_NAME, TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME, REFRESH_DATE_ATTR_NAME, TIME_WHEN_TOKEN_WAS_UPDATED),
                            howMuch,
                            lastEvaluatedKey,
                            token);

            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // DynamoCommon returns the continuation key as the first element of a list under
            // SCAN_LAST_EVALUATED_KEY. An empty list means this was the last page, and the null
            // key then ends the do-while.
            if (!(map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty())) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }

            // Each page is converted and added before the loop condition is checked, so the final
            // page is included too.
            for (Map<String, AttributeValue> eachItem : itemList) {
                tokens.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);

        return tokens;
    }


}
