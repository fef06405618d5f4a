package renbedor.LiCore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.WindowManager;

import renbedor.LiCore.communication.LiFilters;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiQuery;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiRequestConst.RequestAction;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.FaceBook.LiFBmanager;
import renbedor.kit.IAP.IAP;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;
import com.renbedor.User.UserData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.NameValuePair;

public class LiCoreManager extends BroadcastReceiver {
    private static String TAG = LiCoreManager.class.getSimpleName();
    protected static LiSharedPrefrences sharedPrefrences = new LiSharedPrefrences();
    protected static boolean didregister;
    protected static String C2DM_ID = null;
    protected static boolean isRegistered = false;
    protected static boolean isInitialized = false;
    protected static boolean isProcessing = false;
    public static boolean isOnline = false;
    protected static boolean isFirstSessionForDay = false;
    protected static boolean isTablet = false;
    protected static String localized = "";
    protected static boolean isDevelopmentMode = false;
    protected static LiObjRequest.LiCallbackInitialize LiInitCallBack;
    protected static boolean dbInitialized = false;
    protected static LiCoreDBmanager datasourceWriter;
    protected static LiCoreDBmanager datasourceReader;
    protected static String mSessionUdid = "";
    protected static int Registerattempts = 3;

    protected static String RENBEDOR_APPLICATION_KEY = null;
    protected static final int ANDROID_PLATFORM = 2; // Android ID in services
    protected static int FRAMEWORK_VERSION = 2;
    protected static String serverVersion = "V2.0";
    protected static boolean inEmulator = "generic".equals(Build.BRAND);
    protected static String S3_ACCESS_KEY = "";
    protected static String S3_SECRET_KEY = "";
    protected static String S3_SESSION_TOKEN = "";
    static String deviceUID = "";
    protected static boolean allowInternetConnection = false;
    protected static boolean notified = false;
    protected static boolean lodaing = false;
    protected static boolean serviceUp = false;
    protected static List<LiInitializerCallbacks.LiCallBackLogout> mLogoutCallBackLists = new ArrayList<LiInitializerCallbacks.LiCallBackLogout>();
    public static boolean RENBEDOR_DEBUG = false;

    protected static void addLiCallBackLogout(LiInitializerCallbacks.LiCallBackLogout callBack) {
        mLogoutCallBackLists.add(callBack);
    }


    private static String deviceSize;

    protected static User currentUser = new User();

    protected static String getDeviceSize() {
        return deviceSize;
    }

    protected static void setDeviceSize() {

        // Screen sizes
        WindowManager wm = (WindowManager) cont.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        if (height > 0 && height <= 480)
            deviceSize = "A";
        else if (height > 480 && height <= 800)
            deviceSize = "B";
        else if (height > 800 && height <= 960)
            deviceSize = "C";
        else if (height > 960 && height <= 1136) {
            deviceSize = "D";
            // a height of exactly 1024 gets its own size class
            if (height == 1024)
                deviceSize = "E";
        } else if (height > 1136 && height <= 1280)
            deviceSize = "F";
        else if (height > 1280)
            deviceSize = "G";

    }


    protected static boolean isTablet() {
        return isTablet;
    }


    protected static String getLocalized() {
        return localized;
    }

    protected static void CheckFirstSessionOfADay() {
        long SPdate = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionDay());
        // Create SPdate
        GregorianCalendar SP_date = new GregorianCalendar();
        SP_date.setTimeInMillis(SPdate);

        // Get current date
        GregorianCalendar currentDate = new GregorianCalendar();

