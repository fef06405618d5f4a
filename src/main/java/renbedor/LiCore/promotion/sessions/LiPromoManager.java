/*
 * Decides, for one app, user, game, currency, balance or level event, whether any promotion
 * matches the user's current spend and use profiles, and refreshes the waiting and eligible status
 * of those matches. checkPromos asks Promotion for the matching list, using the event plus two
 * profile values read from the shared userProfileData. It then switches on the event to pick which
 * matches get refreshed. The boolean it returns reports only that matches exist, not that any
 * status was changed.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;

import com.renbedor.Promotion.Promotion;

import java.util.List;

/**
 * Package-private with a single static method and no instance state, so only code in this package
 * calls checkPromos, and each call depends only on its event and the current userProfileData.
 */
class LiPromoManager extends LiCoreManager{
    //--------------------------------
    // Logger
    //--------------------------------
    private static String TAG = LiPromoManager.class.getCanonicalName();
    //--------------------------------
    // checkPromos
    //--------------------------------
    public static boolean checkPromos(LiEventManager.EventActions event){

        boolean returnValue=false;
        // The query combines the event with the current spend and use profiles, so the same event
        // can match different promotions as the profile changes between calls. Both values are
        // read fresh on every call, which is why a profile change takes effect on the next event.
        List<Promotion> filteredPromotion = Promotion.GetArrayWithQuery(event, userProfileData.ProfileDataSpendProfile, userProfileData.ProfileDataUseProfile);
        // An empty result skips the whole switch and falls through to the false return at the end.
        if(filteredPromotion.size()>0){
           // The flag is set before any update runs, so the result stays true even when a case
           // below refreshes nothing. For example, VIRTUAL_CURRENCY_BOUGHT with three matches and
           // ProfileDataSpendCount of 2 updates none of them and still returns true.
           returnValue=true;
            // Most cases refresh every match in the same way. Only the currency cases,
            // VIRTUAL_GOOD_FIRST_PURCHASE and the level cases behave differently, so changing the
            // refresh for one event means editing its own case.
            switch (event){
                case APP_START:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case APP_STOP:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case APP_PAUSE:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case APP_RESUME:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case USER_LOG_IN:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case USER_LOG_OUT:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case USER_REGISTER:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case USER_FIRST_SESSION:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case USER_RETURN_SESSION:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case GAME_STARTED:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case GAME_WIN:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case GAME_LOSE:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case GAME_PAUSE:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case GAME_RESUME:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case VIRTUAL_CURRENCY_BOUGHT:
                    for (Promotion promo:filteredPromotion) {
                        // The test does not depend on promo, so for a given call either every
                        // match is refreshed or none is. A count of 1 refreshes all of them, while
                        // a count of 0 or 5 leaves them unchanged. The same gate is repeated in
                        // the three currency cases that follow.
                        if(userProfileData.ProfileDataSpendCount==1){
                            promo.updateWaitingAndEligbleStatus();
                        }

                    }
                    break;
                case VIRTUAL_CURRENCY_GIVEN:
                    for (Promotion promo:filteredPromotion) {
                        if(userProfileData.ProfileDataSpendCount==1){
                            promo.updateWaitingAndEligbleStatus();
                        }

                    }
                    break;
                case VIRTUAL_CURRENCY_USED:
                    for (Promotion promo:filteredPromotion) {
                        if(userProfileData.ProfileDataSpendCount==1){
                            promo.updateWaitingAndEligbleStatus();
                        }

                    }
                    break;
                case VIRTUAL_CURRENCY_FIRST_PURCHASE:
                    for (Promotion promo:filteredPromotion) {
                        // The first-purchase event uses the same spend counter as the other
                        // currency events, so it refreshes matches only when that counter is
                        // exactly 1.
                        if(userProfileData.ProfileDataSpendCount==1){
                            promo.updateWaitingAndEligbleStatus();
                        }

                    }
                    break;
                case VIRTUAL_GOOD_BOUGHT:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case VIRTUAL_GOOD_GIVEN:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case VIRTUAL_GOOD_USED:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case VIRTUAL_GOOD_FIRST_PURCHASE:
                    for (Promotion promo:filteredPromotion) {
                        // Good purchases are gated on their own buy counter instead. With
                        // ProfileDataVGBuyCounter at 1 every match is refreshed, and at any other
                        // value, such as 2, none are.
                        if(userProfileData.ProfileDataVGBuyCounter==1){
                            promo.updateWaitingAndEligbleStatus();
                        }
                    }
                    break;
                case BALANCE_CHANGED:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case BALANCE_ZERO:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case BALANCE_LOW:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case LEVEL_START:
                    break;
                // Matches are not updated here but still yield true.
                case LEVEL_QUIT:
                    for (Promotion promotion:filteredPromotion) {
                        // todo: could e tricky , the promo should check before expose it self if level is changed or not
                    }
                    break;
                case LEVEL_PAUSE:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case LEVEL_RESUME:
                    for (Promotion promo:filteredPromotion) {
                        promo.updateWaitingAndEligbleStatus();
                    }
                    break;
                case LEVEL_TOO_DIFFICULT:
                    for (Promotion promotion:filteredPromotion) {
                        // todo: could e tricky , the promo should check before expose it self if level is changed or not
                    }
                    break;
                // Events without a case of their own do nothing here, but they still return true
                // when the query found matches.
                default:
                    break;
            }
        // This value is true on this branch whenever at least one promotion matched, whichever
        // case ran.
        return  returnValue;
        } else{
            // Reached only when the query returned no promotions for this event and profile.
            return false;
        }

    }


}
