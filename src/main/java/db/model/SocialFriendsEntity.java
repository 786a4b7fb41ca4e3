/*
 * Maps one friend record of a user to and from a DynamoDB item keyed by the user's ID (hash key
 * "ID") and the friend's ID (range key FRIEND_ID), and wraps the reads, writes and deletes on that
 * table. Instances come from the constructor, the copy helpers or fromAttributeMap, and the shown
 * code never changes their fields afterwards; toAttributeMap turns them back into items. Each data
 * method resolves the table name through Dynamo.getFinalTableName and then calls DynamoCommon, and
 * the read methods decode every returned item with fromAttributeMap. The find methods without a
 * start point fetch pages of 50, passing each page's last evaluated key into the next call until
 * none is returned, while the ones with a start point make a single call.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.annotation.DynamoEntity;
import db.constants.DynamoConstants;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Social Friends table
 */
@DynamoEntity(
        tableName = "social.friends",
        rangeKeyName = SocialFriendsEntity.RANGE_KEY_ATTR_NAME,
        localSecondaryIndex = SocialFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME)
public class SocialFriendsEntity {
    private static final Logger logger = LoggerFactory.getLogger(SocialFriendsEntity.class);

    /**
     * Range key attribute; together with "ID" it forms the item key built by fetchById,
     * inviteFriend and deleteItems, and the GT and BEGINS_WITH conditions in the friend-id queries
     * compare against it.
     */
    public static final String RANGE_KEY_ATTR_NAME = "FRIEND_ID";
    /**
     * Attribute that holds the friend's name; it is named as the local secondary index in the
     * annotation and passed as the index to querySortedBySecondIndex, so the by-name queries order
     * on it.
     */
    public static final String LOCAL_SECONDARY_INDEX_ATTR_NAME = "NAME";

    public static final String GENDER_ATTR_NAME = "GENDER";
    public static final String LOCALE_ATTR_NAME = "LOCALE";
    public static final String EMAIL_ATTR_NAME = "EMAIL";
    public static final String PICTURE_ATTR_NAME = "PICTURE";
    public static final String NETWORK_ATTR_NAME = "NETWORK";
    /**
     * Numeric attribute; toAttributeMap always writes it, inviteFriend overwrites it with the
     * current epoch milliseconds, and fromAttributeMap reads a missing one as 0.
     */
    public static final String INVITED_AT_ATTR_NAME = "INVITED_AT";

    /**
     * Value stored under the hash key "ID"; it matches ownDnaId in inviteFriend, and every query
     * selects rows by it with an EQ condition.
     */
    private String dnaId;
    private String friendId;
    private String name;
    private String gender;
    private String locale;
    private String email;
    private String pictureUrl;
    private String network;
    /**
     * Epoch milliseconds when set by inviteFriend; 0 when the stored item had no INVITED_AT or
     * after createCopyMappedToDifferentDnaAccount.
     */
    private long invitedAt;

    /**
     * Field-by-field null-safe comparison of the eight string fields; invitedAt is left out, so
     * two entities that differ only in invite time count as equal here. A null argument throws
     * NullPointerException on the first dereference of that.
     */
    public boolean isEquals(SocialFriendsEntity that){
        if (dnaId != null ? !dnaId.equals(that.dnaId) : that.dnaId != null) return false;
        if (email != null ? !email.equals(that.email) : that.email != null) return false;
        if (friendId != null ? !friendId.equals(that.friendId) : that.friendId != null) return false;
        if (gender != null ? !gender.equals(that.gender) : that.gender != null) return false;
        if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (network != null ? !network.equals(that.network) : that.network != null) return false;
        if (pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null)
            return false;

        return true;
    }

    /**
     * Returns a new entity that keeps this entity's keys (dnaId, friendId), network and invitedAt,
     * but takes name, gender, locale, email and pictureUrl from other; neither input is changed.
     * Example: this = (u1, fb_7, "Ann", ..., net, 500) and other named "Anna" gives (u1, fb_7,
     * "Anna", ..., net, 500).
     */
    public SocialFriendsEntity updateProfileAttributeFrom(SocialFriendsEntity other){
        SocialFriendsEntity newEntity = new SocialFriendsEntity(this.dnaId, this.friendId, 
                other.name, other.gender, other.locale, other.email, other.pictureUrl, this.network, this.invitedAt);
        return newEntity;
    }
    
