/*
 * Maps one account profile between a Java object and a DynamoDB item, and offers static operations
 * that create, read, update, scan and delete those items. Each data operation finds its table by
 * passing this class to Dynamo.getFinalTableName, builds a key map under the literal "ID"
 * attribute, hands the work to DynamoCommon, and turns any item map that comes back into an entity
 * through fromAttributeMap. The public attribute-name constants are shared by toAttributeMap,
 * fromAttributeMap, the partial-update methods and the scan projection, so a renamed attribute has
 * to change in all of them at once. Instances are built only through the single constructor, which
 * copies the level-1 ids into an immutable set.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.annotation.DynamoEntity;
import db.constants.DynamoConstants;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The table name given here goes with the class object that every static method below passes to
 * Dynamo.getFinalTableName.
 */
@DynamoEntity(tableName = "dna.account")
public class DnaUserProfileEntity {


    public static final String AMOUNT_OF_ALL_DNA_ACCOUNTS_COUNTER_NAME = "created-dna-accounts";

    private static final Logger logger = LoggerFactory.getLogger(DnaUserProfileEntity.class);


    /**
     * Item attribute names. The partition key is written as the literal "ID" in every method
     * rather than through a constant here.
     */
    public static final String NAME_ATTR_NAME = "NAME";
    public static final String GENDER_ATTR_NAME = "GENDER";
    public static final String LOCALE_ATTR_NAME = "LOCALE";
    public static final String EMAIL_ATTR_NAME = "EMAIL";
    public static final String PICTURE_ATTR_NAME = "PICTURE";

    /**
     * The only attribute stored with DynamoDB's number type (N). Every other scalar, including
     * booleans and timestamps, is stored as a string (S).
     */
    public static final String SCORES_ATTR_NAME = "SCORES";

    public static final String FB_ACCOUNT_ID_ATTR_NAME = "FB_ID";
    /**
     * Holds LocalDateTime.toString() output, which fromAttributeMap reads back with
     * LocalDateTime.parse.
     */
    public static final String TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME = "FB_ATTACHED";
    /**
     * Holds the text "true" or "false". It is read back with Boolean.valueOf, which gives true
     * only for "true" in any letter case.
     */
    public static final String FB_ACTIVE_ATTR_NAME = "IS_FB_ACTIVE";

    public static final String VK_ACCOUNT_ID_ATTR_NAME = "VK_ID";
    public static final String TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME = "VK_ATTACHED";
    public static final String VK_ACTIVE_ATTR_NAME = "IS_VK_ACTIVE";

    public static final String TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME = "CREATED_AT";

    /**
     * Stored as a DynamoDB string set (SS), so it can be extended or shrunk element by element
     * with ADD and DELETE updates.
     */
    public static final String LEVEL1_IDS_ATTR_NAME = "LEVEL1_IDS";
    /**
     * Holds the enum constant's name(), which is parsed back with SocialNetworks.valueOf.
     */
    public static final String MAIN_SOCIAL_NETWORK_NAME = "MAIN_NETWORK";


    private String accountId;
    private String name;
    private String gender;
    private String locale;
    private String email;
    private String pictureUrl;

    /**
     * Null means the item has no SCORES attribute. It is not the same as zero.
     */
    private Long scores;

    private String fbAccountId;
    private LocalDateTime timeWhenFbWasAttached;
    /**
     * Null when the item has no IS_FB_ACTIVE attribute. isFbActive reports that case as false.
     */
    private Boolean fbActive;

    private String vkAccountId;
    private LocalDateTime timeWhenVkWasAttached;
    private Boolean vkActive;

    private LocalDateTime timeWhenAccountWasCreated;

    /**
     * Never null after construction, because ImmutableSet.copyOf rejects a null collection or null
     * elements. An empty set means no level-1 ids.
     */
    private ImmutableSet<String> level1ids;

    private SocialNetworks mainSocialNetwork;




