/*
 * Maps Facebook user profiles to and from DynamoDB items, keyed by the string attribute "ID" that
 * holds the account id, with all other fields stored as optional string attributes. Each static
 * method resolves the table through Dynamo.getFinalTableName, builds key or attribute maps, passes
 * them to DynamoCommon, and converts returned item maps back into entities through
 * fromAttributeMap. Bulk reads, writes and deletes split their input into groups of at most 24 per
 * DynamoCommon call, with a final call for any remainder. A deprecated full-table scan walks the
 * table page by page, following the last evaluated key.
 */
package db.model.fb;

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

/**
 * The table is always found through Dynamo.getFinalTableName(FacebookUserProfileEntity.class),
 * never through this name string directly.
 */
@DynamoEntity(tableName = "facebook.user.profile")
public class FacebookUserProfileEntity extends BaseSocialNetworkUserProfile {
    private static final Logger logger = LoggerFactory.getLogger(FacebookUserProfileEntity.class);

    /**
     * Passes all nine values to BaseSocialNetworkUserProfile in this order. Every one is a String,
     * so a swapped argument compiles without warning and stores a field in the wrong attribute.
     */
    public FacebookUserProfileEntity(final String accountId,
                                     final String name,
                                     final String gender,
                                     final String locale,
                                     final String email,
                                     final String pictureUrl,
                                     final String dnaId,
                                     final String birthdayDate,
                                     final String relation) {
        super(accountId, name, gender, locale, email, pictureUrl, dnaId, birthdayDate, relation);
    }

    /**
     * Builds a new instance from the getters. All fields are immutable Strings, so the copy and
     * the source cannot affect each other through them.
     */
    public static FacebookUserProfileEntity createCopy(final FacebookUserProfileEntity facebookUserProfileEntity) {
        return new FacebookUserProfileEntity(facebookUserProfileEntity.getAccountId(),
                facebookUserProfileEntity.getName(), facebookUserProfileEntity.getGender(),
                facebookUserProfileEntity.getLocale(), facebookUserProfileEntity.getEmail(),
                facebookUserProfileEntity.getPictureUrl(), facebookUserProfileEntity.getDnaId(),
                facebookUserProfileEntity.getBirthdayDate(), facebookUserProfileEntity.getRelation());
    }

    /**
     * Copies every field except the DNA id, which is replaced by newDnaId. The account id is kept,
     * so saving the copy targets the same "ID" key as the original.
     */
    public static FacebookUserProfileEntity createCopyMappedToDifferentDnaAccount(final FacebookUserProfileEntity
                                                                                          facebookUserProfileEntity,
                                                                                  final String newDnaId) {
        return new FacebookUserProfileEntity(facebookUserProfileEntity.getAccountId(),
                facebookUserProfileEntity.getName(), facebookUserProfileEntity.getGender(),
                facebookUserProfileEntity.getLocale(), facebookUserProfileEntity.getEmail(),
                facebookUserProfileEntity.getPictureUrl(), newDnaId,
                facebookUserProfileEntity.getBirthdayDate(), facebookUserProfileEntity.getRelation());
    }

    /**
     * "ID" must be present with a string value, because it is read without a null check. Every
     * other attribute is optional and maps to null when missing, so items with any subset of
     * profile fields still load.
     */
    public static FacebookUserProfileEntity fromAttributeMap(final Map<String, AttributeValue> map) {
        final String fbAccountId = map.get("ID").getS();
        final String name = map.get(NAME_ATTR_NAME) != null ? map.get(NAME_ATTR_NAME).getS() : null;
        final String gender = map.get(GENDER_ATTR_NAME) != null ? map.get(GENDER_ATTR_NAME).getS() : null;
        final String locale = map.get(LOCALE_ATTR_NAME) != null ? map.get(LOCALE_ATTR_NAME).getS() : null;
        final String email = map.get(EMAIL_ATTR_NAME) != null ? map.get(EMAIL_ATTR_NAME).getS() : null;
        final String picture = map.get(PICTURE_ATTR_NAME) != null ? map.get(PICTURE_ATTR_NAME).getS() : null;
        final String dnaId = map.get(DNA_ACCOUNT_ID_ATTR_NAME) != null ? map.get(DNA_ACCOUNT_ID_ATTR_NAME).getS() : null;
        final String birthdayDate = map.get(BIRTHDAY_DATE_ATTR_NAME) != null ? map.get(BIRTHDAY_DATE_ATTR_NAME).getS() : null;
        final String relation = map.get(RELATION_ATTR_NAME) != null ? map.get(RELATION_ATTR_NAME).getS() : null;
        return new FacebookUserProfileEntity(fbAccountId, name, gender, locale,
                email, picture, dnaId, birthdayDate, relation);
    }

