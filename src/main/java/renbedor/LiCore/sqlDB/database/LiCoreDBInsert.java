package renbedor.LiCore.sqlDB.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.LiIapDoActions;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.Promotion.PromotionData;
import com.renbedor.VirtualGood.VirtualGoodData;

import java.util.Iterator;
import java.util.Random;

/**
 * All members are static; datasourceReader, getDeviceSize, localized and isTablet used below are
 * not declared here and are inherited through LiCoreManager.
 */
public final class LiCoreDBInsert extends LiCoreManager{

	final static String TAG = LiCoreDBInsert.class.getSimpleName();
	
	@SuppressWarnings("deprecation")
	public static void InsertOrReplace(final String className,LiJSONArray values, final LiRequestConst.RequestAction action) throws LiJSONException {

		// An empty class name skips all work, including the signing pass and releaseMemory.
		if (!className.isEmpty())
		{
			final InsertHelper ih = new InsertHelper(LiCoreDBmanager.getDatabase(),
					new StringBuilder(LiCoreDBBuilder.TABLE).append(className).toString());
			// Get cursor on structure of the table
			Cursor fields = datasourceReader.rawQuery(
					new StringBuilder("PRAGMA table_info(")
							.append(LiCoreDBBuilder.TABLE).append(className)
							.append(")").toString(), null);
			
			
			LiJSONObject fieldsJson = new LiJSONObject(); 
			
			// Positions count from 1, matching the parameter indexes InsertHelper.bind expects, so
			// the third column of the table maps to 3.
			int column = 1;
			
			fields.moveToFirst();
			while (!fields.isAfterLast()) {
				fieldsJson.put(fields.getString(1), column);
				fields.moveToNext();
				column++;
			} 
			fields.close();
			fields = null;
			
			
			switch (action) {
				case GET_STORE:
				case GET_PROMOTION:
					// GET_PROMOTION always takes the promotion path, while GET_STORE takes it only
					// when className is "Promotion".
					if (action.compareTo(LiRequestConst.RequestAction.GET_PROMOTION) == 0 || className.equals("Promotion"))
					{
						handlePromotion(action,className, values, fieldsJson); 
					}
					else{
						insert(action, className, values, fieldsJson, ih);
					}
					break;
				case GET_INVENTORY:
					// Inventory items only update existing rows: an item whose VirtualGoodID has
					// no row changes nothing and adds no row.
					int length = values.length();
					if (length > 0)
					{
						LiCoreDBmanager.getDatabase().beginTransaction(); 

						try {
							for (int i = 0; i < length; i++) {
								LiJSONObject insetObj = values.getJSONObject(i);
								String inventoryProduct = "InventoryVirtualGood";
								
								String virtualGoodID = insetObj
										.getString(inventoryProduct);
								ContentValues contencValues = new ContentValues();
								contencValues.put("VirtualGoodID", virtualGoodID);
								
								int quantity = insetObj.getInt("InventoryQuantity");
								contencValues.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString(), quantity);

				                // The quantity is an int written straight into the SQL text, while
				                // the id is passed as a bound argument.
				                LiCoreDBmanager.getDatabase().execSQL("Update "+LiCoreDBBuilder.TABLE+className+
				                		" SET "+VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString()+"="+String.valueOf(quantity)+
										" where " + "VirtualGood" + "ID=?", new Object[] { virtualGoodID });
								
							}
							// Reached only when every item parsed and updated; any exception skips
							// it, so endTransaction rolls back all items of this call.
							LiCoreDBmanager.getDatabase().setTransactionSuccessful();
						} catch (Exception e) {

							LiLogger.LogError(TAG, "Error Updating " + className+ " " + e.getMessage());
						} finally {

							LiCoreDBmanager.getDatabase().endTransaction();
						}
						
					}
					break;

				default:
					insert(action, className, values, fieldsJson, ih);
					break;
			}
			

			
			// The signing pass runs after the write transaction has ended, so it reads the rows as
			// just stored.
			if ((action.compareTo(LiRequestConst.RequestAction.GET_STORE) == 0
					|| action.compareTo(LiRequestConst.RequestAction.GET_PROMOTION) == 0 
					|| action.compareTo(LiRequestConst.RequestAction.GET_INVENTORY) == 0
					) 
					&& !className.equals("VirtualGoodCategory")) {

				// run() is called directly on the Runnable wrapper, so the loop executes on the
				// calling thread and finishes before releaseMemory below.
				new Thread(new Runnable() {

					@Override
					public void run() {
						Cursor cursor = datasourceReader.getArrayByClassAndParamsArray(className, null, null, null);
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							LiIapDoActions.signObject(cursor, className);
							cursor.moveToNext();
						}
						cursor.close();
						cursor = null;
					}
				}).run();

			}
			SQLiteDatabase.releaseMemory(); 
		}

	}

	/**
	 * Binds each JSON record into the replace statement and executes it, one transaction for the
	 * whole array. The ID and local last-update entries are removed from fieldsJson so the generic
	 * key loop does not bind them again; fieldsJson is changed for the caller too. If either
	 * column is missing, remove yields null, unboxing throws, and the catch below logs and rolls
	 * back.
	 */
	private static void insert(LiRequestConst.RequestAction action, final String className,LiJSONArray values, LiJSONObject fieldsJson, InsertHelper ih){
		LiCoreDBmanager.getDatabase().beginTransaction();
		try {
			int length = values.length();
			
			int id = (Integer) fieldsJson.remove(className+"ID");
			int lastUpdate = (Integer) fieldsJson.remove(className+LiCoreDBBuilder.COL_LAST_UPDATE_Local);
			
			for (int i = 0; i < length; i++) {
				LiJSONObject insetObj = values.getJSONObject(i);

				// Each record starts a fresh replace, so a row with the same key is overwritten
				// instead of causing a constraint failure.
				ih.prepareForReplace();
				// The id comes from the nested object's "$oid" text and the local last-update from
				// the nested object's date-tag long.
				ih.bind(id, insetObj.getJSONObject(
						LiCoreDBBuilder.COL_ID).getString("$oid"));
				

				ih.bind(
						lastUpdate,
						insetObj.getJSONObject(
								LiCoreDBBuilder.COL_LAST_UPDATE).getLong(LiObjRequest.getDatetag()));

				// Every remaining table column is visited, so columns absent from the record are
				// bound to null rather than keeping a value from the previous record.
				Iterator<String> iter = fieldsJson.keys();

				while (iter.hasNext()) {
					String key = iter.next();
					ih = addToInsertHelper(key, insetObj, fieldsJson, ih, className);
				}
				
				ih.execute();
			}
			// One bad record aborts the loop, skips this line and rolls back every record in the
			// array.
			LiCoreDBmanager.getDatabase().setTransactionSuccessful();
		} catch (Exception e) {

			LiLogger.LogError(TAG, "Error Updating " + className+ " " + e.getMessage());
		} finally {

			ih.close();
			LiCoreDBmanager.getDatabase().endTransaction();
		}
	}
	
	/**
	 * For each promotion, picks one entry of its PromotionContent by weighted chance, copies that
	 * entry's fields onto the promotion, rewrites image and button entries into device- and
	 * locale-specific paths, and then writes the results into the Promotion table. A promotion
	 * that fails to parse is logged and left out; the rest still proceed.
	 */
	private static void handlePromotion(LiRequestConst.RequestAction action, final String className,LiJSONArray values, LiJSONObject fieldsJson){

		
		Random mRandom = new java.util.Random();
		LiJSONArray newValues = new LiJSONArray();
		
		int length = values.length();
		for (int i = 0; i < length; i++) {
			try {
				
				LiJSONObject promotion = values.getJSONObject(i);
				// PromotionContent is removed so its nested object is not itself written as a
				// column value.
				LiJSONObject PromotionContent = (LiJSONObject) promotion.remove("PromotionContent");
				
				final Iterator<String> iter = PromotionContent.keys();

				int BiggerThan 		= 0;
				int SmallerThan 	= 0;
				int Rand 			= 0;
				LiJSONObject params = null;  
				
				// nextInt(100) gives 0 to 99, so Rand runs from 1 to 100.
				Rand = mRandom.nextInt(100) + 1 ;
				
				// Pick the content whose probability range contains the random value
				while (iter.hasNext()) {
					final String key = iter.next();
					params 			 = PromotionContent.getJSONObject(key);
					
					final int propability =  params.getInt("PromotionContentProbability");
						
					SmallerThan += propability;
						
					// Rand is 1 to 100, and each content owns the range above the running total
					// before it, up to and including its own. With probabilities 30 and 70 the
					// ranges are 1 to 30 and 31 to 100.
					if (BiggerThan <Rand && Rand <= SmallerThan)
					{	
						params.put(PromotionData.LiFieldPromotion.PromotionIdentifier, key);
						break;
					}
					
					BiggerThan+=propability;
				}
				
				// params is null only when PromotionContent has no entries, and then the promotion
				// is dropped. If no range holds Rand, params is the last entry iterated, without
				// PromotionIdentifier: with probabilities 20 and 30 and Rand 70, the ranges are 1
				// to 20 and 21 to 50, so none match.
				if (params != null)
				{
					final Iterator<String> iterParams = params.keys();
					
					while (iterParams.hasNext()) {
						
						final String key = iterParams.next();
						
						// Plain fields overwrite any same-named field of the promotion; only
						// PromotionImage and PromotionButton are turned into paths.
						if (!key.equals("PromotionImage") && !key.equals("PromotionButton")){
							promotion.put(key, params.get(key));
						}
						else{
							String deviceSize 	= getDeviceSize(); 
							final LiJSONObject jPic 			= params.getJSONObject(key);
							
							final String imageBase 				= jPic.getString("PromotionImageBase");
							
							if (imageBase != null && !imageBase.isEmpty())
							{
								// For a base of ".../appsmaterials/a/b/pic.png" the prefix is
								// ".../appsmaterials/" plus the application id plus "/Promotion",
								// and the suffix is "pic.png".
								final String prefix = new StringBuilder(
										imageBase.substring(0,imageBase.indexOf("appsmaterials/")
												+ "appsmaterials/".length())).append(LiConfig.getApplicationId()).append("/Promotion").toString();
										
								final String suffix = imageBase.substring(imageBase.lastIndexOf("/") + 1);

								final LiJSONObject jImageOption = jPic.getJSONObject("PromotionImageOptions");
								

								// Preferred case: the options list for this device size includes
								// the current locale, giving prefix/size/locale/suffix.
								if (jImageOption.has(deviceSize) && jImageOption.getJSONArray(deviceSize).getList().contains(localized))
								{
									promotion.put(key, prefix + "/" + deviceSize +"/" + localized + "/" + suffix);
								}
								else
								{
									// Fallback size comes from the promotion's own tablet or phone
									// default, chosen by isTablet.
									if (isTablet)
										deviceSize = jPic.getString("PromotionImageDefaultTablet");
									else
										deviceSize = jPic.getString("PromotionImageDefaultPhone");

									if (deviceSize != null && !deviceSize.equals(""))
									{
										// Here the path uses the first locale listed for the
										// fallback size, not the current one; without a match it
										// uses the "default" folder.
										if (jImageOption.getJsonArray(deviceSize).getList().contains(localized))
											promotion.put(key, prefix + "/" + deviceSize + "/"
													+ jImageOption.getJsonArray(deviceSize).getString(0) + "/"
													+ suffix);
										else
											promotion.put(key, prefix + "/" + deviceSize + "/" + "default" + "/" + suffix);
									}
									else
										promotion.put(key, imageBase);
								}
							}
						}
					}
					newValues.put(promotion);
				}
			} catch (LiJSONException e) {
				LiLogger.LogError(TAG," Failed Building Promotion: "+i +" "+e.getMessage());
				e.printStackTrace();
			}
		}
		
		// Reassigns only the local reference; from here on only promotions that got a content
		// entry are written.
		values = newValues;
		

		try {
			LiCoreDBmanager.getDatabase().beginTransaction();

			for (int i = 0; i < values.length(); i++) {
				try {
					LiJSONObject jobj = values.getJSONObject(i);
					ContentValues content = new ContentValues();

					// The id column is className plus "ID", filled from the record's "$oid".
					content.put(new StringBuilder(className).append("ID").toString(), jobj.getJSONObject(LiCoreDBBuilder.COL_ID).getString(
						"$oid"));

					content.put(
							new StringBuilder(className).append(LiCoreDBBuilder.COL_LAST_UPDATE_Local).toString(), jobj
									.getJSONObject(LiCoreDBBuilder.COL_LAST_UPDATE).getLong(LiObjRequest.getDatetag()));

					Iterator<String> keys = fieldsJson.keys();

					while (keys.hasNext()) {
						try {
							String key = keys.next();
							// Only columns the record carries are set; the three excluded keys are
							// never written from the server data.
							if (jobj.has(key)
									&& !key.equals("PromotionEligible")
									&& !key.equals("PromotionViews")
									&& !key.equals("PromotionUsed")) {

								Object obj = jobj.get(key);

								// Nested objects become a date-tag long, an "$oid" string, or
								// their JSON text, in that order of preference.
								if (obj instanceof LiJSONObject) {

									if (((LiJSONObject) obj).has(LiObjRequest.getDatetag())) {
										content.put(key, ((LiJSONObject) obj).getLong(LiObjRequest.getDatetag()));
									} else if (((LiJSONObject) obj).has("$oid")) {
										content.put(key, ((LiJSONObject) obj).getString("$oid"));
									} else {
										content.put(key, ((LiJSONObject) obj).toString());
									}

								} else if (obj instanceof Boolean) {
									content.put(key, (Boolean)obj);
								} else {
									content.put(key, jobj.getObject(key));
								}
							}
						} catch (LiJSONException e) {
							// A failing key is logged and skipped; the rest of the row is still
							// written.
							LiLogger.LogError(TAG,
									" Failed adding Promo: " + i + " " + e.getMessage());
						}
					}

					// Rows always go to the Promotion table, whatever className is. A stored row is
					// updated, so it keeps its eligibility, view and used counts.
					if (LiCoreDBmanager.getDatabase().update(LiCoreDBBuilder.TABLE + "Promotion", content, "PromotionID=?",
							new String[] { content.getAsString("PromotionID") }) == 0)
						LiCoreDBmanager.getDatabase().replace(
							new StringBuilder(LiCoreDBBuilder.TABLE).append("Promotion").toString(), null, content);
					
				} catch (LiJSONException e) {
					// A failing row is logged and skipped without aborting the transaction.
					LiLogger.LogError(TAG," Failed adding Promo: "+i +" "+e.getMessage());
				}
			}
			LiCoreDBmanager.getDatabase().setTransactionSuccessful();
		} finally {
			LiCoreDBmanager.getDatabase().endTransaction();
		}
	
	
	}
	
	/**
	 * Binds one record key into the column position fieldsJson gives for it and returns the same
	 * helper. A missing key binds null; a key present with a null value binds nothing. Booleans
	 * are stored as "1" or "0" text.
	 */
	private static InsertHelper addToInsertHelper(String key, LiJSONObject insetObj, LiJSONObject fieldsJson,  InsertHelper ih, String className) throws LiJSONException{


		if (!insetObj.has(key)) {
			ih.bindNull(fieldsJson.getInt(key));
			return ih;
		}
		 
		else if (insetObj.has(key)) {

			LiJSONObject.ObjectType type = insetObj.getType(key);
			switch (type) {
			case BOOLEAN:

				if (!insetObj.isNull(key)) {
					ih.bind(fieldsJson.getInt(key), insetObj.getBoolean(key) ? "1"
							: "0");
				}
				break;

			case DOUBLE:

				if (!insetObj.isNull(key)) {
					ih.bind(fieldsJson.getInt(key), insetObj.getDouble(key));
				}
				break;

			case FLOAT:

				if (!insetObj.isNull(key)) {
					ih.bind(fieldsJson.getInt(key), insetObj.getFloat(key));
				}
				break;

			case INT:
				if (!insetObj.isNull(key)) {
					ih.bind(fieldsJson.getInt(key), insetObj.getInt(key));
				}
				break;

			case STRING:
				
				if (!insetObj.isNull(key)) {
					ih.bind(fieldsJson.getInt(key), insetObj.getString(key));
				}
				break;

			case LONG:

				if (!insetObj.isNull(key)) {
					ih.bind(fieldsJson.getInt(key), insetObj.getLong(key));
				}
				break;

			case JSON_ARRAY:
				
				if (!insetObj.isNull(key)) {
					LiJSONArray obj = insetObj.getJSONArray(key);
					// Spend and use profile arrays are stored whole as JSON text.
					if (key.equals(PromotionData.LiFieldPromotion.PromotionSpendProfile
							.toString())
							|| key.equals(PromotionData.LiFieldPromotion.PromotionUseProfile
									.toString())) {
						ih.bind(fieldsJson.getInt(key), obj.toString());
						break;
					}
					// Any other array is a location: [longitude, latitude]
					double longitude = obj.getDouble(0);
					double latitude = obj.getDouble(1);

					double coslat = Math
							.cos(LiUtility.deg2rad(latitude));
					double sinlat = Math
							.sin(LiUtility.deg2rad(latitude));

					double coslng = Math.cos(LiUtility
							.deg2rad(longitude));
					double sinlng = Math.sin(LiUtility
							.deg2rad(longitude));

					// A location fills six derived columns named from the key plus the longitude
					// or latitude suffix, with "COS" or "SIN" added for the cosine and sine
					// values.
					ih.bind(
							fieldsJson
									.getInt(key
											+ LiCoreDBBuilder.COL_Longitude),
							longitude);
					ih.bind(
							fieldsJson
									.getInt(key
											+ LiCoreDBBuilder.COL_Latitude),
							latitude);

					ih.bind(fieldsJson.getInt(key
							+ LiCoreDBBuilder.COL_Longitude
							+ "COS"), coslng);

					ih.bind(fieldsJson.getInt(key
							+ LiCoreDBBuilder.COL_Latitude
							+ "COS"), coslat);

					ih.bind(fieldsJson.getInt(key
							+ LiCoreDBBuilder.COL_Longitude
							+ "SIN"), sinlng);

					ih.bind(fieldsJson.getInt(key
							+ LiCoreDBBuilder.COL_Latitude
							+ "SIN"), sinlat);

					// The key's own column still holds the raw array text.
					ih.bind(fieldsJson.getInt(key), obj.toString());
				}

				break;

			case JSON_OBJECT:
				
				if (!insetObj.isNull(key)) {

					LiJSONObject jObj = insetObj.getJSONObject(key);
					
					// A date-tag object is bound as its long value.
					if (jObj.has(LiObjRequest.getDatetag())) {
						ih.bind(fieldsJson.getInt(key), jObj.getLong(LiObjRequest.getDatetag()));
					} else if (jObj.has("$oid")) {
						// An object holding "$oid" is bound as its id text.
						ih.bind(fieldsJson
								.getInt(key), jObj.getString("$oid"));
					} else
						ih.bind(fieldsJson.getInt(key), jObj.toString());
				}
				break;

			default:
				break;
			}
		}
		return ih;
	}
	
	
}
