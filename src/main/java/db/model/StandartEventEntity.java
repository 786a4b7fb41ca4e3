/*
 * Converts event records, keyed by a string ID hash key plus a numeric INDEX range key, to and
 * from DynamoDB attribute maps, and offers static helpers that batch-write, query, scan and
 * batch-delete them through DynamoCommon. Every helper resolves the physical table name with
 * Dynamo.getFinalTableName on this class, and every read path turns raw items back into entities
 * with fromAttributeMap. Writes and deletes are sent in groups of at most 24 items. The paging
 * reads keep calling until DynamoCommon reports no last evaluated key.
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
 * The range key INDEX is declared as a number, which is why toAttributeMap and deleteItems send
 * eventIndex with withN rather than withS.
 */
@DynamoEntity(tableName = "dna.standart.event",
        rangeKeyName = StandartEventEntity.RANGE_KEY_ATTR_NAME,
        rangeKeyType = DynamoConstants.RANGE_KEY_TYPE_NUMBER)
public class StandartEventEntity {
    private final static Logger logger = LoggerFactory.getLogger(StandartEventEntity.class);

    /**
     * Attribute names shared by serialization, key building and the scan projection in
     * fetchThemAll; the hash key name "ID" is instead written as a literal in each method, so
     * renaming it means changing every occurrence.
     */
    public static final String RANGE_KEY_ATTR_NAME = "INDEX";
    public static final String EVENT_TIME_ATTR_NAME = "EVENT_TIME";
    public static final String EVENT_CODE_ATTR_NAME = "CODE";
    public static final String EVENT_ARG_ATTR_NAME = "ARG";

    private String dnaId;
    private Long eventIndex;
    private LocalDateTime eventDateTime;
    private String eventCode;
    private String eventArg;

    public StandartEventEntity(String dnaId, Long eventIndex, LocalDateTime eventDateTime, String eventCode, String eventArg) {
        this.dnaId = dnaId;
        this.eventIndex = eventIndex;
        this.eventDateTime = eventDateTime;
        this.eventCode = eventCode;
        this.eventArg = eventArg;
    }

    /**
     * ID and INDEX are always written, so eventIndex must be non-null or toString throws a
     * NullPointerException; the optional fields are left out when null, and code and arg are also
     * left out when empty, so an event saved with code "" comes back from fromAttributeMap with a
     * null code.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();
        map.put("ID", new AttributeValue().withS(dnaId));
        map.put(StandartEventEntity.RANGE_KEY_ATTR_NAME, new AttributeValue().withN(eventIndex.toString()));
        if(eventDateTime!=null)
            map.put(EVENT_TIME_ATTR_NAME, new AttributeValue().withS(eventDateTime.toString()));
        if(eventCode!=null && !eventCode.isEmpty())
            map.put(EVENT_CODE_ATTR_NAME, new AttributeValue().withS(eventCode));
        if(eventArg!=null && !eventArg.isEmpty())
            map.put(EVENT_ARG_ATTR_NAME, new AttributeValue().withS(eventArg));

        return map;
    }
    /**
     * ID and INDEX must be present, or the getS/getN call on a null map entry throws; each missing
     * optional attribute becomes a null field instead.
     */
    public static StandartEventEntity fromAttributeMap(Map<String, AttributeValue> map) {
        String dnaId = map.get("ID").getS();
        Long eventIndex = Long.parseLong(map.get(StandartEventEntity.RANGE_KEY_ATTR_NAME).getN());
        LocalDateTime eventDateTime = map.get(EVENT_TIME_ATTR_NAME) != null ? LocalDateTime.parse(map.get(EVENT_TIME_ATTR_NAME).getS()) : null;

        String eventCode = map.get(EVENT_CODE_ATTR_NAME) != null ? map.get(EVENT_CODE_ATTR_NAME).getS() : null;
        String eventArg = map.get(EVENT_ARG_ATTR_NAME) != null ? map.get(EVENT_ARG_ATTR_NAME).getS() : null;

        return new StandartEventEntity(dnaId, eventIndex, eventDateTime, eventCode, eventArg);
    }

    public String getDnaId() {
        return dnaId;
    }
    public Long getEventIndex() {
        return eventIndex;
    }
    public LocalDateTime getEventDateTime() {
        return eventDateTime;
    }
    public String getEventCode() {
        return eventCode;
    }

    public String getEventArg() {
        return eventArg;
    }

