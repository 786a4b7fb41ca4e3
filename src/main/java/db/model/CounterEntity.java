/*
 * Stores named numeric counters as items of a DynamoDB table keyed by the string attribute ID,
 * with the count held in the number attribute VALUE. Per-account counters use the key
 * counterName-dnaId, while global counters use counterName alone, so both kinds share one key
 * space in the same table. Reads go through fetchItem and increments through updateSetAttributes
 * with an ADD action. Each result map is turned into a CounterEntity by fromAttributeMap before
 * its value is returned. Scanning and batch deletion work on lists of entities, so the output of
 * fetchThemAll can be passed straight to deleteItems.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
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

@DynamoEntity(tableName = "dna.counters")
public class CounterEntity {

    private static final Logger logger = LoggerFactory.getLogger(CounterEntity.class);

    /**
     * Name of the numeric attribute that holds the count; the key attribute is the literal "ID"
     * used throughout this class.
     */
    public static final String VALUE_ATTR_NAME = "VALUE";

    private String counterId;
    /**
     * Null means the item has no VALUE attribute, and toAttributeMap then leaves the attribute out
     * instead of writing a number.
     */
    private Long value;

    public CounterEntity(String counterId, Long value){
        this.counterId=counterId;
        this.value = value;
    }

    public String getCounterId() {
        return counterId;
    }

    public Long getValue() { return value;  }

    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<String, AttributeValue>();
        map.put("ID", new AttributeValue().withS(this.counterId));
        // Skipping a null value avoids calling toString on null and leaves VALUE absent from the
        // item.
        if(value!=null) {
            map.put(VALUE_ATTR_NAME, new AttributeValue().withN(this.value.toString()));
        }

        return map;
    }

    public static CounterEntity fromAttributeMap(Map<String, AttributeValue> map) {
        // ID must be present, because a missing ID makes get return null and getS then throws
        // NullPointerException.
        String counterId = map.get("ID").getS();
        // VALUE arrives as a DynamoDB number string and is parsed with Long.valueOf, so a
        // non-integer string would throw NumberFormatException; an absent VALUE gives a null
        // value.
        Long value = (map.get(VALUE_ATTR_NAME)  == null) ? null : Long.valueOf(map.get(VALUE_ATTR_NAME).getN());
        return new CounterEntity(counterId, value);
    }

    public static Long current (String counterName, String dnaId, Token token){
        logger.info("current");
        String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);
        // For counterName "orders" and dnaId "42", the key is "orders-42".
        String counterId = counterName.concat("-").concat(dnaId);

        Map<String, AttributeValue> keyMap = new HashMap<String, AttributeValue>();
        keyMap.put("ID", new AttributeValue().withS(counterId));

        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, keyMap, token);
        // A missing item yields null rather than zero, so callers must treat null as a counter
        // that has never been incremented.
        if (item == null) return null;

        return fromAttributeMap(item).getValue();
    }

    public static Long currentGlobalCounter(String counterName, Token token){
        logger.info("currentGlobalCounter");
        String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        Map<String, AttributeValue> keyMap = new HashMap<String, AttributeValue>();
        keyMap.put("ID", new AttributeValue().withS(counterName));

        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, keyMap, token);
        if (item == null) return null;

        return fromAttributeMap(item).getValue();
    }

    public static Long next(String counterName, String dnaId,  Token token){
        logger.info("next");
        String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);
        String counterId = counterName.concat("-").concat(dnaId);

        Map<String, AttributeValue> keyMap = new HashMap<String, AttributeValue>();
        keyMap.put("ID", new AttributeValue().withS(counterId));

        Map<String, AttributeValue> updateAttrMap = new HashMap<String, AttributeValue>();
        // The number 1, together with the ADD action below, asks DynamoDB to add one to VALUE;
        // when the item or attribute does not exist yet, DynamoDB starts from zero, so the first
        // call stores 1.
        updateAttrMap.put(VALUE_ATTR_NAME, new AttributeValue().withN("1"));

        AttributeAction action = AttributeAction.ADD;

        Map<String, AttributeValue> result = DynamoCommon.updateSetAttributes(finalTableName, keyMap, updateAttrMap, action, token);
        // The value returned is whatever VALUE the helper's result map holds, and a null result
        // map gives null.
        if (result!=null) {
            CounterEntity entity = CounterEntity.fromAttributeMap(result);
            return entity.value;
        } else {
            return null;
        }


    }

    public static Long nextGlobalCounter(String counterName, Token token){
        logger.info("nextGlobalCounter");
        String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        Map<String, AttributeValue> keyMap = new HashMap<String, AttributeValue>();
        // The name is used as the key unchanged, so a global counter named "orders-42" addresses
        // the same item as next("orders", "42", token).
        keyMap.put("ID", new AttributeValue().withS(counterName));

        Map<String, AttributeValue> updateAttrMap = new HashMap<String, AttributeValue>();
        updateAttrMap.put(VALUE_ATTR_NAME, new AttributeValue().withN("1"));

        AttributeAction action = AttributeAction.ADD;

        Map<String, AttributeValue> result = DynamoCommon.updateSetAttributes(finalTableName, keyMap, updateAttrMap, action, token);
        if (result!=null) {
            CounterEntity entity = CounterEntity.fromAttributeMap(result);
            return entity.value;
        } else {
            return null;
        }


    }

    @Deprecated
    public static List<CounterEntity> fetchThemAll(Token token){
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);
        List<CounterEntity> counters = new ArrayList<>();

        // Each scan asks for at most 50 items and reads only ID and VALUE.
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList("ID", VALUE_ATTR_NAME), howMuch, lastEvaluatedKey, token);
            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            // The helper reports the continuation key as a list. A non-empty list means another
            // page exists, and its first entry is the start key for the next scan; an empty list
            // ends the loop.
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }

            for (Map<String, AttributeValue> eachItem : itemList) {
                counters.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return counters;

    }

    public static void deleteItems(List<CounterEntity> itemList, Token token){
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        // Keys are grouped and sent in batches of 24, so 50 items produce calls with 24, 24 and
        // then 2 keys.
        for (CounterEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getCounterId()));
            keys.add(key);
            counter += 1;
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);

                counter = 0;
                // A new list is started rather than clearing the old one, since the old list was
                // handed to batchDelete.
                keys = new ArrayList<>();
            }
        }

        // Sends the remaining partial batch; an empty input list makes no call at all.
        if (counter > 0) DynamoCommon.batchDelete(finalTableName, keys, token);

    }
}