    /**
     * Stores every argument as given without checks. level1ids is the one argument that must be
     * non-null and free of null elements, because ImmutableSet.copyOf throws otherwise.
     */
    public DnaUserProfileEntity(String accountId, String name, String gender, String locale, String email, String pictureUrl,
                                Long scores,
                                String fbAccountId,
                                LocalDateTime timeWhenFbWasAttached,
                                Boolean fbActive,
                                String vkAccountId,
                                LocalDateTime timeWhenVkWasAttached,
                                Boolean vkActive,
                                LocalDateTime timeWhenAccountWasCreated,
                                Set<String> level1ids,
                                SocialNetworks mainNetwork) {

        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;

        this.scores = scores;

        this.fbAccountId = fbAccountId;
        this.timeWhenFbWasAttached = timeWhenFbWasAttached;
        this.fbActive = fbActive;

        this.vkAccountId = vkAccountId;
        this.timeWhenVkWasAttached = timeWhenVkWasAttached;
        this.vkActive = vkActive;

        this.timeWhenAccountWasCreated = timeWhenAccountWasCreated;

        // Copying detaches the entity from the caller's set, so later changes to that set do not
        // reach this object.
        this.level1ids = ImmutableSet.copyOf(level1ids);

        this.mainSocialNetwork = mainNetwork;
    }

