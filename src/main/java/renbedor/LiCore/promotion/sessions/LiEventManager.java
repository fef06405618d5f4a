package renbedor.LiCore.promotion.sessions;

import android.os.Handler;
import android.os.Looper;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IAP.LiCurrency;

import com.renbedor.Promotion.Promotion;

import java.util.HashMap;
import java.util.Map;

/**
 * This class handles events in the system
 */
public class LiEventManager extends LiCoreManager {

	private static final Map<Integer, EventActions> eventActionMap = new HashMap<Integer, EventActions>();
	private static LiPromotionCallback mPromotionCallback;
	protected static Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * IDs and names of all events in the promotion mechanism
	 */
	public static enum EventActions {
		NONE(0),

		// app events
		APP_START(1100), 
		APP_STOP(1101), 
		APP_PAUSE(1102), 
		APP_RESUME(1103),

		// user events
		USER_FIRST_SESSION(1200), 
		USER_RETURN_SESSION(1201), 
		USER_LOG_IN(1202), 
		USER_LOG_OUT(1203), 
		USER_REGISTER(1204), 

		// game events
		GAME_STARTED(1300), 
		GAME_WIN(1301), 
		GAME_LOSE(1302), 
		GAME_PAUSE(1303), 
		GAME_RESUME(1304),

		// virtual currency events
		VIRTUAL_CURRENCY_BOUGHT(1400),
		VIRTUAL_CURRENCY_GIVEN(1401),
		VIRTUAL_CURRENCY_USED(1402), 
		VIRTUAL_CURRENCY_FIRST_PURCHASE(1403),

		// virtual good events
		VIRTUAL_GOOD_BOUGHT(1500),
		VIRTUAL_GOOD_GIVEN(1501), 
		VIRTUAL_GOOD_USED(1502), 
		VIRTUAL_GOOD_FIRST_PURCHASE(1503),

		// balance events
		BALANCE_CHANGED(1600), 
		BALANCE_ZERO(1601),
		BALANCE_LOW(1602),

		/**
		 * Sent when all quantities of an item are depleted
		 */
		INVENTORY_DEPLETED(1700), 
		/**
		 * Sent when all quantities of a specific item are depleted
		 */
		INVENTORY_ITEM_DEPLETED(1701),

		// level events
		LEVEL_START(1800), 
		LEVEL_QUIT(1801), 
		LEVEL_RESTART(1802),
		LEVEL_PAUSE(1803), 
		LEVEL_RESUME(1804),
		LEVEL_COMPLETE(1805),
		LEVEL_FAIL(1806), 
		LEVEL_TOO_DIFFICULT(1807), 
		LEVEL_TOO_EASY(1808), 

		// player events
		PLAYER_DIED(1900), 
		PLAYER_DID_ACTION(1901),
		PLAYER_ACHIEVEMENT(1902),

		// promo events
		PROMO_DISPLAYED(2000), 
		PROMO_ACCEPTED(2001), 
		PROMO_DISMESSED(2002),

		// score events
		SCORE_HIGH(2100),
		SCORE_LOW(2101),
		SCORE_ACHIEVE(2102), 
		
		// Game decision events
		CHOICE_GOOD(2200), 
		CHOICE_BAD(2201), 
		CHOICE_AGGRESIVE(2202), 
		CHOICE_DEFENSIVE(2203), 
		CHOICE_NEUTRAL(2204),

		// versus events
		VERSUS_START(2301), 
		VERSUS_END(2302), 
		VERSUS_QUIT(2303), 
		VERSUS_WIN(2304), 
		VERSUS_LOSS(2305), 

		// character development
		LEVEL_UP_CHARACTER(2401), 
		LEVEL_UP_ITEM(2402),
		
		//item unlocks
		UNLOCKABLE_CHARACTER(2500), 
		UNLOCKABLE_ITEM(2501), 
		UNLOCKABLE_LEVEL(2502), 
		UNLOCKABLE_SECRET(2503);
		
		private final int event;

		EventActions(int id) {
			this.event = id;
		}

		public int getId() {
			return event;
		}

		/**
		 * An unknown id gives NONE, never null, so callers can switch on the result directly. For
		 * example, getEnum(1100) returns APP_START and getEnum(1199) returns NONE.
		 */
		public static EventActions getEnum(int i) {
			EventActions type = eventActionMap.get(i);
			if (type == null)
				return EventActions.NONE;
			return type;
		}

		static {
			for (EventActions type : EventActions.values()) {
				// getEnum depends on this map, which is filled once when the enum class loads. If
				// two constants ever shared an id, the one declared later would replace the
				// earlier one.
				eventActionMap.put(type.event, type);
			}
		}
	}

	public static enum Actionkind {
		NULL, NOTHING, LINK, STRING, GIVE_VC, GIVE_VG, DEAL_VC, DEAL_VG
	};
	
	/**
	 * @param action the event to check
	 */
	public static void checkEvent(EventActions action) {
		// This uses the callback registered through setPromoCallback. If none was set, no one is
		// notified.
		LiEventManager.checkEvent(action, mPromotionCallback);
	}
	
	/**
	 * @param action the event to check
	 * @param currency the currency involved in the event; ignored
	 */
	public static void checkEvent(EventActions action, LiCurrency currency) {
		// The currency argument is not passed on; the registered callback is used.
		LiEventManager.checkEvent(action, mPromotionCallback, null);
	}
	
	/**
	 * @param action the event to check
	 * @param callback the callback object that determines application / UI behavior in case a Promotions appears
	 */
	public static void checkEvent(EventActions action, LiPromotionCallback callback) {
		LiCurrency currency = null;
		// A null callback falls back to the one registered through setPromoCallback.
		callback = callback == null ? mPromotionCallback : callback;
		LiEventManager.checkEvent(action, callback, currency);
	}
	
