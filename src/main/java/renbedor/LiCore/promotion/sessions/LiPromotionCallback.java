package renbedor.LiCore.promotion.sessions;

import com.renbedor.Promotion.Promotion;

import java.util.List;

/**
 * Subclasses receive promotions ready to show; the handler post below decides which thread runs
 * the callback.
 */
public abstract class LiPromotionCallback {

    /**
     * Runs on the thread of the event manager's handler when reached through the post method.
     */
    public abstract void onHasPromotionToDisplay(List<Promotion> promotions);
    public enum    LiPromotionResult {
        PromotionResultLinkOpened,                      // user gets a link to open for buttons with link and so on
        PromotionResultStringInfo,                      // user gets a string back has to parse object data too get info
        PromotionResultGiveMainCurrencyVirtualCurrency, // user is rewarded by  virtual currency , promotion was reponsible to actully update user
        PromotionResultGiveSeconedaryCurrencyVirtualCurrency, // user is rewarded by  virtual currency , promotion was reponsible to actully update user
        PromotionResultGiveVirtualGood,                 // user is rewarded by  virtual good , promotion was reponsible to actully update user
        PromotionResultDealMainVirtualCurrency,         // user is dealed original object didnt change , has discount for original order
        PromotionResultDealSeconedaryVirtualCurrency,   // user is dealed original object didnt change , has discount for original order
        PromotionResultDealVirtualGood,                 // user is dealed original object didnt change , has discount for original order
        PromotionResultNothing,                         // basicly boolean YES NO

    }
    /**
     * Outcome of the user's interaction with a shown promotion, sent together with a result kind.
     */
    public enum    LiPromotionAction {
        Cancelled,
        Succeded,
        Failed,


    }

    /**
     * Reports how a shown promotion ended; the meaning of the data object depends on the result
     * kind.
     */
    public interface LiPromotionResultCallback {
        void onPromotionResultCallback(LiPromotionAction completionAction, LiPromotionResult completionResult, Object completionData);

    }

     /**
      * Package-private so only session code can trigger it; it posts rather than calls directly,
      * so the callback runs later on the handler's thread, never inside the caller's stack.
      */
     void postHasPromotionToDisplay(final List<Promotion> promotions){
        // The list is captured by reference, so changes the caller makes before the runnable runs
        // are seen by the callback.
        LiEventManager.mHandler.post(new Runnable() {
            @Override
            public void run() {
                onHasPromotionToDisplay(promotions);
            }
        });
    }
}
