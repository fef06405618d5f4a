package renbedor.LiCore;

import renbedor.LiCore.LiErrorHandler.RenbedorResponse;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Json Builder for Apllicasa response
 *
 */
public final class LiJson {

	private static final String TAG = "LiJson: ";

	/**
	 * Method DESCRIPTION: builds proper Json String from Name Value array list
	 * 
	 * @param nvps -
	 *            NamaValue array List
	 * @return JSON String
	 * @throws UnsupportedEncodingException
	 */
	public static String writeJSON(ArrayList<NameValuePair> nvps)
			throws UnsupportedEncodingException {

		LiJSONObject json = new LiJSONObject();
		try {
			// A null list yields an empty string, not "{}".
			if (nvps == null) {
				LiLogger.LogDebug(TAG+"WRITE JSON", "No Values To Build Json");
				return "";
			}

			ListIterator<NameValuePair> iter = nvps.listIterator();
			NameValuePair item;
			while (iter.hasNext()) {
				item = iter.next();
				json.put(item.getName(), item.getValue());

			}

		} catch (LiJSONException e) {
			LiLogger.LogDebug(TAG+"WRITE JSON", "Exception in Building Json");
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * Method Description: This Method works only Renbedor based response .
	 * <br> extracts the json from the servers response to a string that could be parsable to a json . 
	 * @param result = result in the renbedor design
	 * @return A string to be parsed in to a JSON object
	 */
	public static String removeXMLfromResult(String result) throws LiErrorHandler {
		try { 
			// keep the text between the first '>' and the first closing tag
			result = result.substring(result.indexOf(">") + 1, result.indexOf("</"));
			// remove the preceding opening tag
			result = result.substring(result.indexOf(">")+1,result.length());
			// wrap in an array
			result = "[" + result + "]";

			return result;
			
			} catch (IndexOutOfBoundsException ie) {
				LiLogger.LogDebug(TAG+"removeXMLfromResult", "Exception in Building Json");
				throw new LiErrorHandler(RenbedorResponse.ERROR_IN_PARSING_SERVER_RESPONSE_DATA,
				"Error parsing Server response "+result);
		}
	}

	public static Map<String, String> getResponseData(String responseDataJson)
			throws LiErrorHandler {
		/*
		 * is lenient makes sure that its not starting with [ if it does it does
		 * nothing
		 */
		if (!countingJsonbrackets(responseDataJson))
			responseDataJson = "[" + responseDataJson + "]";
		try {
			return getResponseData(new LiJSONArray(responseDataJson));
		} catch (LiJSONException ie) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR,
					"Invalid String representation of Json Array"
							+ responseDataJson);
		}
	}

	public static Map<String, String> getResponseData(
			LiJSONArray responseDataJson) throws LiErrorHandler {

		
		Map<String, String> responseData = new HashMap<String, String>();

		try {
			// An empty array gives an empty map rather than an error.
			if (responseDataJson.length() == 0 ) {
				LiLogger.LogDebug(TAG+"getResponseData", "Response Data Null");
				return responseData;
			}
			// Only the first element is read; any further elements are ignored.
			LiJSONObject jsonObjectData = responseDataJson.getJSONObject(0);

			Iterator<String> iter = jsonObjectData.keys();
			String key;
			while (iter.hasNext()) {
				key = iter.next();
				responseData.put(key, jsonObjectData.getString(key));

			}

		} catch (LiJSONException ex) {
			// Any JSON failure, including a first element that is not an object, maps to
			// RESPONSE_ACCESS_NO_DATA.
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ACCESS_NO_DATA);
		}

		return responseData;
		
	}
	
	public static List<Map<String,String>> getGetArrayResponseData(
			String responseDataJson) throws LiErrorHandler {
		/*
		 * is lenient makes sure that its not starting with [ if it does it does
		 * nothing
		 */
		if (!countingJsonbrackets(responseDataJson))
			responseDataJson = "[" + responseDataJson + "]";
		try {
			return getGetArrayResponseData(new LiJSONArray(responseDataJson));
		} catch (LiJSONException ie) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR,
					"Invalid String representation of Json Array"
							+ responseDataJson);
		}
	}

	public static List<Map<String,String>> getGetArrayResponseData(
			LiJSONArray responseDataJson) throws LiErrorHandler {
		
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		LiJSONObject jsonObjectData;
				
		try {
			
			// Every element must be an object, otherwise the whole call fails.
			for(int i = 0; i < responseDataJson.length(); i++ ) {
				jsonObjectData = responseDataJson.getJSONObject(i);

				Iterator<String> iter = jsonObjectData.keys();
				String key;
				Map<String,String> map = new HashMap<String, String>();
				while (iter.hasNext()) {
					key = iter.next();
					map.put(key, jsonObjectData.getString(key));

				}
				// Index i keeps list order equal to array order.
				list.add(i, map);
				
			}

		} catch (LiJSONException ex) {
			throw new LiErrorHandler(RenbedorResponse.ERROR_IN_PARSING_SERVER_RESPONSE_DATA );
		}

		return list;
		
	}

	
	private static boolean countingJsonbrackets(String responseDataJson) {

		if (responseDataJson.endsWith("]") && responseDataJson.startsWith("["))
			return true;
		return false;

	}
	

}
