package renbedor.kit.IAP;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.List;

/**
 * Static facade over LiIAPmanager; every call delegates to it, and the buy, give and use methods
 * are synchronized on this class so only one of them runs at a time.
 */
public class IAP {

	/**
	 * Filter for virtual good lookups: all goods, only those the user holds, or only those the
	 * user does not hold.
	 */
	public enum GetVirtualGoodKind {
		ALL, HasInventory, NoInventory
	}

	/**
	 * Strategy to declare which kind of virtual currency will be used in a
	 * method.<br>
	 * <br>
	 */
	public enum LiCurrency {
		/**
		 * no currency */
		None(0),
		/**
		 * first currency defined in applicsa administration*/
		MainCurrency(1),
		/**
		 * second currency defined in applicsa administration*/
		SencondaryCurrency(2);
		/**
		 * Numeric code for the currency: None is 0, MainCurrency is 1, SencondaryCurrency is 2.
		 */
		public final int id;

		private LiCurrency(int id) {
			this.id = id;
		}
	}

	/**
	 * Register method for LiIAP listener will respond to calls from this class <br>
	 * <br>
	 * 
	 * @param callback
	 *            class that inherits from LiInAppObserver abstract class <br>
	 * @see LiInAppObserver
	 */
	public static void RegisterLiInAppObserver(LiInAppObserver callback) {
		// Goes through the shared manager instance, so the observer registered here is the one the
		// offline failure path in BuyVirtualCurrency notifies.
		LiIAPmanager.instance.registerObserver(callback);
	}

	/**
	 * method resposible for purchasing a virtual good.<br>
	 * <br>
	 * 
	 * @param virtualGood
	 *            - virtual good object can be obtained by:<br>
	 *            {@code GetVirtualGoodById()},<br>
	 *            {@code GetVirtualGoodByCategory()},<br>
	 *            {@code GetAllVirtualGoods()}<br>
	 * @param quantity
	 *            - quantity of virtual good that will be purchased<br>
	 *            <br>
	 * @param Currency
	 *            - which kind of virtual Currency will be withdraw from user
	 *            inventory - can be None<br>
	 * @return {@link boolean} true if the purchase succeeded.
	 * @see LiInAppObserver
	 */
	public static synchronized boolean BuyVirtualGoods(VirtualGood virtualGood,
			int quantity, LiCurrency Currency)
			{
		// Unlike BuyVirtualCurrency, no online check is made here; the decision is left to the
		// manager.
		return LiIAPmanager.BuyVirtualGoods(virtualGood,quantity,Currency);
		
	}