    /**
     * Writes the whole profile from toAttributeMap in one putItem call. The returned entity is the
     * one built here, not a re-read of the stored item.
     */
    public static FacebookUserProfileEntity createOrUpdate(final String fbAccountId,
                                                           final String name, final String gender,
                                                           final String locale, final String email,
                                                           final String pictureUrl,
                                                           final String dnaId,
                                                           final String birthdayDate,
                                                           final String relation,
                                                           final Token token) {
        logger.debug("createOrUpdate accountId : " + fbAccountId);
        final String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
        final FacebookUserProfileEntity facebookUserProfileEntity =
                new FacebookUserProfileEntity(fbAccountId, name, gender, locale, email, pictureUrl, dnaId, birthdayDate,
                        relation);
        final Map<String, AttributeValue> attributeValueMap = facebookUserProfileEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);
        return facebookUserProfileEntity;
    }

    /**
     * Looks up a single profile by its "ID" key. A null map from fetchItem is returned to the
     * caller as null.
     */
    public static FacebookUserProfileEntity fetchById(final String fbAccountId, final Token token) {
        logger.debug("fetchById accountId : " + fbAccountId);
        final String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
        final Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));
        final Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);
        if (attributeValueMap == null) {
            return null;
        }
        return FacebookUserProfileEntity.fromAttributeMap(attributeValueMap);
    }

    /**
     * Gets profiles in groups of 24 ids through batchGet and gathers every table's items from each
     * response into result. Only this table's list is converted at the end. The size and order of
     * the output follow the returned items, not allIdList.
     */
    public static List<FacebookUserProfileEntity> fetchAllById(final List<String> allIdList, final Token token) {
        logger.debug("fetchAllById");
        final String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
        Map<String, List<Map<String, AttributeValue>>> keys = new HashMap<>();
        List<Map<String, AttributeValue>> keyList = new ArrayList<>();
        // keyList is placed into keys by reference, so adding to it fills the pending request.
        // After each batch, both are rebuilt and linked again.
        keys.put(finalTableName, keyList);
        int counter = 0;
        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        for (String eachId : allIdList) {
            final Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachId));
            keyList.add(key);
            counter++;
            if (counter >= 24) {
                counter = 0;
                final Map<String, List<Map<String, AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);
                // Entries whose list is null are skipped. Each table gets its list on first use,
                // and later batches append to it.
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
                keys = new HashMap<>();
                keyList = new ArrayList<>();
                keys.put(finalTableName, keyList);
            }
        }
        // Sends the leftover ids. For example, 50 ids give batches of 24 and 24 in the loop, then
        // 2 here.
        if (counter > 0) {
            final Map<String, List<Map<String, AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);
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
        final List<FacebookUserProfileEntity> finalResult = new ArrayList<>();
        // With an empty allIdList, no batchGet is made and result has no entry for this table, so
        // an empty list is returned.
        final List<Map<String, AttributeValue>> resultForCurTable = result.get(finalTableName);
        if (resultForCurTable != null) {
            for (Map<String, AttributeValue> eachItem : resultForCurTable) {
                finalResult.add(FacebookUserProfileEntity.fromAttributeMap(eachItem));
            }
        }
        return finalResult;
    }

    /**
     * Converts each entity with toAttributeMap and sends them through batchWrite in groups of 24.
     * For example, 30 entities give one write of 24 and one of 6. An empty list makes no call.
     */
    public static void saveList(final List<FacebookUserProfileEntity> entities, final Token token) {
        logger.debug("saveList");
        final String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
        Map<String, List<Map<String, AttributeValue>>> map = new HashMap<>();
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        map.put(finalTableName, items);
        int counter = 0;
        for (FacebookUserProfileEntity eachAccount : entities) {
            items.add(eachAccount.toAttributeMap());
            counter++;
            if (counter >= 24) {
                DynamoCommon.batchWrite(map, token);
                counter = 0;
                // A fresh map and list replace the ones just sent rather than clearing them, so
                // the request given to batchWrite is not changed afterwards.
                map = new HashMap<>();
                items = new ArrayList<>();
                map.put(finalTableName, items);
            }
        }
        if (counter > 0) {
            DynamoCommon.batchWrite(map, token);
        }
    }

    /**
     * Deletes by "ID" only, in groups of 24 keys per batchDelete plus one for any remainder. For
     * example, 25 entities give calls of 24 and 1. An empty list makes no call.
     */
    public static void deleteItems(final List<FacebookUserProfileEntity> itemList, final Token token) {
        logger.debug("deleteItems");
        final String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for (FacebookUserProfileEntity eachItem : itemList) {
            final Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            keys.add(key);
            counter++;
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // A new list replaces the one already handed to batchDelete instead of clearing
                // it.
                keys = new ArrayList<>();
            }
        }
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    /**
     * Scans the whole table in pages of up to 50 items, asking for only the "ID" and profile
     * attributes that fromAttributeMap reads. Each page's start key comes from the previous page.
     */
    @Deprecated
    public static List<FacebookUserProfileEntity> fetchThemAll(final Token token) {
        logger.debug("fetchThemAll");
        final String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);
        final List<FacebookUserProfileEntity> profiles = new ArrayList<>();
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            final Map<String, List<Map<String, AttributeValue>>> map =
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
                            howMuch, lastEvaluatedKey, token);

            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // The scan result must contain a SCAN_LAST_EVALUATED_KEY list. Only its first element
            // becomes the next start key, and an empty list ends the loop after this page's items
            // are added.
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }
            for (Map<String, AttributeValue> eachItem : itemList) {
                profiles.add(FacebookUserProfileEntity.fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return profiles;
    }
}
