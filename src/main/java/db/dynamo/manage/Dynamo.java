package db.dynamo.manage;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProjectionType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.TableStatus;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;

import db.annotation.DynamoEntity;
import db.constants.DynamoConstants;
import db.dynamo.manage.conf.TableProperties;

import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Dynamo class is an encapsulation of accesses :
 * To initialize DynamoDB system
 * To find informations about tables in DynamoDB
 * To manage tables (create, update properties)
 * 
 *
 */
public class Dynamo {
	
	private static final Logger logger = LoggerFactory.getLogger(Dynamo.class);
	
	private static AmazonDynamoDBClient dynamoDB;
	private static String databaseName;
	private static List<TableProperties> confTableProperties;
	private static Map<String, Map<String, Long>> currentTablePropertieMap;
	
	// this map permit to memorize all tables used in the project with complete name (dev or prod)
	private static Map<String, String> tableNameToFinalTableNameMap;
	private static Map<String, String> tableNameToRangeKeyNameMap;

	public static boolean useStrongConsistencyRead = false;

	
	/**
	 * This method is used for adding a dynamo entity to the DynamoDB system. The entity
	 * is represented by its class and for supporting it , its table is constructed
	 * inside the database. After the close of this method, the attribute tableNameToFinalTableNameMap
	 * is updated to permit to access by the table name a dynamic to the table in the DynamoDB.<br/>
	 * Inside this method the complete name is build using the name of the database.
	 * A correct initialization of DynamoDB system should be performed before the call of this method.
	 * Read and Write caps for this table are also fetched.
	 * If an existing table exists , its read and write caps are checked , if new caps differ from
	 * old caps, a update of this table's configuration is launched
	 * @param clazz : the class of the entity
	 */
	public static <T> void addEntityClass(Class<T> clazz) {
		//fetch from configuration of the table
		logger.info("Add dynamo entity class : " + clazz.getName()); 
		isInitialized();

		if(clazz.getAnnotation(DynamoEntity.class) == null ){
			throw new ServiceException(clazz.getName()+" is not the dynamo entity", null);
		}
		String tableName = clazz.getAnnotation(DynamoEntity.class).tableName();
		// For example, database "dev" and table "users" give "dev-users".
		String finalTableName = databaseName+"-"+tableName; // add environment for separating dev and prod tables
		// Stored before the configuration lookup, so the mapping remains even when the lookup
		// below throws.
		tableNameToFinalTableNameMap.put(tableName, finalTableName);
		
		String rangeKeyName = clazz.getAnnotation(DynamoEntity.class).rangeKeyName();
		tableNameToRangeKeyNameMap.put(tableName, rangeKeyName);
		String rangeKeyType = clazz.getAnnotation(DynamoEntity.class).rangeKeyType();
		String localIndexName = clazz.getAnnotation(DynamoEntity.class).localSecondaryIndex();	
		String localIndexType = clazz.getAnnotation(DynamoEntity.class).localSecondaryIndexType();
		
		TableProperties currentTableProp = null;
		for(TableProperties eachProp : confTableProperties){
			// Compares short names ignoring case; the first matching entry wins.
			if(eachProp.getTableName().equalsIgnoreCase(tableName)){
				currentTableProp = eachProp;
				break;
			}
		}
		if(currentTableProp == null) throw new ServiceException("Dynamo has not been initialized correctly : there is no conf for table : "+finalTableName, null);
		long initialReadCap = currentTableProp.getInitialReadCap();
		long initialWriteCap = currentTableProp.getInitialWriteCap();
		
		//at this point the finalTableName is the unique identifier of one table. Two tables with the same finalTableName 
		//will be considered as the same table
		if(currentTablePropertieMap.get(finalTableName) != null){
			long oldReadCap = currentTablePropertieMap.get(finalTableName).get(DynamoConstants.READ_CAP_NAME);
			long oldWriteCap = currentTablePropertieMap.get(finalTableName).get(DynamoConstants.WRITE_CAP_NAME);

			// Only throughput is compared; the key schema and index of an existing table are never
			// changed here.
			if(initialReadCap != oldReadCap || initialWriteCap !=oldWriteCap){
				logger.info("New values for throughput is better : update for table : "+finalTableName);
				updateTable(finalTableName, initialReadCap, initialWriteCap,  oldReadCap, oldWriteCap);	
			}
		} 
		else if (currentTablePropertieMap.get(finalTableName) == null){
			logger.info("Creating table with finalTableName : "+finalTableName);
			createTable(finalTableName, rangeKeyName, rangeKeyType, localIndexName, localIndexType, initialReadCap, initialWriteCap);
		}
		
	}	
	
