package com.renbedor.User;

import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class UserData {
    /**
     * Declared before anything that can load LiFieldUser: each constant registers itself here.
     */
    protected static Map<String, LiFieldUser> stringMap = new HashMap<String, LiFieldUser>();

    /**
     * Class name sent with every User request; the server matches on this exact string.
     */
    public static final String kClassName = "User";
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

    public enum LiFieldUser implements LiField {
        User_None,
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
        UserLocation;

        LiFieldUser() {
            stringMap.put(this.toString(), this);
        }
    }
}
