/*
 * Tracks app usage sessions and game rounds in static state, keeping second-resolution timestamps
 * in shared preferences and raising promotion events through LiEventManager. SessionStart uses the
 * gap since the last stored end time to decide whether to count a new session or continue the
 * previous one. SessionEnd adds the elapsed seconds to the profile usage totals, stores the end
 * time and session total, saves the profile and reports analytics, then clears the started flag so
 * the next SessionStart can proceed. Game methods need the single instance created by SessionStart
 * or SessionResume, and move a round between started and paused while counting wins and losses
 * into the profile JSON.
 */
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
import java.util.UUID;

public class LiSessionManager_update extends LiSessionData {

private static String TAG = LiSessionManager_update.class.getCanonicalName();
/**
 * Created lazily by SessionStart or SessionResume; every game method throws SESSION_NOT_INITIALIZE
 * while it is still null.
 */
private static LiSessionManager_update instance;
/**
 * True until SessionStart runs, and set back to true by the analytics step of SessionEnd;
 * SessionEnd uses it to choose how the session time is measured.
 */
private static boolean mSessionEnded = true;
private static boolean mSessionStarted = false;
/**
 * Set to 1 only when SessionStart counts a new session, and passed to AnAction.AddAnalytics so
 * that one SessionEnd reports one new session; reset to 0 after reporting.
 */
private static int IncSession = 0;
// Max seconds between a session end and the next start that still continue the same session
private static final int SESSION_MAX_DELTA = 15;
/**
 * Guards against a second SessionStart while one is in progress; it is set only after the init
 * checks pass and cleared at the end of SessionStart.
 */
static boolean mStarting = false;

public static synchronized void SessionStart(Context context, LiPromotionCallback callback) {

	LiLogger.LogWarning("SessionStart ", "True");
	if (context == null) {
		LiLogger.LogWarning("SessionStart ", "Context is null");
		return;
	}

	if (mStarting) {
		LiLogger.LogWarning("LiSessionManager","Session already being Started");
		return;
	}
	// Epoch seconds, the unit every timestamp in this class uses.
	long StartTime = new GregorianCalendar().getTimeInMillis() / 1000;
	sharedPrefrences.putFloatValueToSharedPref(LiRequestConst.getSpSessionStart(),
											   StartTime, LiRequestConst.getUserProfilePrefs(),context);
	long EndTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiRequestConst.getPrefsName(), context);
	// With a stored end at 1000, a start at 1010 (gap 10) keeps the pause sum, while a start at
	// 1020 (gap 20, over 15) zeroes it; an EndTime of 0 means no session has ended yet.
	if (EndTime == 0 || StartTime - EndTime > SESSION_MAX_DELTA) {
		sharedPrefrences.putFloatValueToSharedPref(LiRequestConst.getSpSessionPauseSum(),
												   0f, LiRequestConst.getUserProfilePrefs(),context);
	}
	// This return comes before mStarting is set, so an uninitialized call leaves no flag behind
	// and can be retried.
	if (userProfileData ==null || datasourceWriter == null || LiCoreDBmanager.getDatabase() == null ||
			!datasourceWriter.isOpen() || !LiCoreDBmanager.getDatabase().isOpen()) {
		LiLogger.LogWarning("LiSessionManager", "Renbedor didn't init yet");
		return;
	}
	// A session that is already running is not started twice; only SessionEnd clears this flag.
	if (mSessionStarted)
		return;
	mStarting = true;
	if (instance == null) {
		instance = new LiSessionManager_update();
	}
	verifyRenbedorServiceIsUp(context);
	mSessionStarted = true;
	mSessionEnded = false;
	// Same gap test as above: a new session gets counted, while a short gap continues the old one
	// without changing the use count.
	if (EndTime == 0 || (StartTime - EndTime) > SESSION_MAX_DELTA) {
		String udid = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpSessionUdid(), LiObjRequest.getPrefsName(), context);
		// A new session id is generated only when the stored id matches the one held in memory,
		// and the new id is written back so SessionEnd can compare them.
		if (udid.equals(mSessionUdid)) {
			mSessionEnded = false;
			mSessionUdid = UUID.randomUUID().toString();
			sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), mSessionUdid, LiRequestConst.getPrefsName(), context);
		}

		// APP_STOP for the previous session fires only for a registered user who has used the app
		// more than once.
		if (didregister && LiSessionManager_update.userProfileData.ProfileDataUseCount> 1)
			LiEventManager.checkEvent(LiEventManager.EventActions.APP_STOP);
		LiLogger.LogInfo(LiSessionManager_update.class.getSimpleName(), "Starts New Session");
		// The incremented use count is saved to preferences right away, and SessionEnd later
		// divides the usage total by it.
		userProfileData.ProfileDataUseCount += 1;
		IncSession = 1;
		sharedPrefrences.putFloatValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataUseCount.toString(),
												   LiCoreManager.userProfileData.ProfileDataUseCount,
												   LiRequestConst.getUserProfilePrefs(), context);
		LiEventManager.checkEvent(LiEventManager.EventActions.APP_START,callback);
	}
	else {
		// A continued session reports a pause followed by a resume instead of a new start.
		if (LiSessionManager_update.userProfileData.ProfileDataUseCount> 1) {
			LiEventManager.checkEvent(LiEventManager.EventActions.APP_PAUSE);
			LiEventManager.checkEvent(LiEventManager.EventActions.APP_RESUME);
		}
		LiLogger.LogInfo(LiSessionManager_update.class.getSimpleName(), "Continue previous Session");
		IncSession = 0;
	}
	// Timing restarts here; SessionEnd measures AppEndDate minus AppStartDate.
	AppTotalTime = 0;
	AppStartDate = StartTime;
	mStarting = false;
}

