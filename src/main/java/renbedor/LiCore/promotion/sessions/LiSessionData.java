package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;

/**
 * The timing of the application's session and the counters of the game round played in it.
 */
public class LiSessionData extends LiCoreManager {

	/**
	 * Static, so the app's timing is shared by every instance; the game fields below are per
	 * instance.
	 */
	static long AppStartDate;
	static long AppEndDate;
	static long AppTotalTime;
	static long AppDeltaTime;

	boolean GameStarted = false;
	boolean GamePaused = false;
	String LiSessionGame = "";
	int LiSessionGameCount;
	int LiSessionGameSucceedCount;
	int LiSessionGameLoseCount;
	long LiSessionGameStartDate;
	long LiSessionGameTotalTime;
	long LiSessionGamePauseTime;
}
