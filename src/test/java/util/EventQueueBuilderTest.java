/*
 * Drives the event queue builder against the database and reads each account's stored events back
 * in ascending index order as "index CODE arg" strings. Its two call forms are compared: one takes
 * old and new friend lists, the other a single friend list. The cases cover a new profile, friends
 * joining, score changes across and within a rank, and networks being connected, disconnected or
 * turned inactive, along with the per-account counter that numbers the events.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import db.model.CounterEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.StandartEventEntity;

import example.Example;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventQueueBuilderTest {

    private static final Token token = new Token("event-queue-test");
    /**
     * A fixed time used for the profile and its network links, so event times can be checked
     * exactly.
     */
    private static final LocalDateTime CREATED = new LocalDateTime(2026, 1, 2, 3, 4, 5, 0);

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    /**
     * A network's link time is set only when its id is given, and the profile's own time is always
     * CREATED.
     */
    private static DnaUserProfileEntity profile(String dnaId, long scores, String vkId, Boolean vkActive, String fbId, Boolean fbActive) {
        return new DnaUserProfileEntity(dnaId, "Anna", null, null, null, null, scores,
                fbId, fbId == null ? null : CREATED, fbActive, vkId, vkId == null ? null : CREATED, vkActive,
                CREATED, Collections.<String>emptySet(), null);
    }

    private static DnaFriendsEntity friend(String dnaId, String name) {
        return new DnaFriendsEntity(dnaId, "friend-" + name, 10L, name, null, null, null, null, CREATED);
    }

    /** The saved events in index order, as "index CODE arg". */
    private static List<String> events(String dnaId) {
        // The query returns the highest index first, so a copy is reversed to read in saving
        // order.
        List<StandartEventEntity> events = new ArrayList<>(StandartEventEntity.findAllEventsSortedByIndexInDescOrder(dnaId, token));
        Collections.reverse(events);
        return events.stream().map(e -> e.getEventIndex() + " " + e.getEventCode() + " " + e.getEventArg())
                .collect(Collectors.toList());
    }

    @Test
    void bothFormsNumberAndSaveTheEvents() {
        DnaUserProfileEntity created = profile("queue-dna", 50, null, null, null, null);
        // With no old profile and no old friends, the builder emits a welcome with the score, a
        // rank event and one joined event per friend, numbered from 1.
        EventQueueBuilder.buildAndSaveEventQueue(null, null, created,
                List.of(friend("queue-dna", "Boris"), friend("queue-dna", "Clara")), token);
        assertEquals(List.of("1 WELCOME 50", "2 NEW_RANK_PLUS GOLD", "3 FRIEND_HAS_JOINED Boris", "4 FRIEND_HAS_JOINED Clara"),
                events("queue-dna"));
        // Paging after index 3 returns event 2, which must be stamped one millisecond after
        // CREATED.
        assertEquals(CREATED.plusMillis(1),
                StandartEventEntity.findAllEventsSortedByIndexInDescOrder("queue-dna", 3L, 1, token).get(0).getEventDateTime());

        // The second form has no old friend list, so friend-Boris is reported as joining again.
        // Numbering continues at 5, and the counter ends at 6.
        EventQueueBuilder.buildAndSaveEventQueue(created, profile("queue-dna", 50, "vk-1", true, null, null),
                List.of(friend("queue-dna", "Boris")), token);
        assertEquals(List.of("5 CONNECT_SOCIAL_NETWORK Vkontakte", "6 FRIEND_HAS_JOINED Boris"), events("queue-dna").subList(4, 6));
        assertEquals(6L, CounterEntity.current(EventQueueBuilder.EVENT_COUNTER_NAME, "queue-dna", token));
    }

    @Test
    void theFirstFormAddsOnlyFriendsNotInTheOldList() {
        DnaUserProfileEntity old = profile("joined-dna", 50, null, null, null, null);
        // Old and new profiles are the same, so only the friend missing from the old list is
        // reported.
        EventQueueBuilder.buildAndSaveEventQueue(old, List.of(friend("joined-dna", "Boris")), old,
                List.of(friend("joined-dna", "Boris"), friend("joined-dna", "Clara")), token);
        assertEquals(List.of("1 FRIEND_HAS_JOINED Clara"), events("joined-dna"));
    }

    @Test
    void scoreChangesGiveTheirDeltaAndACrossedRankBound() {
        for (boolean firstForm : new boolean[] {true, false}) {
            // A separate account per form keeps each run's counter starting at 1.
            String rising = "rising-dna-" + firstForm;
            // 35 to 45 gives a delta of 10 and a rise to GOLD, and 45 to 35 the reverse. 41 to 45
            // stays within one rank, so only the delta appears.
            build(firstForm, profile(rising, 35, null, null, null, null), profile(rising, 45, null, null, null, null));
            assertEquals(List.of("1 INCREASE_OWN_SCORE 10", "2 NEW_RANK_PLUS GOLD"), events(rising));

            String falling = "falling-dna-" + firstForm;
            build(firstForm, profile(falling, 45, null, null, null, null), profile(falling, 35, null, null, null, null));
            assertEquals(List.of("1 DECREASE_OWN_SCORE 10", "2 NEW_RANK_MINUS SILVER"), events(falling));
        }
        build(true, profile("same-rank-dna", 41, null, null, null, null), profile("same-rank-dna", 45, null, null, null, null));
        assertEquals(List.of("1 INCREASE_OWN_SCORE 4"), events("same-rank-dna"));
    }

    private static void build(boolean firstForm, DnaUserProfileEntity oldProfile, DnaUserProfileEntity newProfile) {
        if (firstForm) {
            EventQueueBuilder.buildAndSaveEventQueue(oldProfile, null, newProfile, null, token);
        } else {
            EventQueueBuilder.buildAndSaveEventQueue(oldProfile, newProfile, null, token);
        }
    }

    @Test
    void connectingDisconnectingAndDeactivatingNetworksGiveTheirEvents() {
        // An active fb link replaced by an active vk link gives a connect for vk and then a
        // disconnect for fb.
        build(true, profile("switch-dna", 50, null, null, "fb-1", true), profile("switch-dna", 50, "vk-1", true, null, null));
        assertEquals(List.of("1 CONNECT_SOCIAL_NETWORK Vkontakte", "2 DISCONNECT_SOCIAL_NETWORK Facebook"), events("switch-dna"));

        // Both links remain but turn inactive, which gives one not-active event per network, vk
        // first.
        build(false, profile("inactive-dna", 50, "vk-1", true, "fb-1", true), profile("inactive-dna", 50, "vk-1", false, "fb-1", false));
        assertEquals(List.of("1 SOCIAL_NETWORK_NOT_ACTIVE Vkontakte", "2 SOCIAL_NETWORK_NOT_ACTIVE Facebook"), events("inactive-dna"));
    }
}
