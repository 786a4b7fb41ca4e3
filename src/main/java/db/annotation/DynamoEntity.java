package db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import db.constants.DynamoConstants;

/**
 * This annotation is used for declaring an @Entity in DynamoDB. The
 * attributes to be used with this annotation are summarized below:<br/>
 *  
 *  <b>tableName</b> : A table name in Dynamo <br/>
 *  <b>rangeKeyName</b> : the name of the range key attribute <br/>
 *  <b>rangeKeyType</b> : the type of range key : one of DynamoConstants.RANGE_KEY_TYPE_ : STRING or NUMBER <br/>
 *  <b>localSecondaryIndex</b> : a local secondary index to extend the query indexation <br/>
 *  <b>localSecondaryIndexType</b> : the type of that local secondary index : one of DynamoConstants.LOCAL_SECONDARY_INDEX_TYPE_ : STRING or NUMBER<br/>
 *  
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DynamoEntity {
	
	/**
	 * Prefixed with the database name and a dash to form the real table name, and matched
	 * case-insensitively against the loaded table configuration.
	 */
	public String tableName();
	/**
	 * The default sentinel means the table has only the ID hash key; a real attribute with the
	 * sentinel's exact name would also be treated as no range key.
	 */
	public String rangeKeyName() default DynamoConstants.WITHOUT_RANGE_KEY; 
	public String rangeKeyType() default DynamoConstants.RANGE_KEY_TYPE_STRING; 
	/**
	 * Read only when a range key is set; without a range key the index is silently ignored.
	 */
	public String localSecondaryIndex() default DynamoConstants.WITHOUT_LOCAL_SECONDARY_INDEX; 
	public String localSecondaryIndexType() default DynamoConstants.LOCAL_SECONDARY_INDEX_TYPE_STRING; 

}
