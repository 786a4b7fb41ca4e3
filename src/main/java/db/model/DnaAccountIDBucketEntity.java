/*
 * Keeps a set of DNA account ids as items of a DynamoDB table whose only attribute is the string
 * key ID. addToBucket writes one item per id, and fetchThemAll pages through the whole table with
 * repeated scans. deleteItems removes a given list of entities by key in batches, so the scan
 * result can be passed straight to deletion.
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

@DynamoEntity(tableName = "dna.ids.bucket")

public class DnaAccountIDBucketEntity {

    private static final Logger logger = LoggerFactory.getLogger(DnaAccountIDBucketEntity.class);

    /**
     * Stored as the ID key; no other data is kept for each item.
     */
    private String dnaAccountId;

    public DnaAccountIDBucketEntity(String dnaAccountId){
        this.dnaAccountId = dnaAccountId;
    }

    public String getDnaAccountId() {
        return dnaAccountId;
    }

    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<String, AttributeValue>();
        map.put("ID", new AttributeValue().withS(this.dnaAccountId));

        return map;
    }

    /**
     * A missing ID attribute makes get return null, and getS then throws NullPointerException.
     */
    public static DnaAccountIDBucketEntity fromAttributeMap(Map<String, AttributeValue> map) {
        String dnaAccountId = map.get("ID").getS();
        return new DnaAccountIDBucketEntity(dnaAccountId);
    }

    public static void addToBucket(String dnaAccountId, Token token){
        logger.info("addToBucket : dnaAccountId " + dnaAccountId);
        String finalTableName = Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class);

        DnaAccountIDBucketEntity dnaAccountIDBucketEntity = new DnaAccountIDBucketEntity(dnaAccountId);

        // The item holds only the ID key, and since items are keyed by ID, one account id maps to
        // at most one item.
        Map<String, AttributeValue> entity = dnaAccountIDBucketEntity.toAttributeMap();

        DynamoCommon.putItem(finalTableName, entity, token);

    }

    @Deprecated
    public static List<DnaAccountIDBucketEntity> fetchThemAll(Token token){
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class);
        List<DnaAccountIDBucketEntity> dnaAccountIDBucketEntities = new ArrayList<>();

        // Pages hold at most 50 items, and only the ID attribute is requested.
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList("ID"), howMuch, lastEvaluatedKey, token);
            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // A non-empty continuation list carries the start key of the next page in its first
            // entry; an empty list means the scan is complete.
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }

            for (Map<String, AttributeValue> eachItem : itemList) {
                dnaAccountIDBucketEntities.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return dnaAccountIDBucketEntities;

    }

    public static void deleteItems(List<DnaAccountIDBucketEntity> itemList, Token token){
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        // Only the ID key is needed to delete an item, so each entity becomes a one-entry key map.
        for (DnaAccountIDBucketEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.dnaAccountId));
            keys.add(key);
            counter += 1;
            // Every 24 keys are flushed in one batch call and a new list is begun, so 30 ids give
            // batches of 24 and 6.
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);

                counter = 0;
                keys = new ArrayList<>();
            }
        }

        // Flushes the leftover keys; with no items, nothing is sent.
        if (counter > 0) DynamoCommon.batchDelete(finalTableName, keys, token);

    }
}
