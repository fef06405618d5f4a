/*
 * Declares the profile's fields and the LiFieldProfileData enum, whose constant names serve as
 * JSON keys and cursor column names in ProfileData. It also keeps a static map from name to
 * constant, filled as each constant is constructed.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiField;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class ProfileDataData extends LiCoreManager
{
	/**
	 * Keyed by constant name. Entries appear only once the enum class has been initialized, and
	 * one map is shared across all instances.
	 */
	protected static Map<String, LiFieldProfileData> stringMap = new HashMap<String, LiFieldProfileData>();

	public enum LiFieldProfileData implements LiField
	{
		ProfileDataNone, ProfileDataID, 				//0-1

		ProfileDataSpendProfile, ProfileDataUseProfile, ProfileDataUseMax, 		//2-4

		ProfileDataUseCount, ProfileDataUseTotal, ProfileDataSpendTotal,		//5-7

		ProfileDataLevel,														//8

		ProfileDataSpendAvg, ProfileDataUseAvg, ProfileDataSpendCount, ProfileDataSpendMax,		//9-12

		ProfileDataAge, ProfileDataGender, ProfileDataLastUpdate, 				//13-15

		ProfileDataCountry,														//16

		ProfileDataVGBuyCounter,												//17

		ProfileDataLastUsedVG, ProfileDataLastPurchasedVG, 
		ProfileDataNotEnoughBalance, ProfileDataLastPurchasedVC,				//18-21
		
		ProfileDataJson,  														//22

		GameName,
		FailedCount,
		WinCount,
		Score,
		Bonus;
		
		/**
		 * Each constant registers itself under toString(), which is the constant name because the
		 * enum does not override it.
		 */
		LiFieldProfileData()
		{
			// we add the "name" to the map
			stringMap.put(this.toString(), this);
		}
		
		/**
		 * Returns null for a name that matches no constant.
		 */
		public static LiFieldProfileData getLiFieldProfileData(String value)
		{
			return stringMap.get(value);
		}
	}

	/**
	 * Sent as the class name of update requests built in ProfileData.
	 */
	public static final String kClassName = "ProfileData";

	/**
	 * Unlike the other fields, the ID is protected, so outside code sets it through ProfileData's
	 * constructors and cursor reader.
	 */
	protected String ProfileDataID;
	public int ProfileDataSpendProfile;
	public int ProfileDataUseProfile;
	public float ProfileDataUseMax;
	public float ProfileDataUseCount;
	public float ProfileDataUseTotal;
	public float ProfileDataSpendTotal;
	public String ProfileDataLevel;
	public float ProfileDataSpendAvg;
	public float ProfileDataUseAvg;
	public float ProfileDataSpendCount;
	public float ProfileDataSpendMax;
	public int ProfileDataAge;
	public int ProfileDataGender;
	public GregorianCalendar ProfileDataLastUpdate;
	public String ProfileDataCountry;
	public LiJSONObject ProfileDataJson;
	public int ProfileDataVGBuyCounter;
	public String ProfileDataLastUsedVG;
	public String ProfileDataLastPurchasedVG;
	public String ProfileDataLastPurchasedVC;
	public boolean ProfileDataNotEnoughBalance;

}