	/**
	 * This method return the full name of a table after fetching it from tableNameToFinalTableNameMap
	 * using the class of the corresponding entity of the table. There must have a correct 
	 * initialization of this class before calling this method.
	 * @param clazz : the class of the entity of the table
	 * @return the name of the table
	 */
	public static <T> String getFinalTableName(Class<T> clazz){
		isInitialized();
		
		if(clazz.getAnnotation(DynamoEntity.class) == null ){
			throw new ServiceException(clazz.getName()+" is not the dynamo entity", null);
		}
		
		String tableName = clazz.getAnnotation(DynamoEntity.class).tableName();
		
		String finalTableName = tableNameToFinalTableNameMap.get(tableName);
		if(finalTableName == null ) throw new ServiceException("Dynamo has not been initialized correctly", null);
		return finalTableName; 
	}
	
	/**
	 * This method realize the first part of the initialization of the connection to the
	 * Dynamo server. The existing tables and their properties are listed, and the table
	 * configuration of the current environment is loaded.
	 * Inside of this method, the attribute tableNameToFinalTableNameMap is initialized
	 * and the database name is saved.<br/>
	 * Credentials are read from a properties file on the classpath. A region is specified by
	 * its name and a maximum error retry is set.
	 * @param nameOfDatabase : name of the database
	 * @param regionName : name of the region
	 * @param maxErrorRetry : maximum error retry number
	 */
	public static void initialize(String nameOfDatabase, String regionName, int maxErrorRetry){
		logger.info("Initialize Dynamo with databaseName : "+nameOfDatabase + " and region : " +regionName);
		try{
			ClientConfiguration clientConfiguration = new ClientConfiguration();
			clientConfiguration.setMaxErrorRetry(maxErrorRetry);
			
			dynamoDB = new AmazonDynamoDBClient(new ClasspathPropertiesFileCredentialsProvider(),clientConfiguration);
	        // Regions.valueOf takes the enum constant name, such as "EU_WEST_1", not "eu-west-1";
	        // an unknown name throws and is wrapped by the catch below.
	        Region region = Region.getRegion(Regions.valueOf(regionName));
	        dynamoDB.setRegion(region);
	        // DYNAMO_ENDPOINT points the client at another DynamoDB-compatible server, such as a local one
	        String endpoint = System.getenv("DYNAMO_ENDPOINT");
	        // Must follow setRegion, since setting the region also sets the endpoint; this call
	        // overrides it.
	        if(endpoint != null && !endpoint.isEmpty()) dynamoDB.setEndpoint(endpoint);
	        databaseName = nameOfDatabase;
		} catch(Throwable e){
			// Throwable is caught, so even Errors thrown while building the client reach callers
			// as ServiceException.
			throw new ServiceException("Dynamo has not been initialized correctly", e, null);
		}
		// The maps must exist before listTablesWithProperties runs, because isInitialized rejects
		// a null name map; calling initialize again drops every entity registered before.
		tableNameToFinalTableNameMap = new HashMap<String,String>();
		tableNameToRangeKeyNameMap = new HashMap<String,String>();
		currentTablePropertieMap = listTablesWithProperties();
		// Loaded last; addEntityClass fails for any table missing from this configuration.
		confTableProperties = TableProperties.findAllTablePropertiesForCurrentEnv(nameOfDatabase, Token.backGroundAccessToke());
	}
	
