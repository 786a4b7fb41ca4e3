/*
 * Maps one friend row of a DynamoDB table to a Java object and back, and wraps the batched writes
 * and deletes, the key lookup, the queries and the full scan on that table. toAttributeMap and
 * fromAttributeMap convert between the fields and attribute maps, and every storage method routes
 * its rows through them. Each storage method first resolves the table name with
 * Dynamo.getFinalTableName, then calls DynamoCommon with the caller's Token. Queries fix the ID
 * hash attribute and are ordered either by the FRIEND_ID range key or by the numeric SCORES index.
 * The paging loops pass each page's last evaluated key into the next request until none is
 * reported.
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

/**
 * The hash key attribute is the literal "ID", repeated in every key and condition map below rather
 * than held in a constant, so renaming it means changing each of those places.
 */
@DynamoEntity(
        tableName = "dna.friends",
        //ID is hash key and FRIEND_ID is range key
        rangeKeyName = DnaFriendsEntity.RANGE_KEY_ATTR_NAME,
        localSecondaryIndex = DnaFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME,
        localSecondaryIndexType = DynamoConstants.LOCAL_SECONDARY_INDEX_TYPE_NUMBER
)

public class DnaFriendsEntity {

    private static final Logger logger = LoggerFactory.getLogger(DnaFriendsEntity.class);

    //--DynamoDB table attribute names - BEGIN
    public static final String RANGE_KEY_ATTR_NAME = "FRIEND_ID";
    /**
     * SCORES is written with withN and read back with Long.valueOf, so the field has to stay an
     * integral Long for the index sort and the round trip to agree.
     */
    public static final String LOCAL_SECONDARY_INDEX_ATTR_NAME = "SCORES";
    public static final String NAME_ATTR_NAME = "NAME";
    public static final String GENDER_ATTR_NAME = "GENDER";
    public static final String LOCALE_ATTR_NAME = "LOCALE";
    public static final String EMAIL_ATTR_NAME = "EMAIL";
    public static final String PICTURE_ATTR_NAME = "PICTURE";
    /**
     * CREATED stores the text from LocalDateTime.toString() and is read back with
     * LocalDateTime.parse, so both sides must keep the same Joda text form.
     */
    public static final String TIME_WHEN_DNA_ACCOUNT_WAS_CREATED_ATTR_NAME = "CREATED";
    //--DynamoDB table attribute names - END

    //attribute order in table definition
    //1st attribute : ID
    private String dnaId;
    //2nd : FRIEND_ID
    private String friendId;
    //3rd - local secondary index : SCORES
    private Long scores;
    //4th : NAME
    private String name;
    //5th : GENDER
    private String gender;
    //6th : LOCALE
    private String locale;
    //7th : EMAIL
    private String email;
    //8th : PICTURE
    private String pictureUrl;
    //9th : CREATED - time when dna account was created
    private LocalDateTime timeWhenDnaAccountWasCreated;

    /**
     * Any argument may be null. toAttributeMap skips null optional fields, but dnaId and friendId
     * together form the primary key every storage call relies on.
     */
    public DnaFriendsEntity(String dnaId, String friendId, Long scores, String name, String gender, String locale, String email, String pictureUrl, LocalDateTime timeWhenDnaAccountWasCreated) {
        this.dnaId = dnaId;
        this.friendId = friendId;
        this.scores = scores;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.timeWhenDnaAccountWasCreated = timeWhenDnaAccountWasCreated;
    }

    /**
     * Field-by-field copy. Strings and the Joda LocalDateTime are immutable, so sharing the
     * references between the two objects is harmless.
     */
    public static DnaFriendsEntity createCopy(DnaFriendsEntity dnaFriendsEntity) {

        return new DnaFriendsEntity(dnaFriendsEntity.dnaId,
                dnaFriendsEntity.friendId,
                dnaFriendsEntity.scores, dnaFriendsEntity.name,
                dnaFriendsEntity.gender,
                dnaFriendsEntity.locale,
                dnaFriendsEntity.email,
                dnaFriendsEntity.pictureUrl,
                dnaFriendsEntity.timeWhenDnaAccountWasCreated);
    }

