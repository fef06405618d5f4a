/*
 * Carries a failure from the Renbedor layers as a checked exception that holds a category, an
 * optional message, an optional wrapped exception and the request action involved. Integer codes,
 * such as those a server returns, become categories through lookup tables that a static block
 * fills once when the class loads. Any code not in the table becomes NON. getMessage returns an
 * explicit message if one was given. Otherwise it picks a fixed English text by category, or null
 * when the category has no text. setAction returns the same instance so it can be chained after a
 * constructor.
 */
package renbedor.LiCore;

import renbedor.LiCore.communication.LiRequestConst;

import java.util.HashMap;
import java.util.Map;

/**
 * LiErrorHandler is a proprietary Exception, which adds a proprietary {@link RenbedorResponse RenbedorResponse} field,
 * The {@link RenbedorResponse ErrorType} field can be explored and manipulated to act according to different situations and flows
 * based on {@link RenbedorResponse#toInt(RenbedorResponse) ErrorType}
*/
public final class LiErrorHandler extends Exception   
{

	/**
	 * Fixed serialization version; changing it makes previously serialized instances of this
	 * exception fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Wrapped exception, set only by the three-argument constructor and otherwise null; it is a
	 * plain field not handed to the Exception superclass, so getCause does not return it.
	 */
	public Exception exception;
	/**
	 * Category of the failure; getMessage switches on it, so it must not be null whenever
	 * ErrorMessage is null.
	 */
	public RenbedorResponse ErrorType;
	/**
	 * When non-null, getMessage returns this text as is and the category table below is skipped.
	 */
	public String ErrorMessage=null;
    /**
     * Request the failure belongs to; only setAction assigns it, so it stays null unless a caller
     * chains that call.
     */
    public LiRequestConst.RequestAction action;
    
    
	/**
	 * Default texts used by getMessage when no explicit message is supplied; each is picked by a
	 * case of the switch there.
	 */
	private final String   responseError = "Error";
	private final String   responseAccessDenied = "Access Denied";
	private final String   resposeAccessNoData = "ID does not exists";
	private final String   resposeCantGetValidToken = "Cant Get a Valid Token";
	private final String   applicationKeyError = "Application Key is not valid *** please check Application Key ***";
	private final String   resposeServerUnavilable = "Server Unavailble \nCheck you're Internet Connction";
	private final String   errorPrasingRequestValues = "Error in Parsing Request Values \nVerify input validity";
	private final String   errorPrasingReponseValues = "Error in Parsing server response Values";
	private final String   communicationError = "Communication Error \nVerify active internet connection";
	private final String   renbedorConfigXmlMissing = "Can't Open applicasaconfig.xml file \nPlease verify it existnece at \nres->raw->applicasaconfig.xml ";
	private final String   errorParsingRenbedorConfigXML = "Unable to parse applicasaconfig.xml \nVerify file isn't corrupted";
    private final String   InputError  =  "Error in Input values ";
    private final String   ResponseAppUserNotExist = "AppUser Not Exist";
    private final String   ResponseAppUserNameExist  = "App UserName Exist";
    private final String   ResponseAppUserNameNotValid = "App UserName Not Valid";
    private final String   ResponseAppUserPasswordNotValid  = "App User Password Not Valid";
    private final String   ResponseAppUserNameDoesNotMatch  = "App UserName Does Not Match";
    private final String   ResponseAppUserPasswordDoesNotMatch   =  "App User Password Does Not Match";
    private final String   ResponseAppUserLogoutFailed =  "AppUser Logout Failed";
    private final String   NULL_ITEM = "Attemp to work on Null item";
    private final String   noHashAlgoritham = "Can't locate HashMac algoritham to secure HTTP requests";
    private final String   ResponseHashDoesNotMatch  = "Hash Does Not Match";
    private final String   ResponseMD5DoesNotMatch = "MD5 Does Not Match";
    private final String   ResponseAppDeviceNotExist     =     "Application Device Not Exist";
    private final String   ResponseAppUserNotRegistered = "AppUser not registered";
    private final String   CantGetNewLocation    =    "Cant Get New Location";
    private final String   missingLocationPermission = "please add ACCESS_FINE_LOCATION  or ACCESS_COARSE_LOCATION permission";
    private final String   ResponsePlatformNotValid  = "Platform Not Valid";
    private final String   ResponseFrameworkNotValid  =   "Framework Not Valid";
    private final String   ResponseSDKNotValid = "SDK Not Valid";
    private final String   OutOfMemory = "Out Of Memory, Try calling System.GC; if occured during UploadFile try compressing file Size";
    private final String   ResponseAppUserIsAlreadyRegistered = "AppUser Is Already Registered";
     
    
    /*     IAB Exceptions                  */
    
