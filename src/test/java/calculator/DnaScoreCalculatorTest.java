/*
 * Checks how DnaScoreCalculator.calculateDnaScores merges per-network influences into one DNA
 * score. It builds influence entities that carry only an account id and a dnaInfluence value. The
 * expected numbers show which network is the base, how the other one is added, and what a lone
 * network costs.
 */
package calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import db.model.fb.FacebookInfluenceEntity;
import db.model.vk.VkontakteInfluenceEntity;

import java.util.List;

import org.junit.jupiter.api.Test;

class DnaScoreCalculatorTest {

    private static final double DELTA = 1e-9;

    private static FacebookInfluenceEntity fb(double dnaInfluence) {
        return new FacebookInfluenceEntity("fb-1", null, null, null, null, null, null, null, null, dnaInfluence);
    }

    private static VkontakteInfluenceEntity vk(double dnaInfluence) {
        return new VkontakteInfluenceEntity("vk-1", null, null, null, null, null, null, null, null, dnaInfluence);
    }

    @Test
    void bothNetworksCombineIntoTheDnaScore() {
        // With vk 60 and fb 50 the expected score is 60 + (100 - 60) / 100 * 50 = 80. The fb
        // influence only fills the share of 100 that the vk influence leaves open.
        assertEquals(60 + (100 - 60) / 100.0 * 50, DnaScoreCalculator.calculateDnaScores(List.of(vk(60), fb(50))), DELTA);
    }

    @Test
    void vkComesFirstWhateverTheOrderAndOneNetworkAloneIsPenalised() {
        // An empty list must give exactly 0.0, since this assertion has no tolerance.
        assertEquals(0.0, DnaScoreCalculator.calculateDnaScores(List.of()));
        // fb comes first in this list, yet the expected score is still 80 + 0.2 * 30 = 86, so vk
        // is the base whatever the order.
        assertEquals(80 + (100 - 80) / 100.0 * 30, DnaScoreCalculator.calculateDnaScores(List.of(fb(30), vk(80))), DELTA);
        // A single network keeps three quarters of its influence, so vk 80 alone gives 60 and fb
        // 30 alone gives 22.5.
        assertEquals(0.75 * 80, DnaScoreCalculator.calculateDnaScores(List.of(vk(80))), DELTA);
        assertEquals(0.75 * 30, DnaScoreCalculator.calculateDnaScores(List.of(fb(30))), DELTA);
    }
}