/**
 * Restarts timing without touching the session flags or the use count, so the later SessionEnd
 * measures only from the resume time.
 */
public static void SessionResume(Context context) {
	LiLogger.LogWarning("SessionResume ", "True");

	if (instance == null) {
		instance = new LiSessionManager_update();
	}
	long curr = new GregorianCalendar().getTimeInMillis() / 1000;
	AppStartDate = curr;
	AppTotalTime = 0;
}

/**
 * Adds the session duration to the profile usage total, saves the end time and session total to
 * preferences, recomputes the max and average, then reports analytics and marks the session ended.
 */
public static synchronized void SessionEnd(Context context) {
	LiLogger.LogWarning("SessionEnd ", "True");
	if (context == null) {
		LiLogger.LogWarning("SessionEnd ", "Context is null");
		return;
	}
	verifyRenbedorServiceIsUp(context);
	if (userProfileData == null) {
		LiLogger.LogWarning("userProfileData: ", "null");
		LoadUserProfileLocaly();
	}
	AppEndDate = new GregorianCalendar().getTimeInMillis() / 1000;
	// Set when an earlier SessionEnd already finished this session; the time is then measured from
	// that stored end instead of from AppStartDate.
	if (mSessionEnded) { // Session already Ended...
		if (sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpSessionUdid(),LiObjRequest.getPrefsName() ,context).equals(mSessionUdid)) {
			// Ends current ended Session
			long PreviousEndTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiObjRequest.getPrefsName(), context);
			long PreviousSessionTotalTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionPauseSum(), LiObjRequest.getPrefsName(), context);
			// Previous end at 1000, stored sum 300, end now at 1010: AppTotalTime = 10 + 300 = 310
			// and AppDeltaTime = 10, and only the 10 is added to the usage total.
			AppTotalTime = ((AppEndDate - PreviousEndTime) + PreviousSessionTotalTime);
			AppDeltaTime = AppEndDate - PreviousEndTime;
			LiLogger.LogInfo(LiSessionManager_update.class.getSimpleName(), "Ends previous ended Session");
			userProfileData.ProfileDataUseTotal += (AppEndDate - PreviousEndTime);
		}
		else {
			// With no start time there is nothing to measure, so only the end time is stored and
			// the flags are reset so that a later SessionStart is not blocked.
			if (AppStartDate == 0) {
				LiLogger.LogError("SessionEnd", "Can't end session that didn't started. (AppStartDate == 0)");
				sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getPrefsName(), context);
				AppStartDate = 0;
				AppEndDate = 0;
				IncSession = 0;
				mSessionEnded = true;
				mSessionStarted = false;
				return;
			}
			LiLogger.LogInfo(LiSessionManager_update.class.getSimpleName(), "Ends Session");
			AppTotalTime = AppEndDate - AppStartDate;
			userProfileData.ProfileDataUseTotal += AppTotalTime;
		}
	} else {
		if (AppStartDate == 0) {
			LiLogger.LogError("SessionEnd", "Can't end session that didn't started. (AppStartDate == 0)");
			sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getPrefsName(), context);
			AppStartDate = 0;
			AppEndDate = 0;
			IncSession = 0;
			mSessionEnded = true;
			mSessionStarted = false;
			return;
		}
		LiLogger.LogInfo(LiSessionManager_update.class.getSimpleName(), "Ends Session");
		AppTotalTime = AppEndDate - AppStartDate;
		userProfileData.ProfileDataUseTotal += AppTotalTime;
	}

	// The stored end time feeds the gap test in the next SessionStart, and the stored total feeds
	// the ended-session case above.
	sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getPrefsName(), context);
	sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionPauseSum(), AppTotalTime, LiObjRequest.getPrefsName(), context);

	AppStartDate = 0;
	AppEndDate = 0;

	// The max keeps the longest single session total seen so far.
	userProfileData.ProfileDataUseMax = userProfileData.ProfileDataUseMax > AppTotalTime ? userProfileData.ProfileDataUseMax : AppTotalTime;
	// Average = total seconds / number of counted sessions, for example 600 / 3 = 200.
	userProfileData.ProfileDataUseAvg = userProfileData.ProfileDataUseTotal / userProfileData.ProfileDataUseCount;
	try {
		LiJSONObject js = userProfileData.dictionaryRepresentation();
		// The signature is computed over the profile dictionary and added to it under HASH.
		js.put("HASH", LiCoreManager.GetSignature(js));
		LiCoreManager.datasourceReader.updateProfile(LiCoreDBmanager.ProfileType.PROFILE_USAGE);
		ProfileData.updateProfile();
		// Because run() is called directly instead of start(), the analytics step runs on the
		// calling thread while the lock is held, so the flags below are reset before SessionEnd
		// returns.
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// An ended-and-continued session reports only the delta since the last end;
					// otherwise it reports the full session total. If this throws, the started and
					// ended flags keep their values.
					AnAction.AddAnalytics(IncSession, (mSessionEnded ? AppDeltaTime : AppTotalTime), (isFirstSessionForDay ? 1 : 0));
					IncSession = 0;
					isFirstSessionForDay = false;
					mSessionEnded = true;
					mSessionStarted = false;
				} catch (LiJSONException e) {
					LiLogger.LogError(TAG, "failed updating Session Analytics " + e.getMessage());
				}
			}
		}).run();
	} catch (LiJSONException e) {
		LiLogger.LogError(TAG, "failed updating user's Profile " + e.getMessage());
		e.printStackTrace();
	} catch (LiErrorHandler renbedorError) {
		LiLogger.LogError(TAG, "failed updating user's Profile " + renbedorError.getMessage());
	}
}