    /**
     * Field-by-field copy through the constructor. Strings, Joda LocalDateTime values and the
     * ImmutableSet are all immutable, so sharing them leaves the copy independent of the source.
     */
    public static DnaUserProfileEntity createCopy(DnaUserProfileEntity dnaUserProfileEntity) {

        return new DnaUserProfileEntity(dnaUserProfileEntity.accountId, dnaUserProfileEntity.name, dnaUserProfileEntity.gender, dnaUserProfileEntity.locale,
                dnaUserProfileEntity.email, dnaUserProfileEntity.pictureUrl, dnaUserProfileEntity.scores, dnaUserProfileEntity.fbAccountId,
                dnaUserProfileEntity.timeWhenFbWasAttached, dnaUserProfileEntity.fbActive,
                dnaUserProfileEntity.vkAccountId, dnaUserProfileEntity.timeWhenVkWasAttached,
                dnaUserProfileEntity.vkActive, dnaUserProfileEntity.timeWhenAccountWasCreated, dnaUserProfileEntity.level1ids, dnaUserProfileEntity.mainSocialNetwork);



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


    public Long getScores() { return scores; }


    public String getFbAccountId() {
        return fbAccountId;
    }

    public String getVkAccountId() {
        return vkAccountId;
    }

    /**
     * The returned set is the immutable field itself, so a caller who tries to modify it gets an
     * UnsupportedOperationException instead of changing the entity.
     */
    public Set<String> getLevel1ids() {
        return level1ids;
    }


    public LocalDateTime getTimeWhenFbWasAttached() {
        return timeWhenFbWasAttached;
    }

    public LocalDateTime getTimeWhenVkWasAttached() {
        return timeWhenVkWasAttached;
    }

    /**
     * Reports a missing flag as FALSE, so callers can unbox the result without a null check.
     */
    public Boolean isFbActive() {
        if (this.fbActive == null) {
            return Boolean.FALSE;
        }
        return fbActive;
    }

    public Boolean isVkActive() {

        if (this.vkActive == null) {
            return Boolean.FALSE;
        }
        return vkActive;
    }

    public LocalDateTime getTimeWhenAccountWasCreated() {
        return timeWhenAccountWasCreated;
    }


    public SocialNetworks getMainSocialNetwork() {
        return this.mainSocialNetwork;
    }


    /**
     * Returns the enum names of the networks that have a linked id and a true flag. For example,
     * fbAccountId "a" with fbActive true and no vkAccountId gives {"Facebook"}. This method reads
     * the fbActive and vkActive fields directly rather than through isFbActive and isVkActive, so
     * it relies on each flag being set whenever the matching id is set.
     */
    public Set<String> getActiveNetworks() {

        logger.info("getActiveNetworks");

        Set<String> activeNetworks = new HashSet<>();

        if (this.fbAccountId != null  ) {
            if (this.fbActive) {
                activeNetworks.add(SocialNetworks.Facebook.name());
            }
        }

        if (this.vkAccountId != null ) {
            if (this.vkActive) {
                activeNetworks.add(SocialNetworks.Vkontakte.name());
            }
        }

        return activeNetworks;
    }


    /**
     * The counterpart of getActiveNetworks: a network with a linked id and a false flag is listed
     * here. A network with no linked id appears in neither set.
     */
    public Set<String> getInactiveNetworks() {

        logger.info("getInactiveNetworks");

        Set<String> inActiveNetworks = new HashSet<>();

        if (this.fbAccountId != null  ) {
            if (!this.fbActive) {
                inActiveNetworks.add(SocialNetworks.Facebook.name());
            }
        }

        if (this.vkAccountId != null ) {
            if (!this.vkActive) {
                inActiveNetworks.add(SocialNetworks.Vkontakte.name());
            }
        }

        return inActiveNetworks;
    }




    /**
     * Builds the item for a full put. Null or empty strings, a null scores value, a null creation
     * time, an empty level-1 set and a null main network are left out, so the item carries no
     * attribute for them at all. "ID" is always written.
     */
    public Map<String, AttributeValue> toAttributeMap() {


        Map<String, AttributeValue> map = new HashMap<>();


        map.put("ID", new AttributeValue().withS(accountId));

        if (name != null && !name.isEmpty()) {
            map.put(NAME_ATTR_NAME, new AttributeValue().withS(name));
        }
        if (gender != null && !gender.isEmpty()) {
            map.put(GENDER_ATTR_NAME, new AttributeValue().withS(gender));
        }
        if (locale != null && !locale.isEmpty()) {
            map.put(LOCALE_ATTR_NAME, new AttributeValue().withS(locale));
        }
        if (email != null && !email.isEmpty()) {
            map.put(EMAIL_ATTR_NAME, new AttributeValue().withS(email));
        }
        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            map.put(PICTURE_ATTR_NAME, new AttributeValue().withS(pictureUrl));
        }

        // Written as a number attribute using its decimal text. For example, scores 42 is stored
        // as N "42".
        if (scores != null) {
            map.put(SCORES_ATTR_NAME, new AttributeValue().withN(scores.toString()));
        }

        // Once a Facebook id is present, the id, its attach time and its flag are written as one
        // group. Each attach* method writes the same three attributes together, so items built
        // either way have the same shape.
        if (fbAccountId != null && !fbAccountId.isEmpty()) {
            map.put(FB_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(fbAccountId));
            map.put(TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME, new AttributeValue().withS(timeWhenFbWasAttached.toString()));
            map.put(FB_ACTIVE_ATTR_NAME, new AttributeValue().withS(fbActive.toString()));
        }

        if (vkAccountId != null && !vkAccountId.isEmpty()) {
            map.put(VK_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(vkAccountId));
            map.put(TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME, new AttributeValue().withS(timeWhenVkWasAttached.toString()));
            map.put(VK_ACTIVE_ATTR_NAME, new AttributeValue().withS(vkActive.toString()));
        }

        if (timeWhenAccountWasCreated != null) {
            map.put(TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME, new AttributeValue().withS(timeWhenAccountWasCreated.toString()));
        }

        // An empty set is skipped because DynamoDB string sets cannot be empty.
        if (level1ids != null && !level1ids.isEmpty()) {
            map.put(LEVEL1_IDS_ATTR_NAME, new AttributeValue().withSS(level1ids));
        }

        if (mainSocialNetwork != null) {
            map.put(MAIN_SOCIAL_NETWORK_NAME, new AttributeValue().withS(mainSocialNetwork.name()));
        }

        return map;
    }


