package db.dynamo.manage.conf;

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
 * Maintains a lock on each segment of paralleled
 * scan done on tables.
 *
 */
@DynamoEntity(tableName="table.segment.locker", rangeKeyName=TableSegmentLocker.RANGE_KEY_ATTR_NAME, rangeKeyType=DynamoConstants.RANGE_KEY_TYPE_NUMBER)
public class TableSegmentLocker {

    private static final Logger logger = LoggerFactory.getLogger(TableSegmentLocker.class);

    // define the dynamo attribute names
    public static final String RANGE_KEY_ATTR_NAME= "SEGMENT";
    public static final String TOTAL_SEGMENT_ATTR_NAME = "TOTAL_SEGMENTS";
    public static final String LOCK_UNLOCK_TIME_ATTR_NAME = "LOCK_UNLOCK_TIME";
    public static final String LOCK_ATTR_NAME = "LOCK";

    // name of the table which this object refers to.
    private String tableName;

    // index of the segment in parallel scan 
    private Integer segment;

    // total number of segments in this parallel scan
    private Integer totalSegment;

    // Once the scan is paralleled, then a segment is 
    // assigned to a worker. This worker assigns this
    // TRUE to denote that this segment is being processed
    // by some worker.
    private Boolean lock;

    // Time when the lock was acquired or released.
    private LocalDateTime lockTime;

    public TableSegmentLocker(String tableName, Integer segment,
                              Integer totalSegment, Boolean lock, LocalDateTime lockTime) {
        super();
        this.tableName = tableName;
        this.segment = segment;
        this.totalSegment = totalSegment;
        this.lock = lock;
        this.lockTime = lockTime;
    }


    /**
     * Return an Attribute Map representing a TableSegmentLocker object.
     * This is used to save this object in the database.
     *
     * @return an Attribute Map representing a TableSegmentLocker object
     */
    public  Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();

