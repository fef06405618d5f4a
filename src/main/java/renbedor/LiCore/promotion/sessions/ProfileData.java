/*
 * Holds one profile of spend and use statistics along with level, age, gender, country and a
 * free-form JSON object. It moves that profile between three forms: a JSON object, a database
 * cursor row, and the parameter set of an update request. Instances come from the defaulting
 * no-arg constructor, a JSON object, a cursor row whose column names are the enum names from
 * ProfileDataData, or a bare ID. dictionaryRepresentation builds the outgoing JSON, and the static
 * updateProfile sends the profile held in LiCoreManager.userProfileData for
 * LiCoreManager.currentUser.
 */
package renbedor.LiCore.promotion.sessions;

import android.database.Cursor;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;

public class ProfileData extends ProfileDataData
{
	public ProfileData()
	{
		super();
		// Defaults: SpendProfile and UseProfile start at 1, while the counters, totals, averages
		// and maxima start at 0.
		this.ProfileDataID = "0";
		this.ProfileDataSpendProfile = 1;
		this.ProfileDataUseProfile = 1;
		this.ProfileDataUseMax = 0;
		this.ProfileDataUseCount = 0;
		this.ProfileDataUseTotal = 0;
		this.ProfileDataSpendTotal = 0;
		this.ProfileDataLevel = "";
		this.ProfileDataSpendAvg = 0;
		this.ProfileDataUseAvg = 0;
		this.ProfileDataSpendCount = 0;
		this.ProfileDataSpendMax = 0;
		this.ProfileDataAge = 0;
		this.ProfileDataGender = 0;
		this.ProfileDataLastUpdate = new GregorianCalendar();
		// A new GregorianCalendar holds the current time, so the clock is reset to epoch
		// millisecond 0 and a fresh profile does not report its creation time as its last update.
		this.ProfileDataLastUpdate.setTimeInMillis(0);
		this.ProfileDataCountry = "N/A";
		this.ProfileDataJson = new LiJSONObject();
		this.ProfileDataVGBuyCounter = 0;
		this.ProfileDataLastUsedVG = "";
		this.ProfileDataLastPurchasedVG = "";
		this.ProfileDataNotEnoughBalance = false;
		this.ProfileDataLastPurchasedVC = "";
	}

	/**
	 * Copies each key that is present, using the enum names as keys. A missing key leaves its
	 * field at the Java default (0, false or null), so unlike the no-arg constructor SpendProfile
	 * becomes 0 and LastUpdate stays null. Only Country and Json fall back to the no-arg defaults.
	 */
	public ProfileData(LiJSONObject jObject) throws LiJSONException
	{
		super();
		if (jObject.has("ProfileDataSpendProfile"))
			this.ProfileDataSpendProfile = jObject.getInt("ProfileDataSpendProfile");
		if (jObject.has("ProfileDataUseProfile"))
			this.ProfileDataUseProfile = jObject.getInt("ProfileDataUseProfile");
		if (jObject.has("ProfileDataUseMax"))
			this.ProfileDataUseMax = jObject.getFloat("ProfileDataUseMax");
		if (jObject.has("ProfileDataUseCount"))
			this.ProfileDataUseCount = jObject.getFloat("ProfileDataUseCount");
		if (jObject.has("ProfileDataUseTotal"))
			this.ProfileDataUseTotal = jObject.getFloat("ProfileDataUseTotal");
		if (jObject.has("ProfileDataSpendTotal"))
			this.ProfileDataSpendTotal = jObject.getFloat("ProfileDataSpendTotal");
		if (jObject.has("ProfileDataLevel"))
			this.ProfileDataLevel = jObject.getString("ProfileDataLevel");
		if (jObject.has("ProfileDataSpendAvg"))
			this.ProfileDataSpendAvg = jObject.getFloat("ProfileDataSpendAvg");
		if (jObject.has("ProfileDataUseAvg"))
			this.ProfileDataUseAvg = jObject.getFloat("ProfileDataUseAvg");
		if (jObject.has("ProfileDataSpendCount"))
			this.ProfileDataSpendCount = jObject.getFloat("ProfileDataSpendCount");
		if (jObject.has("ProfileDataSpendMax"))
			this.ProfileDataSpendMax = jObject.getFloat("ProfileDataSpendMax");
		if (jObject.has("ProfileDataAge"))
			this.ProfileDataAge = jObject.getInt("ProfileDataAge");
		if (jObject.has("ProfileDataGender"))
			this.ProfileDataGender = jObject.getInt("ProfileDataGender");
		if (jObject.has("ProfileDataLastUpdate"))
		{
			// The value is epoch milliseconds, the same form that the cursor column holds.
			this.ProfileDataLastUpdate  = new GregorianCalendar();
			this.ProfileDataLastUpdate.setTimeInMillis(jObject.getLong("ProfileDataLastUpdate"));
		}
		if (jObject.has("ProfileDataCountry"))
			this.ProfileDataCountry = jObject.getString("ProfileDataCountry");
		else
			this.ProfileDataCountry = "N/A";
		if (jObject.has("ProfileDataJson"))
			this.ProfileDataJson = jObject.getJSONObject("ProfileDataJson");
		else
			this.ProfileDataJson = new LiJSONObject();
		if (jObject.has("ProfileDataLastUsedVG"))
			this.ProfileDataLastUsedVG = jObject.getString("ProfileDataLastUsedVG");
		if (jObject.has("ProfileDataLastPurchasedVG"))
			this.ProfileDataLastPurchasedVG = jObject.getString("ProfileDataLastPurchasedVG");
		if (jObject.has("ProfileDataLastPurchasedVC"))
			this.ProfileDataLastPurchasedVC = jObject.getString("ProfileDataLastPurchasedVC");
		if (jObject.has("ProfileDataVGBuyCounter"))
			this.ProfileDataVGBuyCounter = jObject.getInt("ProfileDataVGBuyCounter");
		if (jObject.has("ProfileDataNotEnoughBalance"))
			this.ProfileDataNotEnoughBalance = jObject.getBoolean("ProfileDataNotEnoughBalance");
	}

