package com.renbedor.VirtualCurrency;

import renbedor.LiCore.LiField;
import renbedor.kit.IAP.IAP;

public class VirtualCurrencyData {
    /**
     * createDB puts this as LiClassName, naming the local table.
     */
    public static final String kClassName = "VirtualCurrency";
    public String VirtualCurrencyID;
    public String VirtualCurrencyGoogleIdentifier;
    public float VirtualCurrencyPrice;
    public int VirtualCurrencyCredit;
    public IAP.LiCurrency VirtualCurrencyKind;
    public boolean VirtualCurrencyIsDeal;
    public String VirtualCurrencyImageA;

    /**
     * The constant names are column names and JSON keys; renaming one changes stored and sent
     * data.
     */
    public enum LiFieldVirtualCurrency implements LiField {
        VirtualCurrencyID,
        VirtualCurrencyLastUpdate,
        VirtualCurrencyGoogleIdentifier,
        VirtualCurrencyPrice,
        VirtualCurrencyCredit,
        VirtualCurrencyKind,
        VirtualCurrencyIsDeal,
        VirtualCurrencyImageA
    }
}
