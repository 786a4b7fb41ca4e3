/*
 * Runs the Vkontakte-side entities against the database in two tests. In the first, the formula
 * arguments are deleted, fetched back as defaults that are then found stored, replaced by an
 * update and compared attribute by attribute, then deleted again to show the fallback returns. In
 * the second, profiles, access tokens, profile meta info and influence scores are written, read
 * back through single, multi-key and full-scan reads, and removed, after which each key is looked
 * up again to confirm it is gone.
 */
package db.model.vk;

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

class VkontakteDataTest {

    private static final Token token = new Token("vkontakte-test");

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    /**
     * Goes around the entity and reads the raw row under its ID key, so the test can tell a stored
     * item from the entity's default fallback. The result is null once the row is deleted.
     */
    private static Map<String, AttributeValue> storedArguments() {
        return DynamoCommon.fetchItem(Dynamo.getFinalTableName(VkontakteFormulaArgumentsEntity.class),
                Map.of("ID", new AttributeValue().withS(VkontakteFormulaArgumentsEntity.KEY)), token);
    }

    @Test
    void formulaArgumentsFallBackToTheStoredDefaults() {
        VkontakteFormulaArgumentsEntity.delete(token);
        assertNull(storedArguments());
        // No row exists at this point. The assertions below show the fetch yields the defaults and
        // persists them, since the raw row now has the friends mean as a number.
        VkontakteFormulaArgumentsEntity fetched = VkontakteFormulaArgumentsEntity.fetch(token);
        VkontakteFormulaArgumentsEntity defaults = VkontakteFormulaArgumentsEntity.defaultArgs();
        assertEquals(defaults.getFriendsMean(), fetched.getFriendsMean());
        assertEquals(defaults.getKfFinalAuthoritySubScore(), fetched.getKfFinalAuthoritySubScore());
        assertEquals(defaults.getFriendsMean().toString(), storedArguments().get(VkontakteFormulaArgumentsEntity.FRIENDS_MEAN_ATTR_NAME).getN());

        // Eight values replace those of the defaults. Matching the full attribute maps after
        // update and fetch covers every stored field.
        VkontakteFormulaArgumentsEntity changed = new VkontakteFormulaArgumentsEntity(defaults, 0.5, 0.5, 0.4, 0.3, 0.3, 0.2, 0.2, 0.6);
        VkontakteFormulaArgumentsEntity.update(changed, token);
        VkontakteFormulaArgumentsEntity stored = VkontakteFormulaArgumentsEntity.fetch(token);
        assertEquals(changed.toAttributeMap(), stored.toAttributeMap());

        VkontakteFormulaArgumentsEntity.delete(token);
        assertEquals(defaults.getKfFinalAuthoritySubScore(), VkontakteFormulaArgumentsEntity.fetch(token).getKfFinalAuthoritySubScore());
    }

    @Test
    void profilesTokensMetaInfoAndInfluenceAreStoredAndDeleted() {
        LocalDateTime now = LocalDateTime.now();
        // createOrUpdate stores a profile with birthday and status set, while saveList stores two
        // more with both null.
        VkontakteUserProfileEntity.createOrUpdate("vk-1", "Anna", "female", "en_GB", null, null, "dna-1", "01/02/1990", "single", token);
        VkontakteUserProfileEntity.saveList(List.of(
                new VkontakteUserProfileEntity("vk-2", "Boris", "male", null, null, null, "dna-2", null, null),
                new VkontakteUserProfileEntity("vk-3", "Clara", "female", null, null, null, "dna-3", null, null)), token);
        assertEquals("01/02/1990", VkontakteUserProfileEntity.fetchById("vk-1", token).getBirthdayDate());
        // Only the two requested ids come back, and they are compared as a set, with no order
        // assumed.
        assertEquals(Set.of("vk-1", "vk-3"), VkontakteUserProfileEntity.fetchAllById(List.of("vk-1", "vk-3"), token).stream()
                .map(VkontakteUserProfileEntity::getAccountId).collect(Collectors.toSet()));
        List<VkontakteUserProfileEntity> profiles = VkontakteUserProfileEntity.fetchThemAll(token).stream()
                .filter(p -> p.getAccountId().startsWith("vk-")).collect(Collectors.toList());
        // The scan is narrowed by the vk- prefix, so only this test's profiles are deleted later.
        assertEquals(Set.of("dna-1", "dna-2", "dna-3"), profiles.stream().map(VkontakteUserProfileEntity::getDnaId).collect(Collectors.toSet()));

        VkontakteTokenEntity.create("vk-1", "token-1", now.plusDays(60), null, token);
        VkontakteTokenEntity.create("vk-2", "token-2", now.plusDays(60), null, token);
        // updateToken returns the renewed entity with the new expiry and refresh time, and a fresh
        // fetch shows the stored access token replaced.
        VkontakteTokenEntity renewed = VkontakteTokenEntity.updateToken("vk-1", "token-1b", now.plusDays(90), now, token);
        assertEquals("token-1b", VkontakteTokenEntity.fetchById("vk-1", token).getAccessToken());
        assertEquals(now.plusDays(90), renewed.getTimeWhenTokenWillBeExpired());
        assertEquals(now, renewed.getRefreshDateTime());
        assertEquals(2, VkontakteTokenEntity.fetchByIdList(List.of("vk-1", "vk-2"), token).size());

        VkontakteProfileMetaInfo.createOrUpdate(new VkontakteProfileMetaInfo("vk-1", 180, 0, 25, 10, 60, 1, now), token);
        VkontakteProfileMetaInfo metaInfo = VkontakteProfileMetaInfo.fetchById("vk-1", token);
        assertEquals(metaInfo.toAttributeMap(), new VkontakteProfileMetaInfo("vk-1", 180, 0, 25, 10, 60, 1, now).toAttributeMap());

        VkontakteInfluenceEntity influence = new VkontakteInfluenceEntity("vk-1", 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 42.5);
        VkontakteInfluenceEntity.save(influence, token);
        assertEquals(influence.toAttributeMap(), VkontakteInfluenceEntity.fetchById("vk-1", token).toAttributeMap());

        // No filter is applied here, so the size of 2 and the read of item 0 hold only when these
        // tables contain nothing but this test's rows.
        List<VkontakteTokenEntity> tokens = VkontakteTokenEntity.fetchThemAll(token);
        List<VkontakteProfileMetaInfo> metaInfos = VkontakteProfileMetaInfo.fetchThemAll(token);
        List<VkontakteInfluenceEntity> influences = VkontakteInfluenceEntity.fetchThemAll(token);
        assertEquals(2, tokens.size());
        assertEquals(metaInfo.toAttributeMap(), metaInfos.get(0).toAttributeMap());
        assertEquals(42.5, influences.get(0).getDnaInfluence());
        VkontakteUserProfileEntity.deleteItems(profiles, token);
        VkontakteTokenEntity.deleteItems(tokens, token);
        VkontakteProfileMetaInfo.deleteItems(metaInfos, token);
        VkontakteInfluenceEntity.deleteItems(influences, token);
        // Each key written above is read again, and an empty list or null shows the row is gone.
        assertTrue(VkontakteUserProfileEntity.fetchAllById(List.of("vk-1", "vk-2", "vk-3"), token).isEmpty());
        assertTrue(VkontakteTokenEntity.fetchThemAll(token).isEmpty());
        assertNull(VkontakteProfileMetaInfo.fetchById("vk-1", token));
        assertNull(VkontakteInfluenceEntity.fetchById("vk-1", token));
    }
}