	/**
	 * Fills from the cursor's current row using unprefixed column names, so the caller must
	 * position the cursor on a row first.
	 */
	public ProfileData(Cursor cursor)
	{
		super();
		this.initWithCursor(cursor);
	}
	
	/**
	 * Each column is looked up as tableName followed by the enum name; for example, the prefix
	 * "p_" reads the column "p_ProfileDataAge".
	 */
	public ProfileData(Cursor cursor,String tableName)
	{
		super();
		this.initWithCursor(cursor,tableName);
	}
	
	/**
	 * Sets only the ID and applies no defaults, so the strings, LastUpdate and Json stay null
	 * until something fills them.
	 */
	public ProfileData(String ProfileDataID)
	{
		super();
		this.ProfileDataID = ProfileDataID;
	}
	
	public ProfileData initWithCursor(Cursor cursor)
	{
		return this.initWithCursor(cursor,"");
	}
	
	/**
	 * Reads each column that exists (getColumnIndex returns -1 otherwise) and leaves fields
	 * without a column untouched, so it can also lay a partial row over an existing object.
	 * Country, VGBuyCounter, the Last*VG/VC fields and NotEnoughBalance are never read from the
	 * cursor. Returns this so calls can be chained.
	 */
	public ProfileData initWithCursor(Cursor cursor,String tableName)
	{

		int index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataID.toString());
		if (index != -1)
			this.ProfileDataID = cursor.getString(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataSpendProfile.toString());
		if (index != -1)
			this.ProfileDataSpendProfile = cursor.getInt(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataUseProfile.toString());
		if (index != -1)
			this.ProfileDataUseProfile = cursor.getInt(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataUseMax.toString());
		if (index != -1)
			this.ProfileDataUseMax = cursor.getFloat(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataUseCount.toString());
		if (index != -1)
			this.ProfileDataUseCount = cursor.getFloat(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataUseTotal.toString());
		if (index != -1)
			this.ProfileDataUseTotal = cursor.getFloat(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataSpendTotal.toString());
		if (index != -1)
			this.ProfileDataSpendTotal = cursor.getFloat(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataLevel.toString());
		if (index != -1)
			this.ProfileDataLevel = cursor.getString(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataSpendAvg.toString());
		if (index != -1)
			this.ProfileDataSpendAvg = cursor.getFloat(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataUseAvg.toString());
		if (index != -1)
			this.ProfileDataUseAvg = cursor.getFloat(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataSpendCount.toString());
		if (index != -1)
			this.ProfileDataSpendCount = cursor.getFloat(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataSpendMax.toString());
		if (index != -1)
			this.ProfileDataSpendMax = cursor.getFloat(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataAge.toString());
		if (index != -1)
			this.ProfileDataAge = cursor.getInt(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataGender.toString());
		if (index != -1)
			this.ProfileDataGender = cursor.getInt(index);
		index = cursor.getColumnIndex(tableName+LiFieldProfileData.ProfileDataLastUpdate.toString());
		if (index != -1)
		{
			// LastUpdate is stored in the row as a long of epoch milliseconds.
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(cursor.getLong(index));
			this.ProfileDataLastUpdate  = gc;
		}