    private final String   IAB_AppTransactionReceiptExists  =  "App Transaction Receipt Exists";
    private final String   IAB_AppTransactionReceiptNotValid = "App Transaction Receipt Not Valid";
    private final String   IAB_AppStoreItemNotValid = "App Store Item Not Valid";
    private final String   IAB_AppProductNotValid = "App Product Not Valid";
    private final String   IAB_AppTransactionParameterNotValid = "App Transaction Parameter Not Valid";
    /**
     * The two balance texts are chosen by INSUFFICIENT_MAIN_CURRENCY and
     * INSUFFICIENT_SECOND_CURRENCY, not by a RESPONSE_ category.
     */
    private final String   IAB_AppUserCreditBalanceIsNotEnoughMain  =    "User main currency Credit Balance Is Not Enough";
    private final String   IAB_AppUserCreditBalanceIsNotEnoughSecond  =    "User secondary currency Credit Balance Is Not Enough";
    /**
     * Shared by RESPONSE_APP_INVENTORY_IS_NOT_ENOUGH and INSUFFICIENT_INVENTORY_FROM_HD, so both
     * categories produce the same text.
     */
    private final String   IAB_AppInventoryIsNotEnough = "App Inventory Is Not Enough";
    /**
     * Returned for INVALID_RESPONSE_FROM_SERVER (2201).
     */
    private final String   IAB_InvalidResponseFromServer = "Server Response authentication failed";
    /**
     * Static, unlike the texts above, but getMessage reads them the same way.
     */
    private static final String IAB_CantConsumeRelatedProduct = "Can't Consume Related Product";
    private static final String IAB_NotExistingRelatedProduct = "Related product doesn't exist";
    
    /**
    * The RenbedorResponse enum is used by {@link LiErrorHandler} as an <code>ErrorType</code> field
    * based on different behavioral layers of the Renbedor framework
    */
    public static enum RenbedorResponse
	{
    	
		/**
		 * Indicates of an generic server error occurred
		 */
		RESPONSE_ERROR(0),
		/**
		 * Has no case in getMessage, so an instance built with this category and no message
		 * reports a null message.
		 */
		RESPONSE_SUCCESSFUL(1),
		/**
		 * If access has been denied
		 */
		RESPONSE_ACCESS_DENIED(2),
		/**
		 * If ID is being called (security etc.) but doesn't exist on server
		 */
		RESPONSE_ACCESS_NO_DATA(3),
		
		 //********** AppUser Exceptions *****************
		
		/**
		 * If an AppUser has been called (security etc.) but doesn't exist on server
		 */
		RESPONSE_APP_USER_NOT_EXIST(4),
		
		/**
		 * If this UserName already exists on server
		 */
		RESPONSE_APP_USER_NAME_EXIST(5),
		
		/**
		 * If a UserName is not valid
		 */
		RESPONSE_APP_USER_NAME_NOT_VALID(6),
		
		/**
		 * If a Password is not valid
		 */
		RESPONSE_APP_USER_PASSWORD_NOT_VALID(7),
		
