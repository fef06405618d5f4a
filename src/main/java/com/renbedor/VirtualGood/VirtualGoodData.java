package com.renbedor.VirtualGood;

import renbedor.LiCore.LiField;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.HashMap;
import java.util.Map;

public class VirtualGoodData {
    /**
     * Declared before anything that can load LiFieldVirtualGood: each constant registers itself here.
     */
    protected static Map<String, LiFieldVirtualGood> stringMap = new HashMap<String, LiFieldVirtualGood>();

    public static final String kClassName = "VirtualGood";
    public String VirtualGoodID;
    public String VirtualGoodTitle;
    public int VirtualGoodMainCurrency;
    public int VirtualGoodSecondaryCurrency;
    public int VirtualGoodQuantity;
    public int VirtualGoodMaxForUser;
    public int VirtualGoodUserInventory;
    public String VirtualGoodRelatedVirtualGood;
    public boolean VirtualGoodIsDeal;
    public String VirtualGoodImageA;
    public VirtualGoodCategory VirtualGoodMainCategory;

    public enum LiFieldVirtualGood implements LiField {
        VirtualGood_None,
        VirtualGoodID,
        VirtualGoodLastUpdate,
        VirtualGoodTitle,
        VirtualGoodMainCurrency,
        VirtualGoodSecondaryCurrency,
        VirtualGoodQuantity,
        VirtualGoodMaxForUser,
        VirtualGoodUserInventory,
        VirtualGoodRelatedVirtualGood,
        VirtualGoodIsDeal,
        VirtualGoodImageA,
        VirtualGoodMainCategory;

        LiFieldVirtualGood() {
            stringMap.put(this.toString(), this);
        }
    }
}