	/**
	 * @param action the event to check
	 * @param callback the callback object that determines application / UI behavior in case a Promotions appears
	 * @param currency the currency involved in the event; ignored
	 */
	public static void checkEvent(EventActions action, LiPromotionCallback callback, LiCurrency currency) {
		boolean checkPromo = false; // will determine if there is now promotions to display
		switch (action) {
		case APP_START:

			// first session
			if (userProfileData.ProfileDataUseCount == 1f) {
				checkPromo =LiPromoManager.checkPromos(EventActions.USER_FIRST_SESSION);
			}
			// return session
			else {
				checkPromo =LiPromoManager.checkPromos(EventActions.USER_RETURN_SESSION);
			}
			// app started
			checkPromo |=LiPromoManager.checkPromos(EventActions.APP_START);
			break;

		case APP_STOP:
			checkPromo =LiPromoManager.checkPromos(EventActions.APP_STOP);
			break;
			
		case APP_PAUSE:
			checkPromo =LiPromoManager.checkPromos(EventActions.APP_PAUSE);
			break;
			
		case APP_RESUME:
			checkPromo =LiPromoManager.checkPromos(EventActions.APP_RESUME);
			break;

		case USER_LOG_IN:
			checkPromo =LiPromoManager.checkPromos(EventActions.USER_LOG_IN);
			break;
			
		case USER_LOG_OUT:
			checkPromo =LiPromoManager.checkPromos(EventActions.USER_LOG_OUT);
			break;
			
		case USER_REGISTER:
			checkPromo =LiPromoManager.checkPromos(EventActions.USER_REGISTER);
			break;
			
		case GAME_STARTED:
			checkPromo =LiPromoManager.checkPromos(EventActions.GAME_STARTED);
			break;

		case GAME_WIN:
			checkPromo =LiPromoManager.checkPromos(EventActions.GAME_WIN);
			break;

		case GAME_LOSE:
			checkPromo =LiPromoManager.checkPromos(EventActions.GAME_LOSE);
			break;

		case GAME_PAUSE:
			checkPromo =LiPromoManager.checkPromos(EventActions.GAME_PAUSE);
			break;

		case GAME_RESUME:
			checkPromo =LiPromoManager.checkPromos(EventActions.GAME_RESUME);
			break;

		case VIRTUAL_CURRENCY_BOUGHT:

			// update balance
			checkPromo =LiPromoManager.checkPromos(EventActions.BALANCE_CHANGED);

			// vc bought check
			checkPromo |=LiPromoManager.checkPromos(EventActions.VIRTUAL_CURRENCY_BOUGHT);

			// this was the first coin bought
			if (userProfileData.ProfileDataSpendCount == 1f) {
				checkPromo |=LiPromoManager.checkPromos(EventActions.VIRTUAL_CURRENCY_FIRST_PURCHASE);
			}
			break;

		case VIRTUAL_CURRENCY_GIVEN:
			
			// balance changed check
			checkPromo =LiPromoManager.checkPromos(EventActions.BALANCE_CHANGED);
			break;

		case VIRTUAL_GOOD_BOUGHT:

			// update balance
			checkPromo =LiPromoManager.checkPromos(EventActions.BALANCE_CHANGED);

			// vg bought check
			checkPromo |=LiPromoManager.checkPromos(EventActions.VIRTUAL_GOOD_BOUGHT);

			// this was the first good bought
			if (userProfileData.ProfileDataVGBuyCounter == 1) {
				checkPromo |=LiPromoManager.checkPromos(EventActions.VIRTUAL_GOOD_FIRST_PURCHASE);
			}
			break;

		case VIRTUAL_GOOD_USED:

			// vg used check
			// get vg id
			String lastUsedVG;
			try {
				lastUsedVG = userProfileData.ProfileDataJson
						.getString(ProfileDataData.LiFieldProfileData.ProfileDataLastUsedVG);
				
				// this was the last one of this kind
				if (IAP.GetVirtualGoodById(lastUsedVG).VirtualGoodUserInventory == 0) {
					checkPromo =LiPromoManager.checkPromos(EventActions.VIRTUAL_GOOD_USED);
				}
			} catch (LiJSONException e) {
				// no last used virtual good recorded
			}
			
			break;

		case BALANCE_ZERO:
			// no balance in at least one currency
			if (IAP.getUserCurrencyBalance(LiCurrency.MainCurrency) == 0 || IAP.getUserCurrencyBalance(LiCurrency.SencondaryCurrency) == 0) {
				checkPromo = LiPromoManager.checkPromos(EventActions.BALANCE_ZERO);
			}
			break;

		case BALANCE_LOW:
			// low balance
			checkPromo = LiPromoManager.checkPromos(EventActions.BALANCE_LOW);
			break;

		// Events without a case here run no promotion check, so the callback is never notified for
		// them.
		default:
			break;
		}

		// Falls back to the registered callback when the caller passed none.
		LiPromotionCallback target = callback != null ? callback : mPromotionCallback;
		// The callback is notified only when a promotion check returned true and some callback is
		// available. It receives every currently available promotion, not just those matching this
		// event.
		if (checkPromo && target != null) {
			target.postHasPromotionToDisplay(Promotion.GetAvailablePromotions());
			
		}
	}

	/**
	 * define a promotion display callback
	 * @param promotionCallback the callback
	 */
	public static void setPromoCallback(LiPromotionCallback promotionCallback) {
		// The no-argument Handler constructor binds to the calling thread's Looper. So this must
		// be called from a thread that has one, typically the main thread, or construction throws.
		mHandler = new Handler();
		mPromotionCallback = promotionCallback;
	}
}
