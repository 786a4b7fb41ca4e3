/*
 * Sets up the data layer and then runs one user through scoring and storage. start creates a
 * key-value configuration table with a low-level DynamoDB client, writes one row per entity table,
 * shuts that client down, and only then initializes Dynamo and registers every entity class. main
 * stores profile meta info for two networks and turns each into an influence using formula
 * arguments fetched for the same token. It then combines both influences into one DNA score,
 * creates a profile carrying the rounded score, attaches both network accounts and saves two
 * friends. Finally it builds the event queue and prints the stored events.
 */
package example;

import calculator.DnaScoreCalculator;
import calculator.NetworksScoreCalculator;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.conf.TableProperties;
import db.dynamo.manage.conf.TableSegmentLocker;
import db.model.CounterEntity;
import db.model.DnaAccountIDBucketEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.DnaUserProfileHistoryEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.StandartEventEntity;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import identity.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDateTime;

import util.EventQueueBuilder;

/**
 * What a caller of this library does: it writes the table configuration, starts Dynamo,
 * registers the entity classes, then scores one user and reads back the events.
 * Run it with ./with-dynamo mvn -B -q compile exec:java
 */
public class Example {

    /**
     * Used as the database of every configuration row and again in Dynamo.initialize, so both
     * agree on which rows belong to this database.
     */
    public static final String DATABASE = "example";
    /**
     * Must match a constant name of Regions, since Regions.valueOf throws IllegalArgumentException
     * for any other string.
     */
    public static final String REGION = "EU_WEST_1";
    private static final int MAX_ERROR_RETRY = 3;

    // the table that Dynamo.initialize reads the configuration of each entity table from
    public static final String CONFIGURATION_TABLE_NAME = "tables.properties";

    /**
     * Each class here must carry the DynamoEntity annotation, or getAnnotation returns null and
     * start fails with a NullPointerException while writing configuration rows.
     */
    public static final List<Class<?>> ENTITY_CLASSES = Arrays.asList(
            TableSegmentLocker.class, CounterEntity.class, DnaAccountIDBucketEntity.class,
            Level1AccountEntity.class, DnaUserProfileEntity.class, DnaUserProfileHistoryEntity.class,
            DnaFriendsEntity.class, SocialFriendsEntity.class, StandartEventEntity.class,
            FacebookFormulaArgumentsEntity.class, FacebookInfluenceEntity.class, FacebookProfileMetaInfo.class,
            FacebookTokenEntity.class, FacebookUserProfileEntity.class,
            VkontakteFormulaArgumentsEntity.class, VkontakteInfluenceEntity.class, VkontakteProfileMetaInfo.class,
            VkontakteTokenEntity.class, VkontakteUserProfileEntity.class);