        map.put("ID", new AttributeValue().withS(tableName));
        // The segment is the numeric range key and must not be null, or toString throws.
        map.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withN(segment.toString()));

        // optional
        if( totalSegment != null)
            map.put(TOTAL_SEGMENT_ATTR_NAME, new AttributeValue().withN(totalSegment.toString()));
        // The lock is stored as the string "true" or "false" rather than a boolean. The
        // conditional updates in lock and release compare against these same strings, so the
        // format must not change.
        if( lock != null)
            map.put(LOCK_ATTR_NAME, new AttributeValue().withS(lock.toString()));
        // LocalDateTime.toString gives an ISO-8601 local time with no zone, which
        // LocalDateTime.parse in fromAttributeMap reads back.
        if( lockTime != null)
            map.put(LOCK_UNLOCK_TIME_ATTR_NAME, new AttributeValue().withS(lockTime.toString()));

        return map;
    }

    /**
     * Create a TableSegmentLocker object from an Attribute Map retrieved from the database.
     *
     * @param map
     *            - Attribute Map retrieved from the database
     * @return an TableSegmentLocker object
     */
    public static TableSegmentLocker fromAttributeMap(Map<String, AttributeValue> map) {

        String tableName = map.get("ID").getS();
        // The segment must be present and hold an integer, or this line throws.
        Integer segment = Integer.valueOf(map.get(RANGE_KEY_ATTR_NAME).getN());

        Integer totalSegment = map.get(TOTAL_SEGMENT_ATTR_NAME) != null ?
                Integer.valueOf(map.get(TOTAL_SEGMENT_ATTR_NAME).getN()) : null;
        // Boolean.valueOf returns true only for "true", ignoring case. Any other stored string
        // reads as unlocked.
        Boolean lock = map.get(LOCK_ATTR_NAME) != null ?
                Boolean.valueOf(map.get(LOCK_ATTR_NAME).getS()) : null;
        LocalDateTime lockTime = map.get(LOCK_UNLOCK_TIME_ATTR_NAME) != null ?
                LocalDateTime.parse(map.get(LOCK_UNLOCK_TIME_ATTR_NAME).getS()) : null;

        return new TableSegmentLocker(tableName, segment, totalSegment, lock, lockTime);
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getSegment() {
        return segment;
    }
    public Integer getTotalSegment() {
        return totalSegment;
    }

    public Boolean getLock() {
        return lock;
    }

    public LocalDateTime getLockTime() {
        return lockTime;
    }

    /*
     * Create entry in the table to denote a particular segment is unlocked, that is,
     * not being processed by some worker.
     */
    public static void create(String tableName, Integer segment, Integer totalSegment, Token token) {

        logger.debug("create");

        final String finalTableName = Dynamo.getFinalTableName(TableSegmentLocker.class);

        // The entry starts with LOCK "false", which is the value lock() requires. An entry without
        // LOCK could never be locked. No lock time is written yet.
        TableSegmentLocker segmentLocker = new TableSegmentLocker(tableName, segment, 
                totalSegment, Boolean.FALSE, null);

        Map<String,AttributeValue> item = segmentLocker.toAttributeMap();

        DynamoCommon.putItem(finalTableName, item, token);

    }


    /**
     * Call to lock a segment.
     *
     * @param tableName
     * @param segment
     * @param token
     * @return result of the conditional update
     */
    public static boolean lock(String tableName, Integer segment, Token token) {
        logger.debug("lock");

        /// construct the actual name.
        final String finalTableName = Dynamo.getFinalTableName(TableSegmentLocker.class);

        Map<String, AttributeValue> key = new HashMap<>(); // Hash key and range key

        key.put("ID", new AttributeValue().withS(tableName) );
        key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withN( segment.toString() ) );

        Map<String, AttributeValue> updatedItems = new HashMap<>(); // Attributes to be updated

        updatedItems.put(LOCK_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));
		// LocalDateTime.now() uses the JVM default zone, so times written from hosts in different
		// zones do not line up.
		updatedItems.put(LOCK_UNLOCK_TIME_ATTR_NAME, new AttributeValue().withS(LocalDateTime.now().toString()));
        
        // put this condition that "LOCK_ATTR_NAME" must be FALSE.
        Map<String, AttributeValue> expectedAttributeValueMap = new HashMap<>();
        // The write applies only while LOCK is "false", so two workers racing for the same segment
        // cannot both set it to "true".
        expectedAttributeValueMap.put(LOCK_ATTR_NAME, new AttributeValue().withS(Boolean.FALSE.toString()));

        boolean result = DynamoCommon.updateMultipleAttributesConditionally(finalTableName, key, 
                updatedItems, expectedAttributeValueMap, token);

        return result;
    }

    /**
     * Call this method to release a lock on SEGMENT.
     *
     * @param tableName
     * @param segment
     * @param token
     * @return result of the conditional update
     */
    public static boolean release(String tableName, Integer segment, Token token) {
        logger.debug("release");

        /// construct the actual name.
        final String finalTableName = Dynamo.getFinalTableName(TableSegmentLocker.class);

        Map<String, AttributeValue> key = new HashMap<>(); // Hash key and range key

        key.put("ID", new AttributeValue().withS(tableName) );
        key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withN( segment.toString() ) );

        Map<String, AttributeValue> updatedItems = new HashMap<>(); // Attributes to be updated

        updatedItems.put(LOCK_ATTR_NAME, new AttributeValue().withS(Boolean.FALSE.toString()));
		updatedItems.put(LOCK_UNLOCK_TIME_ATTR_NAME, new AttributeValue().withS(LocalDateTime.now().toString()));

        // put this condition that "LOCK_ATTR_NAME" must be TRUE.
        Map<String, AttributeValue> expectedAttributeValueMap = new HashMap<>();
        // Releasing a segment that is not currently locked leaves the item, including its lock
        // time, unchanged.
        expectedAttributeValueMap.put(LOCK_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));

        boolean result = DynamoCommon.updateMultipleAttributesConditionally(finalTableName, key, 
                updatedItems, expectedAttributeValueMap, token);

        return result;
    }

    /**
     * Reads one segment entry by table name and segment number. Returns null when no such entry
     * exists.
     */
    public static TableSegmentLocker fetchById(String tableName, Integer segment, Token token) {

        logger.debug("fetchById");

        // construct the actual name.
        final String finalTableName = Dynamo.getFinalTableName(TableSegmentLocker.class);

        Map<String, AttributeValue> key = new HashMap<>();

        key.put("ID", new AttributeValue().withS(tableName) );
        key.put(TableSegmentLocker.RANGE_KEY_ATTR_NAME, new AttributeValue().withN( segment.toString() ) );

        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, key, token);

        if (item == null)
            return null;
        else
            return fromAttributeMap(item);
    }

    /**
     * Queries one table's partition, so entries come back in range-key order. SEGMENT is a number
     * attribute, so 10 follows 9 rather than 1.
     */
    public static List<TableSegmentLocker> findAllTableSegmentLockerSortedBySegment(String tableName, Token token) {
        logger.debug("findAllTableSegmentLockerSortedBySegment");

        // construct the actual name.
        final String finalTableName = Dynamo.getFinalTableName(TableSegmentLocker.class);

        Map<String, AttributeValue> lastEvaluatedKey = null;

        List<TableSegmentLocker> result = new ArrayList<>();

        //Result limit in a single query
        int scanLimit = 50;

        // create conditions for filter
        Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(tableName));

        Map<String, Condition> conditionMap = new HashMap<>();

        conditionMap.put("ID", hashKeyCondition);

        // Pages through results 50 at a time until no last evaluated key is returned.
        do {
            Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.query(finalTableName, 
                    conditionMap, scanLimit, lastEvaluatedKey, true, token);
            List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);

            if(lastEvaluatedKeyList.isEmpty())
                lastEvaluatedKey = null;
            else
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);

            for(Map<String, AttributeValue> eachItem : itemsList) {
                result.add(TableSegmentLocker.fromAttributeMap(eachItem));
            }				
        } while(lastEvaluatedKey != null);

        return result;
    }

    /**
     * Scans the whole table, so it returns the segment entries of every table, not just one.
     */
    @Deprecated
	public static List<TableSegmentLocker> fetchThemAll(Token token) {

		logger.debug("fetchThemAll");

		final String finalTableName = Dynamo.getFinalTableName(TableSegmentLocker.class);
		List<TableSegmentLocker> segmentLockers = new ArrayList<>();
		int howMuch = 50;
		Map<String, AttributeValue> lastEvaluatedKey = null;
		do {
			// Only the five attributes that fromAttributeMap reads are requested.
			Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName, 
					 Lists.newArrayList("ID", RANGE_KEY_ATTR_NAME,
							 TOTAL_SEGMENT_ATTR_NAME, LOCK_ATTR_NAME, LOCK_UNLOCK_TIME_ATTR_NAME),
					howMuch, lastEvaluatedKey, token);
			List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);

			// An empty last-key list means the scan is complete.
			if(!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty())
				lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
			else
				lastEvaluatedKey = null;

			for(Map<String, AttributeValue> eachItem : itemList)
				segmentLockers.add(TableSegmentLocker.fromAttributeMap(eachItem));

		} while(lastEvaluatedKey != null);

		return segmentLockers;
	}
    
    /**
     * Deletes the given items in batches.
     * @param itemList
     * @param token
     */
	public static void deleteItems(List<TableSegmentLocker> itemList, Token token) {
	
		logger.debug("deleteItems");
		
		final String finalTableName = Dynamo.getFinalTableName(TableSegmentLocker.class);
		
		List<Map<String, AttributeValue>> keys = new ArrayList<>();
		int counter = 0;
		
		for(TableSegmentLocker eachItem : itemList) {
			Map<String, AttributeValue> key = new HashMap<>();			
			key.put("ID", new AttributeValue().withS(eachItem.getTableName()));			
			key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withN( eachItem.getSegment().toString() ) );
			
			keys.add(key);
			counter ++;
			
			// Flushing at 24 keys keeps each batch below the 25-request limit of a DynamoDB batch
			// write.
			if(counter >= 24) {
				DynamoCommon.batchDelete(finalTableName, keys, token);
				counter = 0;
				keys = new ArrayList<>();
			}
		}
		
		// Sends the remaining keys. An empty input list sends no request at all.
		if(counter > 0) {
			DynamoCommon.batchDelete(finalTableName, keys, token);
		}

	}
}
