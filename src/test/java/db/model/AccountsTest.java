/*
 * Checks three account-side entities in the shared database. Counters count per DNA account and
 * globally. A bucket holds DNA account ids. Level 1 accounts are keyed by the token's account id
 * and can be attached to a DNA account. Each test filters the fetched rows by its own ids before
 * counting or deleting them.
 */
package db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Example;

import identity.Token;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccountsTest {

    private static final Token token = new Token("accounts-test");

    @BeforeAll
    static void start() {
        Example.start(Example.DATABASE);
    }

    @Test
    void countersCountPerDnaAccountAndGlobally() {
        // current returns null before the first next, and the first next returns 1.
        assertNull(CounterEntity.current("visits", "dna-a", token));
        assertEquals(1L, CounterEntity.next("visits", "dna-a", token));
        assertEquals(2L, CounterEntity.next("visits", "dna-a", token));
        // A counter of the same name under another DNA account starts again at 1.
        assertEquals(1L, CounterEntity.next("visits", "dna-b", token));
        assertEquals(2L, CounterEntity.current("visits", "dna-a", token));
        assertEquals(1L, CounterEntity.nextGlobalCounter("all-visits", token));
        assertEquals(2L, CounterEntity.nextGlobalCounter("all-visits", token));
        assertEquals(2L, CounterEntity.currentGlobalCounter("all-visits", token));

        // The counters table is shared, so rows are filtered by name: two per-account rows and one
        // global row give 3.
        List<CounterEntity> counters = CounterEntity.fetchThemAll(token).stream()
                .filter(c -> c.getCounterId().contains("visits")).collect(Collectors.toList());
        assertEquals(3, counters.size());
        CounterEntity.deleteItems(counters, token);
        assertNull(CounterEntity.current("visits", "dna-a", token));
        assertNull(CounterEntity.currentGlobalCounter("all-visits", token));
    }

    @Test
    void bucketKeepsDnaAccountIds() {
        DnaAccountIDBucketEntity.addToBucket("bucket-1", token);
        DnaAccountIDBucketEntity.addToBucket("bucket-2", token);
        List<DnaAccountIDBucketEntity> bucket = DnaAccountIDBucketEntity.fetchThemAll(token).stream()
                .filter(b -> b.getDnaAccountId().startsWith("bucket-")).collect(Collectors.toList());
        assertEquals(2, bucket.size());

        DnaAccountIDBucketEntity.deleteItems(bucket, token);
        assertFalse(DnaAccountIDBucketEntity.fetchThemAll(token).stream()
                .anyMatch(b -> b.getDnaAccountId().startsWith("bucket-")));
    }

    @Test
    void level1AccountsAreKeyedByTheTokenAndAttachedToDnaAccounts() {
        Token first = new Token("level1-first");
        Token second = new Token("level1-second");
        // The level 1 account id is the id carried by the token passed to create.
        Level1AccountEntity created = Level1AccountEntity.create(first);
        Level1AccountEntity.create(second);
        assertEquals("level1-first", created.getLevel1accountId());
        assertNull(Level1AccountEntity.fetchByToken(first).getDnaAccountId());

        // attachAccounts returns the updated entity, and a fresh fetch shows the same DNA account
        // id.
        assertEquals("dna-7", Level1AccountEntity.attachAccounts(created, "dna-7", first).getDnaAccountId());
        assertEquals("dna-7", Level1AccountEntity.fetchByToken(first).getDnaAccountId());
        assertNull(Level1AccountEntity.fetchByToken(second).getDnaAccountId());

        // The rows are listed under a third token, so fetchThemAll does not limit them to the
        // caller's own account.
        List<Level1AccountEntity> accounts = Level1AccountEntity.fetchThemAll(token).stream()
                .filter(a -> a.getLevel1accountId().startsWith("level1-")).collect(Collectors.toList());
        assertEquals(2, accounts.size());
        Level1AccountEntity.deleteItems(accounts, token);
        assertNull(Level1AccountEntity.fetchByToken(first));
        assertNull(Level1AccountEntity.fetchByToken(second));
    }
}