	/**
	 * This method constructs a table on Dynamo server after checking the local secondary index,
	 * the range key. Read and write caps are mounted like the values of the two last
	 * parameters. Nothing can be returned by this method because it throws an exception if the table 
	 * is not created. 
	 * @param finalTableName : finalName of the table
	 * @param rangeKeyName : the name of the range key
	 * @param rangeKeyType : the type of the range key
	 * @param localSecondaryIndexName : the name of the local secondary index
	 * @param localSecondaryIndexType :  the type of the local secondary index
	 * @param readCap : the read cap to set to this table
	 * @param writeCap : the write cap to set to this table
	 */
	public static void createTable(String finalTableName, String rangeKeyName, String rangeKeyType, 
			String localSecondaryIndexName, String localSecondaryIndexType, long readCap, long writeCap) {
		isInitialized();
		logger.info("createTable() : table : "+finalTableName + " readCap : "+ Long.toString(readCap) + " writeCap : "+ Long.toString(writeCap)+" with local secondary index : " +localSecondaryIndexName);	
	    try {
	    	List<KeySchemaElement> keys = new ArrayList<KeySchemaElement>();
	        List<AttributeDefinition> attributeDefinitionList = new ArrayList<AttributeDefinition>();
	        
	        KeySchemaElement keySchemaElement = new KeySchemaElement().withKeyType(KeyType.HASH).withAttributeName(DynamoConstants.ID_ATTR_NAME);
	        keys.add(keySchemaElement);
	        AttributeDefinition attributeDefinition = new AttributeDefinition().withAttributeName(DynamoConstants.ID_ATTR_NAME).withAttributeType(ScalarAttributeType.S);
	        attributeDefinitionList.add(attributeDefinition);
	        
	        ArrayList<LocalSecondaryIndex> localSecondaryIndexes = null;
	        
	        // Range key is activated if the param rangeKeyName is correctly set
	        if(!rangeKeyName.equals(DynamoConstants.WITHOUT_RANGE_KEY)){
	        	KeySchemaElement rangeSchemaElement = new KeySchemaElement().withKeyType(KeyType.RANGE).withAttributeName(rangeKeyName);
		        keys.add(rangeSchemaElement);
		        ScalarAttributeType keyType = ScalarAttributeType.S;
		        if(rangeKeyType.equals(DynamoConstants.RANGE_KEY_TYPE_NUMBER)) keyType = ScalarAttributeType.N;
		        
		        AttributeDefinition rangeAttributeDefinition = new AttributeDefinition().withAttributeName(rangeKeyName).withAttributeType(keyType);
		        attributeDefinitionList.add(rangeAttributeDefinition);
	        
		        //Local secondary index is activated if rangeKeyName and indexName are correctly set
		        if(!localSecondaryIndexName.equals(DynamoConstants.WITHOUT_LOCAL_SECONDARY_INDEX)){
			        ScalarAttributeType indexType = ScalarAttributeType.S;
			        if(localSecondaryIndexType.equals(DynamoConstants.LOCAL_SECONDARY_INDEX_TYPE_NUMBER)) indexType = ScalarAttributeType.N;
			        AttributeDefinition localIndexDefinition = new AttributeDefinition().withAttributeName(localSecondaryIndexName).withAttributeType(indexType);
			        // Only key and index attributes are declared; other item attributes need no
			        // definition.
			        attributeDefinitionList.add(localIndexDefinition);
			        List<KeySchemaElement> indexKeySchema = new ArrayList<KeySchemaElement>();
			        // The same ID hash element is reused so the index has the table's partition
			        // key.
			        indexKeySchema.add(keySchemaElement);// HASH attr element
			        KeySchemaElement localIndex = new KeySchemaElement().withAttributeName(localSecondaryIndexName).withKeyType(KeyType.RANGE); // Sort keyElement
			        indexKeySchema.add(localIndex);
			        
			        // ALL copies every item attribute into the index, so index queries need no
			        // fetch from the table.
			        Projection projection = new Projection().withProjectionType(ProjectionType.ALL);
			        // The index is named after its sort attribute.
			        LocalSecondaryIndex localSecondaryIndex = new LocalSecondaryIndex()
			        		.withIndexName(localSecondaryIndexName).withKeySchema(indexKeySchema).withProjection(projection);
			        localSecondaryIndexes = new ArrayList<LocalSecondaryIndex>();
			        localSecondaryIndexes.add(localSecondaryIndex);
		        }
	        }
	        ProvisionedThroughput throughput = new ProvisionedThroughput().withReadCapacityUnits(readCap).withWriteCapacityUnits(writeCap);
	        CreateTableRequest createTableRequest = null;
	        // The index list is attached only when present, so no null list reaches the request.
	        if(localSecondaryIndexes==null){
	        createTableRequest = new CreateTableRequest().withTableName(finalTableName).withKeySchema(keys)
	        		.withAttributeDefinitions(attributeDefinitionList).withProvisionedThroughput(throughput);
	        } else {
	        createTableRequest = new CreateTableRequest().withTableName(finalTableName).withKeySchema(keys)
		        	.withAttributeDefinitions(attributeDefinitionList).withProvisionedThroughput(throughput).withLocalSecondaryIndexes(localSecondaryIndexes);
	        }
	        
	        // The table is still being created when this returns, so callers must wait for ACTIVE
	        // before using it.
	        dynamoDB.createTable(createTableRequest).getTableDescription();
	        waitForTableToBecomeAvailable(finalTableName);
        } catch (RuntimeException ex){
	    	// Always throws; failures inside the wait are wrapped here too.
	    	throwServiceException("Unable to create table", ex, null);
	    }
	}
	