    /**
     * Rebuilds an entity from an item map. Only "ID" is required: a missing "ID" ends in a
     * NullPointerException. Every other attribute becomes null when absent, except the level-1
     * ids, which become an empty set. Because toAttributeMap leaves out empty strings, an entity
     * whose name is "" comes back from a round trip with name null.
     */
    public static DnaUserProfileEntity fromAttributeMap(Map<String, AttributeValue> map) {


        String accountId = map.get("ID").getS();
        String name = map.get(NAME_ATTR_NAME) != null ? map.get(NAME_ATTR_NAME).getS() : null;

        String gender = map.get(GENDER_ATTR_NAME) != null ? map.get(GENDER_ATTR_NAME).getS() : null;

        String locale = map.get(LOCALE_ATTR_NAME) != null ? map.get(LOCALE_ATTR_NAME).getS() : null;

        String email = map.get(EMAIL_ATTR_NAME) != null ? map.get(EMAIL_ATTR_NAME).getS() : null;


        String picture = map.get(PICTURE_ATTR_NAME) != null ? map.get(PICTURE_ATTR_NAME).getS() : null;
        // Long.valueOf throws NumberFormatException if the stored number has a fraction or does
        // not fit in a long.
        Long scores = map.get(SCORES_ATTR_NAME) != null ? Long.valueOf(map.get(SCORES_ATTR_NAME).getN()) : null;

        String fbAccountId = map.get(FB_ACCOUNT_ID_ATTR_NAME) != null ? map.get(FB_ACCOUNT_ID_ATTR_NAME).getS() : null;
        LocalDateTime timeWhenFbWasAttached = map.get(TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME) != null ? LocalDateTime.parse(map.get(TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME).getS()) : null;
        // Any stored text other than "true" (ignoring case) becomes false, not null.
        Boolean fbActive = map.get(FB_ACTIVE_ATTR_NAME) != null ? Boolean.valueOf(map.get(FB_ACTIVE_ATTR_NAME).getS()) : null;


        String vkAccountId = map.get(VK_ACCOUNT_ID_ATTR_NAME) != null ? map.get(VK_ACCOUNT_ID_ATTR_NAME).getS() : null;

        LocalDateTime timeWhenVkWasAttached = map.get(TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME) != null ? LocalDateTime.parse(map.get(TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME).getS()) : null;
        Boolean vkActive = map.get(VK_ACTIVE_ATTR_NAME) != null ? Boolean.valueOf(map.get(VK_ACTIVE_ATTR_NAME).getS()) : null;

        LocalDateTime timeWhenAccountWasCreated = map.get(TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME) != null ? LocalDateTime.parse(map.get(TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME).getS()) : null;

        // DynamoDB returns a string set as a list. Putting it into a HashSet drops any duplicates
        // before the constructor makes its immutable copy.
        List<String> level1ids = map.get(LEVEL1_IDS_ATTR_NAME) != null ? map.get(LEVEL1_IDS_ATTR_NAME).getSS() : new ArrayList<String>();
        Set<String> level1IdsSet = new HashSet<>(level1ids);


        // valueOf throws IllegalArgumentException if the stored name does not match a
        // SocialNetworks constant exactly.
        SocialNetworks mainNetwork = map.get(MAIN_SOCIAL_NETWORK_NAME) != null ? SocialNetworks.valueOf(map.get(MAIN_SOCIAL_NETWORK_NAME).getS()) : null;


        return new DnaUserProfileEntity(accountId, name, gender, locale, email, picture,
                                        scores,
                                        fbAccountId, timeWhenFbWasAttached, fbActive,
                                        vkAccountId, timeWhenVkWasAttached, vkActive,
                                        timeWhenAccountWasCreated, level1IdsSet, mainNetwork);
    }

    /**
     * Writes the whole entity through DynamoCommon.putItem and returns the same instance it was
     * given. The item is not read back, so nothing stored by the table shows up in the result.
     */
    public static DnaUserProfileEntity create(DnaUserProfileEntity dnaUserProfileEntity, Token token) {

        logger.debug("create");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> attributeValueMap = dnaUserProfileEntity.toAttributeMap();


        DynamoCommon.putItem(finalTableName, attributeValueMap, token);

        return dnaUserProfileEntity;
    }