    /**
     * Only the hash key changes. Saving the copy therefore adds a row under newDnaId with the same
     * FRIEND_ID, and the source row stays as it was.
     */
    public static DnaFriendsEntity createCopyMappedToDifferentDnaAccount(DnaFriendsEntity dnaFriendsEntity, String newDnaId) {

        return new DnaFriendsEntity(newDnaId,
                dnaFriendsEntity.friendId,
                dnaFriendsEntity.scores, dnaFriendsEntity.name,
                dnaFriendsEntity.gender,
                dnaFriendsEntity.locale,
                dnaFriendsEntity.email,
                dnaFriendsEntity.pictureUrl,
                dnaFriendsEntity.timeWhenDnaAccountWasCreated);
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getFriendId() {
        return friendId;
    }

    public Long getScores() {
        return scores;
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

    public LocalDateTime getTimeWhenDnaAccountWasCreated() {
        return timeWhenDnaAccountWasCreated;
    }

    /**
     * ID and FRIEND_ID are always written. Each other attribute is written only when it is
     * non-null, and for strings also non-empty. So a name of "" leaves out NAME, and
     * fromAttributeMap later gives null, not "".
     */
    public Map<String, AttributeValue> toAttributeMap() {

        Map<String, AttributeValue> map = new HashMap<>();

        map.put("ID", new AttributeValue().withS(dnaId));
        map.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(friendId));

        // The score goes in as a decimal string through withN; for example, 1200L is stored as the
        // number "1200".
        if (scores != null)
            map.put(LOCAL_SECONDARY_INDEX_ATTR_NAME, new AttributeValue().withN(scores.toString()));

        if (name != null && !name.isEmpty())
            map.put(NAME_ATTR_NAME, new AttributeValue().withS(name));

        if (gender != null && !gender.isEmpty())
            map.put(GENDER_ATTR_NAME, new AttributeValue().withS(gender));

        if (locale != null && !locale.isEmpty())
            map.put(LOCALE_ATTR_NAME, new AttributeValue().withS(locale));

        if (email != null && !email.isEmpty()) {
            map.put(EMAIL_ATTR_NAME, new AttributeValue().withS(email));
        }

        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            map.put(PICTURE_ATTR_NAME, new AttributeValue().withS(pictureUrl));
        }

        if (timeWhenDnaAccountWasCreated != null)
            map.put(TIME_WHEN_DNA_ACCOUNT_WAS_CREATED_ATTR_NAME, new AttributeValue().withS(timeWhenDnaAccountWasCreated.toString()));

        return map;
    }

    /**
     * ID and FRIEND_ID must be present: if either is missing, map.get returns null and the getS()
     * call throws NullPointerException. Every other attribute becomes null when absent. A SCORES
     * value with a fraction or outside the long range makes Long.valueOf throw
     * NumberFormatException.
     */
    public static DnaFriendsEntity fromAttributeMap(Map<String, AttributeValue> map) {

        String dnaId;
        String friendId;
        Long scores;
        String name;
        String gender;
        String locale;
        String email;
        String pictureUrl;
        LocalDateTime timeWhenDnaAccountWasCreated;

        dnaId = map.get("ID").getS();
        friendId = map.get(RANGE_KEY_ATTR_NAME).getS();
        scores = map.get(LOCAL_SECONDARY_INDEX_ATTR_NAME) != null ? Long.valueOf(map.get(LOCAL_SECONDARY_INDEX_ATTR_NAME).getN()) : null;
        name = map.get(NAME_ATTR_NAME) != null ? map.get(NAME_ATTR_NAME).getS() : null;
        gender = map.get(GENDER_ATTR_NAME) != null ? map.get(GENDER_ATTR_NAME).getS() : null;
        locale = map.get(LOCALE_ATTR_NAME) != null ? map.get(LOCALE_ATTR_NAME).getS() : null;
        email = map.get(EMAIL_ATTR_NAME) != null ? map.get(EMAIL_ATTR_NAME).getS() : null;
        pictureUrl = map.get(PICTURE_ATTR_NAME) != null ? map.get(PICTURE_ATTR_NAME).getS() : null;
        timeWhenDnaAccountWasCreated = map.get(TIME_WHEN_DNA_ACCOUNT_WAS_CREATED_ATTR_NAME) != null ? LocalDateTime.parse(map.get(TIME_WHEN_DNA_ACCOUNT_WAS_CREATED_ATTR_NAME).getS()) : null;

        return new DnaFriendsEntity(dnaId, friendId, scores, name, gender, locale, email, pictureUrl, timeWhenDnaAccountWasCreated);
    }

