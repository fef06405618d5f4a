package renbedor.LiCore.promotion.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renbedor.Promotion.LiPromotionManager;
import com.renbedor.Promotion.Promotion;
import com.renbedor.RenbedorManager.LiConfig;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.LiSharedPrefrences;
import renbedor.LiCore.SdkTestBase;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.kit.IAP.IAP;

@RunWith(RobolectricTestRunner.class)
public class SessionsAndPromotionsTest extends SdkTestBase {

	/**
	 * This holds the list handed to the callback, and stays null until a promotion matches.
	 */
	static class Heard extends LiPromotionCallback {
		List<Promotion> promotions;

		@Override
		public void onHasPromotionToDisplay(List<Promotion> promotions) {
			this.promotions = promotions;
		}
	}

	/**
	 * This blocks until GetPromotions reports back; done.get(0) holds the error object when the
	 * fetch fails.
	 */
	private void fetchPromotions() throws Exception {
		final List<Object> done = new ArrayList<Object>();
		LiPromotionManager.GetPromotions(new LiRequestConst.RequestCallback.LiCallBackGetPromotion() {
			public void onCompleteGetPromotion() {
				done.add(Boolean.TRUE);
			}

			public void onFailure(LiErrorHandler ex) {
				done.add(ex);
			}
		});
		await(() -> !done.isEmpty());
		assertEquals(Boolean.TRUE, done.get(0));
	}

	@Test
	public void aSessionWithAGameRoundReachesTheServersProfileAndAnalytics() throws Exception {
		assertNull(init());
		LiSessionManager.SessionStart(activity, null);
		LiSessionManager.GameStart("level1", null);
		LiSessionManager.GameFinished(LiSessionManager.LiGameResult.WIN, 5, 0, 120, 0, null);
		// the round's row is sent as soon as it is written
		await(() -> server.analytics.size() == 1);
		assertTrue(server.analytics.get(0).toString().contains("level1"));
		LiSessionManager.SessionEnd(activity);

		// The profile is read without waiting, so SessionEnd must already have sent it.
		JSONObject profile = server.profiles.get(Renbedor.getRenbedorUserID());
		assertEquals(1, profile.getInt("ProfileDataUseCount"));
		assertTrue(profile.toString().contains("level1"));
		await(() -> server.analytics.size() == 2);
		// The local analytics table empties once both rows are sent.
		await(() -> count("SELECT * FROM tbl_AnAction") == 0);
	}

	@Test
	public void winsAndLossesOfRestartedSwitchedAndFinishedRoundsReachTheProfile() throws Exception {
		assertNull(init());
		LiSessionManager.SessionStart(activity, null);
		// games this test's app hasn't played
		LiSessionManager.GameStart("maze1", null);
		LiSessionManager.GameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
		// started again while it runs: the round left counts no win
		LiSessionManager.GameStart("maze1", null);
		LiSessionManager.GameStart("maze1", null);
		LiSessionManager.GameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
		// another game keeps the wins counted so far
		LiSessionManager.GameStart("maze2", null);
		LiSessionManager.GameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
		// a round finished while paused stays finished
		LiSessionManager.GameStart("maze2", null);
		LiSessionManager.GamePause();
		LiSessionManager.GameFinished(LiSessionManager.LiGameResult.LOSE, 0, 0, 0, 0, null);
		LiSessionManager.GameResume();
		LiSessionManager.GameFinished(LiSessionManager.LiGameResult.LOSE, 0, 0, 0, 0, null);
		LiSessionManager.SessionEnd(activity);
		String games = server.profiles.get(Renbedor.getRenbedorUserID()).get("ProfileDataJson").toString();
		// maze1 finishes two rounds and maze2 one, so WinCount is 3. The second LOSE comes after
		// the round already finished while paused, so FailedCount stays at 1.
		assertTrue(games, games.contains("\"WinCount\":3") && games.contains("\"FailedCount\":1"));
	}

	@Test
	public void aSessionInWhichTheUserRegistersIsRecordedAndANewOneStarts() throws Exception {
		assertNull(init());
		LiSessionManager.SessionStart(activity, null);
		registerAnn();
		LiSessionManager.SessionEnd(activity);
		// Registering mid-session still yields one row for that session, and the next session adds
		// the second.
		await(() -> server.analytics.size() == 1);
		LiSessionManager.SessionStart(activity, null);
		LiSessionManager.SessionEnd(activity);
		await(() -> server.analytics.size() == 2);
	}

	@Test
	public void aRoundWithTwoPausesInAContinuedSessionIsSentWithItsOwnPlayTime() throws Exception {
		assertNull(init());
		LiSessionManager.SessionStart(activity, null);
		LiSessionManager.GameStart("level1", null);
		// Three seconds of play before the pause is the lower bound checked below.
		Thread.sleep(3000);
		LiSessionManager.GamePause();
		// the app leaves and comes back within the session, which has counted 100 s so far
		LiSessionManager.SessionEnd(activity);
		// This stores a pause sum of 100 for the continued session, and the round's own time must
		// not include it.
		new LiSharedPrefrences().putLongValueToSharedPref(LiRequestConst.getSpSessionPauseSum(), 100);
		LiSessionManager.SessionStart(activity, null);
		LiSessionManager.GameResume();
		LiSessionManager.GamePause();
		LiSessionManager.GameResume();
		LiSessionManager.GameFinished(LiSessionManager.LiGameResult.WIN, 0, 0, 0, 0, null);
		await(() -> server.analytics.toString().contains("level1"));
		JSONObject round = server.analytics.get(server.analytics.size() - 1);
		int played = round.getJSONObject("AnActionParameters").optInt("TimeSucceed");
		// The expected time is the 3 s slept plus some slack; a value near 100 would mean session
		// time leaked into the round.
		assertTrue("played " + played, played >= 3 && played <= 6);
		LiSessionManager.SessionEnd(activity);
	}

