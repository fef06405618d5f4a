package com.renbedor.RenbedorManager;

import java.io.FileNotFoundException;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renbedor.Promotion.Promotion;

import renbedor.LiCore.LiFileCacher;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionAction;
import renbedor.LiCore.promotion.sessions.LiPromotionCallback.LiPromotionResult;

/**
 * Shows one promotion: its cached image and its button. Showing it counts a view, the button
 * counts a use; the result goes to the callback.
 */
public class LiSinglePromoDialog extends Dialog {

	private final Promotion promotion;
	private final LiPromotionCallback.LiPromotionResultCallback callback;
	private boolean used;

	public LiSinglePromoDialog(Activity activity, Promotion promotion, LiPromotionCallback.LiPromotionResultCallback callback) {
		super(activity);
		this.promotion = promotion;
		this.callback = callback;

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(activity);
		image.setImageBitmap(cached(promotion.PromotionImage));
		layout.addView(image);
		Button button = new Button(activity);
		android.graphics.Bitmap buttonImage = cached(promotion.PromotionButton);
		if (buttonImage != null)
			button.setBackground(new android.graphics.drawable.BitmapDrawable(activity.getResources(), buttonImage));
		button.setText("OK");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				used = true;
				LiSinglePromoDialog.this.promotion.updateViewUseCount(0, 1);
				dismiss();
				if (LiSinglePromoDialog.this.callback != null)
					LiSinglePromoDialog.this.callback.onPromotionResultCallback(LiPromotionAction.Succeded, result(),
							LiSinglePromoDialog.this.promotion.PromotionActionData);
			}
		});
		layout.addView(button);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!used && LiSinglePromoDialog.this.callback != null)
					LiSinglePromoDialog.this.callback.onPromotionResultCallback(LiPromotionAction.Cancelled,
							LiPromotionResult.PromotionResultNothing, null);
			}
		});
	}

	private static android.graphics.Bitmap cached(String url) {
		try {
			return url == null || url.isEmpty() ? null : LiFileCacher.GetBitmapFromCache(url, 1);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public void show() {
		super.show();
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
			return LiPromotionResult.PromotionResultGiveMainCurrencyVirtualCurrency;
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
}