    /**
     * Sends the entities in groups of at most 24, each as a map from the table name to its item
     * list. For example, 50 entities go out as batches of 24, 24 and finally 2. An empty list
     * sends nothing.
     */
    public static void saveList(List<DnaFriendsEntity> friendList, Token token) {

        logger.debug("saveList()");

        final String finalTableName = Dynamo.getFinalTableName(DnaFriendsEntity.class);

        //max items per batch write
        final int batchWriteLimit = 24;

        // items and itemList are linked: itemList is the value stored in items, so every add below
        // also grows the request that batchWrite receives.
        Map<String, List<Map<String, AttributeValue>>> items = new HashMap<>();
        List<Map<String, AttributeValue>> itemList = new ArrayList<>();

        items.put(finalTableName, itemList);

        int counter = 0;

        for (DnaFriendsEntity eachEntity : friendList) {

            itemList.add(eachEntity.toAttributeMap());

            counter++;

            if (counter >= batchWriteLimit) {

                //reached batch write limit

                DynamoCommon.batchWrite(items, token);

                //setup for another batch write
                counter = 0;

                // New objects are made instead of calling clear(), so the map already passed to
                // batchWrite is not changed after the call.
                items = new HashMap<>();
                itemList = new ArrayList<>();
                //populate items map
                items.put(finalTableName, itemList);

            }

        }

        // counter is 0 only when the list was empty or the last loop step had just flushed, so
        // this check keeps an empty batch from being sent.
        if (counter > 0) {

            //write remaining items to DB

            DynamoCommon.batchWrite(items, token);
        }
    }