    /**
     * Writes the configuration rows of the database, starts Dynamo and registers every entity class.
     * Safe to call again: existing tables are kept.
     */
    public static void start(String database) {
        // This client only creates and fills the configuration table and is shut down before
        // Dynamo.initialize runs.
        AmazonDynamoDBClient client = new AmazonDynamoDBClient(new ClasspathPropertiesFileCredentialsProvider());
        client.setRegion(Region.getRegion(Regions.valueOf(REGION)));
        // When DYNAMO_ENDPOINT is set and non-empty, requests go to that endpoint instead of the
        // regional one; an empty value keeps the region.
        String endpoint = System.getenv("DYNAMO_ENDPOINT");
        if (endpoint != null && !endpoint.isEmpty()) client.setEndpoint(endpoint);

        // Both key attributes are strings: ID is the hash key and TABLE the range key, with one
        // read and one write unit of throughput.
        CreateTableRequest configurationTable = new CreateTableRequest()
                .withTableName(CONFIGURATION_TABLE_NAME)
                .withKeySchema(new KeySchemaElement("ID", KeyType.HASH), new KeySchemaElement("TABLE", KeyType.RANGE))
                .withAttributeDefinitions(new AttributeDefinition("ID", ScalarAttributeType.S),
                        new AttributeDefinition("TABLE", ScalarAttributeType.S))
                .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L));
        try {
            TableUtils.createTableIfNotExists(client, configurationTable);
            // Polls every 100 ms for at most 60 * 1000 = 60000 ms, so rows are only written once
            // the table is active.
            TableUtils.waitUntilActive(client, CONFIGURATION_TABLE_NAME, 60 * 1000, 100);
        } catch (InterruptedException e) {
            // Wrapping the interrupt in an unchecked exception lets start be called without a
            // throws clause.
            throw new IllegalStateException(e);
        }
        for (Class<?> eachClass : ENTITY_CLASSES) {
            String tableName = eachClass.getAnnotation(DynamoEntity.class).tableName();
            // Every table gets the same four numbers 1, 1, 10 and 10; putItem replaces any item
            // with the same key, so a rerun rewrites these rows.
            TableProperties properties = new TableProperties(database, tableName, 1L, 1L, 10L, 10L);
            client.putItem(CONFIGURATION_TABLE_NAME, properties.toAttributeMap());
        }
        client.shutdown();

        // Must follow the configuration writes because initialize reads those rows.
        Dynamo.initialize(database, REGION, MAX_ERROR_RETRY);
        for (Class<?> eachClass : ENTITY_CLASSES) {
            Dynamo.addEntityClass(eachClass);
        }
    }

    public static void main(String[] args) {
        start(DATABASE);
        Token token = new Token("level1-account-1");

        VkontakteProfileMetaInfo vkMetaInfo = VkontakteProfileMetaInfo.createOrUpdate(
                new VkontakteProfileMetaInfo("vk1001", 250, 40, 120, 35, 300, 8, LocalDateTime.now()), token);
        FacebookProfileMetaInfo fbMetaInfo = FacebookProfileMetaInfo.createOrUpdate(
                new FacebookProfileMetaInfo("fb2002", 180, 0, 25, 10, 60, 1, LocalDateTime.now()), token);

        VkontakteInfluenceEntity vkInfluence = NetworksScoreCalculator.calculateVkInfluence(
                vkMetaInfo, VkontakteFormulaArgumentsEntity.fetch(token));
        FacebookInfluenceEntity fbInfluence = NetworksScoreCalculator.calculateFbInfluence(
                fbMetaInfo, FacebookFormulaArgumentsEntity.fetch(token));
        // The two influences have different types, so the list is typed as Object to hold both.
        Double dnaScore = DnaScoreCalculator.calculateDnaScores(Arrays.<Object>asList(vkInfluence, fbInfluence));
        System.out.println("Vkontakte influence : " + vkInfluence.getDnaInfluence());
        System.out.println("Facebook influence  : " + fbInfluence.getDnaInfluence());
        System.out.println("DNA score           : " + dnaScore);

        String dnaId = "dna-1";
        LocalDateTime now = LocalDateTime.now();
        // Math.round unboxes the Double and rounds half up to a long, so a score of 63.5 is stored
        // as 64; a null score would throw here.
        DnaUserProfileEntity.create(new DnaUserProfileEntity(dnaId, "Anna", "female", "en_GB", null, null,
                Math.round(dnaScore), null, null, null, null, null, null, now,
                Collections.singleton(token.getAccountId()), null), token);
        DnaUserProfileEntity.attachVkAccount(dnaId, vkMetaInfo.getAccountId(), now, token);
        // The profile returned by this second attach call is the one later passed to the event
        // queue and printed.
        DnaUserProfileEntity profile = DnaUserProfileEntity.attachFbAccount(dnaId, fbMetaInfo.getAccountId(), now, token);

        // Two friends with scores 64 and 31, last dated three days and one day before now.
        List<DnaFriendsEntity> friends = Arrays.asList(
                new DnaFriendsEntity(dnaId, "dna-2", 64L, "Boris", "male", "ru_RU", null, null, now.minusDays(3)),
                new DnaFriendsEntity(dnaId, "dna-3", 31L, "Clara", "female", "de_DE", null, null, now.minusDays(1)));
        DnaFriendsEntity.saveList(friends, token);

        EventQueueBuilder.buildAndSaveEventQueue(null, null, profile, friends, token);
        System.out.println("Active networks     : " + profile.getActiveNetworks());
        // Events are read back for the same dnaId and printed in the order the query returns them.
        for (StandartEventEntity eachEvent : StandartEventEntity.findAllEventsSortedByIndexInDescOrder(dnaId, token)) {
            System.out.println("Event " + eachEvent.getEventIndex() + " : " + eachEvent.getEventCode()
                    + " " + eachEvent.getEventArg());
        }
    }
}
