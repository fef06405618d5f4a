package renbedor.LiCore.promotion.sessions;

import android.content.Context;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The {@link LiSessionManager} Class tracks the application session and the game sessions running inside it.
 */
public class LiSessionManager extends LiSessionData {

    static boolean mStarting = false;
    private static LiSessionManager instance;
    private static String TAG = LiSessionManager.class.getCanonicalName();
    private static boolean mSessionStarted = false;
    private static int IncSession = 0;
    private static final int SESSION_MAX_DELTA = 15;

    /**
     * using this method, the app is set as current on focus. this call should only be used by view controller ! so use with caution!!!
     *
     * @param context
     */
    public static synchronized void SessionStart(Context context, LiPromotionCallback listener) {
        LiLogger.LogWarning("Session ", "SessionStart");
        if (context == null) {
            LiLogger.LogWarning("SessionStart ", "Context is null");
            return;
        }
        if (mStarting == true) {
            LiLogger.LogWarning("LiSessionManager", "Session already being Started");
            return;
        }
        // Every store touched below must exist and be open. Otherwise the call is ignored, and
        // mSessionStarted stays false so that a later call can retry.
        if (userProfileData == null || datasourceWriter == null || LiCoreDBmanager.getDatabase() == null || !datasourceWriter.isOpen() || !LiCoreDBmanager.getDatabase().isOpen()) {
            LiLogger.LogWarning("LiSessionManager", "Renbedor didn't init yet");
            return;
        }

        if (!mSessionStarted) {

            if (!isInitialized) {
                LiLogger.LogError("LiSession", "Renbedor isn't initialize");
                return;
            }

            // This guards against re-entry while the start is in progress. It is cleared at the
            // end of this block, and no return path lies in between.
            mStarting = true;
            if (instance == null)
                instance = new LiSessionManager();

            // This is set before the work below, so a second SessionStart is a no-op until
            // SessionEnd clears the flag.
            mSessionStarted = true;


            long prevSessionStop = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiRequestConst.getPrefsName(), context);
            GregorianCalendar calendar = new GregorianCalendar();
            long nowSeconds = calendar.getTimeInMillis() / 1000;

            // Times are whole seconds since the epoch. A restart within SESSION_MAX_DELTA seconds
            // of the stored end time continues the old session. For example, a stored end of 1000
            // and a now of 1012 gives a gap of 12, which is at most 15, so the session continues.
            // A stored value of 0 means no end has been recorded and always starts a new session.
            if (prevSessionStop != 0L && nowSeconds - prevSessionStop <= SESSION_MAX_DELTA) {//smaller then 15 seconds so its from the same session
                // Pause and resume events are raised only for users who have had more than one
                // session.
                if (LiSessionManager.userProfileData.ProfileDataUseCount > 1) {
                    LiEventManager.checkEvent(LiEventManager.EventActions.APP_PAUSE);
                    LiEventManager.checkEvent(LiEventManager.EventActions.APP_RESUME);
                }
                LiLogger.LogInfo(LiSessionManager.class.getSimpleName(), "Continue previous Session");
                IncSession = 0;
            } else {    //start new session
                // The previous session is reported as stopped before the use count is incremented
                // for the new one.
                if (didregister && LiSessionManager.userProfileData.ProfileDataUseCount > 1)
                    LiEventManager.checkEvent(LiEventManager.EventActions.APP_STOP);
                LiLogger.LogInfo(LiSessionManager.class.getSimpleName(), "Starts New Session");
                userProfileData.ProfileDataUseCount += 1;
                IncSession = 1;
                // The use count is persisted right away so that a crash before SessionEnd keeps
                // the new count.
                sharedPrefrences.putFloatValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataUseCount.toString(), LiCoreManager.userProfileData.ProfileDataUseCount, LiRequestConst.getUserProfilePrefs(), context);

                LiEventManager.checkEvent(LiEventManager.EventActions.APP_START, listener);
            }