    /**
     * Changes only the network's active flag. The linked id and attach time stay in the item, so
     * the network moves from getActiveNetworks to getInactiveNetworks rather than disappearing.
     * Any network other than Facebook or Vkontakte raises IllegalArgumentException before any call
     * to the table.
     */
    public static DnaUserProfileEntity deactivateSocialNetwork(String dnaAccountId, SocialNetworks network, Token token) {

        logger.debug("deactivateSocialNetwork : " + network.name());

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));

        Map<String, AttributeValue> newAttributes = new HashMap<>();


        if (network == SocialNetworks.Facebook) {
            // The flag is written as the string "false", matching the string form that
            // toAttributeMap writes and fromAttributeMap parses.
            newAttributes.put(FB_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.FALSE.toString()));
        } else if (network == SocialNetworks.Vkontakte) {
            newAttributes.put(VK_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.FALSE.toString()));
        } else {
            throw new IllegalArgumentException("There is no such network : " + network.name());
        }



        // The map returned by the update is parsed into the result. When the update returns null,
        // this method returns null.
        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);

        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }


    /**
     * Mirror of deactivateSocialNetwork that sets the flag to the string "true". It has the same
     * network check and the same null handling.
     */
    public static DnaUserProfileEntity activateSocialNetwork(String dnaAccountId, SocialNetworks network, Token token) {


        logger.debug("activateSocialNetwork : " + network.name());


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));

        Map<String, AttributeValue> newAttributes = new HashMap<>();


        if (network == SocialNetworks.Facebook) {
            newAttributes.put(FB_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));
        } else if (network == SocialNetworks.Vkontakte) {
            newAttributes.put(VK_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));
        } else {
            throw new IllegalArgumentException("There is no such network : " + network.name());
        }



        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);

        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }


    /**
     * Returns null when DynamoCommon.fetchItem returns null. Otherwise it parses the returned
     * item.
     */
    public static DnaUserProfileEntity fetchById(String dnaId, Token token) {

        logger.debug("fetchById");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaId));


        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);

        if (attributeValueMap == null) {
            return null;
        }

        return fromAttributeMap(attributeValueMap);

    }



    /**
     * WARNING: the order of the returned items does not follow the order of the ids.
     */
    public static List<DnaUserProfileEntity> fetchByIdList(List<String> dnaIdList, Token token) {
        // Sends the ids to batchGet in groups and gathers every returned item into finalResponse
        // under the table name. Ids with no stored item are simply absent, so the result can be
        // shorter than the input. An empty id list makes no call and returns an empty list.
        logger.debug("fetchByIdList");

        List<DnaUserProfileEntity> result = new ArrayList<>();


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        // keys is the same list object that keyMap holds, so each keys.add below grows the pending
        // request directly.
        Map<String, List<Map<String, AttributeValue>>> keyMap = new HashMap<>();

        List<Map<String, AttributeValue>> keys = new ArrayList<>();

        keyMap.put(finalTableName, keys);


        Map<String, List<Map<String, AttributeValue>>> finalResponse = new HashMap<>();


        int itemCounter = 0;

        for (String eachId : dnaIdList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachId));

            // For example, 50 ids are sent as requests of 24 and 24 inside the loop, then 2 in the
            // request after the loop.
            keys.add(key);

            itemCounter++;


            // keys are fetched in batches of 24
            if (itemCounter >= 24) {


                itemCounter = 0;

                Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
                // A fresh map and list replace the ones just sent, so later ids never land in a
                // request that has already been issued.
                keyMap = new HashMap<>();

                keys = new ArrayList<>();

                keyMap.put(finalTableName, keys);


                List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
                if (existingItems == null) {
                    existingItems = new ArrayList<>();
                    finalResponse.put(finalTableName, existingItems);
                }

                // Assumes batchGet returns an entry for this table name. Items are appended in
                // whatever order each response lists them.
                existingItems.addAll(response.get(finalTableName));

            }

        }


        // Sends the ids left over after the last full group of 24. It is skipped when the count
        // was an exact multiple of 24, or when the list was empty.
        if (itemCounter > 0) {
            Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
            keyMap = new HashMap<>();

            keys = new ArrayList<>();

            keyMap.put(finalTableName, keys);

            List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
            if (existingItems == null) {
                existingItems = new ArrayList<>();
                finalResponse.put(finalTableName, existingItems);
            }

            existingItems.addAll(response.get(finalTableName));
        }


        List<Map<String, AttributeValue>> items = finalResponse.get(finalTableName);


        if (items == null || items.isEmpty()) {
            return result;
        }


        for (Map<String, AttributeValue> eachItem : items) {

            result.add(fromAttributeMap(eachItem));

        }

        return result;
    }


    /**
     * Overwrites only the SCORES attribute, as a number. scores must be non-null, because its
     * toString() is taken unconditionally.
     */
    public static DnaUserProfileEntity updateInfluence(String dnaAccountId, Long scores, Token token) {

        logger.debug("updateInfluence");


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));

        Map<String, AttributeValue> newAttributes = new HashMap<>();




        newAttributes.put(SCORES_ATTR_NAME, new AttributeValue().withN(scores.toString()));


        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);

        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }


    /**
     * Writes the Facebook id, its attach time and an active flag of "true" in one update. An
     * attached account therefore starts out active and satisfies the grouping that toAttributeMap
     * expects. timeWhenFbWasAttached must be non-null.
     */
    public static DnaUserProfileEntity attachFbAccount(String dnaAccountId, String fbAccountId, LocalDateTime timeWhenFbWasAttached, Token token) {

        logger.debug("attachFbAccount");


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));

        Map<String, AttributeValue> newAttributes = new HashMap<>();


        newAttributes.put(FB_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(fbAccountId));
        newAttributes.put(TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME, new AttributeValue().withS(timeWhenFbWasAttached.toString()));
        newAttributes.put(FB_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));


        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);

        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }


    /**
     * Vkontakte counterpart of attachFbAccount, with the same three attributes written together
     * and the same non-null requirement on the time.
     */
    public static DnaUserProfileEntity attachVkAccount(String dnaAccountId, String vkAccountId, LocalDateTime timeWhenVkWasAttached, Token token) {

        logger.debug("attachVkAccount");


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));

        Map<String, AttributeValue> newAttributes = new HashMap<>();


        newAttributes.put(VK_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(vkAccountId));
        newAttributes.put(TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME, new AttributeValue().withS(timeWhenVkWasAttached.toString()));
        newAttributes.put(VK_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));


        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);

        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }




    /**
     * Sends a one-element string set with AttributeAction.ADD, which in DynamoDB merges the value
     * into the stored LEVEL1_IDS set and creates the set if it is absent. Adding an id that is
     * already present leaves the set unchanged.
     */
    public static DnaUserProfileEntity attachLevel1Account(String dnaAccountId, String level1accountId, Token token) {

        logger.debug("attachLevel1Account");


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));

        Map<String, AttributeValue> newAttributes = new HashMap<>();


        newAttributes.put(LEVEL1_IDS_ATTR_NAME, new AttributeValue().withSS(level1accountId));


        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateSetAttributes(finalTableName, key, newAttributes, AttributeAction.ADD, token);

        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }

    /**
     * Same one-element set, but with AttributeAction.DELETE, which removes that id from the stored
     * set. Removing an id that is not in the set leaves it unchanged.
     */
    public static DnaUserProfileEntity dettachLevel1Account(String dnaAccountId, String level1accountId, Token token) {

        logger.debug("dettachLevel1Account");


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));

        Map<String, AttributeValue> newAttributes = new HashMap<>();


        newAttributes.put(LEVEL1_IDS_ATTR_NAME, new AttributeValue().withSS(level1accountId));


        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateSetAttributes(finalTableName, key, newAttributes, AttributeAction.DELETE, token);

        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }


    /**
     * Partial profile update: only non-null, non-empty strings and a non-null main network are
     * sent. A null or empty argument therefore leaves the stored value as it was, and this method
     * cannot clear a field.
     */
    public static DnaUserProfileEntity updateProfileUserInfo(String dnaAccountId,
                                                             String name, String gender, String locale, String email, String pictureUrl, SocialNetworks mainSocialNetwork,
                                                             Token token) {

        logger.debug("updateProfileUserInfo");



        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));

        Map<String, AttributeValue> newAttributes = new HashMap<>();


        if (name != null && !name.isEmpty()) {
            newAttributes.put(NAME_ATTR_NAME, new AttributeValue().withS(name));
        }

        if (gender != null && !gender.isEmpty()) {
            newAttributes.put(GENDER_ATTR_NAME, new AttributeValue().withS(gender));
        }

        if (locale != null && !locale.isEmpty()) {
            newAttributes.put(LOCALE_ATTR_NAME, new AttributeValue().withS(locale));
        }

        if (email != null && !email.isEmpty()) {
            newAttributes.put(EMAIL_ATTR_NAME, new AttributeValue().withS(email));
        }

        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            newAttributes.put(PICTURE_ATTR_NAME, new AttributeValue().withS(pictureUrl));
        }

        if (mainSocialNetwork != null) {
            newAttributes.put(MAIN_SOCIAL_NETWORK_NAME, new AttributeValue().withS(mainSocialNetwork.name()));
        }


        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);

        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }



    /**
     * Deletes the items by their account ids, sending groups of 24 keys to batchDelete. Any
     * remainder goes in one last call, so 30 items become calls of 24 and 6. An empty list makes
     * no call.
     */
    public static void deleteItems(List<DnaUserProfileEntity> itemList, Token token) {

        logger.debug("deleteItems");


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();


        int counter = 0;

        for (DnaUserProfileEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));

            keys.add(key);

            counter++;


            if (counter >= 24) {

                DynamoCommon.batchDelete(finalTableName, keys, token);

                counter = 0;

                // A new list is started after each call, so the list already handed to batchDelete
                // is not changed afterwards.
                keys = new ArrayList<>();

            }
        }


        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }

    }



    /**
     * Reads the entire table page by page and returns every item as an entity, so its cost grows
     * with the table size.
     */
    @Deprecated
    public static List<DnaUserProfileEntity> fetchThemAll(Token token) {

        logger.debug("fetchThemAll");


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);


        List<DnaUserProfileEntity> profiles = new ArrayList<>();


        // Page limit passed to scanTable on each request.
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;


        do {

            // The projection lists every attribute this class reads, so each scanned item carries
            // everything fromAttributeMap needs.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList("ID",
                    NAME_ATTR_NAME, GENDER_ATTR_NAME, LOCALE_ATTR_NAME, EMAIL_ATTR_NAME, PICTURE_ATTR_NAME,
                    SCORES_ATTR_NAME,
                    FB_ACCOUNT_ID_ATTR_NAME, TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME, FB_ACTIVE_ATTR_NAME,
                    VK_ACCOUNT_ID_ATTR_NAME, TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME, VK_ACTIVE_ATTR_NAME,
                    TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME, LEVEL1_IDS_ATTR_NAME, MAIN_SOCIAL_NETWORK_NAME),
                    howMuch, lastEvaluatedKey, token);


            List<Map<String, AttributeValue>> itemList = map.get(DynamoConstants.SCAN_RESULT_KEY);

            // scanTable reports the continuation key as a list. An empty list means the last page
            // has been read and ends the loop. Otherwise its first element is where the next scan
            // resumes.
            if (!map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).isEmpty()) {
                lastEvaluatedKey = map.get(DynamoConstants.SCAN_LAST_EVALUATED_KEY).get(0);
            } else {
                lastEvaluatedKey = null;
            }

            for (Map<String, AttributeValue> eachItem : itemList) {

                profiles.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);


        return profiles;
    }



    /**
     * Debug text built from the fields in declaration order, with string fields in single quotes.
     * mainSocialNetwork is not included in this text.
     */
    @Override
    public String toString() {
        return "DnaUserProfileEntity{" +
                "accountId='" + accountId + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", locale='" + locale + '\'' +
                ", email='" + email + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", scores=" + scores +
                ", fbAccountId='" + fbAccountId + '\'' +
                ", timeWhenFbWasAttached=" + timeWhenFbWasAttached +
                ", fbActive=" + fbActive +
                ", vkAccountId='" + vkAccountId + '\'' +
                ", timeWhenVkWasAttached=" + timeWhenVkWasAttached +
                ", vkActive=" + vkActive +
                ", timeWhenAccountWasCreated=" + timeWhenAccountWasCreated +
                ", level1ids=" + level1ids +
                '}';
    }




}
