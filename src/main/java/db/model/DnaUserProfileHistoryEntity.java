/*
 * Stores and reads point-in-time copies of a user profile as items in a DynamoDB table keyed by
 * account id and snapshot time, with the score kept in a numeric local-secondary-index attribute.
 * Each entity is built from a live profile (stamped with the current time) or from a raw attribute
 * map, and toAttributeMap and fromAttributeMap convert between the two forms using the
 * attribute-name constants shared by every query. The static finders build an equality condition
 * on ID plus an optional time or score condition, hand them to DynamoCommon, and loop on the
 * returned last evaluated key until it comes back empty. saveList and deleteItems group items into
 * batches of 24 before each batch call.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.constants.DynamoConstants;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// range key is the snapshot time, the local secondary index (number type) holds the scores
@DynamoEntity(tableName = "dna.account.history", rangeKeyName = DnaUserProfileHistoryEntity.RANGE_KEY_ATTR_NAME, localSecondaryIndex = DnaUserProfileHistoryEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME, localSecondaryIndexType = DynamoConstants.LOCAL_SECONDARY_INDEX_TYPE_NUMBER)
public class DnaUserProfileHistoryEntity {

    private static final Logger logger = LoggerFactory.getLogger(DnaUserProfileHistoryEntity.class);

    /**
     * Range key attribute; the snapshot time is written as a string here, so every time comparison
     * on it is a string comparison.
     */
    public static final String RANGE_KEY_ATTR_NAME = "SNAPSHOT_TIME";
    /**
     * Numeric attribute holding the score, also the sort key of the local secondary index used by
     * the score-ordered finders.
     */
    public static final String LOCAL_SECONDARY_INDEX_ATTR_NAME = "SCORES";

    public static final String NAME_ATTR_NAME = "NAME";
    public static final String GENDER_ATTR_NAME = "GENDER";
    public static final String LOCALE_ATTR_NAME = "LOCALE";
    public static final String EMAIL_ATTR_NAME = "EMAIL";
    public static final String PICTURE_ATTR_NAME = "PICTURE";
    public static final String FB_ACCOUNT_ID_ATTR_NAME = "FB_ID";
    public static final String VK_ACCOUNT_ID_ATTR_NAME = "VK_ID";

    //class fields
    private String accountId;
    /**
     * Range key value; toAttributeMap dereferences it unconditionally, so it must be non-null
     * before any save or delete.
     */
    private LocalDateTime snapshotDateTime;
    private String name;
    private String gender;
    private String locale;
    private String email;
    private String pictureUrl;
    /**
     * Nullable; when null the SCORES attribute is left out, so the item does not appear in the
     * score index.
     */
    private Long scores;
    private String fbAccountId;
    private String vkAccountId;

    /**
     * Only caller is fromAttributeMap, which passes the snapshot time read back from the table
     * instead of stamping a new one.
     */
    private DnaUserProfileHistoryEntity(String accountId,
                                        String name,
                                        String gender,
                                        String locale,
                                        String email,
                                        String pictureUrl,
                                        Long scores,
                                        String fbAccountId,
                                        String vkAccountId,
                                        LocalDateTime snapshotDateTime
    ) {
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.scores = scores;
        this.fbAccountId = fbAccountId;
        this.vkAccountId = vkAccountId;
        this.snapshotDateTime = snapshotDateTime;
    }

    /**
     * Copies each profile field and stamps the copy with the current local time (no zone), which
     * becomes its range key; two copies of one account taken within the same millisecond get the
     * same key.
     */
    public DnaUserProfileHistoryEntity(DnaUserProfileEntity dnaUserProfileEntity) {
        this.accountId = dnaUserProfileEntity.getAccountId();
        this.name = dnaUserProfileEntity.getName();
        this.gender = dnaUserProfileEntity.getGender();
        this.locale = dnaUserProfileEntity.getLocale();
        this.email = dnaUserProfileEntity.getEmail();
        this.pictureUrl = dnaUserProfileEntity.getPictureUrl();
        this.scores = dnaUserProfileEntity.getScores();
        this.fbAccountId = dnaUserProfileEntity.getFbAccountId();
        this.vkAccountId = dnaUserProfileEntity.getVkAccountId();
        this.snapshotDateTime = LocalDateTime.now();
    }

    public String getAccountId() {
        return accountId;
    }

    public LocalDateTime getSnapshotDateTime() {
        return snapshotDateTime;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Long getScores() {
        return scores;
    }

    public String getFbAccountId() {
        return fbAccountId;
    }

    public String getVkAccountId() {
        return vkAccountId;
    }

    /**
     * convert this POJO object into attribute map
     *
     * @return the attribute map, empty optional values are skipped
     */
    public Map<String, AttributeValue> toAttributeMap() {
        // ID and SNAPSHOT_TIME are always written; every other attribute is optional.
        Map<String, AttributeValue> map = new HashMap<String, AttributeValue>();
        map.put("ID", new AttributeValue().withS(accountId));
        // Joda's LocalDateTime.toString yields a fixed-width ISO form such as
        // 2015-03-07T09:05:00.000, so string order matches time order for four-digit years; the LE
        // and BETWEEN conditions in the finders depend on this.
        map.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(snapshotDateTime.toString()));
        if (scores != null) {
            // Written with withN, so the index sorts numerically: 9 sorts below 10, unlike a
            // string compare.
            map.put(LOCAL_SECONDARY_INDEX_ATTR_NAME, new AttributeValue().withN(scores.toString()));
        }
        // Null and empty strings are both omitted, so a profile with name "" reads back through
        // fromAttributeMap with name null.
        if (name != null && !name.isEmpty()) {
            map.put(NAME_ATTR_NAME, new AttributeValue().withS(name));
        }
        if (gender != null && !gender.isEmpty()) {
            map.put(GENDER_ATTR_NAME, new AttributeValue().withS(gender));
        }
        if (locale != null && !locale.isEmpty()) {
            map.put(LOCALE_ATTR_NAME, new AttributeValue().withS(locale));
        }
        if (email != null && !email.isEmpty()) {
            map.put(EMAIL_ATTR_NAME, new AttributeValue().withS(email));
        }
        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            map.put(PICTURE_ATTR_NAME, new AttributeValue().withS(pictureUrl));
        }
        if (fbAccountId != null && !fbAccountId.isEmpty()) {
            map.put(FB_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(fbAccountId));
        }
        if (vkAccountId != null && !vkAccountId.isEmpty()) {
            map.put(VK_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(vkAccountId));
        }
        return map;
    }

    /**
     * Inverse of toAttributeMap: ID and SNAPSHOT_TIME must be present or map.get returns null and
     * the getS call throws; each optional attribute that is absent becomes null.
     */
    public static DnaUserProfileHistoryEntity fromAttributeMap(Map<String, AttributeValue> map) {
        String accountId;
        LocalDateTime snapshotDateTime;
        Long scores;
        String name = null;
        String gender = null;
        String locale = null;
        String email = null;
        String pictureUrl = null;
        String fbAccountId = null;
        String vkAccountId = null;

        accountId = map.get("ID").getS();
        // Parses the same ISO string toAttributeMap wrote, so the snapshot time survives a save
        // and reload unchanged.
        snapshotDateTime = LocalDateTime.parse(map.get(RANGE_KEY_ATTR_NAME).getS());
        // The stored number text must be an integer within long range; "42" gives 42L, while "4.2"
        // makes Long.valueOf throw NumberFormatException.
        scores = map.get(LOCAL_SECONDARY_INDEX_ATTR_NAME) != null ? Long.valueOf(map.get(LOCAL_SECONDARY_INDEX_ATTR_NAME).getN()) : null;
        name = (map.get(NAME_ATTR_NAME) != null) ? map.get(NAME_ATTR_NAME).getS() : null;
        gender = (map.get(GENDER_ATTR_NAME) != null) ? map.get(GENDER_ATTR_NAME).getS() : null;
        locale = (map.get(LOCALE_ATTR_NAME) != null) ? map.get(LOCALE_ATTR_NAME).getS() : null;
        email = (map.get(EMAIL_ATTR_NAME) != null) ? map.get(EMAIL_ATTR_NAME).getS() : null;
        pictureUrl = (map.get(PICTURE_ATTR_NAME) != null) ? map.get(PICTURE_ATTR_NAME).getS() : null;
        fbAccountId = (map.get(FB_ACCOUNT_ID_ATTR_NAME) != null) ? map.get(FB_ACCOUNT_ID_ATTR_NAME).getS() : null;
        vkAccountId = (map.get(VK_ACCOUNT_ID_ATTR_NAME) != null) ? map.get(VK_ACCOUNT_ID_ATTR_NAME).getS() : null;
        return new DnaUserProfileHistoryEntity(
                accountId,
                name,
                gender,
                locale,
                email,
                pictureUrl,
                scores,
                fbAccountId,
                vkAccountId,
                snapshotDateTime
        );
    }

    /**
     * Returns at most count snapshots of one account whose time is at or before startDateTime, in
     * one query call with no paging; the last evaluated key is never read, so a later page needs a
     * new call with an earlier startDateTime. startDateTime must be non-null.
     */
    public static List<DnaUserProfileHistoryEntity> findAllDnaUserProfileHistorySortedBySnapshotTimeStartedFromDateInDescOrder(String dnaId, LocalDateTime startDateTime, int count, Token token) {
        logger.debug("findAllDnaUserProfileHistorySortedBySnapshotTimeStartedFromDateInDescOrder");
        final String finalTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);

        Map<String, List<Map<String, AttributeValue>>> queryResult;
        List<Map<String, AttributeValue>> itemsList;
        List<DnaUserProfileHistoryEntity> result = new ArrayList<>();

        final Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));
        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);

        // LE on the ISO time string, so a snapshot taken exactly at startDateTime is included.
        final Condition snapshotTimeCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.LE.toString())
                .withAttributeValueList(new AttributeValue().withS(startDateTime.toString()));
        conditionMap.put(RANGE_KEY_ATTR_NAME, snapshotTimeCondition);

        // Passes false for the flag that the whole-history snapshot-time finders set to true, and
        // null as the start key so the query always starts fresh.
        queryResult = DynamoCommon.query(finalTableName, conditionMap, count, null, false, token);
        itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);

        for (Map<String, AttributeValue> eachItem : itemsList) {
            result.add(DnaUserProfileHistoryEntity.fromAttributeMap(eachItem));
        }

        return result;
    }

    /**
     * Reads one account's whole history, or only the snapshots inside a time window, paging
     * through the table 50 items at a time.
     */
    public static List<DnaUserProfileHistoryEntity> findAllDnaUserProfileHistorySortedBySnapshotTimeBetweenTwoDates(String dnaId, LocalDateTime startDateTime, LocalDateTime endDateTime, Token token) {
        logger.debug("findAllDnaUserProfileHistorySortedBySnapshotTimeBetweenTwoDates");
        final String finalTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
        Map<String, AttributeValue> lastEvaluatedKey = null;

        Map<String, List<Map<String, AttributeValue>>> queryResult;
        List<Map<String, AttributeValue>> itemsList;
        List<Map<String, AttributeValue>> lastEvaluatedKeyList;
        List<DnaUserProfileHistoryEntity> result = new ArrayList<>();

        final Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));
        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);
        // The window applies only when both bounds are given and start is strictly earlier; with
        // start 10:00 and end 09:00, equal bounds, or a null bound, no range condition is added
        // and every snapshot of the account is returned.
        if (startDateTime != null && endDateTime != null && startDateTime.isBefore(endDateTime)) {
            final Condition snapshotTimeCondition = new Condition()
                    .withComparisonOperator(ComparisonOperator.BETWEEN.toString())
                    .withAttributeValueList(
                            new AttributeValue().withS(startDateTime.toString()),
                            new AttributeValue().withS(endDateTime.toString())
                    );
            conditionMap.put(RANGE_KEY_ATTR_NAME, snapshotTimeCondition);
        }

        do {
            // Requests 50 items per call and resumes from the key the previous call returned; null
            // on the first pass starts from the beginning.
            queryResult = DynamoCommon.query(finalTableName, conditionMap, 50, lastEvaluatedKey, true, token);
            itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            // An empty key list marks the last page and ends the loop; otherwise its first map is
            // the key the next call resumes from.
            lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);

            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }
            // Items are appended page by page, so the list keeps the order the pages arrive in.
            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(DnaUserProfileHistoryEntity.fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);

        return result;
    }

    /**
     * Reads one account's snapshots through the score index, with scores at or below lastScores
     * when that is given; the lastSnapshotTime and lastScores pair lets a caller continue after
     * the last item of a previous page.
     */
    public static List<DnaUserProfileHistoryEntity> findAllDnaUserProfileHistorySortedByScoresInDescOrder(String dnaId,
                                                                                                          LocalDateTime lastSnapshotTime,
                                                                                                          Long lastScores,
                                                                                                          Integer count,
                                                                                                          Token token) {
        logger.debug("findAllDnaUserProfileHistorySortedByScoresInDescOrder");
        final String finalTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
        Map<String, AttributeValue> lastEvaluatedKey = null;

        // A start key is built only when both values are given, since it needs the table keys (ID
        // and SNAPSHOT_TIME) and the index key (SCORES) of the item to resume after; with
        // lastScores alone only the score filter applies.
        if (lastSnapshotTime != null && lastScores != null) {
            lastEvaluatedKey = new HashMap<>();
            lastEvaluatedKey.put("ID", new AttributeValue().withS(dnaId));
            lastEvaluatedKey.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(lastSnapshotTime.toString()));
            lastEvaluatedKey.put(LOCAL_SECONDARY_INDEX_ATTR_NAME, new AttributeValue().withN(lastScores.toString()));
        }

        Map<String, List<Map<String, AttributeValue>>> queryResult;
        List<Map<String, AttributeValue>> itemsList;
        List<Map<String, AttributeValue>> lastEvaluatedKeyList;
        List<DnaUserProfileHistoryEntity> result = new ArrayList<>();

        final Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));
        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);
        // LE rather than LT keeps other snapshots that share the last score, and the start key
        // above skips the ones already returned; for lastScores 80 an item scored 80 still
        // qualifies.
        if (lastScores != null) {
            final Condition scoreCondition = new Condition()
                    .withComparisonOperator(ComparisonOperator.LE.toString())
                    .withAttributeValueList(new AttributeValue().withN(lastScores.toString()));
            conditionMap.put(LOCAL_SECONDARY_INDEX_ATTR_NAME, scoreCondition);
        }

        // A null count walks every page 50 at a time; a given count makes one call of that size.
        if (count == null) {
            do {
                // Sorts on the SCORES index; the false flag is the same one the count branch and
                // the unfiltered score finder pass.
                queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, 50, lastEvaluatedKey, LOCAL_SECONDARY_INDEX_ATTR_NAME, false, token);
                itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
                lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);

                if (lastEvaluatedKeyList.isEmpty()) {
                    lastEvaluatedKey = null;
                } else {
                    lastEvaluatedKey = lastEvaluatedKeyList.get(0);
                }
                for (Map<String, AttributeValue> eachItem : itemsList) {
                    result.add(DnaUserProfileHistoryEntity.fromAttributeMap(eachItem));
                }
            } while (lastEvaluatedKey != null);
        } else {
            // Single call: the last evaluated key in the result is ignored, so the caller pages by
            // passing the last returned item's snapshot time and score back in.
            queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, count, lastEvaluatedKey, LOCAL_SECONDARY_INDEX_ATTR_NAME, false, token);
            itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(DnaUserProfileHistoryEntity.fromAttributeMap(eachItem));
            }
        }

        return result;
    }

    /**
     * Returns one account's entire history through the score index, with no score filter or start
     * key, paging 50 at a time until no last evaluated key is returned.
     */
    public static List<DnaUserProfileHistoryEntity> findAllDnaUserProfileHistorySortedByScoresInDescOrder(String dnaId, Token token) {
        logger.debug("findAllDnaUserProfileHistorySortedByScoresInDescOrder");
        final String finalTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
        Map<String, AttributeValue> lastEvaluatedKey = null;

        Map<String, List<Map<String, AttributeValue>>> queryResult;
        List<Map<String, AttributeValue>> itemsList;
        List<Map<String, AttributeValue>> lastEvaluatedKeyList;
        List<DnaUserProfileHistoryEntity> result = new ArrayList<>();

        final Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));
        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);

        do {
            // An item without SCORES is not in the local secondary index, so it is not returned
            // here even though the snapshot-time finders return it.
            queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, 50, lastEvaluatedKey, LOCAL_SECONDARY_INDEX_ATTR_NAME, false, token);
            itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);

            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }
            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(DnaUserProfileHistoryEntity.fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);

        return result;
    }

    /**
     * Returns one account's entire history ordered on the table's own range key, the snapshot
     * time, paging 50 at a time; the same query call and flag as the windowed finder, without a
     * time condition.
     */
    public static List<DnaUserProfileHistoryEntity> findAllDnaUserProfileHistorySortedBySnapshotTime(String dnaId, Token token) {
        logger.debug("findAllDnaUserProfileHistorySortedBySnapshotTime");
        final String finalTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
        Map<String, AttributeValue> lastEvaluatedKey = null;

        Map<String, List<Map<String, AttributeValue>>> queryResult;
        List<Map<String, AttributeValue>> itemsList;
        List<Map<String, AttributeValue>> lastEvaluatedKeyList;
        List<DnaUserProfileHistoryEntity> result = new ArrayList<>();

        final Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));
        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);

        do {
            queryResult = DynamoCommon.query(finalTableName, conditionMap, 50, lastEvaluatedKey, true, token);
            itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);

            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }
            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(DnaUserProfileHistoryEntity.fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);

        return result;
    }

    /**
     * Writes the entities in groups of 24 by batch calls; 50 entities give writes of 24, 24 and 2,
     * and an empty list makes no call.
     */
    public static void saveList(List<DnaUserProfileHistoryEntity> historyList, Token token) {
        logger.debug("saveList()");
        final String finalTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
        // The request map is keyed by table name with the list of item maps as its value; itemList
        // is the same list object stored in it, so adding to itemList fills the request.
        Map<String, List<Map<String, AttributeValue>>> items = new HashMap<String, List<Map<String, AttributeValue>>>();
        List<Map<String, AttributeValue>> itemList = new ArrayList<>();
        items.put(finalTableName, itemList);
        int counter = 0;

        for (DnaUserProfileHistoryEntity eachEntity : historyList) {
            itemList.add(eachEntity.toAttributeMap());
            counter++;
            if (counter >= 24) {
                // Sent once the 24th item is added, then counter goes back to zero for the next
                // group.
                DynamoCommon.batchWrite(items, token);
                counter = 0;
                //prepare new collection
                items = new HashMap<String, List<Map<String, AttributeValue>>>();
                itemList = new ArrayList<>();
                items.put(finalTableName, itemList);
            }
        }
        // Sends the remainder below 24; skipped when the total was an exact multiple of 24, since
        // that group has already been written.
        if (counter > 0) {
            DynamoCommon.batchWrite(items, token);
        }

    }

    /**
     * Fetch all items from the table with a paged scan
     *
     * @return all history entries of the table
     * @deprecated slow, scans the whole table
     */
    @Deprecated
    public static List<DnaUserProfileHistoryEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");
        final String finalTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
        List<DnaUserProfileHistoryEntity> historyEntries = new ArrayList<>();

        Map<String, List<Map<String, AttributeValue>>> map;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        // Page size for each scan call; the loop keeps scanning until no last evaluated key is
        // returned.
        int howMuch = 50;
        List<Map<String, AttributeValue>> itemList;
        do {
            // The projection names every attribute that fromAttributeMap reads, so each scanned
            // item converts in full.
            map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList(
                            "ID",
                            RANGE_KEY_ATTR_NAME,
                            LOCAL_SECONDARY_INDEX_ATTR_NAME,
                            NAME_ATTR_NAME,
                            GENDER_ATTR_NAME,
                            LOCALE_ATTR_NAME,
                            EMAIL_ATTR_NAME,
                            PICTURE_ATTR_NAME,
                            FB_ACCOUNT_ID_ATTR_NAME,
                            VK_ACCOUNT_ID_ATTR_NAME
                    ),
                    howMuch, lastEvaluatedKey, token);
            itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // Uses the same end-of-data rule as the query finders: an empty key list ends the
            // loop, otherwise its first map is the next start key.
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }
            for (Map<String, AttributeValue> eachItem : itemList) {
                historyEntries.add(DnaUserProfileHistoryEntity.fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return historyEntries;
    }

    /**
     * delete the list of itemList using the batch delete method provided by Amazon Dynamo DB
     *
     * @param itemList
     * @param token
     */
    public static void deleteItems(List<DnaUserProfileHistoryEntity> itemList, Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileHistoryEntity.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<Map<String, AttributeValue>>();
        Map<String, AttributeValue> key;
        int counter = 0;
        for (DnaUserProfileHistoryEntity eachItem : itemList) {
            //prepare the map
            key = new HashMap<String, AttributeValue>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            // The key must hold the exact string written by toAttributeMap, which holds for
            // entities read back by the finders because the parse and toString round trip is
            // lossless; SCORES is left out as it is not part of the table key.
            key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(eachItem.getSnapshotDateTime().toString()));
            keys.add(key);
            //inc counter
            counter++;
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                //reset the list
                keys = new ArrayList<Map<String, AttributeValue>>();
            }
        }
        // Sends the final partial group; nothing is sent for an empty input or an exact multiple
        // of 24.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    @Override
    public String toString() {
        // Plain concatenation, so null fields print as the text null.
        return "DnaUserProfileHistoryEntity{" +
                "accountId='" + accountId + '\'' +
                ", snapshotDateTime=" + snapshotDateTime +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", locale='" + locale + '\'' +
                ", email='" + email + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", scores=" + scores +
                ", fbAccountId='" + fbAccountId + '\'' +
                ", vkAccountId='" + vkAccountId + '\'' +
                '}';
    }
}
