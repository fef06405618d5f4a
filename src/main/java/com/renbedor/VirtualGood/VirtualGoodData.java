package com.renbedor.VirtualGood;

import renbedor.LiCore.LiField;

import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

public class VirtualGoodData {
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

    /**
     * Each constant's name is its JSON key and its column name, so renaming one changes what is
     * stored and sent. VirtualGoodLastUpdate has no matching field in this class.
     */
    public enum LiFieldVirtualGood implements LiField {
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
        VirtualGoodMainCategory
    }
}