    /**
     * Takes the name of the table once, then fills a one-table request map and hands it to
     * DynamoCommon.batchWrite each time 24 items have been collected. An empty list makes no call
     * at all.
     */
    public static void saveList(List<StandartEventEntity> eventList, Token token) {
        logger.debug("saveList()");
        final String finalTableName = Dynamo.getFinalTableName(StandartEventEntity.class);
        Map<String, List<Map<String, AttributeValue>>> items = new HashMap<>();
        List<Map<String, AttributeValue>> itemList = new ArrayList<>();
        items.put(finalTableName, itemList);
        int counter=0;
        for (StandartEventEntity eachEntity : eventList) {
            itemList.add(eachEntity.toAttributeMap());
            counter++;
            // After a flush a new map and list are built rather than cleared, because the old ones
            // were passed to batchWrite. For 50 events this sends batches of 24, 24 and then 2
            // from the final check.
            if(counter>=24) {
                DynamoCommon.batchWrite(items, token);
                counter=0;
                items = new HashMap<>();
                itemList = new ArrayList<>();
                items.put(finalTableName, itemList);
            }
        }
        // Sends the leftover items that did not fill a whole group of 24.
        if (counter > 0) {
            DynamoCommon.batchWrite(items, token);
        }
    }
    /**
     * Loads every event for one ID by repeating an equality query on the hash key, 50 items per
     * request, and feeding each response's last evaluated key into the next request. Items are
     * appended in the order the query returns them, page after page.
     */
    public static List<StandartEventEntity> findAllEventsSortedByIndexInDescOrder(String dnaId, Token token) {
        logger.debug("findAllEventsSortedByIndexInDescOrder");
        final String finalTableName = Dynamo.getFinalTableName(StandartEventEntity.class);
        Map<String, AttributeValue> lastEvaluatedKey = null;
        List<StandartEventEntity> result = new ArrayList<>();
        Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put("ID", hashKeyCondition);

        do {
            Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.query(finalTableName, conditionMap, 50, lastEvaluatedKey, false, token);
            List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);
            // An empty key list from DynamoCommon marks the last page; setting null here is what
            // ends the do-while loop.
            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }
            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(StandartEventEntity.fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);


        return result;
    }
    /**
     * Returns a single page of at most count events for one ID, with no continuation key given
     * back. When startFromIndex is null the page starts wherever the query starts; otherwise only
     * items with INDEX strictly below it match, so passing the smallest index of the previous page
     * (say 100) fetches the next page without repeating index 100.
     */
    public static List<StandartEventEntity> findAllEventsSortedByIndexInDescOrder(String dnaId,
                                                                              Long startFromIndex,
                                                                              int count,
                                                                              Token token) {
        logger.debug("findAllEventsSortedByTimeInDescOrder start from : "+startFromIndex+" count : "+count);
        final String finalTableName = Dynamo.getFinalTableName(StandartEventEntity.class);
        List<StandartEventEntity> result = new ArrayList<>();
        Map<String, Condition> conditionMap = new HashMap<>();
        Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));
        conditionMap.put("ID", hashKeyCondition);

        if(startFromIndex!=null) {
            Condition rangeKeyCondition = new Condition()
                    .withComparisonOperator(ComparisonOperator.LT.toString())
                    .withAttributeValueList(new AttributeValue().withN(startFromIndex.toString()));
            conditionMap.put(RANGE_KEY_ATTR_NAME, rangeKeyCondition);
        }


        // A null start key is passed, so any further items past count are not followed here; the
        // caller pages by choosing startFromIndex.
        Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.query(finalTableName, conditionMap, count, null, false, token);

        List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
        for (Map<String, AttributeValue> eachItem : itemsList) {
            result.add(StandartEventEntity.fromAttributeMap(eachItem));
        }
        return result;
    }

    /**
     * Reads the whole table across all IDs by scanning 50 items per request with a projection of
     * the five stored attributes, following the last evaluated key until the scan reports none.
     */
    @Deprecated
    public static List<StandartEventEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");
        final String finalTableName = Dynamo.getFinalTableName(StandartEventEntity.class);
        List<StandartEventEntity> events = new ArrayList<>();
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList("ID", RANGE_KEY_ATTR_NAME, EVENT_TIME_ATTR_NAME, EVENT_CODE_ATTR_NAME,EVENT_ARG_ATTR_NAME),
                    howMuch, lastEvaluatedKey, token);
            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);
            if( !map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty() ) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }
            for (Map<String, AttributeValue> eachItem : itemList) {
                events.add(StandartEventEntity.fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return events;
    }

    /**
     * Builds an ID plus INDEX key for each entity and sends them to DynamoCommon.batchDelete in
     * groups of 24, with a final call for any remainder; each entity needs a non-null index, and
     * an empty list makes no call.
     */
    public static void deleteItems(List<StandartEventEntity> itemList, Token token) {
        logger.debug("deleteItems");
        final String finalTableName = Dynamo.getFinalTableName(StandartEventEntity.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for(StandartEventEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getDnaId()));
            key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withN(eachItem.getEventIndex().toString()));
            keys.add(key);
            counter++;
            if(counter>=24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter=0;
                keys = new ArrayList<>();
            }
        }
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }
}
