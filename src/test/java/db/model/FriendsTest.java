/*
 * Runs two friend entities against the database. Scored friends of an account are saved, fetched
 * by key, and listed by friend id and by descending score, then found by a filtered full scan and
 * deleted. Social-network friends are saved under network-prefixed ids and listed by id, by
 * network and by name, with and without a paging start point. They are then checked for
 * invitation, field comparison and the copying of profile attributes, before the same
 * scan-and-delete cleanup.
 */
package db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import constants.SocialNetworks;

import example.Example;

import identity.Token;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FriendsTest {

    private static final Token token = new Token("friends-test");

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    /**
     * The paging test reuses these friends. Scores 10, 30 and 20 make score order (b, c, a) differ
     * from id order (a, b, c), and all three share one creation time.
     */
    static List<DnaFriendsEntity> dnaFriends(String dnaId) {
        LocalDateTime created = LocalDateTime.now();
        return List.of(new DnaFriendsEntity(dnaId, "friend-a", 10L, "Anna", "female", "en_GB", null, null, created),
                new DnaFriendsEntity(dnaId, "friend-b", 30L, "Boris", "male", "ru_RU", "boris@example.org", null, created),
                new DnaFriendsEntity(dnaId, "friend-c", 20L, "Clara", "female", "de_DE", null, "http://pictures/c", created));
    }

    private static List<String> dnaFriendIds(List<DnaFriendsEntity> friends) {
        return friends.stream().map(DnaFriendsEntity::getFriendId).collect(Collectors.toList());
    }

    private static List<String> socialFriendIds(List<SocialFriendsEntity> friends) {
        return friends.stream().map(SocialFriendsEntity::getFriendId).collect(Collectors.toList());
    }

    @Test
    void dnaFriendsAreSavedAndQueriedByIdAndByScores() {
        List<DnaFriendsEntity> friends = dnaFriends("dna-friends");
        DnaFriendsEntity.saveList(friends, token);
        // toString equality checks that the single-item fetch returns every printed field as
        // saved.
        assertEquals(friends.get(1).toString(), DnaFriendsEntity.fetchById("dna-friends", "friend-b", token).toString());
        assertEquals(List.of("friend-a", "friend-b", "friend-c"),
                dnaFriendIds(DnaFriendsEntity.findAllFriendsSortedByFriendId("dna-friends", token)));
        assertEquals(List.of("friend-b", "friend-c", "friend-a"),
                dnaFriendIds(DnaFriendsEntity.findAllFriendsSortedByFriendScoresInDescOrder("dna-friends", token)));

        List<DnaFriendsEntity> scanned = DnaFriendsEntity.fetchThemAll(token).stream()
                .filter(f -> f.getDnaId().equals("dna-friends")).collect(Collectors.toList());
        assertEquals(3, scanned.size());
        DnaFriendsEntity.deleteItems(scanned, token);
        // After deletion the single-item fetch gives null.
        assertNull(DnaFriendsEntity.fetchById("dna-friends", "friend-b", token));
        assertTrue(DnaFriendsEntity.findAllFriendsSortedByFriendId("dna-friends", token).isEmpty());
    }

    @Test
    void socialFriendsAreSavedQueriedInvitedAndCompared() {
        // Ids are formed by prepending each network's table prefix, and the per-network listing
        // below returns exactly the ids that carry that network's prefix.
        String vk = SocialNetworks.Vkontakte.getTableIdPrefix();
        String fb = SocialNetworks.Facebook.getTableIdPrefix();
        List<SocialFriendsEntity> friends = List.of(
                new SocialFriendsEntity("social-dna", vk + "101", "Boris", "male", "ru_RU", null, null, "Vkontakte", 0),
                new SocialFriendsEntity("social-dna", vk + "102", "Anna", "female", "ru_RU", null, null, "Vkontakte", 0),
                new SocialFriendsEntity("social-dna", fb + "201", "Clara", "female", "de_DE", null, null, "Facebook", 0));
        SocialFriendsEntity.saveList(friends, token);

        assertTrue(friends.get(0).isEquals(SocialFriendsEntity.fetchById("social-dna", vk + "101", token)));
        // The expected order assumes the Facebook prefix sorts before the Vkontakte prefix.
        assertEquals(List.of(fb + "201", vk + "101", vk + "102"),
                socialFriendIds(SocialFriendsEntity.findAllFriendsSortedByFriendId("social-dna", token)));
        // Paging from the fb 201 item with a limit of 1 returns only the next id, so the start
        // item itself is excluded.
        assertEquals(List.of(vk + "101"),
                socialFriendIds(SocialFriendsEntity.findAllFriendsSortedByFriendId("social-dna", fb + "201", 1, token)));
        assertEquals(List.of(vk + "101", vk + "102"), socialFriendIds(SocialFriendsEntity
                .findAllFriendsSortedByFriendIdForSocialNetwork("social-dna", SocialNetworks.Vkontakte, token)));
        assertEquals(List.of(fb + "201"), socialFriendIds(SocialFriendsEntity
                .findAllFriendsSortedByFriendIdForSocialNetwork("social-dna", SocialNetworks.Facebook, token)));
        // Name order puts vk 102 first, then vk 101, then fb 201, which reverses the id order of
        // the vk pair.
        assertEquals(List.of(vk + "102", vk + "101", fb + "201"),
                socialFriendIds(SocialFriendsEntity.findAllFriendsSortedByFriendName("social-dna", token)));
        // The name-ordered page takes both the last friend id and its name as the start point, so
        // starting after vk 102 with limit 1 gives vk 101.
        assertEquals(List.of(vk + "101"), socialFriendIds(SocialFriendsEntity
                .findAllFriendsSortedByFriendName("social-dna", vk + "102", "Anna", 1, token)));

        // Taken before the call so the stored invitation time, in epoch milliseconds, has a lower
        // bound.
        long before = System.currentTimeMillis();
        SocialFriendsEntity.inviteFriend("social-dna", fb + "201", token);
        SocialFriendsEntity invited = SocialFriendsEntity.fetchById("social-dna", fb + "201", token);
        assertTrue(invited.getInvitedAt() >= before);
        // The saved friend had invitedAt 0, so this passing shows that isEquals ignores the
        // invitation time.
        assertTrue(invited.isEquals(friends.get(2)));

        SocialFriendsEntity renamed = new SocialFriendsEntity("other-dna", "other", "Clara B", "female", "fr_FR",
                "clara@example.org", "http://pictures/c", "Facebook", 5);
        assertFalse(friends.get(2).isEquals(renamed));
        // The result keeps the receiver's dnaId, friendId and invitedAt and takes name, gender,
        // locale, email, picture and network from the argument. The argument's own ids and its
        // invitedAt of 5 are dropped.
        SocialFriendsEntity updated = invited.updateProfileAttributeFrom(renamed);
        assertEquals("SocialFriendsEntity{dnaId='social-dna', friendId='" + fb + "201', name='Clara B', gender='female', "
                + "locale='fr_FR', email='clara@example.org', pictureUrl='http://pictures/c', network='Facebook', invitedAt="
                + invited.getInvitedAt() + "}", updated.toString());

        // The scan spans every account, so it is narrowed to this one before counting and
        // deleting.
        List<SocialFriendsEntity> scanned = SocialFriendsEntity.fetchThemAll(token).stream()
                .filter(f -> f.getDnaId().equals("social-dna")).collect(Collectors.toList());
        assertEquals(3, scanned.size());
        SocialFriendsEntity.deleteItems(scanned, token);
        assertTrue(SocialFriendsEntity.findAllFriendsSortedByFriendId("social-dna", token).isEmpty());
    }
}
