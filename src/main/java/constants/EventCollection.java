package constants;

/**
 * Codes of the events saved in the event queue of a DNA account.
 */
public enum EventCollection {

    /**
     * Each constant is one code of an event kept in a DNA account's queue.
     */
    WELCOME,
    NEW_RANK_PLUS,
    NEW_RANK_MINUS,
    CONNECT_SOCIAL_NETWORK,
    DISCONNECT_SOCIAL_NETWORK,
    SOCIAL_NETWORK_NOT_ACTIVE,
    INCREASE_OWN_SCORE,
    DECREASE_OWN_SCORE,
    FRIEND_HAS_JOINED
}