        if ((currentDate.get(Calendar.YEAR) == SP_date.get(Calendar.YEAR)) &&
                (currentDate.get(Calendar.MONTH) == SP_date.get(Calendar.MONTH)) &&
                (currentDate.get(Calendar.DAY_OF_MONTH) == SP_date.get(Calendar.DAY_OF_MONTH))) {
            LiJSONObject map = new LiJSONObject();
            try {
                map.put(LiRequestConst.getSpSessionDay(), currentDate.getTimeInMillis());
                map.put(LiRequestConst.getSpFirstSessionForDay(), false);
                sharedPrefrences.putMapValueToSharedPref(map);
            } catch (LiJSONException e) {
                LiLogger.LogError(TAG + " createUDIDAndRegister", "Failed puting map the shared prefrences");
            }
            isFirstSessionForDay = false;
        } else {
            LiJSONObject map = new LiJSONObject();
            try {
                map.put(LiRequestConst.getSpSessionDay(), currentDate.getTimeInMillis());
                map.put(LiRequestConst.getSpFirstSessionForDay(), true);
                sharedPrefrences.putMapValueToSharedPref(map);
            } catch (LiJSONException e) {
                LiLogger.LogError(TAG + " createUDIDAndRegister", "Failed puting map the shared prefrences");
            }
            isFirstSessionForDay = true;
            sharedPrefrences.removeFromSharedPref(LiRequestConst.getSpSessionEnd(), LiRequestConst.getPrefsName());
            sharedPrefrences.removeFromSharedPref(LiRequestConst.getSpSessionPauseSum(), LiRequestConst.getPrefsName());
        }
    }


    protected static ProfileData userProfileData;
    protected static Context cont;

    protected static LiFBmanager fbManager;

    protected static String GetSignature(LiJSONObject params) {
        String firstHash = "";
        try {

            firstHash = LiCryptography.MD5(params.toString());
            firstHash = LiCryptography.HashSHA1(firstHash);
            return firstHash;
        } catch (LiErrorHandler e) {
        } catch (InvalidKeyException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return "";
    }

    private static Map<String, String> GetDeviceInformation() {
        String accountName = "";
        Map<String, String> output = new HashMap<String, String>();
        output.put(LiFrameworkConstants.DEVICE_REGISTRATION_BRAND, Build.BRAND);
        output.put(LiFrameworkConstants.DEVICE_REGISTRATION_MANUFACTURER, Build.MANUFACTURER);
        output.put(LiFrameworkConstants.DEVICE_REGISTRATION_MODEL, Build.MODEL);
        output.put(LiFrameworkConstants.DEVICE_REGISTRATION_RELEASE, Build.VERSION.RELEASE);
        output.put("CODENAME", Build.VERSION.CODENAME);
        output.put("INCREMENTAL", Build.VERSION.INCREMENTAL);
        output.put("SDK", Build.VERSION.SDK);
        if (cont == null) {
            LiLogger.LogWarning(TAG + "Renbedor service wasn't initialized", "use: SDKmanager.initialize(this)");
            return output;

        }
        int checkGetAccounts = cont.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS");
        if (checkGetAccounts == PackageManager.PERMISSION_GRANTED) {
            Account[] accounts = AccountManager.get(cont).getAccounts();
            // Join all account names, each prefixed with '&'
            for (Account account : accounts) {
                accountName += "&" + account.name;
            }
        }
        output.put(LiFrameworkConstants.DEVICE_REGISTRATION_USER, accountName);
        return output;
    }

    protected static LiJSONObject AddDeviceInformationToRequest() throws LiErrorHandler {
        Map<String, String> deviceInformation = GetDeviceInformation();
        LiJSONObject param = new LiJSONObject();
        try {
            param.put(LiObjRequest.getDeviceName(), deviceInformation.get(LiFrameworkConstants.DEVICE_REGISTRATION_USER));
            param.put(LiObjRequest.getDeviceUdid(), LiCore.deviceUID);
            param.put(LiObjRequest.getDeviceSendPush(), LiConfig.isEnablePush());
            param.put(LiObjRequest.getDeviceSystemVersion(), deviceInformation.get(LiFrameworkConstants.DEVICE_REGISTRATION_RELEASE));
            param.put(LiObjRequest.getDevicePlatform(), ANDROID_PLATFORM);
            param.put(LiObjRequest.getDeviceSdkVersion(), LiConfig.getSDKVersion());
            param.put(LiObjRequest.getDeviceFrameworkVersion(), FRAMEWORK_VERSION);
            param.put(LiObjRequest.getDeviceLanguage(), Locale.getDefault().getLanguage());
            if (C2DM_ID != null && !C2DM_ID.isEmpty()) {
                param.put(LiRequestConst.getDeviceToken(), C2DM_ID);
            } else {
                C2DM_ID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
                param.put(LiRequestConst.getDeviceToken(), C2DM_ID != null ? C2DM_ID : "");

            }
        } catch (LiJSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    protected boolean isRegisteredToGCM() {
        if (C2DM_ID != null && !C2DM_ID.isEmpty())
            return true;
        return false;
    }


    protected static void returnToOnline() {
        Runnable returnToOnline = new Runnable() {
            @Override
            public void run() {
                try {
                    int numOfItems = LiCore.datasourceReader.countunSentAction(false, null);
                    if (numOfItems > 0) {
                        LiObjRequest request = new LiObjRequest();
                        request.setAction(RequestAction.RETURN_TO_ONTLINE);
                        List<NameValuePair> values = request.BuildWriteRequest();
                        request.setRequestValues(values);
                        request.makeConnection();
                    }
                } catch (LiErrorHandler e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                } catch (LiJSONException e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                }
            }
        };
        new Thread(returnToOnline).start();

        Runnable returnToOnlineAppusers = new Runnable() {
            @Override
            public void run() {
                try {

                    int numOfItems = LiCore.datasourceReader.countunSentAction(true, "User");
                    if (numOfItems <= 0) {
                        return;
                    }
                    LiObjRequest request = new LiObjRequest();
                    request.setAction(RequestAction.RETURN_TO_ONTLINE);
                    request.setClassName("User");
                    List<NameValuePair> values = request.BuildWriteRequest();
                    // nothing to send when the parameters array is empty
                    if (values.get(1).getName().equals(LiRequestConst.getPostParametersArrayTag()) &&
                            values.get(1).getValue().equals(""))
                        return;

                    request.setRequestValues(values);
                    request.makeConnection();
                } catch (LiErrorHandler e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                } catch (LiJSONException e) {
                    LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                }
            }
        };
        new Thread(returnToOnlineAppusers).start();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    IAP.sendActions(false);
                } catch (LiErrorHandler e) {
                    LiLogger.LogError("IAP - onReturnToOnline", "Failed to send IAP offline action " + e.getMessage());
                }
            }
        }).start();
        ExecutorService executor = Executors.newFixedThreadPool(1);
        FutureTask<?> futureTask = new FutureTask(new Runnable() {

            @Override
            public void run() {
                LiObjRequest request = new LiObjRequest();
                Cursor curUnSentFiles = datasourceReader.getUnSentFileAction(request.requestID);
                curUnSentFiles.moveToFirst();

                while (!curUnSentFiles.isAfterLast()) {
                    String className = curUnSentFiles.getString(3);
                    String recordID = curUnSentFiles.getString(4);
                    String params = curUnSentFiles.getString(5);
                    try {
                        LiJSONObject json = new LiJSONObject(params);
                        String fileFieldName = json.getString("fieldName");
                        String fileFilePath = json.getString("filePath");

                        if ("null".equals(className) || "".equals(className) || "".equals(recordID) || recordID == null || "null".equals(params) || "".equals(params) || fileFieldName.isEmpty() || fileFilePath.isEmpty() || "".equals(fileFieldName) || "".equals(fileFilePath)) {
                            curUnSentFiles.moveToNext();
                            continue;
                        }
                        // each file goes in its own request, with only its own field
                        request = new LiObjRequest();
                        request.setClassName(className);
                        request.setRecordID(recordID);

                        request.setFilePath(fileFilePath);
                        request.setFileFieldName(fileFieldName);
                        request.setAction(RequestAction.UPLOAD_FILE);
                        LiObjRequest.HandleUploadFile(request);
                        request.makeConnection();
                    } catch (LiErrorHandler | LiJSONException e) {
                        // a row that can't be read or sent is logged, and the others still go
                        LiLogger.LogError(TAG + " returnToOnline", e.getMessage());
                    }

                    curUnSentFiles.moveToNext();
                }
                curUnSentFiles.close();
            }
        }, null);
        executor.execute(futureTask);
        executor.shutdown();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean noConnectivity = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        LiCore.isOnline(!noConnectivity);
        if (!noConnectivity) {
            if (LiCore.isInitialized) {
                returnToOnline();
                AnAction.SendAnalytics();
            }
        }

    }

    public void onReturnToOnline() {
        returnToOnline();
    }


    /**
     * Registering a user to renbedor services
     *
     * @param isRegister if true it will register the device to the Renbedor servers, and if false it will update the
     *                   device record
     */
    protected static LiRequestConst.LiObjResponse RegisterDevice(boolean Async, boolean isRegister) throws LiErrorHandler {
        LiRequestConst.LiObjResponse response = null;
        LiObjRequest request = new LiObjRequest();
        if (isRegister) {
            LiLogger.LogInfo(TAG, "REGISTRATING DEVICE");
            request.setAction(RequestAction.REGISTER_DEVICE);
            request.setParametersArrayValue(AddDeviceInformationToRequest());
            LiLogger.LogDebug("Device ID Register Request", LiCore.deviceUID);
        } else {
            LiLogger.LogInfo(TAG, "UPDATING DEVICE");
            request.setAction(RequestAction.UPDATE_DEVICE);
            request.addParametersArrayValue("_id", currentUser.UserID);
            request.addParametersArrayValue(LiObjRequest.getDevicePlatform(), (float) ANDROID_PLATFORM);
        }
        request.setClassName("User");
        request.addParametersArrayValue(LiObjRequest.getDeviceToken(), C2DM_ID);
        if (Async) {
            request.startASync();
        } else {
            response = request.startSync();

            if (response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL && isRegister) {
                isRegistered = true;
                isInitialized = true;
                sharedPrefrences.putBoolValueToSharedPref(LiRequestConst.isNotFirstRegistration(), true);
                sharedPrefrences.putBoolValueToSharedPref(LiRequestConst.getSpDeviceDidRegistered(), true);
                sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpRenbedorUserId(), response.newObjID);
                if (isRegister)
                    getProfileData();
                LiLogger.Log("INITIALIZE", "************************         SERVICE UP        ************************");
                return response;
            }
        }
        if (Async || response.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL)
            return response;
        isRegistered = false;
        return null;

    }

    protected static ProfileData LoadUserProfileLocaly() {
        userProfileData = new ProfileData();
        Map<String, ?> map = sharedPrefrences.getMapValueFromSharedPref(LiRequestConst.getUserProfilePrefs());
        if (map != null && !map.isEmpty()) {
            try {
                userProfileData = new ProfileData(new LiJSONObject(map));
            } catch (LiJSONException e) {
                return userProfileData;
            }
        }
        return userProfileData;
    }


    static void GetProfileSettings() {
        LiObjRequest request = new LiObjRequest();
        request.setClassName("ProfileSettings");
        request.setAction(RequestAction.GET_PROFILE_SETTING);
        request.setCallback(new LiInitializerCallbacks.GetProfileCallBack() {

            @Override
            public void onComplete() {
                LiLogger.LogDebug(TAG, "Profile setting updateds successfully");
            }

            @Override
            public void onFailure(LiErrorHandler error) {

            }
        });
        try {
            request.startSync();
        } catch (LiErrorHandler e) {
            LiLogger.LogDebug(TAG, e.getMessage());
        }
    }

    protected static void SetC2DMID(String C2DM) {
        C2DM_ID = C2DM;
    }

    protected static void SaveRegistrationIdAndSend(final String registrationId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getDeviceToken(), registrationId);
                SetC2DMID(registrationId);
                try {
                    RegisterDevice(false, false);
                } catch (LiErrorHandler e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    protected static void UpdatedUsersLocation(Location geoLocation, LiLocationCallback locationCallback) throws LiErrorHandler {
        LiLogger.LogInfo(TAG + " GEO", "Start Automatic Update");
        LiObjRequest request = new LiObjRequest();
        request.setClassName("User");
        request.setAction(RequestAction.UPDATE_POSITION);
        request.setLocation(geoLocation);
        request.setCallback(locationCallback);
        request.addParametersArrayValue(UserData.LiFieldUser.UserLocation, new LiLocation((float) geoLocation.getLongitude(), (float) geoLocation.getLatitude()));
        request.setRecordID(currentUser.UserID);
        request.startASync();
    }

    protected boolean deleteAllCachedFiles() {
        File dir = new File(cont.getApplicationContext().getFilesDir() + "/" + LiConfig.getApplicationId());
        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                file.delete();
            }
        }
        return dir.delete();
    }


    protected static int DeleteOldPromotion() {
        return datasourceWriter.deleteOldPromotion();
    }

    protected static void getProfileData() {
        LiObjRequest request = new LiObjRequest();
        request.setClassName("ProfileData");
        request.setAction(LiRequestConst.RequestAction.GET_PROFILE_DATA);

        LiQuery query = new LiQuery();
        LiFilters filter = LiFilters.getFilterForProfileRequest(currentUser.UserID);
        query.setFilter(filter);
        request.setQueryToRequest(query);
        try {
            request.startSync();
        } catch (LiErrorHandler e) {
        }
    }
}
