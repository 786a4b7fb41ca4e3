/*
 * Static helpers that turn plain attribute maps into DynamoDB SDK requests for single-item put,
 * get, update and delete, paged scans and queries, and batched get, write and delete, all sent
 * through the client from Dynamo.getDynamoDBClient(). Any Throwable raised inside a helper's try
 * block, including its own argument checks, is handed to Dynamo.throwServiceException with the
 * caller's Token. Paged reads return a map holding an item list and a list with at most one
 * last-evaluated key, which the caller passes back to get the next page. Batch helpers resend
 * unprocessed work in a loop, pausing via backOff, until none is left.
 */
package db.dynamo.manage;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import db.constants.DynamoConstants;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; the client and the read-consistency flag are read from Dynamo
 * on every call.
 */
public class DynamoCommon {
    /**
     * Log entries are written under the Dynamo class's logger name, not under this class's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(Dynamo.class);

    /**
     * Builds a log string such as "[ID - a | ]" for a key {ID: "a"}; the separator follows every
     * entry, including the last.
     */
    private static String printKeyMap(Map<String, AttributeValue> map) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        for (String eachKey : map.keySet()) {
            stringBuilder.append(eachKey);
            stringBuilder.append(" - ");
            AttributeValue value = map.get(eachKey);
            // Only the string form is read, so a number or binary key value is appended as the
            // text "null" by StringBuilder.
            stringBuilder.append(value.getS());
            stringBuilder.append(" | ");
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Joins names with a trailing " | ", so ["a","b"] gives "a | b | " and an empty list gives an
     * empty string.
     */
    private static String printKeyList(List<String> keys) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String eachKey : keys) {
            stringBuilder.append(eachKey);
            stringBuilder.append(" | ");
        }
        return stringBuilder.toString();
    }

    // waits before unprocessed items or keys are sent again: 50 ms, doubled each time, at most 5 s
    private static void backOff(int attempt) throws InterruptedException {
        // Worked values: attempt 0 waits 50 ms, 3 waits 400 ms, 6 waits 3200 ms, and 7 or more
        // would give 6400 ms, which is capped to 5000 ms; capping the shift count at 7 also keeps
        // the shift from overflowing the long for large attempt counts.
        Thread.sleep(Math.min(50L << Math.min(attempt, 7), 5000L));
    }

    /**
     * Applies the same AttributeAction to every entry in attributeValueMap and returns the whole
     * item as it stands after the update, because ALL_NEW is requested.
     */
    public static Map<String, AttributeValue> updateSetAttributes(String finalTableName,
                                                                  Map<String, AttributeValue> key,
                                                                  Map<String, AttributeValue> attributeValueMap,
                                                                  AttributeAction attributeAction, Token token) {
        Map<String, AttributeValue> result = null;
        try {
            // Reads the "ID" entry only for logging; a key without a string "ID" throws here,
            // inside the try, so it goes to the service-exception handler before any request is
            // sent.
            logger.debug("Update set attributes into " + finalTableName + " with id : " + key.get("ID").getS());
            Map<String, AttributeValueUpdate> updateAttrMap = new HashMap<String, AttributeValueUpdate>();
            for (String eachAttributeName : attributeValueMap.keySet()) {
                AttributeValue attributeValue = attributeValueMap.get(eachAttributeName);
                // With ADD on a set value DynamoDB merges the elements into the stored set, and
                // with DELETE it removes those elements, so one action governs the whole map.
                AttributeValueUpdate setUpdate = new AttributeValueUpdate().withAction(attributeAction)
                        .withValue(attributeValue);
                updateAttrMap.put(eachAttributeName, setUpdate);
            }
            ReturnValue returnValue = ReturnValue.ALL_NEW;
            UpdateItemRequest updateItemRequest = new UpdateItemRequest()
                    .withTableName(finalTableName)
                    .withKey(key)
                    .withAttributeUpdates(updateAttrMap)
                    .withReturnValues(returnValue);
            UpdateItemResult updateItemResult = Dynamo.getDynamoDBClient().updateItem(updateItemRequest);
            result = updateItemResult.getAttributes();
        } catch (Throwable throwable) {
            // If the handler returns instead of throwing, result is still null and null is
            // returned.
            Dynamo.throwServiceException("Error during updateSetAttribute", throwable, token);
        }
        return result;
    }

    /**
     * Sets each non-null value and removes each attribute mapped to null, all in one UpdateItem
     * call, returning the full item after the change.
     */
    public static Map<String, AttributeValue> updateMultipleAttributes(String finalTableName,
                                                                       Map<String, AttributeValue> key,
                                                                       Map<String, AttributeValue> attributeValueMap,
                                                                       Token token) {
        Map<String, AttributeValue> result = null;
        try {
            logger.debug("Update multiple attributes into " + finalTableName + " with id : " + key.get("ID").getS());
            Map<String, AttributeValueUpdate> updateAttrMap = new HashMap<String, AttributeValueUpdate>();
            for (String eachAttributeName : attributeValueMap.keySet()) {
                // An entry present with a null value means "remove this attribute"; a key that is
                // absent from the map leaves the stored attribute untouched.
                if (null != attributeValueMap.get(eachAttributeName)) {
                    // No action is set, so DynamoDB applies its default PUT and replaces the
                    // attribute's value.
                    AttributeValueUpdate attributeValueUpdate = new AttributeValueUpdate()
                            .withValue(attributeValueMap.get(eachAttributeName));
                    updateAttrMap.put(eachAttributeName, attributeValueUpdate);
                } else {
                    // A DELETE with no value removes the whole attribute from the item.
                    AttributeValueUpdate attributeValueUpdate = new AttributeValueUpdate()
                            .withAction(AttributeAction.DELETE);
                    updateAttrMap.put(eachAttributeName, attributeValueUpdate);
                }
            }
            ReturnValue returnValue = ReturnValue.ALL_NEW;
            UpdateItemRequest updateItemRequest = new UpdateItemRequest()
                    .withTableName(finalTableName)
                    .withKey(key)
                    .withAttributeUpdates(updateAttrMap)
                    .withReturnValues(returnValue);
            UpdateItemResult updateItemResult = Dynamo.getDynamoDBClient().updateItem(updateItemRequest);
            result = updateItemResult.getAttributes();
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during updateMultipleAttributes", throwable, token);
        }
        return result;
    }

    /**
     * Returns false only when the stored item fails the single equality condition; returns true
     * after a successful update and also when any other error is handed to throwServiceException
     * and that call returns.
     */
    public static boolean updateMultipleAttributesConditionally(String finalTableName,
                                                                Map<String, AttributeValue> key,
                                                                Map<String, AttributeValue> attributeValueMap,
                                                                Map<String, AttributeValue> expectedAttributeValueMap,
                                                                Token token) {
        Map<String, AttributeValue> result = null;
        try {
            // Exactly one expected attribute is required; because this throw is inside the try, it
            // is caught by the Throwable block below and not by the caller.
            if (expectedAttributeValueMap == null || expectedAttributeValueMap.size() != 1) {
                throw new IllegalArgumentException("Wron set of expected attribute values");
            }
            logger.debug("Update multiple attributes conditionally into " + finalTableName + " with id : " + key.get("ID").getS());
            Map<String, AttributeValueUpdate> updateAttrMap = new HashMap<String, AttributeValueUpdate>();
            // Builds updates with the same null-means-remove rule as updateMultipleAttributes.
            for (String eachAttributeName : attributeValueMap.keySet()) {
                if (null != attributeValueMap.get(eachAttributeName)) {
                    AttributeValueUpdate attributeValueUpdate = new AttributeValueUpdate()
                            .withValue(attributeValueMap.get(eachAttributeName));
                    updateAttrMap.put(eachAttributeName, attributeValueUpdate);
                } else {
                    AttributeValueUpdate attributeValueUpdate = new AttributeValueUpdate()
                            .withAction(AttributeAction.DELETE);
                    updateAttrMap.put(eachAttributeName, attributeValueUpdate);
                }
            }
            Map<String, ExpectedAttributeValue> expectedValues = new HashMap<String, ExpectedAttributeValue>();
            for (String eachAttributeName : expectedAttributeValueMap.keySet()) {
                AttributeValue expectedAttr = expectedAttributeValueMap.get(eachAttributeName);
                // Giving only a value makes the legacy Expected condition "attribute exists and
                // equals this value", so an item lacking the attribute also fails the check.
                ExpectedAttributeValue expectedAttributeValue = new ExpectedAttributeValue().withValue(expectedAttr);
                expectedValues.put(eachAttributeName, expectedAttributeValue);
            }
            ReturnValue returnValue = ReturnValue.ALL_NEW;
            UpdateItemRequest updateItemRequest = new UpdateItemRequest()
                    .withTableName(finalTableName)
                    .withKey(key)
                    .withAttributeUpdates(updateAttrMap)
                    .withExpected(expectedValues)
                    .withReturnValues(returnValue);
            // The ALL_NEW attributes returned here are not read; callers only learn success or
            // failure.
            Dynamo.getDynamoDBClient().updateItem(updateItemRequest);
        } catch (ConditionalCheckFailedException cse) {
            return false;
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during updateMultipleAttributes", throwable, token);
        }
        return true;
    }

    /**
     * PutItem replaces any existing item with the same primary key in full; attributes not in
     * valueMap are lost.
     */
    public static void putItem(String finalTableName,
                               Map<String, AttributeValue> valueMap, Token token) {
        try {
            // The item must carry a string "ID" attribute or this log line throws before the put
            // is sent.
            logger.debug("Put item into " + finalTableName + " with id : " + valueMap.get("ID").getS());
            PutItemRequest putItemRequest = new PutItemRequest().withTableName(finalTableName).withItem(valueMap);
            Dynamo.getDynamoDBClient().putItem(putItemRequest);
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during putItem", throwable, token);
        }
    }

    /**
     * Returns the item's attributes, or null when no item has this key or the call fails and the
     * handler returns.
     */
    public static Map<String, AttributeValue> fetchItem(String finalTableName,
                                                        Map<String, AttributeValue> key, Token token) {
        Map<String, AttributeValue> result = null;
        try {
            logger.debug("Fetch item from " + finalTableName + " with key : " + printKeyMap(key));
            GetItemRequest getItemRequest = new GetItemRequest()
                    .withTableName(finalTableName)
                    .withConsistentRead(Dynamo.useStrongConsistencyRead)
                    .withKey(key);
            GetItemResult getItemResult = Dynamo.getDynamoDBClient().getItem(getItemRequest);
            result = getItemResult.getItem();
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during fetchItem", throwable, token);
        }
        return result;
    }

    /**
     * DeleteItem succeeds silently when no item has the key, so callers cannot tell a delete from
     * a no-op.
     */
    public static void deleteItem(String finalTableName,
                                  Map<String, AttributeValue> key, Token token) {
        try {
            logger.debug("deleteItem item from " + finalTableName + " with key : " + printKeyMap(key));
            DeleteItemRequest deleteItemRequest = new DeleteItemRequest()
                    .withTableName(finalTableName)
                    .withKey(key);
            Dynamo.getDynamoDBClient().deleteItem(deleteItemRequest);
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during deleteItem", throwable, token);
        }
    }

    /**
     * One page of a full-table scan: pass a null lastEvaluatedKey to start at the beginning, then
     * pass back the single entry of the last-evaluated list until that list comes back empty.
     */
    public static Map<String, List<Map<String, AttributeValue>>> scanTable(String finalTableName,
                                                                           List<String> attributeToGetList,
                                                                           int howMuch,
                                                                           Map<String, AttributeValue> lastEvaluatedKey,
                                                                           Token token) {
        // Both lists are put into the result before the try, so the caller always finds both keys,
        // even when the scan fails and the handler returns.
        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        List<Map<String, AttributeValue>> itemsList = new ArrayList<>();
        List<Map<String, AttributeValue>> lastEvaluatedKeyList = new ArrayList<>();
        result.put(DynamoConstants.SCAN_RESULT_KEY, itemsList);
        result.put(DynamoConstants.SCAN_LAST_EVALUATED_KEY, lastEvaluatedKeyList);
        try {
            logger.debug("scanTable : " + finalTableName + " to fetchById keys : " + printKeyList(attributeToGetList));
            ScanRequest scanRequest = new ScanRequest()
                    .withTableName(finalTableName)
                    .withAttributesToGet(attributeToGetList)
                    .withExclusiveStartKey(lastEvaluatedKey)
                    .withLimit(howMuch);
            ScanResult scanResult = Dynamo.getDynamoDBClient().scan(scanRequest);
            // A null last-evaluated key means the scan has reached the end; then the list stays
            // empty.
            if (scanResult.getLastEvaluatedKey() != null) {
                lastEvaluatedKeyList.add(scanResult.getLastEvaluatedKey());
            }
            for (Map<String, AttributeValue> eachMap : scanResult.getItems()) {
                itemsList.add(eachMap);
            }
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during scanTable", throwable, token);
        }
        return result;
    }

    /**
     * Same paging contract as scanTable, but reads only segment segmentNumber of totalSegments, so
     * several callers can scan disjoint parts of the table in parallel. Segment numbers run from 0
     * to totalSegments minus 1, and each segment carries its own last-evaluated key.
     */
    public static Map<String, List<Map<String, AttributeValue>>> scanTableBySegments(String finalTableName,
                                                                                     List<String> attributeToGetList,
                                                                                     int howMuch,
                                                                                     Map<String, AttributeValue> lastEvaluatedKey,
                                                                                     Integer segmentNumber,
                                                                                     Integer totalSegments,
                                                                                     Token token) {
        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        List<Map<String, AttributeValue>> itemsList = new ArrayList<>();
        List<Map<String, AttributeValue>> lastEvaluatedKeyList = new ArrayList<>();
        result.put(DynamoConstants.SCAN_RESULT_KEY, itemsList);
        result.put(DynamoConstants.SCAN_LAST_EVALUATED_KEY, lastEvaluatedKeyList);
        try {
            logger.debug("scanTableBySegments : " + finalTableName + " segment : "
                    + segmentNumber + " total segment : " + totalSegments);
            ScanRequest scanRequest = new ScanRequest()
                    .withTableName(finalTableName)
                    .withSegment(segmentNumber)
                    .withTotalSegments(totalSegments)
                    .withAttributesToGet(attributeToGetList)
                    .withExclusiveStartKey(lastEvaluatedKey)
                    .withLimit(howMuch);
            ScanResult scanResult = Dynamo.getDynamoDBClient().scan(scanRequest);
            if (scanResult.getLastEvaluatedKey() != null) {
                lastEvaluatedKeyList.add(scanResult.getLastEvaluatedKey());
            }
            for (Map<String, AttributeValue> eachMap : scanResult.getItems()) {
                itemsList.add(eachMap);
            }
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during scanTableBySegments", throwable, token);
        }
        return result;
    }

    /**
     * One page of a key-condition query on the base table, using the QUERY_ result keys instead of
     * the SCAN_ ones; paging works as in scanTable.
     */
    public static Map<String, List<Map<String, AttributeValue>>> query(
            String finalTableName, Map<String, Condition> queryCondition,
            int limit, Map<String, AttributeValue> lastEvaluatedKey,
            boolean useNaturalOrder, Token token) {
        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        List<Map<String, AttributeValue>> itemsList = new ArrayList<>();
        List<Map<String, AttributeValue>> lastEvaluatedKeyList = new ArrayList<>();
        result.put(DynamoConstants.QUERY_RESULT_KEY, itemsList);
        result.put(DynamoConstants.QUERY_LAST_EVALUATED_KEY, lastEvaluatedKeyList);
        try {
            logger.debug("query item from " + finalTableName);
            QueryRequest queryRequest = new QueryRequest()
                    .withTableName(finalTableName)
                    .withKeyConditions(queryCondition)
                    .withLimit(limit)
                    .withScanIndexForward(useNaturalOrder)
                    .withExclusiveStartKey(lastEvaluatedKey)
                    .withConsistentRead(Dynamo.useStrongConsistencyRead);
            QueryResult queryResult = Dynamo.getDynamoDBClient().query(queryRequest);
            // Each returned item is copied into the prebuilt list, so the caller never holds the
            // SDK's own result list.
            itemsList.addAll(queryResult.getItems());
            Map<String, AttributeValue> lastEvaluated = queryResult.getLastEvaluatedKey();
            if (null != lastEvaluated) {
                lastEvaluatedKeyList.add(lastEvaluated);
            }
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during query", throwable, token);
        }
        return result;
    }

    /**
     * Same as query, but runs against the named secondary index, so queryCondition must name that
     * index's key attributes and the order follows the index's sort key.
     */
    public static Map<String, List<Map<String, AttributeValue>>> querySortedBySecondIndex(
            String finalTableName, Map<String, Condition> queryCondition,
            int limit, Map<String, AttributeValue> lastEvaluatedKey,
            String secondIndexName, boolean useNaturalOrder, Token token) {
        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        List<Map<String, AttributeValue>> itemsList = new ArrayList<>();
        List<Map<String, AttributeValue>> lastEvaluatedKeyList = new ArrayList<>();
        result.put(DynamoConstants.QUERY_RESULT_KEY, itemsList);
        result.put(DynamoConstants.QUERY_LAST_EVALUATED_KEY, lastEvaluatedKeyList);
        try {
            logger.debug("query item from " + finalTableName);
            QueryRequest queryRequest = new QueryRequest()
                    .withTableName(finalTableName)
                    .withKeyConditions(queryCondition)
                    .withLimit(limit)
                    .withExclusiveStartKey(lastEvaluatedKey)
                    .withScanIndexForward(useNaturalOrder)
                    .withIndexName(secondIndexName)
                    .withConsistentRead(Dynamo.useStrongConsistencyRead);
            QueryResult queryResult = Dynamo.getDynamoDBClient().query(queryRequest);
            itemsList.addAll(queryResult.getItems());
            Map<String, AttributeValue> lastEvaluated = queryResult.getLastEvaluatedKey();
            if (null != lastEvaluated) {
                lastEvaluatedKeyList.add(lastEvaluated);
            }
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during query", throwable, token);
        }
        return result;
    }

    /**
     * Deletes keys from several tables in one BatchWriteItem, with at most 25 keys summed over all
     * tables; larger input is rejected before any request is sent.
     */
    public static void batchDelete(Map<String, List<Map<String, AttributeValue>>> tableKeyMap, Token token) {
        try {
            logger.debug("batchDelete item from different tabled");
            int allItemsCounter = 0;
            for (String eachTable : tableKeyMap.keySet()) {
                allItemsCounter += tableKeyMap.get(eachTable).size();
            }
            // The limit counts all tables together: 10 keys in one table plus 16 in another gives
            // 26 and is refused. This throw is inside the try, so it goes to the handler.
            if (allItemsCounter > 25) {
                throw new IllegalArgumentException("Too much items in batchDelete request");
            }
            Map<String, List<WriteRequest>> writeRequests = new HashMap<String, List<WriteRequest>>();

            for (String eachTable : tableKeyMap.keySet()) {
                List<WriteRequest> requestList = new ArrayList<>();
                writeRequests.put(eachTable, requestList);
                for (Map<String, AttributeValue> eachKeyMap : tableKeyMap.get(eachTable)) {
                    WriteRequest deleteRequest = new WriteRequest()
                            .withDeleteRequest(new DeleteRequest().withKey(eachKeyMap));
                    requestList.add(deleteRequest);
                }
            }
            BatchWriteItemResult batchResult;
            int attempt = 0;
            // Keeps resending until nothing is unprocessed, with no cap on the number of rounds;
            // each wait after the seventh retry stays at 5 s.
            do {
                BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest().withRequestItems(writeRequests);
                batchResult = Dynamo.getDynamoDBClient().batchWriteItem(batchWriteItemRequest);
                // Only the leftover deletes are sent in the next round, so keys already deleted
                // are not sent again.
                writeRequests = batchResult.getUnprocessedItems();
                if (writeRequests.size() > 0) backOff(attempt++);
            } while (batchResult.getUnprocessedItems().size() > 0);
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during batchDelete", throwable, token);
        }
    }

    /**
     * Single-table form of batchDelete, with the same 25-key limit and resend loop.
     */
    public static void batchDelete(String finalTableName, List<Map<String, AttributeValue>> keyList, Token token) {
        try {
            logger.debug("batchDelete item from " + finalTableName + " with keyList : " + keyList.size());
            // The 25-key check happens inside the try, so an oversized list goes to the
            // service-exception handler.
            if (keyList.size() > 25) {
                throw new IllegalArgumentException("Too much ids in batchDelete request");
            }
            Map<String, List<WriteRequest>> writeRequests = new HashMap<String, List<WriteRequest>>();
            List<WriteRequest> requestList = new ArrayList<>();
            writeRequests.put(finalTableName, requestList);
            for (Map<String, AttributeValue> eachKeyMap : keyList) {
                WriteRequest deleteRequest = new WriteRequest()
                        .withDeleteRequest(new DeleteRequest().withKey(eachKeyMap));
                requestList.add(deleteRequest);
            }
            BatchWriteItemResult batchResult;
            int attempt = 0;
            do {
                BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest().withRequestItems(writeRequests);
                batchResult = Dynamo.getDynamoDBClient().batchWriteItem(batchWriteItemRequest);
                writeRequests = batchResult.getUnprocessedItems();
                if (writeRequests.size() > 0) backOff(attempt++);
            } while (batchResult.getUnprocessedItems().size() > 0);
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during batchDelete", throwable, token);
        }
    }

    /**
     * Fetches up to 25 keys across tables and returns the found items per table name; keys with no
     * item are simply absent, and the order of items is not tied to the order of keys.
     */
    public static Map<String, List<Map<String, AttributeValue>>> batchGet(Map<String, List<Map<String, AttributeValue>>> tableKeyMap, Token token) {
        logger.debug("batchGet");
        int allItemsCounter = 0;
        for (String eachTable : tableKeyMap.keySet()) {
            allItemsCounter += tableKeyMap.get(eachTable).size();
        }
        // Unlike batchDelete, this check is outside the try, so an oversized request throws
        // IllegalArgumentException straight to the caller.
        if (allItemsCounter > 25) {
            throw new IllegalArgumentException("Too much items in batchGet request");
        }
        //tableName = totalList(list of keyValueMaps for each table)
        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        try {
            //tableName = keys
            Map<String, KeysAndAttributes> requestItems =
                    new HashMap<String, KeysAndAttributes>();
            for (String eachTableName : tableKeyMap.keySet()) {
                List<Map<String, AttributeValue>> tableKeys = tableKeyMap.get(eachTableName);
                requestItems.put(eachTableName, new KeysAndAttributes().withKeys(tableKeys));
            }
            BatchGetItemResult batchGetItemResult = null;
            int attempt = 0;
            do {
                BatchGetItemRequest request = new BatchGetItemRequest().withRequestItems(requestItems);
                batchGetItemResult = Dynamo.getDynamoDBClient().batchGetItem(request);
                // Merges each round's items into result, so items found in earlier rounds are kept
                // while unprocessed keys are retried.
                for (String eachTableName : batchGetItemResult.getResponses().keySet()) {
                    List<Map<String, AttributeValue>> responseFromEachTable = batchGetItemResult.getResponses().get(eachTableName);
                    List<Map<String, AttributeValue>> listFromTheResult = result.get(eachTableName);
                    if (listFromTheResult == null) {
                        // The first list seen for a table is stored as is, and later rounds append
                        // to that same list.
                        result.put(eachTableName, responseFromEachTable);
                    } else {
                        listFromTheResult.addAll(responseFromEachTable);
                    }
                }
                // The next round requests only the keys DynamoDB did not process, so items already
                // returned are not fetched twice.
                requestItems = batchGetItemResult.getUnprocessedKeys();
                if (requestItems.size() > 0) backOff(attempt++);
            } while (batchGetItemResult.getUnprocessedKeys().size() > 0);
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during batchGet", throwable, token);
        }
        return result;
    }

    /**
     * Puts up to 25 whole items across tables in one BatchWriteItem, resending unprocessed items
     * until all are written.
     */
    public static void batchWrite(Map<String, List<Map<String, AttributeValue>>> itemsMap, Token token) {
        logger.debug("batchWrite");
        int allItemsCounter = 0;
        for (String eachTable : itemsMap.keySet()) {
            allItemsCounter += itemsMap.get(eachTable).size();
        }
        // Also checked outside the try, so an oversized request reaches the caller as
        // IllegalArgumentException.
        if (allItemsCounter > 25) {
            throw new IllegalArgumentException("Too much items in batchWrite request");
        }
        try {
            Map<String, List<WriteRequest>> requestItems =
                    new HashMap<String, List<WriteRequest>>();
            for (String eachFinalTableName : itemsMap.keySet()) {
                List<WriteRequest> writeRequestList = new ArrayList<>();
                requestItems.put(eachFinalTableName, writeRequestList);
                for (Map<String, AttributeValue> eachItem : itemsMap.get(eachFinalTableName)) {
                    writeRequestList.add(new WriteRequest().withPutRequest(new PutRequest().withItem(eachItem)));
                }
            }
            BatchWriteItemResult result = null;
            // One request object is reused; withRequestItems replaces its map each round, so only
            // the leftover puts are sent again.
            BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest();
            int attempt = 0;
            do {
                batchWriteItemRequest.withRequestItems(requestItems);
                result = Dynamo.getDynamoDBClient().batchWriteItem(batchWriteItemRequest);
                requestItems = result.getUnprocessedItems();
                if (requestItems.size() > 0) backOff(attempt++);
            } while (result.getUnprocessedItems().size() > 0);
        } catch (Throwable throwable) {
            Dynamo.throwServiceException("Error during batchWrite", throwable, token);
        }
    }

}
