package calculator;

import constants.SocialNetworks;

import db.model.fb.FacebookInfluenceEntity;
import db.model.vk.VkontakteInfluenceEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *  Combines the dnaInfluence of each social network into one general dnaScore.
 *  Scores are taken in network order (Vkontakte, then Facebook); each following
 *  score adds its share of the range that is still left:
 * 
 *  	DNA = DNAvk + ((RANGE - DNAvk) / RANGE) * DNAfb
 */
public class DnaScoreCalculator {

	private final static Logger logger = LoggerFactory.getLogger(DnaScoreCalculator.class);
	
	private final static int RANGE = 100;
	
	/**
	 * Maps each network to its slot in scoreArray, which also fixes the blend order. A new network
	 * needs an entry here and a larger array.
	 */
	private final static Map<String, Integer> networkOrder = new HashMap<String, Integer>();
	
	
	static {
		networkOrder.put(SocialNetworks.Vkontakte.name(), 0);
		networkOrder.put(SocialNetworks.Facebook.name(), 1);
	}

	/**
	 * Calculates the general dnaScore from the influences of the different networks.
	 * If only one network is present, a penalty of 0.25 is applied to the result.
	 *
	 * @param influenceList - The influence list containing result of calculation of different social
	 * networks.
	 * @return the general dnaScore, 0.0 for an empty list
	 */
	public static Double calculateDnaScores(List<Object> influenceList) {
		
		// A null list throws here. An empty list scores 0 without taking the penalty path.
		if (influenceList.isEmpty()) {
			return 0.0;
		}
		
		// A network with no entry keeps 0.0 and adds nothing to the blend.
		Double[] scoreArray = new Double[2];
		scoreArray[0] = 0.0;
		scoreArray[1] = 0.0;
		double finalScore = 0.0;
		
		
		/* 1.0 means no penalty */
		double penalty = 1.0;
		
		/* If only one social network is taken, then apply a penalty of 0.25 */
		boolean enablePenalty = influenceList.size() <= 1; 
		// This counts list entries, not distinct networks. Two entries of one type skip the
		// penalty. A lone score of 80 returns (1 - 0.25) * 80 = 60.
		if(enablePenalty)
			penalty = 0.25;

		logger.debug("penalty will be : " + penalty);
		
		for(Object eachInflu : influenceList) {
			
			if (eachInflu instanceof FacebookInfluenceEntity) {
				
				final int facebookIndex = networkOrder.get(SocialNetworks.Facebook.name());
				
				final Double facebookScore = ((FacebookInfluenceEntity) eachInflu).getDnaInfluence();
				
				// A later entry of the same type overwrites an earlier one.
				scoreArray[facebookIndex] = facebookScore;
			}
			else if (eachInflu instanceof  VkontakteInfluenceEntity) {
	
				final int vkontakteIndex = networkOrder.get(SocialNetworks.Vkontakte.name());
				
				final Double vkontakteScore = ((VkontakteInfluenceEntity) eachInflu).getDnaInfluence();
				
				scoreArray[vkontakteIndex] = vkontakteScore;
			}
		}
		
	
		// Vk 60 and Fb 50 give 60 + ((100 - 60) / 100) * 50 = 80. Each later score fills only the
		// share of RANGE still left, so inputs within 0..100 keep the total within 100.
		for ( int i = 0; i < scoreArray.length; i++) {
			
			/* assign first index value */
			if ( i == 0)
				finalScore += scoreArray[i];
			else
				finalScore += (( RANGE - finalScore) / RANGE) * scoreArray[i];
		}
		
		
		/* penalty multiplication should be done at the end  */
		if(penalty == 1.0)
			return finalScore;
		else
			return (1 - penalty) * finalScore;
	}
}
