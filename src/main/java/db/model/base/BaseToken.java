/*
 * Holds one account's access token with its expiry, refresh and last-update times, and converts it
 * to DynamoDB attribute maps keyed by the string attribute "ID" set to the account id. There are
 * no setters, so every field is fixed by the constructor. keyMap and getKey build the same
 * one-entry key, while toAttributeMap builds the full item and stores each time as its
 * LocalDateTime string form.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class BaseToken {

    /**
     * Attribute names used by toAttributeMap; the key attribute "ID" is written inline rather than
     * through a constant.
     */
    public static final String ACCESS_TOKEN_ATTR_NAME = "ACCESS_TOKEN";
    public static final String TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME = "EXPIRE_TIME";
    public static final String REFRESH_DATE_ATTR_NAME = "REFRESH_DATE";
    public static final String TIME_WHEN_TOKEN_WAS_UPDATED = "WAS_UPDATED_AT";

    private String accountId;
    private String accessToken;
    private LocalDateTime timeWhenTokenWillBeExpired;
    private LocalDateTime refreshDateTime;
    private LocalDateTime timeWhenTokenWasUpdated;

    public BaseToken(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired, LocalDateTime refreshDateTime, LocalDateTime timeWhenTokenWasUpdated) {
        this.accountId = accountId;
        this.accessToken = accessToken;
        this.timeWhenTokenWillBeExpired = timeWhenTokenWillBeExpired;
        this.refreshDateTime = refreshDateTime;
        this.timeWhenTokenWasUpdated = timeWhenTokenWasUpdated;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public LocalDateTime getTimeWhenTokenWillBeExpired() {
        return timeWhenTokenWillBeExpired;
    }

    public LocalDateTime getRefreshDateTime() {
        return refreshDateTime;
    }

    public LocalDateTime getTimeWhenTokenWasUpdated() {
        return timeWhenTokenWasUpdated;
    }

    /**
     * Each call returns a new map, so callers may change it freely; its content is identical to
     * getKey's.
     */
    public Map<String, AttributeValue> keyMap() {
        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(accountId));
        return keyMap;
    }

    /**
     * "ID" is always written. The token is skipped when null or empty, and each time is skipped
     * when null, so a token with only an account id yields a one-entry item. Times are stored as
     * Joda's LocalDateTime.toString text in ISO-8601 form.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();
        map.put("ID", new AttributeValue().withS(accountId));
        if (accessToken != null && !accessToken.isEmpty()) {
            map.put(ACCESS_TOKEN_ATTR_NAME, new AttributeValue().withS(accessToken));
        }
        if (timeWhenTokenWillBeExpired != null) {
            map.put(TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME, new AttributeValue().withS(timeWhenTokenWillBeExpired.toString()));
        }
        if (refreshDateTime != null) {
            map.put(REFRESH_DATE_ATTR_NAME, new AttributeValue().withS(refreshDateTime.toString()));
        }
        if (timeWhenTokenWasUpdated != null) {
            map.put(TIME_WHEN_TOKEN_WAS_UPDATED, new AttributeValue().withS(timeWhenTokenWasUpdated.toString()));
        }
        return map;

    }

    public Map<String, AttributeValue> getKey() {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(accountId));
        return key;
    }
}
