/*
 * Maps one row of the level1 account DynamoDB table to an object holding an ID and an optional DNA
 * account ID, and converts it to and from the AttributeValue maps used by the DynamoDB client. The
 * static helpers resolve the table name from this class through Dynamo.getFinalTableName, then
 * hand the put, fetch, update, batch delete or paged scan to DynamoCommon, passing the caller's
 * Token on each call. toAttributeMap, getKey and fromAttributeMap hold the shared encoding, with
 * "ID" as the only key attribute.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DynamoEntity(tableName = "level1.account")
public class Level1AccountEntity {
    private static final Logger logger = LoggerFactory.getLogger(Level1AccountEntity.class);

    /**
     * The same name is used when writing, when reading, in the update in attachAccounts and in the
     * scan projection.
     */
    public final static String DNA_ACCOUNT_ID_ATTR_NAME = "DNA_ACCOUNT_ID";

    private String level1accountId;
    private String dnaAccountId;

    public Level1AccountEntity(String level1accountId, String dnaAccountId) {
        this.level1accountId = level1accountId;
        this.dnaAccountId = dnaAccountId;
    }

    public static Level1AccountEntity createCopy(Level1AccountEntity level1AccountEntity) {
        return new Level1AccountEntity(level1AccountEntity.level1accountId,level1AccountEntity.dnaAccountId);
    }

    public String getLevel1accountId() {
        return level1accountId;
    }

    public String getDnaAccountId() {
        return dnaAccountId;
    }

    public Map<String,AttributeValue> toAttributeMap() {
        Map<String,AttributeValue> map = new HashMap<>();
        map.put("ID",new AttributeValue().withS(level1accountId));
        // A null or empty DNA account ID is left out, so the stored item has only ID and
        // fromAttributeMap later reads it back as null.
        if (dnaAccountId != null && ! dnaAccountId.isEmpty()) {
            map.put(DNA_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(dnaAccountId));
        }
        return map;
    }

    public Map<String,AttributeValue> getKey() {
        Map<String,AttributeValue> key = new HashMap<>();
        key.put("ID",new AttributeValue().withS(level1accountId));
        return key;
    }

    public static Level1AccountEntity fromAttributeMap(Map<String,AttributeValue> map) {
        // A map without "ID" throws a NullPointerException here.
        String level1accountId =  map.get("ID").getS();
        // A missing attribute gives a null DNA account ID, so an entity built with an empty string
        // comes back from a write and read as null.
        String dnaAccountId = (map.get(DNA_ACCOUNT_ID_ATTR_NAME) != null)? map.get(DNA_ACCOUNT_ID_ATTR_NAME).getS() : null;
        return new Level1AccountEntity(level1accountId, dnaAccountId);
    }

    public static Level1AccountEntity create(Token token)  {
        logger.debug("create : " + token.getAccountId());
        // A new account starts with no DNA account ID, so the stored item holds only the token's
        // account ID under "ID".
        Level1AccountEntity level1AccountEntity =  new Level1AccountEntity(token.getAccountId(), null);

        String finalTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
        Map<String,AttributeValue> entity = level1AccountEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName,entity,token);
        return level1AccountEntity;
    }

    public static Level1AccountEntity fetchByToken(Token token) {
        logger.debug("fetchByToken : " + token.getAccountId());
        String finalTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);
        Map<String,AttributeValue> key = new HashMap<>();
        // Builds the same single-attribute key shape that getKey returns, but from the token
        // rather than from an entity.
        key.put("ID",new AttributeValue().withS(token.getAccountId()));
        Map<String,AttributeValue> entity = DynamoCommon.fetchItem(finalTableName,key,token);

        // A null from fetchItem means no row exists for this account.
        if (entity == null)
            return null;

        return Level1AccountEntity.fromAttributeMap(entity);
    }


    @Deprecated
    public static Level1AccountEntity attachAccounts(Level1AccountEntity sourceLevel1Account, String dnaAccountId,  Token token) {
        logger.debug("attachAccounts : level1account : " + sourceLevel1Account.level1accountId + " dnaAccountId : " + dnaAccountId);

        String finalTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);

        // Only the DNA attribute is sent, so the item's other attributes are left as stored.
        Map<String, AttributeValue> updatedItems = new HashMap<>();

        // a null value clears the attribute
        if (dnaAccountId != null && !dnaAccountId.isEmpty())
            updatedItems.put(DNA_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(dnaAccountId));
        else
            updatedItems.put(DNA_ACCOUNT_ID_ATTR_NAME, null);

        // The item is located by the source entity's ID, and the result is rebuilt from the map
        // DynamoCommon returns.
        Map<String, AttributeValue> entity = DynamoCommon.updateMultipleAttributes(finalTableName, sourceLevel1Account.getKey(),
                updatedItems, token);
        if (entity == null)
            return null;

        return Level1AccountEntity.fromAttributeMap(entity);
    }


    public static void deleteItems(List<Level1AccountEntity> itemList, Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);

        List<Map<String,AttributeValue>> keys = new ArrayList<>();
        // Counts the keys in the current batch; for 50 items the loop sends batches of 24 and 24,
        // and the final call sends the last 2.
        int counter = 0;
        for (Level1AccountEntity eachItem : itemList) {
            Map<String,AttributeValue> key = new HashMap<>();
            key.put("ID",new AttributeValue().withS(eachItem.level1accountId));
            keys.add(key);
            counter++;

            // delete in batches of 24 keys
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                keys = new ArrayList<>();
            }
        }

        // Sends the remainder; an empty list makes no delete call at all.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    @Deprecated
    public static List<Level1AccountEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(Level1AccountEntity.class);

        List<Level1AccountEntity> level1AccountEntityList = new ArrayList<>();

        // Number of items requested per scan page.
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        // page through the scan until no last evaluated key is returned
        do {
            // The projection limits each item to the two attributes that fromAttributeMap reads.
            Map<String, List<Map<String,AttributeValue>>>  map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList("ID", DNA_ACCOUNT_ID_ATTR_NAME ), howMuch, lastEvaluatedKey, token);

            List<Map<String,AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);

            // An empty last-evaluated-key list ends the loop; otherwise its first entry becomes
            // the start key of the next page.
            if (! map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty())
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            else
                lastEvaluatedKey = null;

            // Items from every page go into one list, so memory use grows with the size of the
            // table.
            for (Map<String, AttributeValue> eachItem : itemList) {
                level1AccountEntityList.add(Level1AccountEntity.fromAttributeMap(eachItem));
            }
        }
        while (lastEvaluatedKey != null);

        return level1AccountEntityList;
    }


    @Override
    public String toString() {
        // Null fields print as 'null' inside the quotes.
        return "Level1AccountEntity{" +
                "level1accountId='" + level1accountId + '\'' +
                ", dnaAccountId='" + dnaAccountId + '\'' +
                '}';
    }
}
