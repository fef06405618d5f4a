package com.renbedor.VirtualCurrency;

import renbedor.LiCore.LiField;
import renbedor.kit.IAP.IAP;

import java.util.HashMap;
import java.util.Map;

public class VirtualCurrencyData {
    /**
     * Declared before anything that can load LiFieldVirtualCurrency: each constant registers itself here.
     */
    protected static Map<String, LiFieldVirtualCurrency> stringMap = new HashMap<String, LiFieldVirtualCurrency>();

    public static final String kClassName = "VirtualCurrency";
    public String VirtualCurrencyID;
    public String VirtualCurrencyGoogleIdentifier;
    public float VirtualCurrencyPrice;
    public int VirtualCurrencyCredit;
    public IAP.LiCurrency VirtualCurrencyKind;
    public boolean VirtualCurrencyIsDeal;
    public String VirtualCurrencyImageA;

    public enum LiFieldVirtualCurrency implements LiField {
        VirtualCurrency_None,
        VirtualCurrencyID,
        VirtualCurrencyLastUpdate,
        VirtualCurrencyGoogleIdentifier,
        VirtualCurrencyPrice,
        VirtualCurrencyCredit,
        VirtualCurrencyKind,
        VirtualCurrencyIsDeal,
        VirtualCurrencyImageA;

        LiFieldVirtualCurrency() {
            stringMap.put(this.toString(), this);
        }
    }
}