	/**
	 * method resposible for purchasing a virtual currency.<br>
	 * <br>
	 * When offline, the registered observer is notified through
	 * {@code onPurchaseFailed(...)} and false is returned.<br>
	 * <br>
	 * 
	 * @param virtualCurrency
	 *            - virtual currency object can be obtained by:<br>
	 *            {@code GetVirtualCurrencyById()},<br>
	 *            {@code GetAllVirtualCurrency()},<br>
	 *            <br>
	 * @return {@link boolean} true if the purchase succeeded.
	 * @see LiInAppObserver
	 */
	public static synchronized boolean BuyVirtualCurrency(
			VirtualCurrency virtualCurrency)
			{
		// Stays false when offline, so callers get false even after the observer has been told of
		// the failure.
		boolean returnValue = false;
		// Offline, the store purchase is never started; the failure is reported to the observer
		// instead, and only if one is registered. Without an observer the call just returns false.
		if (LiCoreManager.isOnline)
			returnValue = LiIAPmanager.BuyVirtualCurrency(virtualCurrency);
		else // if off line report the failure to the observer
		if (LiIAPmanager.instance.mPurchaseObserver != null)
			LiIAPmanager.instance.mPurchaseObserver.onPurchaseFailed(virtualCurrency, new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR , "Can't perform IAP from Google Play in offline mode"));
		// The result is the manager's return value when online and always false when offline.
		return returnValue;
	}

	/**
	 * method resposible for giving virtual good to user
	 * inventory.<br>
	 * <br>
	 * 
	 * @param virtualGood
	 *            - virtual good object can be obtained by:<br>
	 *            {@code GetVirtualGoodById()},<br>
	 *            {@code GetVirtualGoodByCategory()},<br>
	 *            {@code GetAllVirtualGoods()}<br>
	 * @param quantity
	 *            - quantity of virtual good that will be given<br>
	 *            <br>
	 * @return {@link boolean} true if the operation succeeded.
	 * @see LiInAppObserver
	 */
	public synchronized static boolean GiveVirtualGoods(VirtualGood virtualGood,
			int quantity) {
	
		return LiIAPmanager.GiveVirtualGoods(virtualGood,quantity);
		
	}

	/**
	 * method resposible for giving virtual currency to user
	 * inventory.<br>
	 * <br>
	 * 
	 * @param quantity
	 *            - amount of virtual currency that will be given<br>
	 *            <br>
	 * @param currencyType
	 *            - type of virtual currency that will be given.<br>
	 *            <br>
	 * @return {@link boolean} true if the operation succeeded.
	 * @see LiInAppObserver
	 */
	public synchronized static boolean GiveVirtualCurrency(
			int quantity, LiCurrency currencyType) {
	
		return LiIAPmanager.GiveVirtualCurrency(quantity, currencyType);
		
	}

	/**
	 * method resposible for using virtual good from user inventory.<br>
	 * <br>
	 * 
	 * @param virtualGood
	 *            - virtual good object can be obtained by:<br>
	 *            {@code GetVirtualGoodById()},<br>
	 *            {@code GetVirtualGoodByCategory()},<br>
	 *            {@code GetAllVirtualGoods()}<br>
	 * @param quantity
	 *            - quantity of virtual good that will be used<br>
	 *            <br>
	 * @return {@link boolean} true if the operation succeeded.
	 * @see LiInAppObserver
	 */
	public synchronized static boolean UseVirtualGoods(VirtualGood virtualGood,
			int quantity) {
		return LiIAPmanager.UseVirtualGoods(virtualGood, quantity);
		
	}

	/**
	 * method resposible for using virtual currency from user
	 * inventory.<br>
	 * <br>
	 * 
	 * @param quantity
	 *            - quantity of virtual currency that will be used <br>
	 *            <br>
	 * 
	 * @param currencyType
	 *            - type of virtual currency that will be used.<br>
	 *            <br>
	 * @return {@link boolean} true if the operation succeeded.
	 * @see LiInAppObserver
	 */
	public synchronized static boolean UseVirtualCurrency(int quantity,
			LiCurrency currencyType) {
		
		return LiIAPmanager.UseVirtualCurrency(quantity, currencyType);
		
	}

	/**
	 * method resposible for unbinding billing service.<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @see LiInAppObserver
	 */
	public static void unBindBillingService() {
		LiIAPmanager.unBindBillingService();

	}

	/**
	 * method resposible for getting all virtual currency.<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @see LiInAppObserver
	 */
	public static List<VirtualCurrency> GetAllVirtualCurrency() {
		// Returns the manager's list itself, not a copy, so changes made by the caller reach the
		// store data.
		return LiIAPmanager.virtualCurrencyList;
	}

	/**
	 * method resposible for getting all virtual currency by currency kind .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @param currencyKind
	 *            - type of Currency that will be returned.<br>
	 *            <br>
	 * <br>
	 * @see LiInAppObserver
	 */
	public static List<VirtualCurrency> GetAllVirtualCurrencyByKind(
			LiCurrency currencyKind) {
		return LiIAPmanager.GetAllVirtualCurrency(currencyKind);
	}

	/**
	 * method resposible for getting all virtual goods .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @param getVirtualGoodKind
	 *            - item kind to be retrieved.<br>
	 *            <br>
	 * <br>
	 * @see LiInAppObserver
	 */
	public static List<VirtualGood> GetAllVirtualGoods(
			GetVirtualGoodKind getVirtualGoodKind) {
		return LiIAPmanager.GetAllVirtualGoods(getVirtualGoodKind);
	}

	/**
	 * method resposible for getting virtual good By Id .<br>
	 * Falls back to the virtual good deals when no regular item matches.<br>
	 * <br>
	 * 
	 * @param itemID
	 *            - item Id of item to be returned.<br>
	 *            <br>
	 * <br>
	 * @see LiInAppObserver
	 */
	public static VirtualGood GetVirtualGoodById(String itemID) {
		// The key map holds the position of each good in the full (ALL) list, so the index is read
		// back from that same list.
		Integer index = LiIAPmanager.virtualGoodKeyMap.get(itemID);
		if (index != null)
			return LiIAPmanager.GetAllVirtualGoods(GetVirtualGoodKind.ALL).get(index);
		// Also reached when the id is null or unknown; in that case this deal lookup decides the
		// result and may give null.
		return LiIAPmanager.virtualGoodDealsKeyMap.get(itemID);
	}

	/**
	 * method resposible for getting virtual good deal By Id .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @param itemID
	 *            - item Id of item's deal to be returned.<br>
	 *            <br>
	 * <br>
	 * @see LiInAppObserver
	 */
	public static VirtualGood GetVirtualGoodDealById(String itemID) {
		return LiIAPmanager.virtualGoodDealsKeyMap.get(itemID);
	}

	/**
	 * method resposible for getting virtual currency deal By Id .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @param itemID
	 *            - item Id of item's deal to be returned.<br>
	 *            <br>
	 * <br>
	 * @see LiInAppObserver
	 */
	public static VirtualCurrency GetVirtualCurrencyDealById(String itemID) {
		return LiIAPmanager.virtualCurrencyDealsKeyMap.get(itemID);
	}

	/**
	 * method resposible for getting virtual currency by Id .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @param itemID
	 *            - item Id of item to be returned.<br>
	 *            <br>
	 * <br>
	 * @see LiInAppObserver
	 */
	public static VirtualCurrency GetVirtualCurrencyById(String itemID) {
		return LiIAPmanager.virtualCurrencyKeyToObjectMap.get(itemID);
	}

	/**
	 * method resposible for getting all virtual good categories .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @see LiInAppObserver
	 */
	public static List<VirtualGoodCategory> GetAllVirtualGoodsCategory() {
		// Returns the manager's category list itself, not a copy.
		return LiIAPmanager.virtualGoodCategoryList;
	}

	/**
	 * method resposible for getting virtual good by category .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @param virtualGoodCategory
	 *            - category to be queried.<br>
	 *            <br>
	 * @param getVirtualGoodKind
	 *            - (all/inventory/non-inventory)<br>
	 *            <br>
	 * 
	 * @throws LiErrorHandler
	 * @see LiInAppObserver
	 */
	public static List<VirtualGood> GetVirtualGoodByCategory(
			VirtualGoodCategory virtualGoodCategory,
			GetVirtualGoodKind getVirtualGoodKind) throws LiErrorHandler {
		return LiIAPmanager.getVirtualGoodByCategory(
				virtualGoodCategory, getVirtualGoodKind);
	}

	/**
	 * method resposible for getting virtual currency inventory balance .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @param CurrencyKind
	 *            - type of currency to be returned.<br>
	 *            <br>
	 * 
	 * @see LiInAppObserver
	 */
	public static int getUserCurrencyBalance(LiCurrency CurrencyKind) {
		return LiIAPmanager.getUserCurrencyBalance(CurrencyKind);
	}

	/**
	 * method resposible for getting updating current user inventory .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @throws LiErrorHandler
	 * @see LiInAppObserver
	 */
	public static void refreshInventory() throws LiErrorHandler {

		// Goes through the interface class, which calls the same manager method.
		LiIAPmanagerInterface.GetCurrentUserInventory();
	}

	/**
	 * method resposible for getting updating IAPs from server<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @throws LiErrorHandler
	 * @see LiInAppObserver
	 */
	public static void refreshStore() throws LiErrorHandler {

		// Calls InitStore directly and not LiIAPmanagerInterface.InitStore, which uses
		// GetIapManagerAndInitStore instead.
		LiIAPmanager.InitStore();
	}

	/**
	 * method resposible for getting updating IAAP inventory from DB<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 */
	public static void reloadVirtualGoodInventory() {

		LiIAPmanagerInterface.ReloadVirtualGoodInventory();
	}

	/**
	 * method resposible for getting reloading IAPS data locally<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * 
	 */
	public static void reloadIAPLocaly() {

		LiIAPmanagerInterface.LoadIAPLocaly();
	}

	/**
	 * method resposible for notifying observers .<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * 
	 */
	public static void notifyObserver() {

		LiIAPmanager.notifyObserver();
	}

	/**
	 * method resposible for sending buffered data to server.<br>
	 * <br>
	 * <br>
	 * <br>
	 * 
	 * @param sendSync
	 *            - if method will communicate synchronously with server.<br>
	 *            <br>
	 * 
	 * @see LiInAppObserver
	 */
	public static void sendActions(boolean sendSync)
			throws LiErrorHandler {

		LiIAPmanager.sendActions(sendSync);
	}
}
