/*
 * Holds the data of one in-app purchase action as public fields with accessors, and lets generic
 * code read or write those fields through the LiFieldIapAction enum instead of by name.
 * getFieldBySortType maps an enum constant to the current value, boxing primitives and reducing
 * the linked User, VirtualGood and VirtualCurrency objects to their ids. setFieldBySortType does
 * the reverse, casting a plain Object and rebuilding linked objects from an id string. The static
 * stringMap, filled by the enum's constructor, turns a constant's name back into the constant, so
 * a name from getIapActionSortField can be resolved again with getVerbosity.
 */
package renbedor.kit.IAP.IapAction;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;

import com.renbedor.User.User;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public  class  IapActionData extends LiCoreManager {
	
	public static final String kClassName = "IapAction";

    /**
     * Shared by every instance, with one entry per enum constant keyed by the constant's name. For
     * example, "IapActionPrice" maps to LiFieldIapAction.IapActionPrice.
     */
    protected static Map<String, LiFieldIapAction>   stringMap = new HashMap<String, LiFieldIapAction>();

	public String IapActionID  ;
	
	public float IapActionPrice  ;
	
	public int IapActionCredit  ;
	
	public int IapActionCurrencyKind  ;
	
	public String IapActionReceipt  ;

	public String IapActionRelatedVirtualGood  ;

	public int IapActionRelatedVirtualGoodQuantity  ;
	
	public int IapActionKind  ;
	
	public int IapActionPlatform  ;
	
	/**
	 * This is a boxed Boolean, as is IapActionIsSandBox, so both start as null rather than false
	 * and can be set back to null, unlike the int and float fields, which start at 0.
	 */
	public Boolean IapActionIsOnline  ;
	
	public Boolean IapActionIsSandBox  ;
	
	public GregorianCalendar IapActionLocalPurchaseDate  ;
	
	public int IapActionQuantity  ;

	public User IapActionUser  ;
	
	public VirtualGood IapActionVirtualGood  ;
	
	public VirtualCurrency IapActionVirtualCurrency  ;

	public String IapActionData  ;
	
	
	
	public String getIapActionID( ){
	   return this.IapActionID;
	}

	public void setIapActionID( String iapActionID ){
	   this.IapActionID = iapActionID ;
	}
	
	
	
	public float getIapActionPrice( ){
	   return this.IapActionPrice;
	}

	public void setIapActionPrice( float iapActionPrice ){
	   this.IapActionPrice = iapActionPrice ;
	}
	
	
	
	public int getIapActionCredit( ){
	   return this.IapActionCredit;
	}
	
	public int IapActionCurrencyKind(){
		return this.IapActionCurrencyKind;
	}
	
	public void setIapActionCurrencyKind(int kind){
		this.IapActionCurrencyKind = kind;
	}
	
	public void setIapActionCredit( int iapActionCredit ){
	   this.IapActionCredit = iapActionCredit ;
	}
	
	
	
	public String getIapActionReceipt( ){
	   return this.IapActionReceipt;
	}

	public void setIapActionReceipt( String iapActionReceipt ){
	   this.IapActionReceipt = iapActionReceipt ;
	}
	
	
	
	public int getIapActionKind( ){
	   return this.IapActionKind;
	}

	public void setIapActionKind( int iapActionKind ){
	   this.IapActionKind = iapActionKind ;
	}
	
	
	
	public int getIapActionPlatform( ){
	   return this.IapActionPlatform;
	}

	public void setIapActionPlatform( int iapActionPlatform ){
	   this.IapActionPlatform = iapActionPlatform ;
	}
	
	
	
	public Boolean getIapActionIsOnline( ){
	   return this.IapActionIsOnline;
	}

	public void setIapActionIsOnline( Boolean iapActionIsOnline ){
	   this.IapActionIsOnline = iapActionIsOnline ;
	}
	
	
	
	public Boolean getIapActionIsSandBox( ){
	   return this.IapActionIsSandBox;
	}

	public void setIapActionIsSandBox( Boolean iapActionIsSandBox ){
	   this.IapActionIsSandBox = iapActionIsSandBox ;
	}
	
	
	
	public GregorianCalendar getIapActionLocalPurchaseDate( ){
	   return this.IapActionLocalPurchaseDate;
	}

	public void setIapActionLocalPurchaseDate( GregorianCalendar iapActionLocalPurchaseDate ){
	   this.IapActionLocalPurchaseDate = iapActionLocalPurchaseDate ;
	}
	
	
	
	public int getIapActionQuantity( ){
	   return this.IapActionQuantity;
	}

	public void setIapActionQuantity( int iapActionQuantity ){
	   this.IapActionQuantity = iapActionQuantity ;
	}
	
	
	
	public User getIapActionUser( ){
	   return this.IapActionUser;
	}

	public void setIapActionUser( User iapActionUser ){
	   this.IapActionUser = iapActionUser ;
	}
	
	
	
	public VirtualGood getIapActionVirtualGood( ){
	   return this.IapActionVirtualGood;
	}

	public void setIapActionVirtualGood( VirtualGood iapActionVirtualGood ){
	   this.IapActionVirtualGood = iapActionVirtualGood ;
	}
	
	
	
	public VirtualCurrency getIapActionVirtualCurrency( ){
	   return this.IapActionVirtualCurrency;
	}

	public void setIapActionVirtualCurrency( VirtualCurrency iapActionVirtualCurrency ){
	   this.IapActionVirtualCurrency = iapActionVirtualCurrency ;
	}
	
	

	/**
	 * Returns the constant's name because the enum does not override toString. For
	 * IapActionQuantity this is "IapActionQuantity", the same key stringMap stores it under.
	 */
	public static String getIapActionSortField(LiFieldIapAction field){
		return field.toString();
	}

    public enum LiFieldIapAction implements LiField {
		IapActionNone,
    	IapActionID,
    	IapActionPrice,
    	IapActionCredit,
    	IapActionCurrencyKind,
    	IapActionReceipt,
    	IapActionKind,
    	IapActionPlatform,
    	IapActionIsOnline,
    	IapActionIsSandBox,
    	IapActionLocalPurchaseDate,
    	IapActionQuantity,
    	IapActionHash,
    	IapActionMDfive,
    	IapActionDictionary,
    	IapActionUser,
    	IapActionVirtualGood,
    	IapActionVirtualCurrency,
		IapActionRelatedVirtualGood,
		IapActionRelatedVirtualGoodQuantity,
		IapActionData;

    	/**
    	 * Runs once per constant when the enum is initialised and registers that constant in the
    	 * outer class's stringMap under its name, which super.toString() supplies.
    	 */
    	LiFieldIapAction(){
    		stringMap.put(super.toString(), this);
    	}

        /**
         * Looks up a constant by its exact name. A name that matches no constant, including one
         * that differs only in case, returns null.
         */
        public static LiFieldIapAction getVerbosity(String type) {
            return stringMap.get(type);
        }
	}



	protected static LiFieldIapAction fileField;

	/**
	 * Primitive fields come back boxed; for example, a price of 1.99f returns a Float. Callers
	 * receive an Object and must cast it.
	 */
	public Object getFieldBySortType(LiFieldIapAction field) {
		Object returnField;

		switch (field) {
			// the "none" field sorts by the id
			case IapActionNone:
				returnField  = IapActionID;
				break;
			
			case IapActionID:
				returnField  = IapActionID;
				break ;
			
			case IapActionPrice:
				returnField  = IapActionPrice;
				break ;
			
			case IapActionCredit:
				returnField  = IapActionCredit;
				break ;
			
			case IapActionCurrencyKind:
				returnField  = IapActionCurrencyKind;
				break ;	
			
			case IapActionReceipt:
				returnField  = IapActionReceipt;
				break ;
			
			case IapActionKind:
				returnField  = IapActionKind;
				break ;
			
			case IapActionPlatform:
				returnField  = IapActionPlatform;
				break ;
			
			case IapActionIsOnline:
				returnField  = IapActionIsOnline;
				break ;
			
			case IapActionIsSandBox:
				returnField  = IapActionIsSandBox;
				break ;
			
			case IapActionLocalPurchaseDate:
				returnField  = IapActionLocalPurchaseDate;
				break ;
			
			case IapActionQuantity:
				returnField  = IapActionQuantity;
				break ;
			
			// These three cases read the id of a linked object, so the matching field must be set
			// before the call or the dereference throws a NullPointerException.
			case IapActionUser:
				returnField  = IapActionUser.UserID;
				break ;
			
			case IapActionVirtualGood:
				returnField  = IapActionVirtualGood.VirtualGoodID;
				break ;
			
			case IapActionVirtualCurrency:
				returnField  = IapActionVirtualCurrency.VirtualCurrencyID;
				break ;
			
			// Reached by IapActionHash, IapActionMDfive, IapActionDictionary,
			// IapActionRelatedVirtualGood, IapActionRelatedVirtualGoodQuantity and IapActionData,
			// which have no case above. All of them yield an empty string.
			default:
				returnField  = "";
				break ;
		}
		return returnField;
	}

	/**
	 * The value's runtime type must match the field: a String for the id and receipt, a Float for
	 * the price, an Integer for the int fields, a Boolean for the flags and a GregorianCalendar
	 * for the date. Passing an Integer for IapActionPrice throws ClassCastException, and passing
	 * null for a primitive field throws NullPointerException on unboxing. Constants without a case
	 * are ignored, and true is returned whenever no exception occurs.
	 */
	protected boolean setFieldBySortType(LiFieldIapAction field, Object value ) {
		switch (field) {
			case IapActionID:
				IapActionID = (String) value;
				break;
			case IapActionPrice:
				IapActionPrice = (Float) value;
				break;
			case IapActionCredit:
				IapActionCredit = ( (Integer) value);
				break;
			case IapActionCurrencyKind:
				IapActionCurrencyKind = ((Integer) value);
				break;
			case IapActionReceipt:
				IapActionReceipt = (String) value;
				break;
			case IapActionKind:
				IapActionKind =  ((Integer) value);
				break;
			case IapActionPlatform:
				IapActionPlatform = ( (Integer) value);
				break;
			case IapActionIsOnline:
				IapActionIsOnline = (Boolean) value;
				break;
			case IapActionIsSandBox:
				IapActionIsSandBox = (Boolean) value;
				break;

			case IapActionLocalPurchaseDate:
				IapActionLocalPurchaseDate = (GregorianCalendar) value;
				break;
			case IapActionQuantity:
				IapActionQuantity = (Integer) value;
				break;
			// Replaces the linked User with one constructed from the id string, the inverse of
			// reading UserID in getFieldBySortType. The next two cases do the same for VirtualGood
			// and VirtualCurrency.
			case IapActionUser:
				IapActionUser = new User((String) value);
				break;
			case IapActionVirtualGood:
				IapActionVirtualGood = new VirtualGood((String) value);
				break;
			case IapActionVirtualCurrency:
				IapActionVirtualCurrency = new VirtualCurrency((String) value);
				break;
		}
		return true;
	}
	
}