		/**
		 * If a UserName does not match
		 */
		RESPONSE_APP_USER_NAME_DOES_NOT_MATCH(8),
		/**
		 * If a Password does not match
		 */
		RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH(9),
		/**
		 * If AppUsesr failed to log out
		 */
		RESPONSE_APP_USER_LOGOUT_FAILED(10),
		
		/**
		 * If AppUsesr has not been registered
		 */
		RESPONSE_APP_USER_NOT_REGISTERED(11),
		
		/**
		 * If AppUser already Registered
		 */
		RESPONSE_APP_USER_IS_ALREADY_REGISTERED(12),
				
		 //********** Security Exceptions ******************//
		/**
		 * Hash request is not valid
		 */
		RESPONSE_HASH_DOES_NOT_MATCH(20),
		
		/**
		 *  MD5 request is not valid
		 */
		RESPONSE_MD5_DOES_NOT_MATCH(21),
		  
		/**
		 * If a Device does not exist
		 */
		RESPONSE_APP_DEVICE_NOT_EXIST(30),
		
		//********** Platform Exceptions *****************
		
		RESPONSE_PLATFORM_NOT_VALID(41),
		
		/**
		 * Codes 41 to 43 are matched in getMessage to the platform, framework and SDK texts.
		 */
		RESPONSE_Framework_NOT_VALID(42),
		
		RESPONSE_SDK_NOT_VALID(43),
		
     
		/*************************** IAB Exceptions ****************************/
		
		RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS(200),
		
		/**
		 * The codes 200 to 205 each have their own text in getMessage.
		 */
		RESPONSE_APP_TRANSACTION_RECEIPT_NOT_VALID(201),
		
		RESPONSE_APP_STORE_ITEM_NOT_VALID(202),
		
		RESPONSE_APP_PRODUCT_NOT_VALID(203),
		
		RESPONSE_APP_TRANSACTION_PARAMETERS_NOT_VALID(204),
		
		RESPONSE_APP_INVENTORY_IS_NOT_ENOUGH(205),
		
		//*************************************** Generics **************************************
		
		NON(2000),
		
		/**
		 * NON (2000) above is what fromInt returns for any unmatched integer; neither NON nor this
		 * constant has a text in getMessage.
		 */
		User_ALREADY_REGISTERED(2001),
		
    	CANT_GET_VALID_TOKEN(2002),
    	
    	APPLICATION_KEY_ERROR(2003),
    	
        SERVER_UNAVILABLE(2004),
        
        ERROR_IN_PARSING_DEVICE_DATA(2005),
        
        ERROR_IN_PARSING_SERVER_RESPONSE_DATA(2006),
        
        COMMUNICATION_ERROR(2007),
        
        RENBEDOR_CONFIG_NOT_FOUND(2008),
        
        ERROR_PARSING_RENBEDOR_CONFIG_FILE(2009),
        
        INPUT_VALUES_ERROR(2010),
        
        /**
         * Shares its name with the NULL_ITEM text field; in the switch the case label resolves to
         * this constant while the assignment reads the String field.
         */
        NULL_ITEM(2011),
     
        NO_HASH_MAC_ALGOTITHAM(2012),
        
        CANT_GET_NEW_LOCATION(2013),
        
        MISSING_LOCATION_PERMISSION(2014),
        
        OUT_OF_MEMORY(2015),
        
        /**
		 * If the action isn't found
		 */
		ACTION_DOES_NOT_EXIST(2016),
		
		/**
		 * If a collision occurred in the DB
		 */
		COLLISION(2017),
		
		/**
		 * If there is no available writeable DB connection
		 */
		NO_AVAILABLE_WRITE_DB_CONNECTION(2018),
		
		/**
		 * If the sdk semaphore was interrupted
		 */
		SEMAPHORE_INTERRUPTED(2019),
		/**
		 * If server values supplied does not match the response object
		 */
		INVALID_RESPONSE_VALUES(2020),
		