    /**
     * Looks up by the full primary key, hash key plus range key. A null from fetchItem means no
     * such row and is passed on as null.
     */
    public static DnaFriendsEntity fetchById(String dnaId, String friendId, Token token) {

        logger.debug("fetchById");

        final String finalTableName = Dynamo.getFinalTableName(DnaFriendsEntity.class);

        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaId));
        key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(friendId));

        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, key, token);

        if (item == null)
            return null;

        return DnaFriendsEntity.fromAttributeMap(item);
    }

    /**
     * Collects every friend row of dnaId, 50 per request, in the FRIEND_ID order that the true
     * flag asks DynamoCommon.query for. It keeps requesting until a page reports no last evaluated
     * key.
     */
    public static List<DnaFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, Token token) {

        logger.debug("findAllFriendsSortedByFriendId");

        final String finalTableName = Dynamo.getFinalTableName(DnaFriendsEntity.class);

        Map<String, AttributeValue> lastEvaluatedKey = null;
        final int howMuchItemsAtOnce = 50;

        List<DnaFriendsEntity> result = new ArrayList<>();

        Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);


        do {
            Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.query(finalTableName, conditionMap, howMuchItemsAtOnce, lastEvaluatedKey, true, token);

            List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);

            // An empty last-evaluated-key list marks the final page. Otherwise its first entry is
            // the key the next request resumes from.
            if (lastEvaluatedKeyList.isEmpty())
                lastEvaluatedKey = null;
            else
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);

            for (Map<String, AttributeValue> eachItem : itemsList) {

                result.add(DnaFriendsEntity.fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return result;
    }

    /**
     * Returns one page with no continuation key. The GT condition makes startFromFriendId
     * exclusive, so passing the last FRIEND_ID of the previous page gives the next page. For
     * example, with friends a, b, c, d, start "b" and count 2 return c and d. A null start begins
     * at the first friend.
     */
    public static List<DnaFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, String startFromFriendId, int count, Token token) {

        logger.debug("findAllFriendsSortedByFriendId start from : " + startFromFriendId + " count : " + count);

        final String finalTableName = Dynamo.getFinalTableName(DnaFriendsEntity.class);

        List<DnaFriendsEntity> result = new ArrayList<>();

        Map<String, Condition> conditionMap = new HashMap<>();

        Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));
        conditionMap.put("ID", hashKeyCondition);

        if (startFromFriendId != null) {
            Condition rangeKeyCondition = new Condition()
                    .withComparisonOperator(ComparisonOperator.GT.toString())
                    .withAttributeValueList(new AttributeValue().withS(startFromFriendId));
            conditionMap.put(RANGE_KEY_ATTR_NAME, rangeKeyCondition);
        }

        // count is handed over as the request limit. Only this single request is made, so a short
        // page is returned as it is.
        Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.query(finalTableName, conditionMap, count, null, true, token);

        List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);

        for (Map<String, AttributeValue> eachItem : itemsList) {

            result.add(DnaFriendsEntity.fromAttributeMap(eachItem));
        }

        return result;
    }

    /**
     * Returns friends of dnaId by SCORES, highest first, through the index query with its false
     * flag. startFromScore is an inclusive upper bound. lastFriendId together with lastFriendScore
     * resumes right after a row returned earlier, and if either is null the pair is ignored. A
     * null count reads every page; otherwise only one request is made.
     */
    public static List<DnaFriendsEntity> findAllFriendsSortedByFriendScoresInDescOrder(String dnaId, Long startFromScore, String lastFriendId, Long lastFriendScore, Integer count, Token token) {

        logger.debug("findAllFriendsSortedByFriendScoresInDescOrder");

        final String finalTableName = Dynamo.getFinalTableName(DnaFriendsEntity.class);

        Map<String, AttributeValue> lastEvaluatedKey = null;

        // A resume key on a local secondary index needs the table's hash key, its range key and
        // the index sort attribute, so all three are set from the caller's previous last row.
        if (lastFriendId != null && lastFriendScore != null) {
            lastEvaluatedKey = new HashMap<>();
            lastEvaluatedKey.put("ID", new AttributeValue().withS(dnaId));
            lastEvaluatedKey.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(lastFriendId));
            lastEvaluatedKey.put(LOCAL_SECONDARY_INDEX_ATTR_NAME, new AttributeValue().withN(lastFriendScore.toString()));
        }

        final int batchItemsCount = 50;

        List<DnaFriendsEntity> result = new ArrayList<>();

        Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);

        // LE keeps friends whose score equals startFromScore. Rows that tie at the same score are
        // told apart by the rebuilt start key, not by this condition.
        if (startFromScore != null) {

            Condition scoreCondition = new Condition()
                    .withComparisonOperator(ComparisonOperator.LE.toString())
                    .withAttributeValueList(new AttributeValue().withN(startFromScore.toString()));

            conditionMap.put(LOCAL_SECONDARY_INDEX_ATTR_NAME, scoreCondition);
        }


        // With no count, pages of 50 are read, beginning after the rebuilt key if one was given,
        // and the loop follows each reported last evaluated key to the end.
        if (count == null) {

            do {
                Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, batchItemsCount, lastEvaluatedKey, LOCAL_SECONDARY_INDEX_ATTR_NAME, false, token);

                List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
                List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);

                if (lastEvaluatedKeyList.isEmpty())
                    lastEvaluatedKey = null;
                else
                    lastEvaluatedKey = lastEvaluatedKeyList.get(0);

                for (Map<String, AttributeValue> eachItem : itemsList) {

                    result.add(DnaFriendsEntity.fromAttributeMap(eachItem));
                }

            } while (lastEvaluatedKey != null);

        } else {
            // With a count, one request limited to count items is sent. Later pages are never
            // fetched, and the caller has to resume with the score and FRIEND_ID of the last
            // returned row.
            Map<String, List<Map<String, AttributeValue>>> queryResult;
            queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, count, lastEvaluatedKey, LOCAL_SECONDARY_INDEX_ATTR_NAME, false, token);

            List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);

            for (Map<String, AttributeValue> eachItem : itemsList) {

                result.add(DnaFriendsEntity.fromAttributeMap(eachItem));
            }
        }

        return result;
    }

    /**
     * The unbounded form: every friend of dnaId, score-descending, read 50 per request until a
     * page reports no last evaluated key.
     */
    public static List<DnaFriendsEntity> findAllFriendsSortedByFriendScoresInDescOrder(String dnaId, Token token) {

        logger.debug("findAllFriendsSortedByFriendScoresInDescOrder");

        final String finalTableName = Dynamo.getFinalTableName(DnaFriendsEntity.class);

        Map<String, AttributeValue> lastEvaluatedKey = null;
        final int howMuchItemsAtOnce = 50;

        List<DnaFriendsEntity> result = new ArrayList<>();

        Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);

        do {
            Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, howMuchItemsAtOnce, lastEvaluatedKey, LOCAL_SECONDARY_INDEX_ATTR_NAME, false, token);

            List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);

            if (lastEvaluatedKeyList.isEmpty())
                lastEvaluatedKey = null;
            else
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);

            for (Map<String, AttributeValue> eachItem : itemsList) {

                result.add(DnaFriendsEntity.fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return result;
    }

    /**
     * Scans the whole table across all ID values, 50 items per request. The projection names all
     * nine attributes, so fromAttributeMap gets the same fields a query would give.
     */
    @Deprecated
    public static List<DnaFriendsEntity> fetchThemAll(Token token) {

        logger.debug("fetchThemAll");

        final String finalTableName = Dynamo.getFinalTableName(DnaFriendsEntity.class);

        final List<DnaFriendsEntity> dnaFriends = new ArrayList<>();
        final int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList("ID", RANGE_KEY_ATTR_NAME, LOCAL_SECONDARY_INDEX_ATTR_NAME, NAME_ATTR_NAME, GENDER_ATTR_NAME, LOCALE_ATTR_NAME, EMAIL_ATTR_NAME, PICTURE_ATTR_NAME, TIME_WHEN_DNA_ACCOUNT_WAS_CREATED_ATTR_NAME), howMuch, lastEvaluatedKey, token);

            // The scan result is read through its own SCAN_ keys, not the QUERY_ keys the query
            // methods use.
            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);

            // Set lastEvaluatedKey to null when things are finished.
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty())
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            else
                lastEvaluatedKey = null;

            for (Map<String, AttributeValue> eachItem : itemList) {

                dnaFriends.add(DnaFriendsEntity.fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return dnaFriends;
    }

    /**
     * Only dnaId and friendId of each entity are used to form the delete keys; all other fields
     * are ignored. It batches like saveList: at most 24 keys per call, a tail call for the rest,
     * and no call for an empty list.
     */
    public static void deleteItems(List<DnaFriendsEntity> itemList, Token token) {

        logger.debug("deleteItems");

        final String finalTableName = Dynamo.getFinalTableName(DnaFriendsEntity.class);

        //max items per batch delete
        final int batchWriteLimit = 24;

        List<Map<String, AttributeValue>> keys = new ArrayList<>();

        int counter = 0;

        for (DnaFriendsEntity eachItem : itemList) {

            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getDnaId()));
            key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(eachItem.getFriendId()));

            keys.add(key);

            counter++;

            if (counter >= batchWriteLimit) {

                //reached batch write limit

                DynamoCommon.batchDelete(finalTableName, keys, token);

                //setup for another batch write
                counter = 0;

                // A new list rather than clear(), so the list already passed to batchDelete is not
                // emptied afterwards.
                keys = new ArrayList<>();

            }

        }

        // Sends the last partial group. A count of exactly 48 keys, for example, was fully flushed
        // inside the loop, so nothing is sent here.
        if (counter > 0) {

            //delete remaining items from DB

            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    @Override
    public String toString() {
        return "DnaFriendsEntity{" +
                "dnaId='" + dnaId + '\'' +
                ", friendId='" + friendId + '\'' +
                ", scores=" + scores +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", locale='" + locale + '\'' +
                ", email='" + email + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", timeWhenDnaAccountWasCreated=" + timeWhenDnaAccountWasCreated +
                '}';
    }
}