/**
 * Only logs when the core isn't initialized; callers carry on regardless.
 */
private synchronized static void verifyRenbedorServiceIsUp(Context context) {
	if (!isInitialized)
		LiLogger.LogError("LiSession", "Renbedor isn't initialize");
}
/**
 * Restarts a running session. The end just stored leaves a gap of about 0 seconds, so the
 * following SessionStart takes the continue path and does not add to the use count.
 */
public synchronized static void HandleLoginAndLogout(Context context)
{
	if (mSessionStarted) {
		SessionEnd(context);
		SessionStart(context,null);
	}
}

//***************//
//* Games  		*//
//***************//

public enum LiGameResult {
	WIN, LOSE, EXIT
}

/**
 * Begins a game round, first closing any running or paused round as EXIT, and records the start
 * time that GameFinished and GamePause measure from.
 */
public synchronized static void GameStart(String GameName, LiPromotionCallback callback) throws LiErrorHandler {

	if (instance == null) {

		throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Session must be started before hand using LiSesson.SessionStart() call");
	}
	// A null name is treated as the empty name so that the equals comparisons below work.
	if (GameName == null) {

		GameName = "";
	}
	LiLogger.LogInfo(LiSessionManager_update.class.getSimpleName(), "Game Start");
	// Starting the same game again while it runs or is paused first finishes the previous round as
	// EXIT, then starts the new round.
	if ((instance.GameStarted && instance.LiSessionGame.equals(GameName)) ||
			 (instance.GamePaused && instance.LiSessionGame.equals(GameName))) {
		// Closing a round as EXIT adds one to both the game count and the loss count of the same
		// game.
		GameFinished(LiGameResult.EXIT, 0, 0, 0, 0, callback);
		instance.GameStarted = true;
	}
	else if (!instance.GameStarted && !instance.GamePaused) {

		// Restarting the last game after it finished keeps its counters; GameFinished counts the
		// round.
		if (instance.LiSessionGame.equals(GameName)) {
			instance.GameStarted = true;
		}
		else {

			instance.LiSessionGame = GameName;
			instance.GameStarted = true;

			//Put previous data
			if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.FailedCount)) {
				try {
					instance.LiSessionGameLoseCount = userProfileData.ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.FailedCount);
				} catch (LiJSONException e) {
					instance.LiSessionGameLoseCount = 0;
				}

			}
			else {
				instance.LiSessionGameLoseCount = 0;
			}

			if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.WinCount)) {

				try {
					instance.LiSessionGameSucceedCount = userProfileData.ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.WinCount);
				} catch (LiJSONException e) {
					instance.LiSessionGameSucceedCount = 0;
				}
			}
			else {
				instance.LiSessionGameSucceedCount = 0;
			}

			// The game count becomes the stored wins plus failures.
			instance.LiSessionGameCount = instance.LiSessionGameSucceedCount + instance.LiSessionGameLoseCount;
		}
	}
	else {

		// A different game is running or paused: the old round is closed as EXIT and the new game
		// starts with zeroed counters.
		GameFinished(LiGameResult.EXIT, 0, 0, 0, 0, callback);
		instance.GameStarted = true;
		instance.LiSessionGame = GameName;
		instance.LiSessionGameCount = 0;
		instance.LiSessionGameLoseCount = 0;
		instance.LiSessionGameSucceedCount = 0;
	}

	instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000;

	LiEventManager.checkEvent(LiEventManager.EventActions.GAME_STARTED, callback);
}