		/**
		 * Of the codes from here on, only INVALID_RESPONSE_FROM_SERVER and 2301 to 2305 get a text
		 * in getMessage; the rest, like ACTION_DOES_NOT_EXIST through INVALID_RESPONSE_VALUES
		 * above, reach the default branch.
		 */
		TIMEOUT(2100),
		
		INVALID_RESPONSE_FROM_SERVER(2201),
		
		INIT_FROM_HD(2300),
		
		INSUFFICIENT_MAIN_CURRENCY(2301),
		
		INSUFFICIENT_SECOND_CURRENCY(2302),
		
		INSUFFICIENT_INVENTORY_FROM_HD(2303),
		
		CANT_CONSUME_RELATED_PRODUCT(2304),
		
		RELATED_PRODUCT_DOES_NOT_EXIST(2305),
		
		SERVER_PURCHASE_VERIFICATION_FAILED(2306),
		
		LOCATION_FAILS(2400),
		
		/**
		 * Last constant; the semicolon below ends the constant list so the enum's field and
		 * methods can follow.
		 */
		SESSION_NOT_INITIALIZE(2500)
		
		;
		
		
		/**
		 * Numeric code given in each constant's declaration; the static block of the outer class
		 * builds both lookup maps from it.
		 */
		private final int Response;
		
		private RenbedorResponse(int response)
		{
			this.Response = response; 
		}
		
		/**
		 * Returns the code directly, the same value toInt gives but without a map lookup.
		 */
		public int response()
		{
			return this.Response;
		}
		
		
		/**
		 * Getter for {@link LiErrorHandler.RenbedorResponse RenbedorResponse}
		 * @param ExceptionResponse
		 * @return {@link LiErrorHandler.RenbedorResponse RenbedorResponse} enum matched by integer value, otherwise NON
		 */
		public static RenbedorResponse fromInt(int ExceptionResponse)
		{
			// Reads the table filled by the outer class's static block; referencing that static
			// field loads LiErrorHandler first, so the table is populated before this lookup.
			RenbedorResponse type = intToTypeMap.get(ExceptionResponse);
			// Unknown codes, for example 999, map to NON instead of null, so callers always
			// receive a constant.
			if (type == null)
			{
				return RenbedorResponse.NON;
			}
			else
			{
				return type;
			}
		}
		/**
		 *  Getter for {@link LiErrorHandler.RenbedorResponse RenbedorResponse}
		 * @param ExceptionResponse
		 * @return RenbedorResponse enum's integer value
		 */
		public static int toInt(RenbedorResponse ExceptionResponse)
		{
			// The map yields an Integer that is unboxed here, so a null argument throws
			// NullPointerException; for any constant the result equals response().
			int type = RenbedorResponseToInt.get(ExceptionResponse);
			return type;
		}
		
	}
	
	/**
	 * Reverse lookup tables for fromInt and toInt; if two constants ever shared a code, the one
	 * later in declaration order would overwrite the earlier in intToTypeMap.
	 */
	private static final Map<Integer, RenbedorResponse> intToTypeMap = new HashMap<Integer, RenbedorResponse>();
	private static final Map<RenbedorResponse, Integer> RenbedorResponseToInt = new HashMap<RenbedorResponse, Integer>();
    static {
        // Runs once when LiErrorHandler is loaded; values() walks constants in declaration order,
        // so for example key 2004 ends up mapped to SERVER_UNAVILABLE.
        for (RenbedorResponse type : RenbedorResponse.values()) {
            intToTypeMap.put(type.Response, type);
            RenbedorResponseToInt.put(type, type.Response);
        }
    }
	/**
	 *  Constructor for {@link LiErrorHandler LiErrorHandler}
	 * @param errorType
	 */
	public LiErrorHandler(RenbedorResponse errorType)
	{
		// Message and wrapped exception stay null, so getMessage falls back to the category text.
		this.ErrorType = errorType;
	}
	
