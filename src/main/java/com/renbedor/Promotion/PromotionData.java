/*
 * Holds one promotion record as public fields with bean-style accessors, plus name-keyed access
 * through the nested LiFieldPromotion enum. Each enum constant registers itself by name in the
 * shared stringMap as it is created, so a string key such as "PromotionName" resolves back to its
 * constant, and getPromotionSortField turns a constant into that same key.
 * getPromotionFieldbySortType and setPromotionFieldbySortType then read or write the field
 * matching a constant, so generic code can move values in and out without naming each field. The
 * static maps and the EnableOffline flag are shared by every instance.
 */
package com.renbedor.Promotion;

import renbedor.LiCore.LiField;
import renbedor.LiCore.promotion.sessions.LiEventManager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class PromotionData {
    /**
     * Name-to-constant index shared by all instances. It is filled by the LiFieldPromotion
     * constructor rather than here, so it holds one entry per enum constant once that enum has
     * been initialized.
     */
    protected static Map<String, LiFieldPromotion> stringMap = new HashMap<String, LiFieldPromotion>();
    /**
     * Public, static and mutable, so a change made through any reference applies to the whole
     * process; it starts as true.
     */
    public static boolean EnableOffline = true;
    /**
     * One map shared across all PromotionData instances; values are typed as Object, so whatever
     * is stored must be cast back by the reader.
     */
    protected static Map<String, Object> promotionCallbacks = new HashMap<String, Object>();

    /**
     * Sent as the class name on promotion requests, as LiPromotionManager.GetPromotions does
     * through setClassName.
     */
    public static final String kClassName = "Promotion";
    public String PromotionID;
    public String PromotionIdentifier;
    public GregorianCalendar PromotionLastUpdate;
    public String PromotionName;
    public LiEventManager.EventActions PromotionAppEvent;
    /**
     * int counters and limits default to 0 on a new instance, so a stored 0 cannot be told apart
     * from a value that was never set.
     */
    public int PromotionMaxPerUser;
    public int PromotionMaxPerDay;
    public int PromotionViewedToday;
    public int PromotionPriority;
    /**
     * Boxed Boolean rather than boolean, here and on the next line, so an unset value stays null
     * and is distinct from false.
     */
    public Boolean PromotionShowImmediately;
    public Boolean PromotionShowOnce;
    public int PromotionGender;
    public LiJSONArray PromotionSpendProfile;
    public LiJSONArray PromotionUseProfile;
    public String PromotionCountry;
    public String PromotionAge;
    public GregorianCalendar PromotionStartTime;
    public GregorianCalendar PromotionEndTime;
    public LiJSONObject PromotionFilterParameters;
    public String PromotionType;
    public LiEventManager.Actionkind PromotionActionKind;
    public LiJSONObject PromotionActionData;
    public String PromotionImage;
    public String PromotionButton;
    public int PromotionEligible;
    public int PromotionViews;
    public int PromotionUsed;
    public String PromotionContentIdentifier;
    public boolean PromotionWaitingToBeViewed;

    /**
     * Each instance starts with its own empty JSON object here, while receivedFields below starts
     * as null until assigned.
     */
    LiJSONObject incrementedFields = new LiJSONObject();
    LiJSONObject receivedFields;

    public String getPromotionID() {
        return PromotionID;
    }

    public void setPromotionID(String PromotionID) {
        this.PromotionID = PromotionID;
    }

    public GregorianCalendar getPromotionLastUpdate() {
        return PromotionLastUpdate;
    }

    public void setPromotionLastUpdate(GregorianCalendar PromotionLastUpdate) {
        this.PromotionLastUpdate = PromotionLastUpdate;
    }

    public String getPromotionName() {
        return PromotionName;
    }

    public void setPromotionName(String PromotionName) {
        this.PromotionName = PromotionName;
    }

    public LiEventManager.EventActions getPromotionAppEvent() {
        return PromotionAppEvent;
    }

    public void setPromotionAppEvent(LiEventManager.EventActions PromotionAppEvent) {
        this.PromotionAppEvent = PromotionAppEvent;
    }

    public int getPromotionMaxPerUser() {
        return PromotionMaxPerUser;
    }

    public void setPromotionMaxPerUser(int PromotionMaxPerUser) {
        this.PromotionMaxPerUser = PromotionMaxPerUser;
    }

    public int getPromotionMaxPerDay() {
        return PromotionMaxPerDay;
    }

    public void setPromotionMaxPerDay(int PromotionMaxPerDay) {
        this.PromotionMaxPerDay = PromotionMaxPerDay;
    }

    public int getPromotionPriority() {
        return PromotionPriority;
    }

    public void setPromotionPriority(int PromotionPriority) {
        this.PromotionPriority = PromotionPriority;
    }

    /**
     * Returns the boxed value, so unboxing the result in a condition throws NullPointerException
     * when the field was never set.
     */
    public Boolean getPromotionShowImmediately() {
        return PromotionShowImmediately;
    }

    public void setPromotionShowImmediately(Boolean PromotionShowImmediately) {
        this.PromotionShowImmediately = PromotionShowImmediately;
    }

    public Boolean getPromotionShowOnce() {
        return PromotionShowOnce;
    }

    public void setPromotionShowOnce(Boolean PromotionShowOnce) {
        this.PromotionShowOnce = PromotionShowOnce;
    }

    public int getPromotionGender() {
        return PromotionGender;
    }

    public void setPromotionGender(int PromotionGender) {
        this.PromotionGender = PromotionGender;
    }

    public LiJSONArray getPromotionSpendProfile() {
        return PromotionSpendProfile;
    }

    public void setPromotionSpendProfile(LiJSONArray PromotionSpendProfile) {
        this.PromotionSpendProfile = PromotionSpendProfile;
    }

    public LiJSONArray getPromotionUseProfile() {
        return PromotionUseProfile;
    }

    public void setPromotionUseProfile(LiJSONArray PromotionUseProfile) {
        this.PromotionUseProfile = PromotionUseProfile;
    }

    public String getPromotionCountry() {
        return PromotionCountry;
    }

    public void setPromotionCountry(String PromotionCountry) {
        this.PromotionCountry = PromotionCountry;
    }

    public String getPromotionAge() {
        return PromotionAge;
    }

    public void setPromotionAge(String PromotionAge) {
        this.PromotionAge = PromotionAge;
    }

    /**
     * Returns the stored calendar itself rather than a copy, so adjusting the result through a
     * GregorianCalendar setter changes this promotion's start time.
     */
    public GregorianCalendar getPromotionStartTime() {
        return PromotionStartTime;
    }

    public void setPromotionStartTime(GregorianCalendar PromotionStartTime) {
        this.PromotionStartTime = PromotionStartTime;
    }

    public GregorianCalendar getPromotionEndTime() {
        return PromotionEndTime;
    }

    public void setPromotionEndTime(GregorianCalendar PromotionEndTime) {
        this.PromotionEndTime = PromotionEndTime;
    }

    public LiJSONObject getPromotionFilterParameters() {
        return PromotionFilterParameters;
    }

    public void setPromotionFilterParameters(LiJSONObject PromotionFilterParameters) {
        this.PromotionFilterParameters = PromotionFilterParameters;
    }

    public String getPromotionType() {
        return PromotionType;
    }

    public void setPromotionType(String PromotionType) {
        this.PromotionType = PromotionType;
    }

    public LiEventManager.Actionkind getPromotionActionKind() {
        return PromotionActionKind;
    }

    public void setPromotionActionKind(LiEventManager.Actionkind PromotionActionKind) {
        this.PromotionActionKind = PromotionActionKind;
    }

    public LiJSONObject getPromotionActionData() {
        return PromotionActionData;
    }

    public void setPromotionActionData(LiJSONObject PromotionActionData) {
        this.PromotionActionData = PromotionActionData;
    }

    public String getPromotionImage() {
        return PromotionImage;
    }

    public void setPromotionImage(String PromotionImage) {
        this.PromotionImage = PromotionImage;
    }

    public String getPromotionButton() {
        return PromotionButton;
    }

    public void setPromotionButton(String PromotionButton) {
        this.PromotionButton = PromotionButton;
    }

    public int getPromotionEligible() {
        return PromotionEligible;
    }

    public void setPromotionEligible(int PromotionEligible) {
        this.PromotionEligible = PromotionEligible;
    }

    public int getPromotionViews() {
        return PromotionViews;
    }

    public void setPromotionViews(int PromotionViews) {
        this.PromotionViews = PromotionViews;
    }

    public int getPromotionUsed() {
        return PromotionUsed;
    }

    public void setPromotionUsed(int PromotionUsed) {
        this.PromotionUsed = PromotionUsed;
    }


    /**
     * Field identifiers whose constant names match the public field names. Promotion_None has no
     * field of its own and only serves as a fallback in the accessors below.
     */
    public enum LiFieldPromotion implements LiField {
        Promotion_None,
        PromotionID,
        PromotionIdentifier,
        PromotionLastUpdate,
        PromotionName,
        PromotionAppEvent,
        PromotionMaxPerUser,
        PromotionMaxPerDay,
        PromotionPriority,
        PromotionShowImmediately,
        PromotionShowOnce,
        PromotionGender,
        PromotionSpendProfile,
        PromotionUseProfile,
        PromotionCountry,
        PromotionAge,
        PromotionStartTime,
        PromotionEndTime,
        PromotionFilterParameters,
        PromotionType,
        PromotionActionKind,
        PromotionActionData,
        PromotionImage,
        PromotionButton,
        PromotionEligible,
        PromotionViews,
        PromotionUsed,
        PromotionViewedToday,
        PromotionContentIdentifier,
        PromotionWaitingToBeViewed;

        /**
         * Runs once per constant during enum initialization and keys the map by toString(), which
         * for these constants is the constant name because none override it. Names are unique
         * within an enum, so no entry overwrites another.
         */
        LiFieldPromotion() {
            stringMap.put(this.toString(), this);
        }


        /**
         * Exact, case-sensitive lookup in stringMap. For example, "PromotionViews" yields the
         * PromotionViews constant, while "promotionviews", any other unknown key, or null yields
         * null.
         */
        public static LiFieldPromotion getLiFieldPromotion(String key) {
            return stringMap.get(key);
        }
    }

    /**
     * Produces the same string key that getLiFieldPromotion accepts, so the two round-trip. A null
     * field throws NullPointerException.
     */
    public static String getPromotionSortField(LiFieldPromotion field) {
        return field.toString();
    }

    /**
     * int fields come back boxed as Integer, and the Boolean flags come back as stored, possibly
     * null. Switching on a null field throws NullPointerException before any case is tested.
     */
    public Object getPromotionFieldbySortType(LiFieldPromotion field) {

        switch (field) {
            case PromotionID:
                return this.PromotionID;
            case PromotionLastUpdate:
                return this.PromotionLastUpdate;
            case PromotionName:
                return this.PromotionName;
            case PromotionAppEvent:
                return this.PromotionAppEvent;
            case PromotionMaxPerUser:
                return this.PromotionMaxPerUser;
            case PromotionMaxPerDay:
                return this.PromotionMaxPerDay;
            case PromotionPriority:
                return this.PromotionPriority;
            case PromotionShowImmediately:
                return this.PromotionShowImmediately;
            case PromotionShowOnce:
                return this.PromotionShowOnce;
            case PromotionGender:
                return this.PromotionGender;
            case PromotionSpendProfile:
                return this.PromotionSpendProfile;
            case PromotionUseProfile:
                return this.PromotionUseProfile;
            case PromotionCountry:
                return this.PromotionCountry;
            case PromotionAge:
                return this.PromotionAge;
            case PromotionStartTime:
                return this.PromotionStartTime;
            case PromotionEndTime:
                return this.PromotionEndTime;
            case PromotionFilterParameters:
                return this.PromotionFilterParameters;
            case PromotionType:
                return this.PromotionType;
            case PromotionActionKind:
                return this.PromotionActionKind;
            case PromotionActionData:
                return this.PromotionActionData;
            case PromotionImage:
                return this.PromotionImage;
            case PromotionButton:
                return this.PromotionButton;
            case PromotionEligible:
                return this.PromotionEligible;
            case PromotionViews:
                return this.PromotionViews;
            case PromotionUsed:
                return this.PromotionUsed;
            // Promotion_None falls back to the ID, so asking for no particular field still yields
            // a value tied to this record.
            case Promotion_None:
                return this.PromotionID;
        }
        // Reached for PromotionIdentifier, PromotionViewedToday, PromotionContentIdentifier and
        // PromotionWaitingToBeViewed, which have no case above. The caller gets an empty string
        // rather than null or the field's value.
        return "";
    }

    /**
     * Writes value into the field named by the constant, casting it to that field's type. Text
     * fields take String, times take GregorianCalendar, counters take Integer, the two flags take
     * Boolean, and the profiles, filter and action data take LiJSONArray or LiJSONObject. A value
     * of any other type throws ClassCastException.
     */
    protected boolean setPromotionFieldbySortType(LiFieldPromotion field, Object value) {

        // Promotion_None and the four constants without a case write nothing here, whereas the
        // getter maps Promotion_None to the ID.
        switch (field) {
            case PromotionID:
                this.PromotionID = (String) value;
                break;
            case PromotionLastUpdate:
                this.PromotionLastUpdate = (GregorianCalendar) value;
                break;
            case PromotionName:
                this.PromotionName = (String) value;
                break;
            case PromotionAppEvent:
                this.PromotionAppEvent = (LiEventManager.EventActions) value;
                break;
            case PromotionMaxPerUser:
                // Casting an Object to int unboxes through Integer, here and in every int case
                // below. A null value throws NullPointerException, and a Long or Short throws
                // ClassCastException, so numbers parsed from JSON must already be Integer.
                this.PromotionMaxPerUser = (int) value;
                break;
            case PromotionMaxPerDay:
                this.PromotionMaxPerDay = (int) value;
                break;
            case PromotionPriority:
                this.PromotionPriority = (int) value;
                break;
            // A null value is accepted here and leaves the flag null, unlike the int cases, where
            // null throws.
            case PromotionShowImmediately:
                this.PromotionShowImmediately = (Boolean) value;
                break;
            case PromotionShowOnce:
                this.PromotionShowOnce = (Boolean) value;
                break;
            case PromotionGender:
                this.PromotionGender = (int) value;
                break;
            case PromotionSpendProfile:
                this.PromotionSpendProfile = (LiJSONArray) value;
                break;
            case PromotionUseProfile:
                this.PromotionUseProfile = (LiJSONArray) value;
                break;
            case PromotionCountry:
                this.PromotionCountry = (String) value;
                break;
            case PromotionAge:
                this.PromotionAge = (String) value;
                break;
            case PromotionStartTime:
                this.PromotionStartTime = (GregorianCalendar) value;
                break;
            case PromotionEndTime:
                this.PromotionEndTime = (GregorianCalendar) value;
                break;
            case PromotionFilterParameters:
                this.PromotionFilterParameters = (LiJSONObject) value;
                break;
            case PromotionType:
                this.PromotionType = (String) value;
                break;
            case PromotionActionKind:
                this.PromotionActionKind = (LiEventManager.Actionkind) value;
                break;
            case PromotionActionData:
                this.PromotionActionData = (LiJSONObject) value;
                break;
            case PromotionImage:
                this.PromotionImage = (String) value;
                break;
            case PromotionButton:
                this.PromotionButton = (String) value;
                break;
            case PromotionEligible:
                this.PromotionEligible = (int) value;
                break;
            case PromotionViews:
                this.PromotionViews = (int) value;
                break;
            case PromotionUsed:
                this.PromotionUsed = (int) value;
                break;
        }
        // true is returned for every field, including those that leave the object unchanged, so
        // the result does not show whether a write happened.
        return true;

    }

}