	@Test
	public void anEventMatchingAPromotionReachesTheCallbackPassedToIt() throws Exception {
		assertNull(init());
		fetchPromotions();
		Heard heard = new Heard();
		LiEventManager.checkEvent(LiEventManager.EventActions.APP_START, heard);
		await(() -> heard.promotions != null);
		assertEquals("Welcome", heard.promotions.get(0).PromotionName);
	}

	@Test
	public void aPromotionOutsideItsTimeWindowOrOverItsCapDoesNotMatch() throws Exception {
		JSONObject welcome = server.records("Promotion").get("promo-welcome");
		// The promotion ended a second ago, so welcome falls outside its time window.
		welcome.put("PromotionEndTime", new JSONObject().put("$date", System.currentTimeMillis() - 1000));
		JSONObject capped = new JSONObject(welcome.toString()).put("_id", new JSONObject().put("$oid", "capped"))
				.put("PromotionEndTime", new JSONObject().put("$date", 4102444800000L)).put("PromotionMaxPerDay", 0);
		server.records("Promotion").put("capped", capped);
		// profiles 10 and 21 hold no profile 1
		server.records("Promotion").put("profiled", new JSONObject(capped.toString()).put("_id", new JSONObject().put("$oid", "profiled"))
				.put("PromotionMaxPerDay", 1).put("PromotionSpendProfile", new org.json.JSONArray("[10,21]")).put("PromotionUseProfile", new org.json.JSONArray("[10,21]")));
		assertNull(init());
		fetchPromotions();
		// All three are stored as active, though at most one can match.
		assertEquals(3, count("SELECT * FROM tbl_Promotion WHERE PromotionAC=?", "1"));
		// Only the profiled copy can match, and only when the query's profile arguments fall
		// within its lists.
		assertTrue(Promotion.GetArrayWithQuery(LiEventManager.EventActions.APP_START, 0, 0).isEmpty());
		assertTrue(Promotion.GetArrayWithQuery(LiEventManager.EventActions.APP_START, 1, 1).isEmpty());
		assertEquals(1, Promotion.GetArrayWithQuery(LiEventManager.EventActions.APP_START, 21, 10).size());
	}

	@After
	public void storeOff() {
		LiConfig.EnableIAP = false;
		LiEventManager.setPromoCallback(null);
	}

	@Test
	public void aPromotionFetchedAfterInitShowsItsImageCountsItsViewAndGivesItsCredit() throws Exception {
		LiConfig.EnableIAP = true;
		assertNull(init());
		// after init the promotion's image moves to a folder that isn't cached
		JSONObject welcome = server.records("Promotion").get("promo-welcome").put("UT", new JSONObject().put("$date", System.currentTimeMillis()));
		welcome.getJSONObject("PromotionContent").getJSONObject("welcome-a").getJSONObject("PromotionImage")
				.put("PromotionImageOptions", new JSONObject().put("B", new org.json.JSONArray().put("fr")));
		fetchPromotions();
		LiEventManager.checkEvent(LiEventManager.EventActions.APP_START, new Heard());
		Promotion promotion = LiPromotionManager.GetAvailablePromotions().get(0);
		// The image falls back to the default folder because the new folder isn't cached.
		assertTrue(promotion.PromotionImage, promotion.PromotionImage.contains("/default/"));
		final List<Object> result = new ArrayList<Object>();
		promotion.show(activity, (action, kind, data) -> result.add(action));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Showing the promotion counts one view and clears its waiting flag.
		assertEquals(1, count("SELECT * FROM tbl_Promotion WHERE PromotionViews=? AND PromotionWaitingToBeViewed=?", "1", "0"));

		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		await(() -> ((ImageView) layout.getChildAt(0)).getDrawable() != null);
		// Clicking child 1 reports Succeded and credits 10 main currency.
		layout.getChildAt(1).performClick();
		assertEquals(LiPromotionCallback.LiPromotionAction.Succeded, result.get(0));
		assertEquals(10, IAP.getUserCurrencyBalance(IAP.LiCurrency.MainCurrency));
		assertEquals(1, count("SELECT * FROM tbl_Promotion WHERE PromotionUsed=?", "1"));
		// the promotion served again keeps what this device counted
		welcome.put("UT", new JSONObject().put("$date", System.currentTimeMillis() + 1000));
		fetchPromotions();
		assertEquals(1, count("SELECT * FROM tbl_Promotion WHERE PromotionUsed=? AND PromotionViews=?", "1", "1"));
		// Once used, the promotion no longer matches APP_START.
		assertTrue(Promotion.GetArrayWithQuery(LiEventManager.EventActions.APP_START, 0, 0).isEmpty());
	}

	@Test
	public void aCurrencyGiftShowsABalanceChangePromotion() throws Exception {
		server.records("Promotion").put("promo-balance", new JSONObject(server.records("Promotion").get("promo-welcome").toString())
				.put("_id", new JSONObject().put("$oid", "promo-balance")).put("PromotionName", "Balance").put("PromotionAppEvent", 1600));
		LiConfig.EnableIAP = true;
		assertNull(init());
		Heard heard = new Heard();
		// The callback is registered here rather than passed to checkEvent, because the SDK raises
		// the event itself.
		LiEventManager.setPromoCallback(heard);
		IAP.GiveVirtualCurrency(5, IAP.LiCurrency.MainCurrency);
		await(() -> heard.promotions != null);
		assertEquals("Balance", heard.promotions.get(0).PromotionName);
	}
}
