/*
 * Turns the difference between a user's stored profile and its updated state into timeline events,
 * then saves them in one batch. Both public overloads run the same checks in the same order: a
 * first-time profile, then social network link changes, then score and rank changes, then joined
 * friends. They differ only in how friends are chosen. Each event takes its own index from
 * CounterEntity.next, called with one counter name and the account id just before the event is
 * built, and StandartEventEntity.saveList receives the whole list once at the end. The private
 * helper keeps only the new friends whose ids were absent from the old list.
 */
package util;

import com.google.common.collect.Lists;

import constants.EventCollection;
import constants.RankCollections;
import constants.SocialNetworks;

import db.model.CounterEntity;
import db.model.DnaFriendsEntity;
import db.model.DnaUserProfileEntity;
import db.model.StandartEventEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventQueueBuilder {

	private static final Logger logger = LoggerFactory.getLogger(EventQueueBuilder.class);

	/**
	 * Builds and saves a list of events based on difference between old and
	 * actual profile state.<br>
	 * NOTE : can pass both - vk and fb friends (or null, if no friends exist),
	 * friend events are built only for those friends of the new friend list
	 * that don't exist in the old friend list
	 * 
	 * @param oldProfile
	 *            old profile state (or null if it doesn't exist yet)
	 * @param oldFriendList
	 *            old friend list (or null)
	 * @param newProfile
	 *            new profile state (saved in db)
	 * @param newFriendList
	 *            new friend list (or null)
	 */
	public static void buildAndSaveEventQueue(DnaUserProfileEntity oldProfile, List<DnaFriendsEntity> oldFriendList,
			DnaUserProfileEntity newProfile, List<DnaFriendsEntity> newFriendList, Token token) {

		// Events collect here in the order the checks below run. No event is saved until the
		// single saveList call at the end, so an exception on the way, such as from a null
		// newProfile or null scores, saves none of them.
		List<StandartEventEntity> result = new ArrayList<StandartEventEntity>();

		String dnaId = newProfile.getAccountId();
		// Reassigned before every event, so each event gets the value of its own
		// CounterEntity.next call.
		Long eventIndex = null;

		// A null old profile means the account is new. It gets a WELCOME event and a rank event
		// instead of any of the diff checks below.
		if (oldProfile == null) {

			logger.info("buildAndSaveEventQueue : add WELCOME");

			eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
			// The WELCOME payload is the starting score as a string, and the event is stamped with
			// the account creation time rather than the current time.
			StandartEventEntity welcome = new StandartEventEntity(dnaId, eventIndex,
					newProfile.getTimeWhenAccountWasCreated(), EventCollection.WELCOME.name(), newProfile.getScores()
							.toString());
			result.add(welcome);

			// The starting rank is always reported as NEW_RANK_PLUS, whatever rank the starting
			// score maps to.
			RankCollections rank = RankCollections.getRankByScore(newProfile.getScores().longValue());

			logger.info("buildAndSaveEventQueue : add NEW_RANK_PLUS");

			eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
			// Stamped one millisecond after the WELCOME event, so the two never share a timestamp
			// and the rank event sorts after the welcome by time.
			StandartEventEntity rankPlus = new StandartEventEntity(dnaId, eventIndex, newProfile
					.getTimeWhenAccountWasCreated().plusMillis(1), EventCollection.NEW_RANK_PLUS.name(), rank.name());
			result.add(rankPlus);

		} else {
			// Connect and disconnect exclude each other, and only a change from null to an id, or
			// from an id to null, produces one. An id replaced by another id, or null in both
			// states, produces neither.
			if (oldProfile.getVkAccountId() == null && newProfile.getVkAccountId() != null) {

				logger.info("buildAndSaveEventQueue : add CONNECT_SOCIAL_NETWORK : Vkontakte");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				// A connect event uses the time the network was attached, while the disconnect and
				// inactive events below use the current time.
				StandartEventEntity connectVk = new StandartEventEntity(dnaId, eventIndex,
						newProfile.getTimeWhenVkWasAttached(), EventCollection.CONNECT_SOCIAL_NETWORK.name(),
						SocialNetworks.Vkontakte.name());
				result.add(connectVk);
			} else if (oldProfile.getVkAccountId() != null && newProfile.getVkAccountId() == null) {

				logger.info("buildAndSaveEventQueue : add DISCONNECT_SOCIAL_NETWORK : Vkontakte");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity removeVk = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.DISCONNECT_SOCIAL_NETWORK.name(), SocialNetworks.Vkontakte.name());
				result.add(removeVk);
			}
			// Fires only when the account id is present in both states and the active flag went
			// from true to false. Turning active again, or losing the id at the same time, adds no
			// inactive event.
			if (oldProfile.getVkAccountId() != null && oldProfile.isVkActive() && newProfile.getVkAccountId() != null
					&& !newProfile.isVkActive()) {

				logger.info("buildAndSaveEventQueue : add SOCIAL_NETWORK_NOT_ACTIVE : Vkontakte");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity vkNotActive = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.SOCIAL_NETWORK_NOT_ACTIVE.name(), SocialNetworks.Vkontakte.name());
				result.add(vkNotActive);
			}

			// The same connect and disconnect rules as for Vkontakte, applied to the Facebook id
			// and its attach time.
			if (oldProfile.getFbAccountId() == null && newProfile.getFbAccountId() != null) {

				logger.info("buildAndSaveEventQueue : add CONNECT_SOCIAL_NETWORK : Facebook");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity connectFb = new StandartEventEntity(dnaId, eventIndex,
						newProfile.getTimeWhenFbWasAttached(), EventCollection.CONNECT_SOCIAL_NETWORK.name(),
						SocialNetworks.Facebook.name());
				result.add(connectFb);
			} else if (oldProfile.getFbAccountId() != null && newProfile.getFbAccountId() == null) {

				logger.info("buildAndSaveEventQueue : add DISCONNECT_SOCIAL_NETWORK : Facebook");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity removeFb = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.DISCONNECT_SOCIAL_NETWORK.name(), SocialNetworks.Facebook.name());
				result.add(removeFb);
			}
			if (oldProfile.getFbAccountId() != null && oldProfile.isFbActive() && newProfile.getFbAccountId() != null
					&& !newProfile.isFbActive()) {

				logger.info("buildAndSaveEventQueue : add SOCIAL_NETWORK_NOT_ACTIVE : Facebook");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity fbNotActive = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.SOCIAL_NETWORK_NOT_ACTIVE.name(), SocialNetworks.Facebook.name());
				result.add(fbNotActive);
			}

			Long oldScores = oldProfile.getScores();
			Long newScores = newProfile.getScores();

			// delta is the absolute score change, computed from the int values. For example, old
			// 120 and new 95 give 95 - 120 = -25, which is flipped to 25, and the event payload is
			// "25".
			int delta = newScores.intValue() - oldScores.intValue();
			if (delta < 0) {
				delta = -1 * delta;
			}

			// Both scores are mapped to ranks so that a rank event is added only when the score
			// moves into a different rank.
			RankCollections oldRank = RankCollections.getRankByScore(oldScores.longValue());
			RankCollections newRank = RankCollections.getRankByScore(newScores.longValue());

			// Equal scores give delta 0 and add neither a score event nor a rank event. The sign
			// of the change picks INCREASE_OWN_SCORE with NEW_RANK_PLUS, or DECREASE_OWN_SCORE
			// with NEW_RANK_MINUS.
			if ((delta != 0) && newScores > oldScores) {

				logger.info("buildAndSaveEventQueue : add INCREASE_OWN_SCORE");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity increaseScore = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.INCREASE_OWN_SCORE.name(), Integer.toString(delta));
				result.add(increaseScore);

				// The rank event carries the new rank name and always follows the score event,
				// whose index was drawn first.
				if (newRank != oldRank) {

					logger.info("buildAndSaveEventQueue : add NEW_RANK_PLUS");

					eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
					StandartEventEntity rankPlus = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
							EventCollection.NEW_RANK_PLUS.name(), newRank.name());
					result.add(rankPlus);
				}
			} else if ((delta != 0) && newScores < oldScores) {

				logger.info("buildAndSaveEventQueue : add DECREASE_OWN_SCORE");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity decreaseScore = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.DECREASE_OWN_SCORE.name(), Integer.toString(delta));
				result.add(decreaseScore);

				if (newRank != oldRank) {

					logger.info("buildAndSaveEventQueue : add NEW_RANK_MINUS");

					eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
					// The minus event also names the new rank, not the rank that was left.
					StandartEventEntity rankMinus = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
							EventCollection.NEW_RANK_MINUS.name(), newRank.name());
					result.add(rankMinus);
				}
			}
		}

		// Runs for both new and existing profiles. Only friends whose id is absent from the old
		// list become FRIEND_HAS_JOINED events.
		List<DnaFriendsEntity> dnaFriendList = findNewFriends(oldFriendList, newFriendList);

		logger.info("buildAndSaveEventQueue : add FRIEND_HAS_JOINED : count :" + dnaFriendList.size());

		for (DnaFriendsEntity eachFriend : dnaFriendList) {
			eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
			// Each friend event is stamped with the friend's account creation time, not the
			// current time, and carries the friend's name as payload.
			StandartEventEntity friendHasJoined = new StandartEventEntity(dnaId, eventIndex,
					eachFriend.getTimeWhenDnaAccountWasCreated(), EventCollection.FRIEND_HAS_JOINED.name(),
					eachFriend.getName());
			result.add(friendHasJoined);
		}

		logger.info("buildAndSaveEventQueue : now save event list");

		// Called once with the whole list, even when no check added an event and the list is
		// empty.
		StandartEventEntity.saveList(result, token);
	}

	/**
	 * Builds and saves a list of events based on difference between old and
	 * actual profile state.<br>
	 * NOTE : can pass both - vk and fb friends (or null, if no friends exist)
	 * 
	 * @param oldProfile
	 *            old profile state (or null if it doesn't exist yet)
	 * @param newProfile
	 *            new profile state (saved in db)
	 * @param newFriendList
	 *            new friend list read-only, is given by value
	 */
	public static void buildAndSaveEventQueue(DnaUserProfileEntity oldProfile, DnaUserProfileEntity newProfile,
			List<DnaFriendsEntity> newFriendList, Token token) {

		// Unlike the overload above, this one compares no old friend list, so every entry in
		// newFriendList is reported as joined. All profile checks below match the overload above
		// step for step.
		List<StandartEventEntity> result = new ArrayList<StandartEventEntity>();

		String dnaId = newProfile.getAccountId();
		Long eventIndex = null;

		if (oldProfile == null) {

			logger.info("buildAndSaveEventQueue : add WELCOME");

			eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
			StandartEventEntity welcome = new StandartEventEntity(dnaId, eventIndex,
					newProfile.getTimeWhenAccountWasCreated(), EventCollection.WELCOME.name(), newProfile.getScores()
							.toString());
			result.add(welcome);

			RankCollections rank = RankCollections.getRankByScore(newProfile.getScores().longValue());

			logger.info("buildAndSaveEventQueue : add NEW_RANK_PLUS");

			eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
			// The same one-millisecond offset as above keeps the rank event after WELCOME.
			StandartEventEntity rankPlus = new StandartEventEntity(dnaId, eventIndex, newProfile
					.getTimeWhenAccountWasCreated().plusMillis(1), EventCollection.NEW_RANK_PLUS.name(), rank.name());
			result.add(rankPlus);

		} else {

			if (oldProfile.getVkAccountId() == null && newProfile.getVkAccountId() != null) {

				logger.info("buildAndSaveEventQueue : add CONNECT_SOCIAL_NETWORK : Vkontakte");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity connectVk = new StandartEventEntity(dnaId, eventIndex,
						newProfile.getTimeWhenVkWasAttached(), EventCollection.CONNECT_SOCIAL_NETWORK.name(),
						SocialNetworks.Vkontakte.name());
				result.add(connectVk);
			} else if (oldProfile.getVkAccountId() != null && newProfile.getVkAccountId() == null) {

				logger.info("buildAndSaveEventQueue : add DISCONNECT_SOCIAL_NETWORK : Vkontakte");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity removeVk = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.DISCONNECT_SOCIAL_NETWORK.name(), SocialNetworks.Vkontakte.name());
				result.add(removeVk);
			}
			if (oldProfile.getVkAccountId() != null && oldProfile.isVkActive() && newProfile.getVkAccountId() != null
					&& !newProfile.isVkActive()) {

				logger.info("buildAndSaveEventQueue : add SOCIAL_NETWORK_NOT_ACTIVE : Vkontakte");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity vkNotActive = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.SOCIAL_NETWORK_NOT_ACTIVE.name(), SocialNetworks.Vkontakte.name());
				result.add(vkNotActive);
			}

			if (oldProfile.getFbAccountId() == null && newProfile.getFbAccountId() != null) {

				logger.info("buildAndSaveEventQueue : add CONNECT_SOCIAL_NETWORK : Facebook");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity connectFb = new StandartEventEntity(dnaId, eventIndex,
						newProfile.getTimeWhenFbWasAttached(), EventCollection.CONNECT_SOCIAL_NETWORK.name(),
						SocialNetworks.Facebook.name());
				result.add(connectFb);
			} else if (oldProfile.getFbAccountId() != null && newProfile.getFbAccountId() == null) {

				logger.info("buildAndSaveEventQueue : add DISCONNECT_SOCIAL_NETWORK : Facebook");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity removeFb = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.DISCONNECT_SOCIAL_NETWORK.name(), SocialNetworks.Facebook.name());
				result.add(removeFb);
			}
			if (oldProfile.getFbAccountId() != null && oldProfile.isFbActive() && newProfile.getFbAccountId() != null
					&& !newProfile.isFbActive()) {

				logger.info("buildAndSaveEventQueue : add SOCIAL_NETWORK_NOT_ACTIVE : Facebook");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity fbNotActive = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.SOCIAL_NETWORK_NOT_ACTIVE.name(), SocialNetworks.Facebook.name());
				result.add(fbNotActive);
			}

			Long oldScores = oldProfile.getScores();
			Long newScores = newProfile.getScores();

			// The same absolute-difference rule as above applies. For example, old 40 and new 70
			// give delta 30 and an INCREASE_OWN_SCORE payload of "30".
			int delta = newScores.intValue() - oldScores.intValue();
			if (delta < 0) {
				delta = -1 * delta;
			}

			RankCollections oldRank = RankCollections.getRankByScore(oldScores.longValue());
			RankCollections newRank = RankCollections.getRankByScore(newScores.longValue());

			if ((delta != 0) && newScores > oldScores) {

				logger.info("buildAndSaveEventQueue : add INCREASE_OWN_SCORE");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity increaseScore = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.INCREASE_OWN_SCORE.name(), Integer.toString(delta));
				result.add(increaseScore);

				if (newRank != oldRank) {

					logger.info("buildAndSaveEventQueue : add NEW_RANK_PLUS");

					eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
					StandartEventEntity rankPlus = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
							EventCollection.NEW_RANK_PLUS.name(), newRank.name());
					result.add(rankPlus);
				}
			} else if ((delta != 0) && newScores < oldScores) {

				logger.info("buildAndSaveEventQueue : add DECREASE_OWN_SCORE");

				eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
				StandartEventEntity decreaseScore = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
						EventCollection.DECREASE_OWN_SCORE.name(), Integer.toString(delta));
				result.add(decreaseScore);

				if (newRank != oldRank) {

					logger.info("buildAndSaveEventQueue : add NEW_RANK_MINUS");

					eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
					StandartEventEntity rankMinus = new StandartEventEntity(dnaId, eventIndex, LocalDateTime.now(),
							EventCollection.NEW_RANK_MINUS.name(), newRank.name());
					result.add(rankMinus);
				}
			}
		}

		// The copy turns a null list into an empty one so the loop adds nothing, and the loop
		// reads the copy rather than the caller's list.
		List<DnaFriendsEntity> finalNewFriendList = new ArrayList<DnaFriendsEntity>();
		if (newFriendList != null) {
			finalNewFriendList.addAll(newFriendList);
		}

		logger.info("buildAndSaveEventQueue : add FRIEND_HAS_JOINED : count :" + finalNewFriendList.size());

		// Friends are reported in the order of the passed list, with no check for duplicate ids,
		// so a repeated entry yields a repeated event.
		for (DnaFriendsEntity eachFriend : finalNewFriendList) {
			eventIndex = CounterEntity.next(EVENT_COUNTER_NAME, dnaId, token);
			StandartEventEntity friendHasJoined = new StandartEventEntity(dnaId, eventIndex,
					eachFriend.getTimeWhenDnaAccountWasCreated(), EventCollection.FRIEND_HAS_JOINED.name(),
					eachFriend.getName());
			result.add(friendHasJoined);
		}

		logger.info("buildAndSaveEventQueue : now save event list");

		// One batch save for all events built above, including when the list is empty.
		StandartEventEntity.saveList(result, token);
	}

	/**
	 * Name of the counter from which each event index in both overloads is drawn, passed to
	 * CounterEntity.next together with the account id.
	 */
	public static final String EVENT_COUNTER_NAME = "events";

	/**
	 * Returns, in their original order, the entries of newFriendList whose friend id does not
	 * appear in oldFriendList, always as a fresh list separate from both arguments.
	 */
	private static List<DnaFriendsEntity> findNewFriends(List<DnaFriendsEntity> oldFriendList,
			List<DnaFriendsEntity> newFriendList) {

		// no new friends
		if (newFriendList == null || newFriendList.isEmpty()) {
			// A null list and an empty new list both mean no friend events.
			return new ArrayList<DnaFriendsEntity>();
		}

		// all are new friends
		if (oldFriendList == null || oldFriendList.isEmpty()) {
			// With no old list, every new friend counts as new, and the copy keeps the returned
			// list separate from the caller's list.
			return Lists.newArrayList(newFriendList);
		}

		// Old ids go into a hash set so each new friend is checked without scanning the old list.
		// Only ids are compared, so a friend whose name or other fields changed is not treated as
		// new.
		Set<String> oldFriendIds = new HashSet<String>();
		for (DnaFriendsEntity eachFriend : oldFriendList) {
			oldFriendIds.add(eachFriend.getFriendId());
		}

		List<DnaFriendsEntity> result = new ArrayList<DnaFriendsEntity>();
		// Example: old ids {a, b} and new entries b, c, d give c and d. Two new entries with the
		// same unseen id are both kept.
		for (DnaFriendsEntity eachFriend : newFriendList) {
			if (!oldFriendIds.contains(eachFriend.getFriendId())) {
				result.add(eachFriend);
			}
		}

		return result;
	}

}