    /**
     * Combines all nine fields with the usual multiply-by-31 scheme, null strings counting as 0;
     * unlike isEquals it includes invitedAt, so entities equal by isEquals can still hash
     * differently.
     */
    @Override
    public int hashCode() {
        int result = dnaId != null ? dnaId.hashCode() : 0;
        result = 31 * result + (friendId != null ? friendId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        result = 31 * result + (network != null ? network.hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XOR-ing its high half into its low half.
        // Example: invitedAt = 2^32 + 5 gives (2^32 + 5) ^ 1, whose low 32 bits are 5 ^ 1 = 4.
        result = 31 * result + (int) (invitedAt ^ (invitedAt >>> 32));
        return result;
    }

    public SocialFriendsEntity(String dnaId, String friendId, String name, String gender,
                               String locale, String email, String pictureUrl, String network,
                               long invitedAt) {
        this.dnaId = dnaId;
        this.friendId = friendId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.network = network;
        this.invitedAt = invitedAt;
    }

    /**
     * Field-for-field duplicate of the given entity, invitedAt included; the String references are
     * shared, which is harmless since strings are immutable.
     */
    public static SocialFriendsEntity createCopy(SocialFriendsEntity socialFriendsEntity) {
        return new SocialFriendsEntity(socialFriendsEntity.dnaId, socialFriendsEntity.friendId,
                socialFriendsEntity.name, socialFriendsEntity.gender,
                socialFriendsEntity.locale, socialFriendsEntity.email,
                socialFriendsEntity.pictureUrl, socialFriendsEntity.network,
                socialFriendsEntity.invitedAt);
    }

    /**
     * Same as createCopy except that the hash key becomes newDnaId and invitedAt is reset to 0, so
     * the copy starts with no invite recorded under the new account.
     */
    public static SocialFriendsEntity createCopyMappedToDifferentDnaAccount(
            SocialFriendsEntity socialFriendsEntity,
            final String newDnaId) {
        return new SocialFriendsEntity(newDnaId,
                socialFriendsEntity.friendId,
                socialFriendsEntity.name, socialFriendsEntity.gender,
                socialFriendsEntity.locale, socialFriendsEntity.email,
                socialFriendsEntity.pictureUrl, socialFriendsEntity.network,
                0);
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getFriendId() {
        return friendId;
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

    public String getNetwork() {
        return network;
    }

    public long getInvitedAt() {
        return invitedAt;
    }

    // mapper methods
    public Map<String, AttributeValue> toAttributeMap() {
        // Builds the item for a batch write. Both key attributes are always put, while each
        // optional string is left out when null or empty, so an empty name written here reads back
        // as null through fromAttributeMap.
        final Map<String, AttributeValue> map = new HashMap<>();
        map.put("ID", new AttributeValue().withS(this.dnaId));
        map.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME, new AttributeValue().withS(this.friendId));
        // Skipping an empty name also keeps an empty string out of the attribute that the name
        // index sorts on.
        if (this.name != null && !this.name.isEmpty())
            map.put(SocialFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME, new AttributeValue().withS(this.name));
        if (this.gender != null && !this.gender.isEmpty())
            map.put(SocialFriendsEntity.GENDER_ATTR_NAME, new AttributeValue().withS(this.gender));
        if (this.locale != null && !this.locale.isEmpty())
            map.put(SocialFriendsEntity.LOCALE_ATTR_NAME, new AttributeValue().withS(this.locale));
        if (this.email != null && !this.email.isEmpty())
            map.put(SocialFriendsEntity.EMAIL_ATTR_NAME, new AttributeValue().withS(this.email));
        if (this.pictureUrl != null && !this.pictureUrl.isEmpty())
            map.put(SocialFriendsEntity.PICTURE_ATTR_NAME, new AttributeValue().withS(this.pictureUrl));
        if (this.network != null && !this.network.isEmpty())
            map.put(SocialFriendsEntity.NETWORK_ATTR_NAME, new AttributeValue().withS(this.network));
        // Written even when 0, so every item saved by saveList carries INVITED_AT as a number.
        map.put(SocialFriendsEntity.INVITED_AT_ATTR_NAME,
                new AttributeValue().withN(Long.toString(this.invitedAt)));
        return map;
    }

    public static SocialFriendsEntity fromAttributeMap(Map<String, AttributeValue> map) {
        // "ID" and FRIEND_ID must be present: a missing one makes map.get return null and the getS
        // call throws NullPointerException.
        final String dnaId = map.get("ID").getS();
        final String friendId = map.get(SocialFriendsEntity.RANGE_KEY_ATTR_NAME).getS();
        // Each optional attribute is looked up, and when it is absent the field becomes null
        // instead of an empty string.
        final String name = (null != map.get(SocialFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME)) ?
                map.get(SocialFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME).getS() : null;
        final String gender = (null != map.get(SocialFriendsEntity.GENDER_ATTR_NAME)) ?
                map.get(SocialFriendsEntity.GENDER_ATTR_NAME).getS() : null;
        final String locale = (null != map.get(SocialFriendsEntity.LOCALE_ATTR_NAME)) ?
                map.get(SocialFriendsEntity.LOCALE_ATTR_NAME).getS() : null;
        final String email = (null != map.get(SocialFriendsEntity.EMAIL_ATTR_NAME)) ?
                map.get(SocialFriendsEntity.EMAIL_ATTR_NAME).getS() : null;
        final String pictureUrl = (null != map.get(SocialFriendsEntity.PICTURE_ATTR_NAME)) ?
                map.get(SocialFriendsEntity.PICTURE_ATTR_NAME).getS() : null;
        final String network = (null != map.get(SocialFriendsEntity.NETWORK_ATTR_NAME)) ?
                map.get(SocialFriendsEntity.NETWORK_ATTR_NAME).getS() : null;
        // An absent INVITED_AT becomes 0; a present one must hold an integer string, or
        // Long.parseLong throws NumberFormatException.
        final long invitedAt = (null != map.get(SocialFriendsEntity.INVITED_AT_ATTR_NAME)) ?
                Long.parseLong(map.get(SocialFriendsEntity.INVITED_AT_ATTR_NAME).getN()) : 0;

        return new SocialFriendsEntity(dnaId, friendId, name, gender, locale, email, pictureUrl, network, invitedAt);
    }

    // CRUD functions
    public static SocialFriendsEntity fetchById(String dnaId, String friendId, Token token) {
        // Looks up a single item by its full key, the user ID plus the friend ID; returns null
        // when DynamoCommon.fetchItem finds nothing, otherwise the decoded entity.
        logger.debug("fetchById()");
        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        final Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaId));
        key.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME, new AttributeValue().withS(friendId));
        final Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, key, token);
        if (item == null) {
            return null;
        } else {
            return SocialFriendsEntity.fromAttributeMap(item);
        }
    }

    public static void saveList(List<SocialFriendsEntity> friendList, Token token) {
        // Sends the list through DynamoCommon.batchWrite in chunks. Example: 50 entities go out as
        // 24, 24 and 2 items; an empty list makes no call because i stays 0.
        logger.debug("saveList()");
        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        // items are written in batches of at most 24
        int i = 0;
        // The request map pairs the table name with the list of items; itemList is mutated through
        // the map, so adding to it fills the pending request.
        Map<String, List<Map<String, AttributeValue>>> items = new HashMap<>();
        List<Map<String, AttributeValue>> itemList = new ArrayList<>();
        items.put(finalTableName, itemList);
        for (SocialFriendsEntity eachEntity : friendList) {
            itemList.add(eachEntity.toAttributeMap());

            ++i;
            if (i >= 24) {
                DynamoCommon.batchWrite(items, token);
                i = 0;
                // A new map and list are made after each flush so the next chunk starts empty and
                // the items already sent are not sent again.
                items = new HashMap<>();
                itemList = new ArrayList<>();
                items.put(finalTableName, itemList);
            }
        }
        // Flushes the final partial chunk; when the count is an exact multiple of 24, the loop has
        // already sent everything and this is skipped.
        if (i > 0) {
            DynamoCommon.batchWrite(items, token);
        }
    }

    /**
     * Loads every friend row of one user, 50 per query call, continuing from the last evaluated
     * key until DynamoCommon returns none, and accumulates them in call order.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, Token token) {
        logger.debug("findAllFriends");

        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        Map<String, AttributeValue> lastEvaluatedKey = null;
        final List<SocialFriendsEntity> result = new ArrayList<>();

        final Condition hashKeyCondition =
                new Condition().withComparisonOperator(ComparisonOperator.EQ.toString()).withAttributeValueList(
                        new AttributeValue().withS(dnaId));

        final Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);

        do {
            final Map<String, List<Map<String, AttributeValue>>> queryResult =
                    DynamoCommon.query(finalTableName, conditionMap, 50, lastEvaluatedKey, true, token);
            final List<Map<String, AttributeValue>> itemsList =
                    queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            final List<Map<String, AttributeValue>> lastEvaluatedKeyList =
                    queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);
            // An empty key list marks the final page and ends the do-while loop; otherwise its
            // first entry is the resume point for the next query.
            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }
            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return result;
    }

    /**
     * Single query call for one page, with no continuation loop; the caller gets at most the items
     * returned by one call and passes the last friend ID it saw as startFromFriendId to ask for
     * the next page.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendId(String dnaId,
                                                                           String startFromFriendId,
                                                                           int count,
                                                                           Token token) {
        logger.debug("findAllFriends start from : " + startFromFriendId + " count : " + count);
        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        final List<SocialFriendsEntity> result = new ArrayList<>();
        final Map<String, Condition> conditionMap = new HashMap<>();
        // this is hash key
        final Condition hashKeyCondition =
                new Condition().withComparisonOperator(ComparisonOperator.EQ.toString()).withAttributeValueList(
                        new AttributeValue().withS(dnaId));

        conditionMap.put("ID", hashKeyCondition);

        // this is range key: only friend ids greater than the given one are returned
        if (startFromFriendId != null) {
            final Condition rangeKeyCondition =
                    new Condition().withComparisonOperator(ComparisonOperator.GT.toString()).withAttributeValueList(
                            new AttributeValue().withS(startFromFriendId));
            conditionMap.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME, rangeKeyCondition);
        }

        // The null passed as the last evaluated key means paging relies only on the GT condition
        // above, not on a resume key.
        final Map<String, List<Map<String, AttributeValue>>> queryResult =
                DynamoCommon.query(finalTableName, conditionMap, count,
                        null, true, token);
        final List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
        for (Map<String, AttributeValue> eachItem : itemsList) {
            result.add(fromAttributeMap(eachItem));
        }
        return result;
    }

    /**
     * Loads every friend of one user whose friend ID begins with the network's table ID prefix,
     * paging 50 at a time like the unfiltered version. Friend IDs stored without that prefix are
     * not found. A null network throws NullPointerException in the debug line before any query.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendIdForSocialNetwork(
            String dnaId,
            SocialNetworks network,
            Token token) {
        logger.debug("findAllFriendsSortedByFriendIdForSocialNetwork : " + network.name());

        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        final List<SocialFriendsEntity> result = new ArrayList<>();
        final Map<String, Condition> conditionMap = new HashMap<>();
        // this is hash key
        final Condition hashKeyCondition =
                new Condition().withComparisonOperator(ComparisonOperator.EQ.toString()).withAttributeValueList(
                        new AttributeValue().withS(dnaId));

        conditionMap.put("ID", hashKeyCondition);

        // BEGINS_WITH on the range key keeps the filtering inside the key condition, so only rows
        // of the chosen network are read.
        final Condition rangeKeyCondition =
                new Condition().withComparisonOperator(ComparisonOperator.BEGINS_WITH.toString())
                        .withAttributeValueList(new AttributeValue().withS(network.getTableIdPrefix()));
        conditionMap.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME, rangeKeyCondition);

        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            final Map<String, List<Map<String, AttributeValue>>> queryResult =
                    DynamoCommon.query(finalTableName, conditionMap, 50, lastEvaluatedKey,
                            true, token);
            final List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            final List<Map<String, AttributeValue>> lastEvaluatedKeyList =
                    queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);
            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }
            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return result;
    }

    /**
     * Same full paging loop as the friend-id listing, but it queries through
     * querySortedBySecondIndex with the NAME index, so results come back in the order that index
     * gives.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendName(String dnaId, Token token) {
        logger.debug("findAllFriendsSortedByFriendName");

        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        Map<String, AttributeValue> lastEvaluatedKey = null;
        final List<SocialFriendsEntity> result = new ArrayList<>();

        final Condition hashKeyCondition =
                new Condition().withComparisonOperator(ComparisonOperator.EQ.toString()).withAttributeValueList(
                        new AttributeValue().withS(dnaId));

        final Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);

        do {
            final Map<String, List<Map<String, AttributeValue>>> queryResult =
                    DynamoCommon.querySortedBySecondIndex(finalTableName,
                            conditionMap, 50, lastEvaluatedKey,
                            SocialFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME,
                            true, token);
            final List<Map<String, AttributeValue>> itemsList =
                    queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            final List<Map<String, AttributeValue>> lastEvaluatedKeyList =
                    queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);
            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }
            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return result;
    }

    /**
     * Stamps INVITED_AT with the current time in milliseconds on the row keyed by ownDnaId and
     * friendId, through updateMultipleAttributes; no other attribute is written.
     */
    public static void inviteFriend(String ownDnaId, String friendId, Token token) {
        logger.debug("inviteFriend : friendId : " + friendId);

        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        final Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(ownDnaId));
        key.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME, new AttributeValue().withS(friendId));

        Date date = new Date();
        final long invitedAt = date.getTime();

        final Map<String, AttributeValue> attributeValueMap = new HashMap<>();
        attributeValueMap.put(SocialFriendsEntity.INVITED_AT_ATTR_NAME,
                new AttributeValue().withN(Long.toString(invitedAt)));

        // The update is sent with the token from Token.backGroundAccessToke(), not with the token
        // argument of this method.
        DynamoCommon.updateMultipleAttributes(finalTableName,
                key,
                attributeValueMap,
                Token.backGroundAccessToke());
    }


    /**
     * One page of friends in name-index order. To continue after the last row of a previous page,
     * the caller passes that row's friend ID and name; with either one null the query starts at
     * the beginning.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendName(String dnaId,
                                                                             String startFromFriendId,
                                                                             String startFromName,
                                                                             int count,
                                                                             Token token) {
        logger.debug("findAllFriendsSortedByFriendName startFromFriendId : " + startFromFriendId
                + " count : " + count);
        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        final List<SocialFriendsEntity> result = new ArrayList<>();
        final Condition hashKeyCondition =
                new Condition().withComparisonOperator(ComparisonOperator.EQ.toString()).withAttributeValueList(
                        new AttributeValue().withS(dnaId));
        final Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);

        // this is LastEvaluatedKey to continue after that friend name here
        Map<String, AttributeValue> lastEvaluatedKey = null;
        // A resume key on an index must name the table key, ID plus FRIEND_ID, and the index
        // attribute NAME, so all three are built here. Example: a page that ended at ("fb_7",
        // "Alice") resumes with ID = dnaId, FRIEND_ID = "fb_7", NAME = "Alice".
        if (startFromFriendId != null && startFromName != null) {
            lastEvaluatedKey = new HashMap<>();
            lastEvaluatedKey.put("ID",
                    new AttributeValue().withS(dnaId));
            lastEvaluatedKey.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME,
                    new AttributeValue().withS(startFromFriendId));
            lastEvaluatedKey.put(SocialFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME,
                    new AttributeValue().withS(startFromName));
        }

        // Only one call is made; count limits that call, and any further last evaluated key it
        // returns is not read here.
        final Map<String, List<Map<String, AttributeValue>>> queryResult =
                DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, count,
                        lastEvaluatedKey,
                        SocialFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME, true, token);
        final List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
        for (Map<String, AttributeValue> eachItem : itemsList) {
            result.add(fromAttributeMap(eachItem));
        }
        return result;
    }

    @Deprecated
    public static List<SocialFriendsEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");
        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        final List<SocialFriendsEntity> socialFriends = new ArrayList<>();
        final int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            Map<String, List<Map<String, AttributeValue>>> map =
                    DynamoCommon.scanTable(finalTableName, Lists
                                    .newArrayList("ID",
                                            SocialFriendsEntity.RANGE_KEY_ATTR_NAME,
                                            SocialFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME,
                                            SocialFriendsEntity.GENDER_ATTR_NAME,
                                            SocialFriendsEntity.LOCALE_ATTR_NAME,
                                            SocialFriendsEntity.EMAIL_ATTR_NAME,
                                            SocialFriendsEntity.PICTURE_ATTR_NAME,
                                            SocialFriendsEntity.NETWORK_ATTR_NAME,
                                            SocialFriendsEntity.INVITED_AT_ATTR_NAME),
                            howMuch, lastEvaluatedKey, token);
            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // The scan result uses its own SCAN_ keys, distinct from the QUERY_ keys in the query
            // methods; an empty key list ends the loop.
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }
            for (Map<String, AttributeValue> eachItem : itemList) {
                socialFriends.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return socialFriends;
    }

    /**
     * Deletes rows by their key only, ID and FRIEND_ID taken from each entity; the other fields
     * play no part. Keys go to batchDelete in chunks of 24, with the same flush and remainder
     * handling as saveList; an empty list makes no call.
     */
    public static void deleteItems(List<SocialFriendsEntity> itemList, Token token) {
        logger.debug("deleteItems");
        final String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for (SocialFriendsEntity eachItem : itemList) {
            final Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getDnaId()));
            key.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME,
                    new AttributeValue().withS(eachItem.getFriendId()));
            keys.add(key);

            ++counter;
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // A new list is made after each flush so later chunks do not resend keys already
                // sent.
                keys = new ArrayList<>();
            }
        }
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    // driver free utility methods
    @Override
    public String toString() {
        // Prints every field, including email and pictureUrl, and shows null values as the text
        // null.
        return "SocialFriendsEntity{" +
                "dnaId='" + dnaId + '\'' +
                ", friendId='" + friendId + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", locale='" + locale + '\'' +
                ", email='" + email + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", network='" + network + '\'' +
                ", invitedAt=" + invitedAt +
                '}';
    }
}