            // Each start resets the running total. SessionEnd measures from AppStartDate.
            AppTotalTime = 0;
            AppStartDate = nowSeconds;
            mStarting = false;
        }
    }

    public static void SessionResume(Context context) {
        LiLogger.LogWarning("Session ", "SessionResume");

        // Unlike SessionStart, this does not check isInitialized or the database. It only creates
        // the instance and restarts the clock.
        if (instance == null)
            instance = new LiSessionManager();

        GregorianCalendar calendar = new GregorianCalendar();
        long nowSeconds = calendar.getTimeInMillis() / 1000;

        AppStartDate = nowSeconds;
        AppTotalTime = 0;
    }

    /**
     * using this method, the app is set as current out of focus. this call should only be used by view controller ! so use with caution!!!
     *
     * @param context
     */
    public static synchronized void SessionEnd(Context context) {
        LiLogger.LogWarning("Session ", "SessionEnd");
        if (context == null) {
            LiLogger.LogWarning("SessionEnd ", "Context is null");
            return;
        }
        if (!isInitialized) {
            LiLogger.LogError("LiSession", "Renbedor isn't initialize");
            return;
        }
        if (userProfileData == null) {
            LiLogger.LogWarning("userProfileData: ", "null");
            // This reloads the profile from local storage so that the usage fields below can be
            // updated.
            LoadUserProfileLocaly();
        }

        GregorianCalendar calendar = new GregorianCalendar();
        long nowSeconds = calendar.getTimeInMillis() / 1000;
        AppEndDate = nowSeconds;
        long prevSessionStop = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiRequestConst.getPrefsName(), context);
        // Merging is decided from AppStartDate, not from now, and the test is strict: a start 15
        // seconds after the stored end is not merged here, although SessionStart's check (at most
        // 15) treats it as a continuation.
        if (prevSessionStop != 0L && AppStartDate - prevSessionStop < SESSION_MAX_DELTA) {//try to merge session with previous one
            long PreviousSessionTotalTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionPauseSum(), LiObjRequest.getPrefsName(), context);
            // Only the time since the stored end is added to the stored sum. For example, a sum of
            // 300, a stored end of 1000 and an end now of 1100 give AppTotalTime 400 and
            // AppDeltaTime 100.
            AppTotalTime = PreviousSessionTotalTime + ((LiSessionManager.AppEndDate - prevSessionStop));
            AppDeltaTime = (LiSessionManager.AppEndDate - prevSessionStop);
            LiLogger.LogInfo(LiSessionManager.class.getSimpleName(), "Ends previous ended Session");
            // Adding only the delta keeps the time already counted by the earlier end from being
            // counted twice.
            userProfileData.ProfileDataUseTotal += AppEndDate - prevSessionStop;//add only delta
        } else {
            // An AppStartDate of 0 means no SessionStart or SessionResume set a start time. The
            // end time is still stored so that a quick restart can be measured against it.
            if (AppStartDate == 0L) {
                LiLogger.LogError("SessionEnd", "Can't end session that didn't started. (AppStartDate == 0)");
                // This uses LiObjRequest's prefs name, while SessionStart reads the end time with
                // LiRequestConst's prefs name.
                sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getPrefsName(), context);
                AppStartDate = 0L;
                AppEndDate = 0L;
                IncSession = 0;
                // Clearing the flag lets the next SessionStart run its body again.
                mSessionStarted = false;
                return;
            }
            LiLogger.LogInfo(LiSessionManager.class.getSimpleName(), "Ends Session");
            AppTotalTime = AppEndDate - AppStartDate;
            userProfileData.ProfileDataUseTotal += AppTotalTime;

        }

        // The stored end time and the time sum are what the next SessionStart and SessionEnd use
        // for merging.
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getPrefsName(), context);
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionPauseSum(), AppTotalTime, LiObjRequest.getPrefsName(), context);
        AppStartDate = 0L;
        AppEndDate = 0L;

        // This keeps the longest single session seen so far.
        userProfileData.ProfileDataUseMax = userProfileData.ProfileDataUseMax > AppTotalTime ? userProfileData.ProfileDataUseMax : AppTotalTime;
        // a profile that a register or login replaced during the session may count no use yet
        userProfileData.ProfileDataUseAvg = userProfileData.ProfileDataUseTotal / Math.max(1, userProfileData.ProfileDataUseCount);

        try {

            LiJSONObject JSON = userProfileData.dictionaryRepresentation();
            // The signature is computed over the JSON before the HASH key is added.
            JSON.put("HASH", LiCoreManager.GetSignature(JSON));
            LiCoreManager.datasourceReader.updateProfile(LiCoreDBmanager.ProfileType.PROFILE_USAGE);
            ProfileData.updateProfile();//update server profile
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When AppDeltaTime is 0 (no merge happened), the full session length is
                        // reported instead of the delta.
                        AnAction.AddAnalytics(IncSession,(AppDeltaTime==0)?AppTotalTime:AppDeltaTime,(isFirstSessionForDay)?1:0);
                        // These resets let the next SessionStart begin a new session and keep the
                        // next end from reporting stale deltas.
                        IncSession = 0;
                        isFirstSessionForDay=false;
                        mSessionStarted=false;
                        AppDeltaTime=0L;
                    } catch (LiJSONException liJSONException) {
                        LiLogger.LogError(TAG, "failed updating Session Analytics " + liJSONException.getMessage());
                    }

                }
            }).run();
        } catch (LiJSONException liJSONException) {
            LiLogger.LogError(TAG, "failed updating user's Profile " + liJSONException.getMessage());
            liJSONException.printStackTrace();
        } catch (LiErrorHandler liErrorHandler) {
            LiLogger.LogError(TAG, "failed updating user's Profile " + liErrorHandler.getMessage());
        }
    }

    private static synchronized void verifyRenbedorServiceIsUp(Context context) {
        if (!isInitialized) {
            LiLogger.LogError("LiSession", "Renbedor isn't initialize");
        }
    }

    public static synchronized void HandleLoginAndLogout(Context context) {
        if (mSessionStarted) {
            // Ending and restarting splits usage at the login or logout boundary. Nothing happens
            // if no session is running.
            SessionEnd(context);
            SessionStart(context, null);
        }
    }

    /**
     * State of the game the user played
     */
    public enum LiGameResult {
        WIN, LOSE, EXIT
    }

    /**
     * Method that sets the current game as started and also ends the last running game. start should ALWAYS follow an end! wrong use of this method will result in bad data stats <br> LiSession has TWO reasons that
     * can cause session exeption 1. when session isn't started 2.when game already under session is still running
     *
     * @param game gameName the name of the game to start
     * @param listener
     * @throws LiErrorHandler (STAUS) SESSION_NOT_INITIALIZE (description) Session was not initialized correctly
     */
    public static synchronized void GameStart(String game, LiPromotionCallback listener) throws LiErrorHandler {
        // Game calls need an instance, which only SessionStart or SessionResume creates.
        if (instance == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Session must be started before hand using LiSesson.SessionStart() call");

        // A null name is treated as the empty name, so equals() below cannot fail on it.
        if (game == null)
            game = "";

        LiLogger.LogInfo(LiSessionManager.class.getSimpleName(), "Game Start");
        //if game is allready running end it before hand
        if ((instance.GameStarted == true && instance.LiSessionGame.equals(game)) || (instance.GamePaused == true && instance.LiSessionGame.equals(game))) {
            GameFinished(LiGameResult.EXIT, 0, 0, 0, 0, listener);
            instance.GameStarted = true;
        } else if (instance.GameStarted == false && instance.GamePaused == false) { //no game is running
            if (instance.LiSessionGame.equals(game)) {
                instance.GameStarted = true;
            } else { //another game - load its counters from the profile
                // On a switch to a new name while idle, the win and fail counters are loaded from
                // the profile JSON. A missing or unreadable value counts as 0.
                instance.LiSessionGame = game;
                instance.GameStarted = true;
                if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.FailedCount)) {
                    try {
                        instance.LiSessionGameLoseCount = userProfileData.ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.FailedCount);
                    } catch (LiJSONException e) {
                        instance.LiSessionGameLoseCount = 0;
                    }
                } else {
                    instance.LiSessionGameLoseCount = 0;
                }
                if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.WinCount)) {
                    try {
                        instance.LiSessionGameSucceedCount = userProfileData.ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.WinCount);
                    } catch (LiJSONException e) {
                        instance.LiSessionGameSucceedCount = 0;
                    }
                } else {
                    instance.LiSessionGameSucceedCount = 0;
                }
                // The game count is the total of stored wins and fails. For example, 3 wins and 2
                // fails give 5.
                instance.LiSessionGameCount = instance.LiSessionGameSucceedCount + instance.LiSessionGameLoseCount;
            }
        } else { //another game is running - end it and start the new one
            // A different game is still running or paused. It is closed as EXIT, and the counters
            // start from zero for the new one.
            GameFinished(LiGameResult.EXIT, 0, 0, 0, 0, listener);
            instance.GameStarted = true;
            instance.LiSessionGame = game;
            instance.LiSessionGameCount = 0;
            instance.LiSessionGameLoseCount = 0;
            instance.LiSessionGameSucceedCount = 0;
        }

        // The start time is in seconds. GameFinished and GamePause measure elapsed play from it.
        instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000;
        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_STARTED, listener);
    }

    /**
     * Finish method for when the game ended either by the game it self or from outside until its state can be resume from start
     * This method will update the session fields internally.
     *
     * @param state	user Play state
     * @param money		main currency the user earned
     * @param points	secondary currency the user earned
     * @param score		user score on the current game
     * @param bonus		bonus the user earned
     * @throws LiErrorHandler (STAUS) SESSION_NOT_INITIALIZE (description) Can't Finish game, Session ended before hand
     */
    public static synchronized void GameFinished(LiGameResult state, int money, int points, int score, int bonus, LiPromotionCallback listener) throws LiErrorHandler {
        if (instance == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't Finish game, Session ended before hand");
        else if (instance.GameStarted == false && instance.GamePaused == false) {
            LiLogger.LogError(LiSessionManager.class.getSimpleName(), "Can't end a game that wasen't started");
            return;
        }

        LiLogger.LogInfo(LiSessionManager.class.getSimpleName(), "Game Finished");
        instance.LiSessionGameCount += 1;
        long currentDate = Calendar.getInstance().getTimeInMillis() / 1000;

        // This covers time since the last start or resume. Earlier played spans come from
        // LiSessionGamePauseTime, which is added in the analytics call.
        instance.LiSessionGameTotalTime = currentDate - instance.LiSessionGameStartDate;
        instance.GameStarted = false;
        instance.GamePaused = false;

        try {
            switch (state) {
                case WIN:
                    instance.LiSessionGameSucceedCount += 1;
                    userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.WinCount, instance.LiSessionGameSucceedCount);
                    LiEventManager.checkEvent(LiEventManager.EventActions.GAME_WIN, listener);
                    break;
                case LOSE:
                    instance.LiSessionGameLoseCount += 1;
                    userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.FailedCount, instance.LiSessionGameLoseCount);
                    LiEventManager.checkEvent(LiEventManager.EventActions.GAME_LOSE, listener);
                    break;
                case EXIT:
                    // EXIT counts as a loss in memory but is not written to the profile JSON.
                    instance.LiSessionGameLoseCount += 1;
                    break;
                default:
                    break;
            }

            userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.GameName, instance.LiSessionGame);
            userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Bonus, bonus);
            userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Score, score);

        } catch (LiJSONException e) {
            LiLogger.LogError(LiSessionManager.class.getSimpleName(), "Failed updating GameSession " + e.getMessage());
        }
        // The reported duration is the current span plus the time accumulated before the last
        // resume.
        AnAction.AddAnalytics(instance.LiSessionGame, state, 1, (instance.LiSessionGameTotalTime + instance.LiSessionGamePauseTime), score, money, points, bonus);

        //reseting data
        instance.LiSessionGameTotalTime = 0;
        instance.LiSessionGamePauseTime = 0;
        instance.LiSessionGameStartDate = 0;

    }

    /**
     * Method the sets the current game as on pause
     *
     * @throws LiErrorHandler (STAUS) SESSION_NOT_INITIALIZE (description) Can't pause game, Session ended before hand
     */
    public static synchronized void GamePause() throws LiErrorHandler {
        if (instance == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't pause game, Session ended before hand ");

        LiLogger.LogInfo(LiSessionManager.class.getSimpleName(), "Game Pause");
        if (instance.GameStarted == false) {
            LiLogger.LogError(LiSessionManager.class.getSimpleName(), "Can't pause a game that wasen't started");
            return;
        }
        instance.GameStarted = false;
        instance.GamePaused = true;

        //update pause sum
        // The elapsed play time is added to the sum in memory. For example, a sum of 20, a start of
        // 500 and a now of 560 give 80.
        long pauseSum = instance.LiSessionGamePauseTime + Calendar.getInstance().getTimeInMillis() / 1000 - instance.LiSessionGameStartDate;
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), pauseSum, LiRequestConst.getPrefsName());

        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_PAUSE);
    }

    /**
     * Method the sets the current game as started resume the last bublked state
     *
     * @throws LiErrorHandler (STAUS) SESSION_NOT_INITIALIZE (description) Can't resume game before Starting session
     */
    public static synchronized void GameResume() throws LiErrorHandler {
        if (instance == null)
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't resume game before Starting session");

        LiLogger.LogInfo(LiSessionManager.class.getSimpleName(), "Game Resume");
        // Only a paused, not running game can be resumed. Other states are ignored.
        if (instance.GameStarted == true || instance.GamePaused == false) {
            return;
        }

        instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000;
        instance.GameStarted = true;
        instance.GamePaused = false;

        // The accumulated sum moves into memory and the stored value is zeroed, so it is not
        // counted twice on the next pause.
        instance.LiSessionGamePauseTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getPrefsName());
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getPrefsName()); //reset value

        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_RESUME);
    }

}
