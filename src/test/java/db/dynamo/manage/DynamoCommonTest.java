/*
 * Runs DynamoCommon and the entity helpers built on it against the database that Example.start
 * brings up. The tests cover lists longer than one batch call, the 25-item cap on raw batch get
 * and write, removing an attribute through a multi-attribute update, and how a failed server call
 * is wrapped. Each test deletes or reuses only ids of its own.
 */
package db.dynamo.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;

import example.Example;

import exceptions.ServiceException;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamoCommonTest {

    private static final Token token = new Token("common-test");

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    @Test
    void thirtyItemsPassTheBatchesOf24() {
        List<DnaFriendsEntity> friends = new ArrayList<>();
        List<DnaUserProfileEntity> profiles = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // All friends share the hash key batch-dna and differ by friend id, so the 30 rows are
            // distinct.
            friends.add(new DnaFriendsEntity("batch-dna", "friend-" + i, (long) i, "Friend " + i, null, null, null, null, null));
            DnaUserProfileEntity profile = new DnaUserProfileEntity("batch-profile-" + i, "Name " + i, null, null, null, null,
                    (long) i, null, null, null, null, null, null, LocalDateTime.now(), Collections.<String>emptySet(), null);
            // The list keeps the entities returned by create, and these are what deleteItems
            // removes at the end.
            profiles.add(DnaUserProfileEntity.create(profile, token));
            ids.add(profile.getAccountId());
        }
        DnaFriendsEntity.saveList(friends, token);
        assertEquals(30, DnaFriendsEntity.findAllFriendsSortedByFriendId("batch-dna", token).size());
        assertEquals(30, DnaUserProfileEntity.fetchByIdList(ids, token).size());

        DnaFriendsEntity.deleteItems(friends, token);
        DnaUserProfileEntity.deleteItems(profiles, token);
        assertTrue(DnaFriendsEntity.findAllFriendsSortedByFriendId("batch-dna", token).isEmpty());
        assertTrue(DnaUserProfileEntity.fetchByIdList(ids, token).isEmpty());
    }

    @Test
    void batchGetAndBatchWriteRefuseMoreThan25Items() {
        String table = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        // 26 items is one more than the cap that both raw batch calls refuse.
        for (int i = 0; i < 26; i++) {
            Map<String, AttributeValue> item = new HashMap<>();
            item.put("ID", new AttributeValue().withS("too-many-" + i));
            items.add(item);
        }
        Map<String, List<Map<String, AttributeValue>>> request = Collections.singletonMap(table, items);
        assertThrows(IllegalArgumentException.class, () -> DynamoCommon.batchGet(request, token));
        assertThrows(IllegalArgumentException.class, () -> DynamoCommon.batchWrite(request, token));
        // The refused requests must write nothing, so the first of the 26 ids is still absent
        // afterwards.
        assertTrue(DnaUserProfileEntity.fetchByIdList(List.of("too-many-0"), token).isEmpty());
    }

    @Test
    void updateMultipleAttributesRemovesAnAttributeGivenNull() {
        String table = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
        DnaUserProfileEntity.create(new DnaUserProfileEntity("remove-name", "Old name", "male", null, null, null,
                7L, null, null, null, null, null, null, null, Collections.<String>emptySet(), null), token);
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS("remove-name"));
        Map<String, AttributeValue> update = new HashMap<>();
        // A null value removes NAME, while GENDER is overwritten in the same update call.
        update.put(DnaUserProfileEntity.NAME_ATTR_NAME, null);
        update.put(DnaUserProfileEntity.GENDER_ATTR_NAME, new AttributeValue().withS("female"));

        DynamoCommon.updateMultipleAttributes(table, key, update, token);
        DnaUserProfileEntity stored = DnaUserProfileEntity.fetchById("remove-name", token);
        assertNull(stored.getName());
        assertEquals("female", stored.getGender());
    }

    @Test
    void aFailureOfTheServerIsAServiceExceptionWithTheCallersAccount() {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS("any"));
        // A table that does not exist makes the server reject the call. The exception keeps the
        // token's account id, the AmazonServiceException as cause, and a message naming the
        // operation.
        ServiceException error = assertThrows(ServiceException.class,
                () -> DynamoCommon.fetchItem("no.such.table", key, token));
        assertEquals("common-test", error.getAccountId());
        assertInstanceOf(AmazonServiceException.class, error.getCause());
        assertTrue(error.getMessage().startsWith("Error during fetchItem"));
    }
}
