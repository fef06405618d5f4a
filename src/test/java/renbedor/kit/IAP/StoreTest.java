package renbedor.kit.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.SdkTestBase;
import renbedor.kit.IAP.IAP.GetVirtualGoodKind;
import renbedor.kit.IAP.IAP.LiCurrency;
import standin.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends SdkTestBase {

	/** What an app's observer hears. */
	class Observer extends LiInAppObserver {
		/**
		 * Events are recorded as strings in arrival order, so tests can compare the whole
		 * sequence; callbacks that add nothing are left out of it.
		 */
		final List<String> heard = new ArrayList<String>();

		Observer() {
			super(activity);
		}

		public void onBillingSupported(boolean supported, String type) {
		}

		public void onRequestResponse(LiBillingService.RequestPurchase request, LiIAPConsts.ResponseCode code) {
			heard.add("request " + code);
		}

		public void onRestoreTransactionsResponse(LiBillingService.RestoreTransactions request, LiIAPConsts.ResponseCode code) {
		}

		public void onPurchaseCanceled(VirtualCurrency item) {
			heard.add("canceled");
		}

		public void onPurchaseRefunded(VirtualCurrency item) {
		}

		public void onPurchaseFinisedSuccessfully(VirtualCurrency item) {
			heard.add("bought " + item.VirtualCurrencyID);
		}

		public void onPurchaseFailed(VirtualCurrency item, LiErrorHandler error) {
			heard.add("failed " + error.getErrorType());
		}

		public void refreshUI() {
			heard.add("refresh");
		}

		public void onFinishedInit() {
		}

		public void errorReceiver(String msg, LiErrorHandler error) {
			heard.add("error " + error.getErrorType());
		}
	}

	protected Observer observer;

	@Before
	public void storeOn() throws Exception {
		// init needs EnableIAP on, so the flag is set first and the observer is registered
		// afterwards.
		LiConfig.EnableIAP = true;
		assertNull(init());
		observer = new Observer();
		IAP.RegisterLiInAppObserver(observer);
	}

	@After
	public void storeOff() {
		LiConfig.EnableIAP = false;
	}

	protected JSONObject serverUser() {
		return server.records("User").get(Renbedor.getRenbedorUserID());
	}

	private int queued() {
		return count("SELECT * FROM tbl_IapAction");
	}

	/**
	 * A cache miss either returns null or throws FileNotFoundException, and both count as not
	 * cached.
	 */
	private static boolean cached(String url) {
		try {
			return renbedor.LiCore.LiFileCacher.GetBitmapFromCache(url, 1) != null;
		} catch (java.io.FileNotFoundException e) {
			return false;
		}
	}

	private int held(String good) {
		return IAP.GetVirtualGoodById(good).VirtualGoodUserInventory;
	}

	@Test
	public void theStoreIsLoadedAtInitAndRefreshed() throws Exception {
		// The server supplies 2 currencies and 3 goods spread over 2 categories.
		assertEquals(2, IAP.GetAllVirtualCurrency().size());
		assertEquals(3, IAP.GetAllVirtualGoods(GetVirtualGoodKind.ALL).size());
		assertEquals("Sword", IAP.GetVirtualGoodById("sword").VirtualGoodTitle);
		assertEquals(2, IAP.GetAllVirtualGoodsCategory().size());
		assertEquals(2, IAP.GetVirtualGoodByCategory(IAP.GetVirtualGoodById("potion").VirtualGoodMainCategory, GetVirtualGoodKind.ALL).size());
		// the store's promotion came with it, and its images were cached after init
		android.database.Cursor c = renbedor.LiCore.communication.LiObjRequest.GetRawSQL("SELECT PromotionImage, PromotionButton FROM tbl_Promotion", null);
		c.moveToFirst();
		String image = c.getString(0), button = c.getString(1);
		c.close();
		// Images are cached in the background after init, hence the wait.
		await(() -> cached(image) && cached(button));

		server.records("VirtualGood").put("shield", new JSONObject(server.records("VirtualGood").get("sword").toString())
				.put("_id", new JSONObject().put("$oid", "shield")).put("UT", new JSONObject().put("$date", System.currentTimeMillis()))
				.put("VirtualGoodTitle", "Shield"));
		server.records("VirtualCurrency").remove("gems-10");
		IAP.refreshStore();
		await(() -> IAP.GetVirtualGoodById("shield") != null);
		// Removing gems-10 on the server drops it here too, so 2 currencies become 1.
		assertEquals(1, IAP.GetAllVirtualCurrency().size());
	}

	@Test
	public void theInventoryIsRefreshedFromTheServer() throws Exception {
		server.inventory(Renbedor.getRenbedorUserID()).put("potion", 4);
		IAP.refreshInventory();
		await(() -> held("potion") == 4);
		assertEquals(1, IAP.GetAllVirtualGoods(GetVirtualGoodKind.HasInventory).size());
	}

	@Test
	public void currencyGivenBuysGoodsHereAndAtTheServer() throws Exception {
		assertTrue(IAP.GiveVirtualCurrency(50, LiCurrency.MainCurrency));
		await(() -> queued() == 0);
		assertEquals(50, serverUser().getInt("UserMainCurrencyBalance"));
		assertTrue(IAP.BuyVirtualGoods(IAP.GetVirtualGoodById("sword"), 2, LiCurrency.MainCurrency));
		// 50 minus two swords leaves 30, so a sword costs 10.
		assertEquals(30, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(2, held("sword"));
		// the action goes in the background
		await(() -> queued() == 0);
		assertEquals(30, serverUser().getInt("UserMainCurrencyBalance"));
		assertEquals(2, (int) server.inventory(Renbedor.getRenbedorUserID()).get("sword"));
		await(() -> observer.heard.contains("refresh"));
	}

	@Test
	public void goodsGivenInAPackAreUsedOneByOne() throws Exception {
		// One pack gives five potions, and using two leaves three.
		assertTrue(IAP.GiveVirtualGoods(IAP.GetVirtualGoodById("potion-pack"), 1));
		assertEquals(5, held("potion"));
		assertTrue(IAP.UseVirtualGoods(IAP.GetVirtualGoodById("potion"), 2));
		assertEquals(3, held("potion"));
		await(() -> queued() == 0);
		assertEquals(3, (int) server.inventory(Renbedor.getRenbedorUserID()).get("potion"));
	}

	@Test
	public void currencyUsedLeavesTheBalanceHereAndAtTheServer() throws Exception {
		IAP.GiveVirtualCurrency(10, LiCurrency.SencondaryCurrency);
		assertTrue(IAP.UseVirtualCurrency(4, LiCurrency.SencondaryCurrency));
		assertEquals(6, IAP.getUserCurrencyBalance(LiCurrency.SencondaryCurrency));
		await(() -> queued() == 0);
		assertEquals(6, serverUser().getInt("UserSecondaryCurrencyBalance"));
		// all of it may be spent
		assertTrue(IAP.UseVirtualCurrency(6, LiCurrency.SencondaryCurrency));
		assertEquals(0, IAP.getUserCurrencyBalance(LiCurrency.SencondaryCurrency));
		await(() -> queued() == 0);
		assertEquals(0, serverUser().getInt("UserSecondaryCurrencyBalance"));
	}

	@Test
	public void aChangeOfBalanceKeepsTheRegisteredUser() throws Exception {
		registerAnn();
		assertTrue(Renbedor.isCurrentUserRegistered());
		IAP.GiveVirtualCurrency(5, LiCurrency.MainCurrency);
		assertEquals("ann", Renbedor.getCurrentUser().UserName);
		assertTrue(Renbedor.isCurrentUserRegistered());
		// The balance changes while the user stays registered as ann.
		assertEquals(5, Renbedor.getCurrentUser().UserMainCurrencyBalance);
	}

	@Test
	public void anActionMadeOfflineWaitsAndIsSentLater() throws Exception {
		setOnline(false);
		IAP.GiveVirtualCurrency(20, LiCurrency.MainCurrency);
		assertEquals(20, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(1, queued());
		assertEquals(0, serverUser().optInt("UserMainCurrencyBalance"));
		// the offline attempt gives the action back to the queue
		await(() -> count("SELECT * FROM tbl_IapAction WHERE DbActionRequestID=?", "0") == 1);
		setOnline(true);
		IAP.sendActions(true);
		// No wait here, so sendActions(true) must finish sending before it returns.
		assertEquals(20, serverUser().getInt("UserMainCurrencyBalance"));
		assertEquals(0, queued());
	}

	@Test
	public void whatTheUserCantAffordIsRefusedAndChangesNothing() throws Exception {
		// Nothing has been given yet; each refusal reports one error, in call order.
		assertFalse(IAP.BuyVirtualGoods(IAP.GetVirtualGoodById("sword"), 1, LiCurrency.MainCurrency));
		assertFalse(IAP.UseVirtualGoods(IAP.GetVirtualGoodById("potion"), 1));
		assertFalse(IAP.UseVirtualCurrency(1, LiCurrency.MainCurrency));
		assertEquals("[error " + LiErrorHandler.RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY + ", error "
				+ LiErrorHandler.RenbedorResponse.INSUFFICIENT_INVENTORY_FROM_HD + ", error " + LiErrorHandler.RenbedorResponse.INSUFFICIENT_MAIN_CURRENCY
				+ "]", observer.heard.toString());
		assertEquals(0, held("sword"));
		assertEquals(0, queued());
	}

	@Test
	public void aTamperedStoreRowIsDropped() throws Exception {
		android.database.Cursor c = renbedor.LiCore.communication.LiObjRequest
				.GetRawSQL("UPDATE tbl_VirtualGood SET VirtualGoodMainCurrency=? WHERE VirtualGoodID=?", new String[] { "1", "sword" });
		// The cursor runs the UPDATE only once it is moved, which getCount does.
		c.getCount();
		c.close();
		IAP.reloadIAPLocaly();
		// Changed outside the SDK, the sword row fails its check on reload; sword drops and 2
		// goods remain.
		assertNull(IAP.GetVirtualGoodById("sword"));
		assertEquals(2, IAP.GetAllVirtualGoods(GetVirtualGoodKind.ALL).size());
	}

	@Test
	public void buyingCurrencyIsRefusedWhileTheKeyIsThePlaceholder() throws Exception {
		// The billing key is still the placeholder, so the purchase is refused before any service
		// is bound.
		assertFalse(IAP.BuyVirtualCurrency(IAP.GetVirtualCurrencyById("coins-100")));
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
	}

	/** Behind the key check: the store's billing service (the stand-in) bound as the device would. */
	private StoreBilling store() {
		StoreBilling store = new StoreBilling(activity);
		// Binding the billing intent to this object makes purchase requests reach it as they would
		// reach the device's store.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(LiBillingService.BIND_ACTION).setPackage(LiBillingService.STORE_PACKAGE),
				new ComponentName(LiBillingService.STORE_PACKAGE, "StoreBilling"), store);
		return store;
	}

	private LiGoogleTransaction coins() {
		return new LiGoogleTransaction("coins_100", 0.99f, "coins-100", 100, 1);
	}

	@Test
	public void aPurchaseRequestIsAnsweredButNothingTheStoreDidNotSignIsCredited() throws Exception {
		StoreBilling store = store();
		assertTrue(LiIAPmanager.instance.mBillingService.requestPurchase(coins()));
		await(() -> observer.heard.contains("request RESULT_OK"));
		store.setPaid();
		LiIAPmanager.instance.mBillingService.requestPurchase(coins());
		await(() -> store.orders.size() == 2);
		// Idling the main looper runs the store's queued replies; even after setPaid, nothing is
		// credited.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(0, serverUser().optInt("UserMainCurrencyBalance"));
		assertFalse(observer.heard.toString().contains("bought"));
	}

	private void purchased(String signedData, String payload) {
		// The response handler is called as if the store had answered, with the literal
		// "signature".
		LiResponseHandler.purchaseResponse(activity, signedData, "signature", LiIAPConsts.PurchaseState.PURCHASED, "coins_100", "order-1",
				System.currentTimeMillis(), payload);
	}

	@Test
	public void aPaidPurchaseIsCreditedOnceTheServerAcceptsIt() throws Exception {
		server.setPurchasesVerified();
		// The payload comes from a new RequestPurchase, so it matches what the client recorded for
		// coins_100.
		purchased("{\"orders\":[]}", LiIAPmanager.instance.mBillingService.new RequestPurchase("coins_100").mDeveloperPayload);
		await(() -> observer.heard.contains("bought coins-100"));
		assertEquals(100, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(100, serverUser().getInt("UserMainCurrencyBalance"));
	}

	@Test
	public void aPurchaseTheServerRefusesOrWithAnotherPayloadCreditsNothing() throws Exception {
		// Empty signed data is refused by the server and reported as
		// SERVER_PURCHASE_VERIFICATION_FAILED.
		purchased("", LiIAPmanager.instance.mBillingService.new RequestPurchase("coins_100").mDeveloperPayload);
		await(() -> observer.heard.contains("failed " + LiErrorHandler.RenbedorResponse.SERVER_PURCHASE_VERIFICATION_FAILED));
		// The hash covers "6" while the row holds "5", so this payload row doesn't match its own
		// hash.
		LiIAPmanager.instance.dbinstance.addPayLoad("coins_100", "payload-1", "5", LiSecurity.generateHash("coins_100payload-1" + "6"));
		int served = server.requests;
		purchased("{}", "payload-1");
		Thread.sleep(300);
		// No request reached the server within 300 ms, so the purchase was dropped locally.
		assertEquals(served, server.requests);
		assertEquals(0, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
	}
}
