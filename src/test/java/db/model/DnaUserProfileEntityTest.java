/*
 * Runs one DNA user profile through its whole lifecycle against the started database. The profile
 * is created, updated field by field, has its score changed and gets social networks attached.
 * Networks are moved between active and inactive, and level 1 accounts are attached and detached.
 * The profile is then fetched in bulk and deleted. Each step reads back the entity the update
 * returns.
 */
package db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import constants.SocialNetworks;

import example.Example;

import identity.Token;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DnaUserProfileEntityTest {

    private static final Token token = new Token("profile-test");

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    /**
     * Builds a profile with one level 1 id, Vkontakte as main network, a score of 40 and the given
     * creation time.
     */
    private static DnaUserProfileEntity newProfile(String dnaId, LocalDateTime createdAt) {
        return new DnaUserProfileEntity(dnaId, "Anna", "female", "en_GB", "anna@example.org", "http://pictures/anna",
                40L, null, null, null, null, null, null, createdAt, Set.of("level1-a"), SocialNetworks.Vkontakte);
    }

    @Test
    void profileIsCreatedUpdatedAttachedAndDeleted() {
        LocalDateTime createdAt = LocalDateTime.now();
        DnaUserProfileEntity.create(newProfile("profile-1", createdAt), token);
        DnaUserProfileEntity.create(newProfile("profile-2", createdAt), token);
        DnaUserProfileEntity stored = DnaUserProfileEntity.fetchById("profile-1", token);
        // toString compares every field at once with a freshly built profile of the same values.
        assertEquals(newProfile("profile-1", createdAt).toString(), stored.toString());
        assertEquals(SocialNetworks.Vkontakte, stored.getMainSocialNetwork());
        // A main network alone does not make a network active.
        assertTrue(stored.getActiveNetworks().isEmpty());

        // Null arguments leave a field unchanged, so gender stays female while name, locale and
        // main network change.
        DnaUserProfileEntity updated = DnaUserProfileEntity.updateProfileUserInfo("profile-1", "Anna K", null, "ru_RU",
                null, null, SocialNetworks.Facebook, token);
        assertEquals("Anna K", updated.getName());
        assertEquals("female", updated.getGender());
        assertEquals("ru_RU", updated.getLocale());
        assertEquals(SocialNetworks.Facebook, updated.getMainSocialNetwork());
        assertEquals(65L, DnaUserProfileEntity.updateInfluence("profile-1", 65L, token).getScores());

        LocalDateTime attachedAt = createdAt.plusMinutes(1);
        DnaUserProfileEntity.attachFbAccount("profile-1", "fb-1", attachedAt, token);
        // Attaching vk keeps the fb account attached first. Both networks then appear by enum name
        // in the active set.
        DnaUserProfileEntity attached = DnaUserProfileEntity.attachVkAccount("profile-1", "vk-1", attachedAt, token);
        assertEquals("fb-1", attached.getFbAccountId());
        assertEquals(attachedAt, attached.getTimeWhenVkWasAttached());
        assertEquals(Set.of("Facebook", "Vkontakte"), attached.getActiveNetworks());

        // Deactivating moves the network name from the active set to the inactive set.
        DnaUserProfileEntity deactivated = DnaUserProfileEntity.deactivateSocialNetwork("profile-1", SocialNetworks.Vkontakte, token);
        assertEquals(Set.of("Facebook"), deactivated.getActiveNetworks());
        assertEquals(Set.of("Vkontakte"), deactivated.getInactiveNetworks());
        deactivated = DnaUserProfileEntity.deactivateSocialNetwork("profile-1", SocialNetworks.Facebook, token);
        assertEquals(Set.of("Facebook", "Vkontakte"), deactivated.getInactiveNetworks());
        // Activating Vkontakte after both were deactivated makes it the only active network.
        DnaUserProfileEntity activated = DnaUserProfileEntity.activateSocialNetwork("profile-1", SocialNetworks.Vkontakte, token);
        assertEquals(Set.of("Vkontakte"), activated.getActiveNetworks());

        assertEquals(Set.of("level1-a", "level1-b"),
                DnaUserProfileEntity.attachLevel1Account("profile-1", "level1-b", token).getLevel1ids());
        // Detaching level1-a leaves only the id attached in the step before.
        assertEquals(Set.of("level1-b"), DnaUserProfileEntity.dettachLevel1Account("profile-1", "level1-a", token).getLevel1ids());

        // An id with no profile is left out of the result rather than failing the call.
        List<DnaUserProfileEntity> both = DnaUserProfileEntity.fetchByIdList(List.of("profile-1", "profile-2", "profile-none"), token);
        assertEquals(Set.of("profile-1", "profile-2"), both.stream().map(DnaUserProfileEntity::getAccountId).collect(Collectors.toSet()));
        List<DnaUserProfileEntity> all = DnaUserProfileEntity.fetchThemAll(token).stream()
                .filter(p -> p.getAccountId().startsWith("profile-")).collect(Collectors.toList());
        assertEquals(DnaUserProfileEntity.fetchById("profile-1", token).toString(),
                all.stream().filter(p -> p.getAccountId().equals("profile-1")).findFirst().get().toString());

        // All profiles of this test are deleted, after which fetchById returns null for each.
        DnaUserProfileEntity.deleteItems(all, token);
        assertNull(DnaUserProfileEntity.fetchById("profile-1", token));
        assertNull(DnaUserProfileEntity.fetchById("profile-2", token));
    }
}
