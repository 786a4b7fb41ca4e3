package db.dynamo.manage.conf;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;

import db.constants.DynamoConstants;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A DB Item representing properties of a table.
 */
public class TableProperties {

	private static final Logger logger = LoggerFactory.getLogger(TableProperties.class);

	// this is table name
	private static final String TABLE_NAME = "tables.properties";

	// define the dynamo attribute name for the range key
	protected static final String RANGE_KEY_ATTR_NAME = "TABLE";

	// define the dynamo attribute names
	protected static final String INIT_READ_CAPACITY = "INIT_READ_CAP";
	protected static final String INIT_WRITE_CAPACITY = "INIT_WRITE_CAP";
	protected static final String MAX_READ_CAPACITY = "MAX_READ_CAP";
	protected static final String MAX_WRITE_CAPACITY = "MAX_WRITE_CAP";
	
	// environment
	private String env;


	// name of the table which this object refers to.
	private String tableName;


	// initial read capacity for this table in this environment.
	private Long initialReadCap;

	// initial write capacity for this table in this environment.
	private Long initialWriteCap;


	// max read capacity for this table in this environment.
	private Long maxReadCap;

	// max write capacity for this table in this environment.
	private Long maxWriteCap;


	/**
	 * Create a new TableProperties object.
	 *
	 */
	public TableProperties(String env, String tableName, Long initialReadCap, 
			Long initialWriteCap, Long maxReadCap , Long maxWriteCap) {
		super();
		this.env = env;
		this.tableName = tableName;
		this.initialReadCap = initialReadCap;
		this.initialWriteCap = initialWriteCap;
		this.maxReadCap = maxReadCap;
		this.maxWriteCap = maxWriteCap;
	}  

	
	/**
	 * Return an Attribute Map representing a TableProperties object.
	 * This is used to save this object in the database.
	 *
	 * @return an Attribute Map representing a TableProperties object
	 */
	public  Map<String, AttributeValue> toAttributeMap() {
		Map<String, AttributeValue> map = new HashMap<>();

		// The env is written as the hash key ID and the table name as the TABLE range key, so one
		// item exists per env and table pair.
		map.put("ID", new AttributeValue().withS(env));
		map.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(tableName));
		
		// A null capacity is left out of the item, and fromAttributeMap then reads it back as
		// null.
		if(initialReadCap != null) {
			// A capacity that is zero or negative is saved as 1, so 0 or -5 becomes 1. The field
			// itself is overwritten, so the getters return the adjusted value after this call.
			initialReadCap = initialReadCap.intValue() > 0 ? initialReadCap : 1L ;
			map.put(INIT_READ_CAPACITY, new AttributeValue().withN(initialReadCap.toString()));
		}
		
		if(initialWriteCap != null) {
			initialWriteCap = initialWriteCap.intValue() > 0 ? initialWriteCap : 1L ;
			map.put(INIT_WRITE_CAPACITY, new AttributeValue().withN(initialWriteCap.toString()));
		}
		
		if(maxReadCap != null) {
			maxReadCap = maxReadCap.intValue() > 0 ? maxReadCap : 1L ;
			map.put(MAX_READ_CAPACITY, new AttributeValue().withN(maxReadCap.toString()));
		}
		
		if(maxWriteCap != null) {
			maxWriteCap = maxWriteCap.intValue() > 0 ? maxWriteCap : 1L ;
			map.put(MAX_WRITE_CAPACITY, new AttributeValue().withN(maxWriteCap.toString()));
		}

		return map;
	} 


	/**
	 * Create a TableProperties object from an Attribute Map retrieved from the database.
	 *
	 * @param map
	 *            - Attribute Map retrieved from the database
	 * @return an TableProperties object
	 */
	public static TableProperties fromAttributeMap(Map<String, AttributeValue> map) {

		// Items read from the table are expected to carry ID. Without it this line throws a
		// NullPointerException.
		String env = map.get("ID").getS();
		String tableName = map.get(RANGE_KEY_ATTR_NAME) != null ? 
				map.get(RANGE_KEY_ATTR_NAME).getS()
				: null;
				
		// A stored value that is not an integer makes Long.valueOf throw NumberFormatException.
		Long initialReadCap = map.get(INIT_READ_CAPACITY) != null ? 
				Long.valueOf(map.get(INIT_READ_CAPACITY).getN())
				: null;
				
		Long initialWriteCap = map.get(INIT_WRITE_CAPACITY) != null ? 
				Long.valueOf(map.get(INIT_WRITE_CAPACITY).getN())
				: null;

		Long maxReadCap = map.get(MAX_READ_CAPACITY) != null ? 
				Long.valueOf(map.get(MAX_READ_CAPACITY).getN())
				: null;
				
		Long maxWriteCap = map.get(MAX_WRITE_CAPACITY) != null ? 
				Long.valueOf(map.get(MAX_WRITE_CAPACITY).getN())
				: null;
				
		return new TableProperties(env, tableName, initialReadCap, initialWriteCap, maxReadCap, maxWriteCap);
	} 


	public String getEnv() {
		return env;
	}

	public String getTableName() {
		return tableName;
	}

	public Long getInitialReadCap() {
		return initialReadCap;
	}

	public Long getInitialWriteCap() {
		return initialWriteCap;
	}

	public Long getMaxReadCap() {
		return maxReadCap;
	}

	public Long getMaxWriteCap() {
		return maxWriteCap;
	}

	/**
	 * Query table TABLE_NAME for all rows of the given environment.
	 * 
	 * @param env
	 *            - environment to look up
	 * @param token
	 *            - identity token
	 * @return list of TableProperties instances.
	 */
	public static List<TableProperties> findAllTablePropertiesForCurrentEnv(String env, Token token) {
		logger.debug("findAllTablePropertiesForCurrentEnv");

		// construct the actual name.
		String finalTableName = TABLE_NAME;

		// A null key makes the first query start at the beginning of the env partition.
		Map<String, AttributeValue> lastEvaluatedKey = null;

		List<TableProperties> result = new ArrayList<>();
		
		//Result limit in a single query
		int scanLimit = 50;

		// create conditions for filter
		Condition hashKeyCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(new AttributeValue().withS(env));		

		Map<String, Condition> conditionMap = new HashMap<>();	

		// Only an equality condition on the hash key is set, so every table row for the env
		// matches.
		conditionMap.put("ID", hashKeyCondition);

		// Each round reads at most 50 items and continues from the last evaluated key, so a large
		// env takes several requests.
		do {
			Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.query(finalTableName, 
					conditionMap, scanLimit, lastEvaluatedKey, true, token);
			List<Map<String, AttributeValue>> itemsList = queryResult.get(DynamoConstants.QUERY_RESULT_KEY);
			List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get(DynamoConstants.QUERY_LAST_EVALUATED_KEY);

			// An empty key list means the last page was read, which ends the loop.
			if(lastEvaluatedKeyList.isEmpty())
				lastEvaluatedKey = null;
			else
				lastEvaluatedKey = lastEvaluatedKeyList.get(0);

			for(Map<String, AttributeValue> eachItem : itemsList) {
				result.add(TableProperties.fromAttributeMap(eachItem));
			}				
		}while(lastEvaluatedKey != null);

		return result;
	}

}
