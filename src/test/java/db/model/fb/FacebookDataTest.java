/*
 * Runs the Facebook-side entities against the database. The first test shows the formula arguments
 * falling back to defaults: once the stored item is removed, a fetch returns the defaults and
 * leaves them stored, an update replaces them, and a later delete brings the fallback back. The
 * second test saves, reads and deletes user profiles, access tokens, profile meta info and
 * influence scores, then checks that no table still holds the test keys.
 */
package db.model.fb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import example.Example;

import identity.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FacebookDataTest {

    private static final Token token = new Token("facebook-test");

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    /**
     * Reads the raw item by its ID key through the low-level helper, bypassing the entity's
     * fallback, so the test sees what the table really holds. It is null when the item is absent.
     */
    private static Map<String, AttributeValue> storedArguments() {
        return DynamoCommon.fetchItem(Dynamo.getFinalTableName(FacebookFormulaArgumentsEntity.class),
                Map.of("ID", new AttributeValue().withS(FacebookFormulaArgumentsEntity.KEY)), token);
    }

    @Test
    void formulaArgumentsFallBackToTheStoredDefaults() {
        FacebookFormulaArgumentsEntity.delete(token);
        assertNull(storedArguments());
        // This fetch runs with no stored item. The checks that follow show it returns the defaults
        // and also writes them, because the raw item then carries the friends mean as a number
        // attribute.
        FacebookFormulaArgumentsEntity fetched = FacebookFormulaArgumentsEntity.fetch(token);
        FacebookFormulaArgumentsEntity defaults = FacebookFormulaArgumentsEntity.defaultArgs();
        assertEquals(defaults.getFriendsMean(), fetched.getFriendsMean());
        assertEquals(defaults.getKfFinalAuthoritySubScore(), fetched.getKfFinalAuthoritySubScore());
        assertEquals(defaults.getFriendsMean().toString(), storedArguments().get(FacebookFormulaArgumentsEntity.FRIENDS_MEAN_ATTR_NAME).getN());

        // Built from the defaults with eight values replaced. Comparing attribute maps after the
        // round trip covers every stored attribute, not just one getter.
        FacebookFormulaArgumentsEntity changed = new FacebookFormulaArgumentsEntity(defaults, 0.5, 0.5, 0.4, 0.3, 0.3, 0.2, 0.2, 0.6);
        FacebookFormulaArgumentsEntity.update(changed, token);
        FacebookFormulaArgumentsEntity stored = FacebookFormulaArgumentsEntity.fetch(token);
        assertEquals(changed.toAttributeMap(), stored.toAttributeMap());

        FacebookFormulaArgumentsEntity.delete(token);
        assertEquals(defaults.getKfFinalAuthoritySubScore(), FacebookFormulaArgumentsEntity.fetch(token).getKfFinalAuthoritySubScore());
    }

    @Test
    void profilesTokensMetaInfoAndInfluenceAreStoredAndDeleted() {
        LocalDateTime now = LocalDateTime.now();
        // One profile goes through createOrUpdate with a birthday and a status, and two go through
        // saveList with those fields null.
        FacebookUserProfileEntity.createOrUpdate("fb-1", "Anna", "female", "en_GB", null, null, "dna-1", "01/02/1990", "single", token);
        FacebookUserProfileEntity.saveList(List.of(
                new FacebookUserProfileEntity("fb-2", "Boris", "male", null, null, null, "dna-2", null, null),
                new FacebookUserProfileEntity("fb-3", "Clara", "female", null, null, null, "dna-3", null, null)), token);
        assertEquals("01/02/1990", FacebookUserProfileEntity.fetchById("fb-1", token).getBirthdayDate());
        // The multi-get returns only the requested ids. They are compared as a set, so their order
        // is not relied on.
        assertEquals(Set.of("fb-1", "fb-3"), FacebookUserProfileEntity.fetchAllById(List.of("fb-1", "fb-3"), token).stream()
                .map(FacebookUserProfileEntity::getAccountId).collect(Collectors.toSet()));
        List<FacebookUserProfileEntity> profiles = FacebookUserProfileEntity.fetchThemAll(token).stream()
                .filter(p -> p.getAccountId().startsWith("fb-")).collect(Collectors.toList());
        assertEquals(Set.of("dna-1", "dna-2", "dna-3"), profiles.stream().map(FacebookUserProfileEntity::getDnaId).collect(Collectors.toSet()));

        FacebookTokenEntity.create("fb-1", "token-1", now.plusDays(60), null, token);
        FacebookTokenEntity.create("fb-2", "token-2", now.plusDays(60), null, token);
        // The entity returned by updateToken already carries the new expiry and refresh time, and
        // the stored access token is replaced.
        FacebookTokenEntity renewed = FacebookTokenEntity.updateToken("fb-1", "token-1b", now.plusDays(90), now, token);
        assertEquals("token-1b", FacebookTokenEntity.fetchById("fb-1", token).getAccessToken());
        assertEquals(now.plusDays(90), renewed.getTimeWhenTokenWillBeExpired());
        assertEquals(now, renewed.getRefreshDateTime());
        assertEquals(2, FacebookTokenEntity.fetchByIdList(List.of("fb-1", "fb-2"), token).size());

        FacebookProfileMetaInfo.createOrUpdate(new FacebookProfileMetaInfo("fb-1", 180, 0, 25, 10, 60, 1, now), token);
        FacebookProfileMetaInfo metaInfo = FacebookProfileMetaInfo.fetchById("fb-1", token);
        assertEquals(metaInfo.toAttributeMap(), new FacebookProfileMetaInfo("fb-1", 180, 0, 25, 10, 60, 1, now).toAttributeMap());

        FacebookInfluenceEntity influence = new FacebookInfluenceEntity("fb-1", 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 42.5);
        FacebookInfluenceEntity.save(influence, token);
        assertEquals(influence.toAttributeMap(), FacebookInfluenceEntity.fetchById("fb-1", token).toAttributeMap());

        // These scans are unfiltered, so the count of 2 and the use of item 0 depend on the tables
        // holding only what this test wrote.
        List<FacebookTokenEntity> tokens = FacebookTokenEntity.fetchThemAll(token);
        List<FacebookProfileMetaInfo> metaInfos = FacebookProfileMetaInfo.fetchThemAll(token);
        List<FacebookInfluenceEntity> influences = FacebookInfluenceEntity.fetchThemAll(token);
        assertEquals(2, tokens.size());
        assertEquals(metaInfo.toAttributeMap(), metaInfos.get(0).toAttributeMap());
        assertEquals(42.5, influences.get(0).getDnaInfluence());
        // Deletion goes through the scanned or filtered lists, so every row they hold is removed,
        // and the reads below confirm it by key.
        FacebookUserProfileEntity.deleteItems(profiles, token);
        FacebookTokenEntity.deleteItems(tokens, token);
        FacebookProfileMetaInfo.deleteItems(metaInfos, token);
        FacebookInfluenceEntity.deleteItems(influences, token);
        assertTrue(FacebookUserProfileEntity.fetchAllById(List.of("fb-1", "fb-2", "fb-3"), token).isEmpty());
        assertTrue(FacebookTokenEntity.fetchThemAll(token).isEmpty());
        assertNull(FacebookProfileMetaInfo.fetchById("fb-1", token));
        assertNull(FacebookInfluenceEntity.fetchById("fb-1", token));
    }
}
