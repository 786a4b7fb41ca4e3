/*
 * Stores VK user profiles in DynamoDB, one item per VK account keyed by "ID", with name, gender,
 * locale, email, picture URL, a DNA account id, birthday and relation as string attributes. Single
 * profiles are written with putItem and lists with batchWrite in chunks of 24. Deletes go through
 * batchDelete, and reads go through fetchItem, batchGet or a paged scan, each turned back into an
 * entity by fromAttributeMap. The copy helpers build new entities from an existing one, and one of
 * them swaps only the DNA id. Every DynamoDB call takes the caller's Token and the table name
 * returned by Dynamo.getFinalTableName for this class.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.constants.DynamoConstants;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseSocialNetworkUserProfile;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DynamoEntity(tableName = "vkontakte.user.profile")
public class VkontakteUserProfileEntity extends BaseSocialNetworkUserProfile {

    private static final Logger logger = LoggerFactory.getLogger(VkontakteUserProfileEntity.class);


    /**
     * All nine values pass unchanged to BaseSocialNetworkUserProfile. None are checked here.
     */
    public VkontakteUserProfileEntity(String accountId,
                                      String name,
                                      String gender,
                                      String locale,
                                      String email,
                                      String pictureUrl,
                                      String dnaId,
                                      String birthdayDate,
                                      String relation) {
        super(accountId, name, gender, locale, email, pictureUrl, dnaId, birthdayDate, relation);
    }


    /**
     * Builds a new entity field for field from the getters. The original is not modified.
     */
    public static VkontakteUserProfileEntity createCopy(VkontakteUserProfileEntity vkontakteUserProfileEntity) {
        return new VkontakteUserProfileEntity(vkontakteUserProfileEntity.getAccountId(),
                vkontakteUserProfileEntity.getName(),
                vkontakteUserProfileEntity.getGender(),
                vkontakteUserProfileEntity.getLocale(),
                vkontakteUserProfileEntity.getEmail(),
                vkontakteUserProfileEntity.getPictureUrl(),
                vkontakteUserProfileEntity.getDnaId(),
                vkontakteUserProfileEntity.getBirthdayDate(),
                vkontakteUserProfileEntity.getRelation());
    }

    /**
     * Same as createCopy except that dnaId is replaced by newDnaId. The copy keeps the original VK
     * account id, which is the value of its "ID" key.
     */
    public static VkontakteUserProfileEntity createCopyMappedToDifferentDnaAccount(VkontakteUserProfileEntity vkontakteUserProfileEntity,
                                                                            String newDnaId) {
        return new VkontakteUserProfileEntity(vkontakteUserProfileEntity.getAccountId(),
                vkontakteUserProfileEntity.getName(),
                vkontakteUserProfileEntity.getGender(),
                vkontakteUserProfileEntity.getLocale(),
                vkontakteUserProfileEntity.getEmail(),
                vkontakteUserProfileEntity.getPictureUrl(),
                newDnaId,
                vkontakteUserProfileEntity.getBirthdayDate(),
                vkontakteUserProfileEntity.getRelation());
    }

    /**
     * Only "ID" is required; each other attribute becomes null when it is absent. Values are read
     * with getS, so an attribute stored with a non-string type also comes back as null.
     */
    public static VkontakteUserProfileEntity fromAttributeMap(Map<String, AttributeValue> map) {
        // If there is no "ID" entry, map.get returns null and getS throws a NullPointerException.
        String vkAccountId = map.get("ID").getS();

        String name = (map.get(NAME_ATTR_NAME) != null) ? map.get(NAME_ATTR_NAME).getS() : null;
        String gender = (map.get(GENDER_ATTR_NAME) != null) ? map.get(GENDER_ATTR_NAME).getS() : null;
        String locale = (map.get(LOCALE_ATTR_NAME) != null) ? map.get(LOCALE_ATTR_NAME).getS() : null;
        String email = (map.get(EMAIL_ATTR_NAME) != null) ? map.get(EMAIL_ATTR_NAME).getS() : null;
        String picture = (map.get(PICTURE_ATTR_NAME) != null) ? map.get(PICTURE_ATTR_NAME).getS() : null;
        String dnaId = (map.get(DNA_ACCOUNT_ID_ATTR_NAME) != null) ? map.get(DNA_ACCOUNT_ID_ATTR_NAME).getS() : null;
        String birthdayDate = (map.get(BIRTHDAY_DATE_ATTR_NAME) != null) ? map.get(BIRTHDAY_DATE_ATTR_NAME).getS() : null;
        String relation = (map.get(RELATION_ATTR_NAME) != null) ? map.get(RELATION_ATTR_NAME).getS() : null;

        return new VkontakteUserProfileEntity(vkAccountId,
                name,
                gender,
                locale,
                email,
                picture,
                dnaId,
                birthdayDate,
                relation);
    }


    /**
     * Builds the entity from the arguments, writes it with putItem, and returns the in-memory
     * object without reading it back. Unlike the token entity, no timestamp is added here.
     */
    public static VkontakteUserProfileEntity createOrUpdate(String vkAccountId,
                                                           String name,
                                                           String gender,
                                                           String locale,
                                                           String email,
                                                           String pictureUrl,
                                                           String dnaId,
                                                           String birthdayDate,
                                                           String relation,
                                                           Token token) {
        logger.debug("createOrUpdate accountId : " + vkAccountId);
        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        VkontakteUserProfileEntity vkontakteUserProfileEntity = new VkontakteUserProfileEntity(vkAccountId,
                name,
                gender,
                locale,
                email,
                pictureUrl,
                dnaId,
                birthdayDate,
                relation);

        Map<String, AttributeValue> attributeValueMap = vkontakteUserProfileEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);

        return vkontakteUserProfileEntity;
    }

    /**
     * Single-key lookup on "ID". Returns null when fetchItem returns null.
     */
    public static VkontakteUserProfileEntity fetchById(String vkAccountId, Token token) {
        logger.debug("fetchById accountId : " + vkAccountId);
        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(vkAccountId));

        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);

        if (attributeValueMap == null) {
            return null;
        }

        return fromAttributeMap(attributeValueMap);
    }

    /**
     * Sends ids to batchGet in chunks of 24 and merges each response into result table by table,
     * then converts only the entries for this table. For example, 30 ids give batches of 24 and 6.
     * An empty list makes no call and returns an empty list.
     */
    public static List<VkontakteUserProfileEntity> fetchAllById(List<String> allIdList, Token token) {
        logger.debug("fetchAllById");

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);


        Map<String, List<Map<String, AttributeValue>>> keys = new HashMap<>();
        List<Map<String, AttributeValue>> keyList = new ArrayList<>();
        // keys holds keyList by reference, so ids added to keyList are already inside the request
        // map.
        keys.put(finalTableName, keyList);

        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        int counter = 0;
        for (String eachId : allIdList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachId));

            keyList.add(key);

            // The pre-increment counts the current id first, so the 24th id triggers the call and
            // counter restarts at 0.
            if (++counter >= 24) {
                counter = 0;
                Map<String, List<Map<String, AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);

                // The response is keyed by table name. Each table's list is appended to the
                // matching accumulated list, and a null list is skipped.
                for (String eachTable : tempResult.keySet()) {
                    List<Map<String, AttributeValue>> tempList = tempResult.get(eachTable);

                    if (tempList != null) {
                        List<Map<String, AttributeValue>> finalList = result.get(eachTable);

                        if (finalList == null) {
                            finalList = new ArrayList<>();
                            result.put(eachTable, finalList);
                        }

                        finalList.addAll(tempList);

                    }
                }

                // Both the request map and the key list are replaced, so the next chunk starts
                // empty and the map passed to batchGet is not changed.
                keys = new HashMap<>();
                keyList = new ArrayList<>();
                keys.put(finalTableName, keyList);
            }
        }

        // Sends the last partial chunk. When the id count is a multiple of 24, counter is 0 and
        // nothing more is sent.
        if (counter > 0) {
            Map<String, List<Map<String, AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);

            for (String eachTable : tempResult.keySet()) {
                List<Map<String, AttributeValue>> tempList = tempResult.get(eachTable);

                if (tempList != null) {
                    List<Map<String, AttributeValue>> finalList = result.get(eachTable);

                    if (finalList == null) {
                        finalList = new ArrayList<>();
                        result.put(eachTable, finalList);
                    }

                    finalList.addAll(tempList);

                }
            }
        }


        List<VkontakteUserProfileEntity> finalResult = new ArrayList<>();
        // This is null when no batch returned a list for this table, and the method then returns
        // an empty list.
        List<Map<String, AttributeValue>> resultForCurTable = result.get(finalTableName);
        if (resultForCurTable != null) {
            for (Map<String, AttributeValue> eachItem : resultForCurTable) {
                finalResult.add(fromAttributeMap(eachItem));
            }
        }

        return finalResult;

    }

    /**
     * Converts each entity with toAttributeMap and writes them with batchWrite in chunks of 24,
     * using a map from table name to items. For example, 24 entities give one call inside the loop
     * and none after it, because counter has been reset to 0.
     */
    public static void saveList(List<VkontakteUserProfileEntity> entities, Token token) {
        logger.debug("saveList");
        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        Map<String, List<Map<String, AttributeValue>>> map = new HashMap<>();
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        map.put(finalTableName, items);

        int counter = 0;
        for (VkontakteUserProfileEntity eachAccount : entities) {

            items.add(eachAccount.toAttributeMap());

            counter++;

            if (counter >= 24) {
                DynamoCommon.batchWrite(map, token);
                counter = 0;
                // A fresh map and list replace the ones just sent instead of clearing them, so the
                // request passed to batchWrite is left intact.
                map = new HashMap<>();
                items = new ArrayList<>();
                map.put(finalTableName, items);
            }
        }

        // Writes the remaining entities. An empty input list makes no call.
        if (counter > 0) {
            DynamoCommon.batchWrite(map, token);
        }
    }

    /**
     * Deletes by "ID" in chunks of 24 through batchDelete. For example, 50 profiles give calls
     * with 24, 24 and 2 keys, and an empty list makes no call.
     */
    public static void deleteItems(List<VkontakteUserProfileEntity> itemList, Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for (VkontakteUserProfileEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));

            keys.add(key);

            counter++;

            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // A new list is started so the keys already sent are not modified.
                keys = new ArrayList<>();
            }
        }

        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    @Deprecated
    public static List<VkontakteUserProfileEntity> fetchThemAll(Token token) {
        // Scans the whole table in pages of at most 50 items, reading only "ID" and the eight
        // profile attributes, and collects every page.
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        List<VkontakteUserProfileEntity> profiles = new ArrayList<>();

        int howMuch = 50;

        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            Map<String, List<Map<String, AttributeValue>>> map =
                    DynamoCommon.scanTable(finalTableName,
                            Lists.newArrayList("ID",
                                    NAME_ATTR_NAME,
                                    GENDER_ATTR_NAME,
                                    LOCALE_ATTR_NAME,
                                    EMAIL_ATTR_NAME,
                                    PICTURE_ATTR_NAME,
                                    DNA_ACCOUNT_ID_ATTR_NAME,
                                    BIRTHDAY_DATE_ATTR_NAME,
                                    RELATION_ATTR_NAME),
                            howMuch,
                            lastEvaluatedKey,
                            token);

            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // An empty continuation list under SCAN_LAST_EVALUATED_KEY marks the last page.
            // Otherwise its first element becomes the start key of the next scan.
            if (!(map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty())) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }

            // Each page is converted before the loop condition is checked, so the last page is
            // included.
            for (Map<String, AttributeValue> eachItem : itemList) {
                profiles.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);

        return profiles;
    }
}