/**
 * Counts one finished round and updates the win or loss counters and the profile JSON. The round
 * flags are cleared before the JSON writes, so the round ends even if a write fails.
 */
public synchronized static void GameFinished(LiGameResult result, int mainCurrency, int secondaryCurrency, int score, int bonus, LiPromotionCallback callback) throws LiErrorHandler {

	if (instance == null) {

		throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't Finish game, Session ended before hand");
	}
	// A round that is neither started nor paused is logged and ignored rather than thrown.
	if (!instance.GameStarted && !instance.GamePaused) {
		LiLogger.LogError(LiSessionManager_update.class.getSimpleName(), "Can't end a game that wasen't started");
		return;
	}

	LiLogger.LogInfo(LiSessionManager_update.class.getSimpleName(), "Game Finished");

	instance.LiSessionGameCount += 1;
	long EndTime = Calendar.getInstance().getTimeInMillis() / 1000;
	// After a resume the start date is the resume time, so this covers only the stretch since the
	// last resume.
	instance.LiSessionGameTotalTime = EndTime - instance.LiSessionGameStartDate;
    instance.GameStarted = false;
	instance.GamePaused = false;
	try {
		switch (result) {
			case WIN:
				instance.LiSessionGameSucceedCount += 1;

				userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.WinCount, instance.LiSessionGameSucceedCount);
				// HandleEvent...
				LiEventManager.checkEvent(LiEventManager.EventActions.GAME_WIN, callback);
				break;
			case LOSE:
				instance.LiSessionGameLoseCount += 1;
				userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.FailedCount, instance.LiSessionGameLoseCount);

				// HandleEvent...
				LiEventManager.checkEvent(LiEventManager.EventActions.GAME_LOSE, callback);
				break;
			// EXIT counts as a loss in memory, but unlike LOSE it writes no FailedCount and fires
			// no event.
			case EXIT:
				instance.LiSessionGameLoseCount += 1;
				break;
		}


		//Update GameName state
		userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.GameName, instance.LiSessionGame);
		userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Bonus, bonus);
		userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Score, score);

	} catch (LiJSONException e) {
		LiLogger.LogError(LiSessionManager_update.class.getSimpleName(), "Failed updating GameSession " + e.getMessage());
	}

	// Clears the per-round timing so the next GameStart begins from zero.
	instance.LiSessionGameTotalTime = instance.LiSessionGamePauseTime = instance.LiSessionGameStartDate = 0;

	}


 /**
  * Marks the running round as paused and adds the seconds since its start or last resume to the
  * sum stored in preferences.
  */
 public  synchronized static void GamePause() throws LiErrorHandler {

	if (instance == null) {

		throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't pause game, Session ended before hand ");
	}

	LiLogger.LogInfo(LiSessionManager_update.class.getSimpleName(), "Game Pause");

	// A round that is already paused, or was never started, is logged and left unchanged.
	if (!instance.GameStarted) {
		LiLogger.LogError(LiSessionManager_update.class.getSimpleName(), "Can't pause a game that wasen't started");
		return;
	}
	instance.GameStarted = false;
	instance.GamePaused = true;
	// Stored 0, start 100, pause at 160: 60 is stored; a resume at 200 clears it, and a pause at
	// 230 stores 30.
	long PauseTime = instance.LiSessionGamePauseTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getPrefsName());
	long CurrTime = Calendar.getInstance().getTimeInMillis() / 1000;
	PauseTime += (CurrTime - instance.LiSessionGameStartDate);
	sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), PauseTime, LiRequestConst.getPrefsName());

	LiEventManager.checkEvent(LiEventManager.EventActions.GAME_PAUSE);
}

/**
 * Moves a paused round back to started and begins a new timing stretch from now.
 */
public synchronized static void GameResume() throws LiErrorHandler{

	if (instance == null) {
		throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't resume game before Starting session");

	}
	LiLogger.LogInfo(LiSessionManager_update.class.getSimpleName(), "Game Resume");

	// Returns silently unless the round is paused.
	if (instance.GameStarted || !instance.GamePaused) {
		return;
	}

	// in this round starting date is the resume time
	instance.LiSessionGameStartDate = Calendar.getInstance().getTimeInMillis() / 1000;
	instance.GameStarted = true;
	instance.GamePaused = false;

	// The stored sum is copied into the instance and then cleared in preferences, so the next
	// GamePause starts again from 0.
	instance.LiSessionGamePauseTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getPrefsName());
	// clear pause time for a later update
	sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getPrefsName());

	LiEventManager.checkEvent(LiEventManager.EventActions.GAME_RESUME);
}


}