	/**
	 * This method modify the properties of an existing table in Dynamo server identified by
	 * its name. Read and Write caps are moved step by step from the current values
	 * to the final values
	 * @param finalTableName : finalName of the table
	 * @param finalReadCap : the read cap to set to this table
	 * @param finalWriteCap : the write cap to set to this table
	 * @param currentReadCap : the current read cap of this table
	 * @param currentWriteCap : the current write cap of this table
	 * @throws ServiceException when the update fails
	 */
	public static void updateTable(String finalTableName, long finalReadCap, long finalWriteCap, long currentReadCap, long currentWriteCap) {
		isInitialized();
		long tempReadCap = currentReadCap;
		long tempWriteCap = currentWriteCap;
		// Raises each cap by doubling per step; with current 5 and final 30 this sends 10, 20,
		// then 30, waiting for ACTIVE after each. A lower target is clamped at the first step and
		// reached in a single update.
		do{
			// each step at most doubles the read and write caps
			tempReadCap = 2*tempReadCap;
			tempWriteCap = 2*tempWriteCap;
			
			// Clamping stops the doubling from overshooting the target, and lets one cap stay at
			// its final value while the other keeps climbing.
			if(tempReadCap > finalReadCap) tempReadCap = finalReadCap;
			if(tempWriteCap > finalWriteCap) tempWriteCap = finalWriteCap;
			
			logger.info("updateTable() : table : "+finalTableName + " : finalReadCap :"+ finalReadCap +" finalWriteCap : "+ finalWriteCap + " newReadCap : "+Long.toString(tempReadCap) + " newWriteCap : "+ Long.toString(tempWriteCap));	
			try{
				// Modify ProvisionedThroughput capacity units
				ProvisionedThroughput newThroughtput = new ProvisionedThroughput().withReadCapacityUnits(tempReadCap).withWriteCapacityUnits(tempWriteCap);
				UpdateTableRequest updateTableRequest = new UpdateTableRequest().withTableName(finalTableName).withProvisionedThroughput(newThroughtput);
					
				dynamoDB.updateTable(updateTableRequest).getTableDescription(); 
				waitForTableToBecomeAvailable(finalTableName);
				
			} catch (RuntimeException ex){
		    	// Always throws, so the first failed step ends the loop with the caps left at the
		    	// last successful step.
		    	throwServiceException("Unable to update tables properties", ex, null);
		    }	
		}while(tempReadCap <finalReadCap || tempWriteCap < finalWriteCap);
	}
	
	/**
	 * This method checks that connection of the current class to DynamoDB system
	 * is correctly done. The phase of initialization of the current class is
	 * done in the <code> initialize </code> method
	 * A runtime exception is thrown if something may be wrong before this verification
	 */
	public static void isInitialized(){
		// Does not check the table configuration list, which initialize loads last.
		if(dynamoDB == null || databaseName == null || databaseName.isEmpty() || tableNameToFinalTableNameMap== null){
			throw new ServiceException("Dynamo has not been initialized correctly", null);
		}
	}
	
	/**
	 * This method is used for listing tables in DynamoDB server. 
	 * @return an map of table's name and table's properties
	 */
	public static Map<String,Map<String, Long>> listTablesWithProperties(){
		isInitialized();
		logger.info("listTablesWithProperties()");
		Map<String,Map<String,Long>> resultMap = new HashMap<String,Map<String,Long>>();
		
		try{
			String lastEvaluatedTable = null;
			do{
				// Pages ten names at a time until no last evaluated name is returned; every table
				// in the region is listed, whatever its prefix.
				ListTablesRequest listTablesRequest = new ListTablesRequest().withLimit(10).withExclusiveStartTableName(lastEvaluatedTable);
						
				ListTablesResult result = dynamoDB.listTables(listTablesRequest);
				lastEvaluatedTable = result.getLastEvaluatedTableName();
				
				for(String name :result.getTableNames()){
					DescribeTableRequest describeTableRequest = new DescribeTableRequest().withTableName(name);
					
					// One describe call per table, so startup cost grows with the number of tables
					// in the region.
					TableDescription tableDescription = dynamoDB.describeTable(describeTableRequest).getTable();
					Long readCap = tableDescription.getProvisionedThroughput().getReadCapacityUnits();
					Long writeCap = tableDescription.getProvisionedThroughput().getWriteCapacityUnits();
					
					Map<String, Long> capResult = new HashMap<String, Long>();
					capResult.put(DynamoConstants.READ_CAP_NAME, readCap);
					capResult.put(DynamoConstants.WRITE_CAP_NAME, writeCap);
					
					resultMap.put(name, capResult);				
				}
			} while(lastEvaluatedTable!= null);				
		} catch (RuntimeException ex){
	    	throwServiceException("Unable to list tables properties", ex, null);
	    }
		return resultMap;
	}
		
