/*
 * Saves three events for one account and checks that they read back in descending index order with
 * their codes and arguments. It then removes them through a filtered full scan and confirms the
 * account has none left. The paging and queue tests reuse the builders defined here.
 */
package db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Example;

import identity.Token;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StandartEventEntityTest {

    private static final Token token = new Token("events-test");

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    /**
     * Indexes 1, 2 and 10 separate numeric order (10, 2, 1) from text order, which would put 2
     * ahead of 10.
     */
    static List<StandartEventEntity> events(String dnaId) {
        LocalDateTime now = LocalDateTime.now();
        return List.of(new StandartEventEntity(dnaId, 1L, now, "WELCOME", "40"),
                new StandartEventEntity(dnaId, 2L, now, "NEW_RANK_PLUS", "GOLD"),
                new StandartEventEntity(dnaId, 10L, now, "FRIEND_HAS_JOINED", "Boris"));
    }

    static List<Long> indexes(List<StandartEventEntity> events) {
        return events.stream().map(StandartEventEntity::getEventIndex).collect(Collectors.toList());
    }

    @Test
    void eventsAreSavedAndReadInDescendingIndexOrder() {
        StandartEventEntity.saveList(events("events-dna"), token);
        List<StandartEventEntity> stored = StandartEventEntity.findAllEventsSortedByIndexInDescOrder("events-dna", token);
        assertEquals(List.of(10L, 2L, 1L), indexes(stored));
        // In descending order, position 1 holds index 2, whose code and argument were saved
        // together.
        assertEquals("GOLD", stored.get(1).getEventArg());
        assertEquals("NEW_RANK_PLUS", stored.get(1).getEventCode());

        List<StandartEventEntity> scanned = StandartEventEntity.fetchThemAll(token).stream()
                .filter(e -> e.getDnaId().equals("events-dna")).collect(Collectors.toList());
        assertEquals(3, scanned.size());
        StandartEventEntity.deleteItems(scanned, token);
        assertTrue(StandartEventEntity.findAllEventsSortedByIndexInDescOrder("events-dna", token).isEmpty());
    }
}
