package com.renbedor.User;

import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;

import java.util.GregorianCalendar;

public class UserData {
    /**
     * Class name sent with every User request; the server matches on this exact string.
     */
    public static final String kClassName = "User";
    /**
     * Public so the cursor, JSON and table code can read and write them directly.
     */
    public String UserID;
    public GregorianCalendar UserLastUpdate;
    public String UserName;
    public int UserMainCurrencyBalance;
    public int UserSecondaryCurrencyBalance;
    public boolean UserIsRegistered;
    public boolean UserIsRegisteredFacebook;
    public String UserFacebookID;
    public GregorianCalendar UserLastLogin;
    public GregorianCalendar UserRegisterDate;
    public LiLocation UserLocation;

    public String getUserID() {
        return UserID;
    }

    /**
     * Each constant's name is the column name and the JSON key, so renaming one changes what is
     * stored and sent.
     */
    public enum LiFieldUser implements LiField {
        UserID,
        UserLastUpdate,
        UserName,
        UserMainCurrencyBalance,
        UserSecondaryCurrencyBalance,
        UserIsRegistered,
        UserIsRegisteredFacebook,
        UserFacebookID,
        UserLastLogin,
        UserRegisterDate,
        UserLocation
    }
}