	/**
	 * This method waits for a table with the table's finalName to become ACTIVE on DynamoDB server. 
	 * The waiting time is limited to ten minutes, after which the method returns
	 * @param finalTableName : the final name of the table
	 * @throws ServiceException when something wrong happens 
	 */
	private static void waitForTableToBecomeAvailable(String finalTableName) {
		isInitialized();
		logger.info("waitForTableToBecomeAvailable()");
		// 600000 ms; with a 20 second sleep between polls this is about thirty status checks.
		long waitTime = 1000 * 60 * 10; // ten minute
	    long startTime = System.currentTimeMillis();
	    long endTime = startTime + waitTime;
	    
	    // On timeout the loop ends and the method returns normally, so callers cannot tell a
	    // timeout from success.
	    while(System.currentTimeMillis() < endTime) {
	        try {
	        	DescribeTableRequest describeTableRequest = new DescribeTableRequest().withTableName(finalTableName);
	        	TableDescription tableDescription = dynamoDB.describeTable(describeTableRequest).getTable();
	        	String tableStatus = tableDescription.getTableStatus();
	        	logger.info("waitForTableToBecomeAvailable() : -- current  status : " +tableStatus);
	        	if(tableStatus.equalsIgnoreCase(TableStatus.ACTIVE.toString()))	return;	            
	        	else{
	        		try {Thread.sleep(20 * 1000);} 
	        		catch (InterruptedException e) { throwServiceException("Interrupted while waiting ACTIVE status of table "+finalTableName, e, null);}	
	        	}	            
	        } catch(AmazonServiceException ase) {
	 	        // A table that was just created may not be visible yet, so not-found is retried;
	 	        // any other service error stops the wait.
	 	        if(!ase.getErrorCode().equalsIgnoreCase("ResourceNotFoundException")) {
	 	        	throwServiceException("Error during waiting ACTIVE status of table "+finalTableName, ase, null);
	 	        }
	        }
	    }
	}
	
/************************* Getters *****************************/
	
	public static AmazonDynamoDBClient getDynamoDBClient() {
		isInitialized();
		return dynamoDB;
	}	
	
/**************************** Utils method **********************************/ 
	public static void throwServiceException(String title, Throwable source, Token token) { 
		// Amazon service exceptions 
		if (source instanceof AmazonServiceException) { 
			AmazonServiceException ase = (AmazonServiceException) source; 
	        StringBuilder errorBuilder = new StringBuilder(title);
	        errorBuilder.append(" : ");
	        errorBuilder.append("Caught an AmazonServiceException, which means your request made it ");
	        errorBuilder.append("to AWS, but was rejected with an error response for some reason.");
	        errorBuilder.append("Error Message:");
	        errorBuilder.append(ase.getMessage());
	        errorBuilder.append(" ");
	        errorBuilder.append("HTTP Status Code:");
	        errorBuilder.append(ase.getStatusCode());
	        errorBuilder.append(" ");
	        errorBuilder.append("AWS Error Code:");
	        errorBuilder.append(ase.getErrorCode());
	        errorBuilder.append(" ");
	        errorBuilder.append("Error Type:");
	        errorBuilder.append(ase.getErrorType());
	        errorBuilder.append(" ");
	        errorBuilder.append("Request ID:");
	        errorBuilder.append(ase.getRequestId());	
	        // This method never returns normally; the account id is attached only when a token is
	        // given.
	        throw new ServiceException(errorBuilder.toString(), ase, token != null? token.getAccountId() : null);
		} else if (source instanceof AmazonClientException) { 
			AmazonClientException ace = (AmazonClientException) source; 
			StringBuilder errorBuilder = new StringBuilder(title);
			errorBuilder.append(" : ");
			errorBuilder.append("Caught an AmazonClientException, which means the client encountered ");
			errorBuilder.append("a serious internal problem while trying to communicate with AWS, ");
			errorBuilder.append("such as not being able to access the network.");
			errorBuilder.append("Error Message:");
			errorBuilder.append(ace.getMessage());		
			throw new ServiceException(errorBuilder.toString(), ace, token != null? token.getAccountId() : null);
		} else {
		// Restores the interrupt flag cleared by the catch of the sleep before the wrapper is
		// thrown.
		if (source instanceof InterruptedException) Thread.currentThread().interrupt(); // keep the interrupt for the caller
		throw new ServiceException(title, source, token != null? token.getAccountId() : null);
		}
	}
	
}
