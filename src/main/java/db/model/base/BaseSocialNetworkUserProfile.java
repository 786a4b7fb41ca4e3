/*
 * Holds one account's profile fields as strings and converts them into DynamoDB attribute maps
 * keyed by the string attribute "ID". keyMap and getKey both build that same one-entry key, and
 * toAttributeMap adds every profile field that has a value.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

public class BaseSocialNetworkUserProfile {

    public static final String NAME_ATTR_NAME = "NAME";
    public static final String GENDER_ATTR_NAME = "GENDER";
    public static final String LOCALE_ATTR_NAME = "LOCALE";
    public static final String EMAIL_ATTR_NAME = "EMAIL";
    public static final String PICTURE_ATTR_NAME = "PICTURE";
    public static final String DNA_ACCOUNT_ID_ATTR_NAME = "DNA_ID";
    public static final String BIRTHDAY_DATE_ATTR_NAME = "BDATE";
    public static final String RELATION_ATTR_NAME = "RELATION";

    private String accountId;
    private String name;
    private String gender;
    private String locale;
    private String email;
    private String pictureUrl;
    /**
     * Written under the DNA_ID attribute, separate from accountId, which is the item key.
     */
    private String dnaId;
    private String birthdayDate;
    private String relation;

    public BaseSocialNetworkUserProfile(String accountId, String name, String gender, String locale, String email,
                                    String pictureUrl, String dnaId, String birthdayDate, String relation) {
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.dnaId = dnaId;
        this.birthdayDate = birthdayDate;
        this.relation = relation;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getBirthdayDate() {
        return birthdayDate;
    }

    public String getRelation() {
        return relation;
    }

    /**
     * Returns the same single ID entry as getKey below; either can be used to locate the item.
     */
    public Map<String, AttributeValue> keyMap() {
        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(accountId));
        return keyMap;
    }

    /**
     * ID is always written; every other field is added only when it is neither null nor empty, so
     * a name of "" leaves no NAME attribute in the map.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();
        map.put("ID", new AttributeValue().withS(accountId));
        if(name!=null && !name.isEmpty())
            map.put(NAME_ATTR_NAME, new AttributeValue().withS(name));
        if(gender!=null && !gender.isEmpty())
            map.put(GENDER_ATTR_NAME, new AttributeValue().withS(gender));
        if(locale!=null && !locale.isEmpty())
            map.put(LOCALE_ATTR_NAME, new AttributeValue().withS(locale));
        if(email!=null && !email.isEmpty())
            map.put(EMAIL_ATTR_NAME, new AttributeValue().withS(email));
        if(pictureUrl!=null && !pictureUrl.isEmpty())
            map.put(PICTURE_ATTR_NAME, new AttributeValue().withS(pictureUrl));
        if(dnaId!=null && !dnaId.isEmpty())
            map.put(DNA_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(dnaId));
        if(birthdayDate!=null && !birthdayDate.isEmpty())
            map.put(BIRTHDAY_DATE_ATTR_NAME, new AttributeValue().withS(birthdayDate));
        if(relation!=null && !relation.isEmpty())
            map.put(RELATION_ATTR_NAME, new AttributeValue().withS(relation));
        return map;
    }

    /**
     * Builds a new key map on each call, identical in content to keyMap.
     */
    public Map<String, AttributeValue> getKey() {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(accountId));
        return key;
    }
}