		index = cursor.getColumnIndex(tableName + LiFieldProfileData.ProfileDataJson.toString());
		if (index != -1)
		{
			try
			{
				// The column holds JSON text. On a parse error the text is logged and the previous
				// Json value is kept, which is null for objects built by the cursor constructors.
				this.ProfileDataJson = new LiJSONObject(cursor.getString(index));
			}
			catch (LiJSONException e)
			{
				LiLogger.LogError(ProfileData.class.getSimpleName(), "Cant parse ProfileDataJson field " + cursor.getString(index));
			}
		}
		return this;
	}
	
	/**
	 * Serialises the fields the server expects. LastUpdate, VGBuyCounter, the Last*VG/VC fields
	 * and NotEnoughBalance are not written, so they do not round-trip through this dictionary.
	 */
	public LiJSONObject dictionaryRepresentation() throws LiJSONException
	{
		LiJSONObject dictionary = new LiJSONObject();
        dictionary.put(LiFieldProfileData.ProfileDataID.toString(), this.ProfileDataID);
		dictionary.put(LiFieldProfileData.ProfileDataSpendProfile.toString(), this.ProfileDataSpendProfile);
		dictionary.put(LiFieldProfileData.ProfileDataUseProfile.toString(), this.ProfileDataUseProfile);
		dictionary.put(LiFieldProfileData.ProfileDataUseMax.toString(), this.ProfileDataUseMax);
		dictionary.put(LiFieldProfileData.ProfileDataUseCount.toString(), this.ProfileDataUseCount);
		dictionary.put(LiFieldProfileData.ProfileDataUseTotal.toString(), this.ProfileDataUseTotal);
		dictionary.put(LiFieldProfileData.ProfileDataSpendTotal.toString(), this.ProfileDataSpendTotal);
		dictionary.put(LiFieldProfileData.ProfileDataLevel.toString(), this.ProfileDataLevel);
		// The two averages are truncated, not rounded, to two fraction digits; for example,
		// 3.14159f goes out as 3.14 and 2.999f as 2.99.
		dictionary.put(LiFieldProfileData.ProfileDataSpendAvg.toString(), onlyTwoDecimalPlaces(String.valueOf(this.ProfileDataSpendAvg)));
		dictionary.put(LiFieldProfileData.ProfileDataUseAvg.toString(), onlyTwoDecimalPlaces(String.valueOf(this.ProfileDataUseAvg)));
		dictionary.put(LiFieldProfileData.ProfileDataSpendCount.toString(), this.ProfileDataSpendCount);
		dictionary.put(LiFieldProfileData.ProfileDataSpendMax.toString(), this.ProfileDataSpendMax);
		dictionary.put(LiFieldProfileData.ProfileDataAge.toString(), this.ProfileDataAge);
		dictionary.put(LiFieldProfileData.ProfileDataGender.toString(), this.ProfileDataGender);
		dictionary.put(LiFieldProfileData.ProfileDataCountry.toString(), this.ProfileDataCountry);
		// Json is null for an object built from a bare ID or from a cursor without that column,
		// and the key is then left out.
		if (this.ProfileDataJson != null)
			dictionary.put(LiFieldProfileData.ProfileDataJson.toString(), this.ProfileDataJson);
		return dictionary;
	}
	
	/**
	 * Builds an UPDATE_PROFILE_DATA request for kClassName and runs it with startSync, returning
	 * its response. The method is static and reads the shared LiCoreManager.userProfileData and
	 * currentUser, so both must be set before it is called.
	 */
	public static LiRequestConst.LiObjResponse updateProfile() throws LiErrorHandler, LiJSONException
	{
		LiObjRequest request = new LiObjRequest();
		request.setClassName(kClassName);
		request.setAction(LiRequestConst.RequestAction.UPDATE_PROFILE_DATA);
		request.setParametersArrayValue(LiCoreManager.userProfileData.dictionaryRepresentation());
		// The user ID is added as "_id" next to the profile fields, after setParametersArrayValue
		// has installed the dictionary.
		request.addParametersArrayValue("_id", LiCoreManager.currentUser.UserID);
		return request.startSync();
	}
	/**
	 * Cuts the decimal string after two fraction digits and parses it back. If there is no '.',
	 * the whole string is parsed unchanged. A string such as "1.0E-5" is first written out in
	 * full, giving 0.0. Non-numeric input throws NumberFormatException.
	 */
	private float onlyTwoDecimalPlaces(String value)
	{
		// BigDecimal.toPlainString expands the exponent form that String.valueOf(float) uses for
		// large and small values, so the search for '.' runs over ordinary digits.
		StringBuilder sbFloat = new StringBuilder(new java.math.BigDecimal(value).toPlainString());
		int start = sbFloat.indexOf(".");
		if(start<0){
			// Reached when the plain string has no fraction; for example, 1.0E10f becomes
			// "10000000000".
			return new Float(sbFloat.toString());
		}
		// end covers the dot plus two digits and is clamped when fewer digits exist. For
		// "12.3456": start is 2, end is 5, the substring is ".34", and the result is "12.34". For
		// "1.5", end 4 is clamped to 3 and the value stays 1.5.
		int end = start+3;
		if(end>sbFloat.length()-1)
		{
			end = sbFloat.length();
		}
		String twoPlaces = sbFloat.substring(start, end);
		// Replaces everything from the dot onward with the kept part and drops the remaining
		// digits, so negative values are cut toward zero; for example, -1.239 becomes -1.23.
		sbFloat.replace(start, sbFloat.length(), twoPlaces);

		return new Float(sbFloat.toString());
	}
}
