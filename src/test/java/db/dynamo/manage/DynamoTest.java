/*
 * Checks table management in Dynamo against the started database. Registered entity classes get
 * tables named after the environment. The tests check the key schemas and local indexes declared
 * by each entity's annotation. Re-adding a class moves an existing table to newly configured
 * capacities. Classes that are unannotated, unconfigured or unregistered are refused with
 * ServiceException.
 */
package db.dynamo.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodbv2.model.TableDescription;

import db.annotation.DynamoEntity;
import db.constants.DynamoConstants;
import db.dynamo.manage.conf.TableProperties;
import db.model.CounterEntity;
import db.model.DnaFriendsEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;

import example.Example;

import exceptions.ServiceException;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamoTest {

    /**
     * Carries the annotation, but addEntityClass must refuse it and create no table for it.
     */
    @DynamoEntity(tableName = "not.configured")
    static class NotConfigured {
    }

    /**
     * Never passed to addEntityClass, so asking for its final table name must fail.
     */
    @DynamoEntity(tableName = "never.registered")
    static class NeverRegistered {
    }

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    private static TableDescription describe(String finalTableName) {
        return Dynamo.getDynamoDBClient().describeTable(finalTableName).getTable();
    }

    /**
     * Renders the key schema in its own order, then the attribute definitions sorted, for example
     * "ID:HASH,INDEX:RANGE ID:S,INDEX:N", so one string comparison checks both.
     */
    private static String keySchema(TableDescription table) {
        return table.getKeySchema().stream().map(k -> k.getAttributeName() + ":" + k.getKeyType())
                .collect(Collectors.joining(",")) + " "
                + table.getAttributeDefinitions().stream().map(a -> a.getAttributeName() + ":" + a.getAttributeType())
                .sorted().collect(Collectors.joining(","));
    }

    @Test
    void startUpCreatesAndListsEveryEntityTable() {
        // Each table's final name is the database name, a dash and the annotation's tableName, and
        // read and write capacities are both 1.
        Map<String, Map<String, Long>> tables = Dynamo.listTablesWithProperties();
        for (Class<?> eachClass : Example.ENTITY_CLASSES) {
            String finalTableName = Dynamo.getFinalTableName(eachClass);
            assertEquals(Example.DATABASE + "-" + eachClass.getAnnotation(DynamoEntity.class).tableName(), finalTableName);
            assertEquals(1L, tables.get(finalTableName).get(DynamoConstants.READ_CAP_NAME));
            assertEquals(1L, tables.get(finalTableName).get(DynamoConstants.WRITE_CAP_NAME));
        }
    }

    @Test
    void tablesHaveTheKeysAndIndexTheirAnnotationDeclares() {
        assertEquals("ID:HASH ID:S", keySchema(describe(Dynamo.getFinalTableName(CounterEntity.class))));
        TableDescription events = describe(Dynamo.getFinalTableName(StandartEventEntity.class));
        assertEquals("ID:HASH,INDEX:RANGE ID:S,INDEX:N", keySchema(events));
        // The events table declares no local index, so the description has no index list at all.
        assertNull(events.getLocalSecondaryIndexes());

        TableDescription dnaFriends = describe(Dynamo.getFinalTableName(DnaFriendsEntity.class));
        // SCORES is defined as a numeric attribute only because the local index uses it as its
        // range key.
        assertEquals("ID:HASH,FRIEND_ID:RANGE FRIEND_ID:S,ID:S,SCORES:N", keySchema(dnaFriends));
        LocalSecondaryIndexDescription index = dnaFriends.getLocalSecondaryIndexes().get(0);
        assertEquals("SCORES", index.getIndexName());
        // Element 1 of the index key schema is its range key; element 0 is the shared hash key.
        assertEquals("SCORES:RANGE", index.getKeySchema().get(1).getAttributeName() + ":" + index.getKeySchema().get(1).getKeyType());
        assertEquals("ALL", index.getProjection().getProjectionType());

        TableDescription socialFriends = describe(Dynamo.getFinalTableName(SocialFriendsEntity.class));
        assertEquals("ID:HASH,FRIEND_ID:RANGE FRIEND_ID:S,ID:S,NAME:S", keySchema(socialFriends));
        assertEquals("NAME", socialFriends.getLocalSecondaryIndexes().get(0).getIndexName());
    }

    @Test
    void addEntityClassMovesAnExistingTableToTheConfiguredCapacities() {
        String env = "capacity";
        try {
            // In TableProperties the two numbers after the table name are the read and write
            // capacities, as the 5 and 3 checked below show. The first add creates
            // capacity-dna.counters with 1 and 1.
            Dynamo.getDynamoDBClient().putItem(Example.CONFIGURATION_TABLE_NAME,
                    new TableProperties(env, "dna.counters", 1L, 1L, 10L, 10L).toAttributeMap());
            Dynamo.initialize(env, Example.REGION, 0);
            Dynamo.addEntityClass(CounterEntity.class);

            Dynamo.getDynamoDBClient().putItem(Example.CONFIGURATION_TABLE_NAME,
                    new TableProperties(env, "dna.counters", 5L, 3L, 10L, 10L).toAttributeMap());
            // Re-initialising reads the changed configuration, so the second add finds the
            // existing table and must update it rather than create it.
            Dynamo.initialize(env, Example.REGION, 0);
            Dynamo.addEntityClass(CounterEntity.class);

            ProvisionedThroughputDescription throughput = describe(env + "-dna.counters").getProvisionedThroughput();
            assertEquals(5L, throughput.getReadCapacityUnits());
            assertEquals(3L, throughput.getWriteCapacityUnits());
        } finally {
            // initialize switched the environment to capacity, so Example is restarted to put
            // later tests back on the default database.
            Example.start(Example.DATABASE);
        }
    }

    @Test
    void refusesClassesNotAnnotatedNotConfiguredOrNotRegistered() {
        // String has no DynamoEntity annotation.
        assertThrows(ServiceException.class, () -> Dynamo.addEntityClass(String.class));
        assertThrows(ServiceException.class, () -> Dynamo.addEntityClass(NotConfigured.class));
        assertTrue(Dynamo.listTablesWithProperties().keySet().stream().noneMatch(name -> name.contains("not.configured")));
        assertThrows(ServiceException.class, () -> Dynamo.getFinalTableName(NeverRegistered.class));
        assertThrows(ServiceException.class, () -> Dynamo.getFinalTableName(String.class));
    }
}