	/**
	 * Constructor for {@link LiErrorHandler LiErrorHandler}
	 * @param errorType
	 * @param errorMessage
	 */
	public LiErrorHandler(RenbedorResponse errorType,String errorMessage)
	{   
		 // Passing a null errorMessage behaves like the one-argument constructor.
		 this.ErrorType = errorType;
		 this.ErrorMessage = errorMessage ;
		 
	}
		
	/**
	 * Constructor for {@link LiErrorHandler LiErrorHandler}
	 * @param errorType
	 * @param errorMessage
	 * @param Ex
	 */
	public LiErrorHandler(RenbedorResponse errorType,String errorMessage,Exception Ex)
	{
		this.ErrorType = errorType;
		this.ErrorMessage = errorMessage;
		this.exception = Ex;
	}
	
	/**
	 * Builds from an integer code, for instance from a server reply; (2004, null) gives
	 * SERVER_UNAVILABLE and getMessage then returns the server-unavailable text, while (999, "x")
	 * gives NON with message "x".
	 */
	public LiErrorHandler(int responseType,String responseMessage)
	{
       this.ErrorType = RenbedorResponse.fromInt(responseType);
       this.ErrorMessage = responseMessage;
	}
	
	/**
	 * An unknown code gives NON, and getMessage then returns null because NON has no text.
	 */
	public LiErrorHandler(int responseType)
	{
        this.ErrorType = RenbedorResponse.fromInt(responseType);
	}
	
	
	/**
	 * Replaces Throwable's message entirely; no constructor passes text to the superclass, since
	 * each relies on the implicit no-argument super constructor.
	 */
	@Override
	public String getMessage()
	{
		
		String response = null ;
		// An explicit message always takes precedence over the category text.
		if(this.ErrorMessage != null)
		{
		  return this.ErrorMessage;
		}
		
		// A null ErrorType throws NullPointerException here; that can only come from the
		// RenbedorResponse constructors or a direct field write, because fromInt never returns
		// null.
		switch (ErrorType) 
		{			
			case RESPONSE_ERROR:
				response = responseError; break;	
			case RESPONSE_ACCESS_DENIED:
				response = responseAccessDenied; break;
			case RESPONSE_ACCESS_NO_DATA:
				response = resposeAccessNoData;break;
			case RESPONSE_APP_USER_NOT_EXIST: 
				response = ResponseAppUserNotExist;break;
		    case   RESPONSE_APP_USER_NAME_EXIST:
		    	 response = ResponseAppUserNameExist;break;
		    case   RESPONSE_APP_USER_NAME_NOT_VALID:
		    	 response =  ResponseAppUserNameNotValid ;break;
			case   RESPONSE_APP_USER_PASSWORD_NOT_VALID:
				 response =  ResponseAppUserPasswordNotValid; break;
			case RESPONSE_APP_USER_NAME_DOES_NOT_MATCH:
				 response =    ResponseAppUserNameDoesNotMatch ; break;
			case RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH:
				 response =   ResponseAppUserPasswordDoesNotMatch; break;
			case RESPONSE_APP_USER_LOGOUT_FAILED:
				 response =  ResponseAppUserLogoutFailed; break;
			case RESPONSE_APP_USER_NOT_REGISTERED:
				 response =  ResponseAppUserNotRegistered; break;
			case RESPONSE_APP_USER_IS_ALREADY_REGISTERED:
				 response = ResponseAppUserIsAlreadyRegistered; break;
			case RESPONSE_HASH_DOES_NOT_MATCH:
				 response =  ResponseHashDoesNotMatch; break;
			case RESPONSE_MD5_DOES_NOT_MATCH:
				 response =  ResponseMD5DoesNotMatch; break;
            case RESPONSE_APP_DEVICE_NOT_EXIST:
            	 response = ResponseAppDeviceNotExist; break;
            case RESPONSE_PLATFORM_NOT_VALID:
            	 response =  ResponsePlatformNotValid; break;
            case RESPONSE_Framework_NOT_VALID:
            	 response =  ResponseFrameworkNotValid; break;
            case RESPONSE_SDK_NOT_VALID:
           	     response =  ResponseSDKNotValid; break;
            case RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS:
           	     response = IAB_AppTransactionReceiptExists; break;	
            case RESPONSE_APP_TRANSACTION_RECEIPT_NOT_VALID:
           	     response = IAB_AppTransactionReceiptNotValid; break;	
            case RESPONSE_APP_STORE_ITEM_NOT_VALID:
           	     response = IAB_AppStoreItemNotValid; break;	
            case RESPONSE_APP_PRODUCT_NOT_VALID:
           	     response = IAB_AppProductNotValid; break;	
            case RESPONSE_APP_TRANSACTION_PARAMETERS_NOT_VALID:
           	     response = IAB_AppTransactionParameterNotValid; break;	
            case RESPONSE_APP_INVENTORY_IS_NOT_ENOUGH:
        	     response = IAB_AppInventoryIsNotEnough; break;	
        	case CANT_GET_VALID_TOKEN:
           	    response =  resposeCantGetValidToken; break;	
           	case APPLICATION_KEY_ERROR:
           		response = applicationKeyError;break;
           	case SERVER_UNAVILABLE:
           		response = resposeServerUnavilable;break;
           	case ERROR_IN_PARSING_DEVICE_DATA: 	
           		response = errorPrasingRequestValues;break;	
           	case ERROR_IN_PARSING_SERVER_RESPONSE_DATA:
           		response = errorPrasingReponseValues;break;		
           	case COMMUNICATION_ERROR:
           		response = communicationError;break;		
           	case RENBEDOR_CONFIG_NOT_FOUND:
           		response = renbedorConfigXmlMissing;break;
           	case ERROR_PARSING_RENBEDOR_CONFIG_FILE:
           		response = errorParsingRenbedorConfigXML;break;
           	case INPUT_VALUES_ERROR:
           		response = InputError;break;
           	case NULL_ITEM:
           		response = NULL_ITEM;break;
           	case NO_HASH_MAC_ALGOTITHAM:
           		response = noHashAlgoritham;break;
           	case CANT_GET_NEW_LOCATION:
           		response = CantGetNewLocation;break;
           	case MISSING_LOCATION_PERMISSION:
           		response = missingLocationPermission;break;
           	case OUT_OF_MEMORY:
           		response = OutOfMemory;break;
           	case INVALID_RESPONSE_FROM_SERVER:
           		response = IAB_InvalidResponseFromServer;break;
           	case INSUFFICIENT_MAIN_CURRENCY:
           		response = IAB_AppUserCreditBalanceIsNotEnoughMain;break;
           	case INSUFFICIENT_SECOND_CURRENCY:
           		response = IAB_AppUserCreditBalanceIsNotEnoughSecond;break;
           	case INSUFFICIENT_INVENTORY_FROM_HD:
           		response = IAB_AppInventoryIsNotEnough;break;
           	case CANT_CONSUME_RELATED_PRODUCT:
           		response = IAB_CantConsumeRelatedProduct;break;
        	case RELATED_PRODUCT_DOES_NOT_EXIST: 
        		response = IAB_NotExistingRelatedProduct;break;
        	// Categories without a case, such as RESPONSE_SUCCESSFUL, NON, TIMEOUT or
        	// SESSION_NOT_INITIALIZE, leave response null.
        	default:
				break;
  
		}
		
		// Null for every category handled by the default branch; for example, new
		// LiErrorHandler(RenbedorResponse.TIMEOUT).getMessage() returns null.
		return response;
	}
	
	/**
	 * Same value as the public ErrorType field, which callers may also reassign directly.
	 */
	public RenbedorResponse getErrorType()
	{
		 return this.ErrorType;
	}
	
	/**
	 * Returns this so the action can be attached inline, as in throw new
	 * LiErrorHandler(code).setAction(a); a second call replaces the earlier action.
	 */
	public LiErrorHandler setAction(LiRequestConst.RequestAction action)
	{
		this.action = action;
		return this;
	}
	

}
