package com.renbedor.RenbedorManager;

import java.io.InputStream;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renbedor.Promotion.Promotion;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiFileCacher;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;

/**
 * Shows one promotion: its image and its button, fetched when they aren't cached yet. Showing it
 * counts a view, the button counts a use and gives what a GIVE_VC or GIVE_VG promotion names; the
 * result goes to the callback.
 */
public class LiSinglePromoDialog extends Dialog {

	private final Promotion promotion;
	private final LiPromotionCallback.LiPromotionResultCallback callback;
	/**
	 * Set once the button is pressed; after that the cancel listener reports nothing.
	 */
	private boolean used;

	public LiSinglePromoDialog(Activity activity, Promotion promotion, LiPromotionCallback.LiPromotionResultCallback callback) {
		super(activity);
		this.promotion = promotion;
		this.callback = callback;

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(activity);
		// Loads on another thread, so the dialog can appear before its image does.
		load(promotion.PromotionImage, image);
		layout.addView(image);
		Button button = new Button(activity);
		load(promotion.PromotionButton, button);
		button.setText("OK");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				used = true;
				// Counts one use and no view; show counts the view.
				LiSinglePromoDialog.this.promotion.updateViewUseCount(0, 1);
				dismiss();
				LiPromotionResult result = result();
				// Only a give that fails reports Failed; kinds that give nothing count as
				// Succeded.
				boolean given = give(result);
				if (LiSinglePromoDialog.this.callback != null)
					LiSinglePromoDialog.this.callback.onPromotionResultCallback(given ? LiPromotionAction.Succeded : LiPromotionAction.Failed,
							result, LiSinglePromoDialog.this.promotion.PromotionActionData);
			}
		});
		layout.addView(button);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Reports Cancelled only when the button wasn't pressed, with no action data.
				if (!used && LiSinglePromoDialog.this.callback != null)
					LiSinglePromoDialog.this.callback.onPromotionResultCallback(LiPromotionAction.Cancelled,
							LiPromotionResult.PromotionResultNothing, null);
			}
		});
	}

	/** Loads an image off the main thread, from the cache or fetched, into an image view or a button's background. */
	private void load(final String url, final View view) {
		// A missing or empty url loads nothing and leaves the view as it is.
		if (url == null || url.isEmpty())
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				LiFileCacher.GetBitmapFromCache(url, new LiCallback.LiCallbackGetCachedFile() {
					@Override
					public void onSuccessfullBitmap(final Bitmap bitmap) {
						if (bitmap == null)
							return;
						// The bitmap arrives off the main thread, so the view is updated on the
						// view's own thread.
						view.post(new Runnable() {
							@Override
							public void run() {
								if (view instanceof ImageView)
									((ImageView) view).setImageBitmap(bitmap);
								else
									view.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
							}
						});
					}

					@Override
					public void onSuccessfull(InputStream is) {
					}

					@Override
					public void onFailure(LiErrorHandler error) {
						LiLogger.LogError("LiSinglePromoDialog", "Failed loading " + url + " " + error.getMessage());
					}
				});
			}
		}).start();
	}

	@Override
	public void show() {
		super.show();
		// Each call to show counts one more view, even for the same dialog.
		promotion.updateViewUseCount(1, 0);
	}

	/** What the promotion's action kind gives the user. */
	private LiPromotionResult result() {
		switch (promotion.PromotionActionKind) {
		case LINK:
			return LiPromotionResult.PromotionResultLinkOpened;
		case STRING:
			return LiPromotionResult.PromotionResultStringInfo;
		case GIVE_VC:
			// A missing or non-integer VirtualCurrencyKind counts as main currency.
			return IAP.LiCurrency.SencondaryCurrency.id == intOf("VirtualCurrencyKind", IAP.LiCurrency.MainCurrency.id)
					? LiPromotionResult.PromotionResultGiveSeconedaryCurrencyVirtualCurrency
					: LiPromotionResult.PromotionResultGiveMainCurrencyVirtualCurrency;
		case GIVE_VG:
			return LiPromotionResult.PromotionResultGiveVirtualGood;
		case DEAL_VC:
			return LiPromotionResult.PromotionResultDealMainVirtualCurrency;
		case DEAL_VG:
			return LiPromotionResult.PromotionResultDealVirtualGood;
		default:
			return LiPromotionResult.PromotionResultNothing;
		}
	}

	/** Gives the user the currency or good of a GIVE_VC or GIVE_VG promotion, as its data names them. */
	private boolean give(LiPromotionResult result) {
		LiJSONObject data = promotion.PromotionActionData;
		try {
			switch (result) {
			case PromotionResultGiveMainCurrencyVirtualCurrency:
				return IAP.GiveVirtualCurrency(data.getInt("VirtualCurrencyCredit"), IAP.LiCurrency.MainCurrency);
			case PromotionResultGiveSeconedaryCurrencyVirtualCurrency:
				return IAP.GiveVirtualCurrency(data.getInt("VirtualCurrencyCredit"), IAP.LiCurrency.SencondaryCurrency);
			case PromotionResultGiveVirtualGood:
				// Quantity defaults to 1; a missing VirtualGoodID throws and the give returns
				// false.
				return IAP.GiveVirtualGoods(IAP.GetVirtualGoodById(data.getString("VirtualGoodID")), intOf("VirtualGoodQuantity", 1));
			default:
				return true;
			}
		} catch (LiJSONException e) {
			LiLogger.LogError("LiSinglePromoDialog", "Promotion data without what it gives " + data);
			return false;
		}
	}

	/**
	 * Returns otherwise when the key is missing or isn't an integer.
	 */
	private int intOf(String key, int otherwise) {
		try {
			return promotion.PromotionActionData.has(key) ? promotion.PromotionActionData.getInt(key) : otherwise;
		} catch (LiJSONException e) {
			return otherwise;
		}
	}
}
