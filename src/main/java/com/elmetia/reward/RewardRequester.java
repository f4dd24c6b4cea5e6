/*
 * Requests the rewards for one id on behalf of a page and shows the page's loading indicator while
 * the call runs. When the request succeeds and the response confirms the id, the returned items
 * are copied into a KTRewardItem list, added to CoreState and, if asked, announced in a dialog. A
 * failed request shows an error toast, and the caller's listener, if given, receives the final
 * outcome.
 */
package com.elmetia.reward;

import android.content.Context;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreState;
import com.elmetia.core.message.MessageApi;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.open.KTRewardItem;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.ui.Dialogs;
import com.elmetia.res.Res;
import com.elmetia.community.RewardResponse;

import java.util.ArrayList;

public class RewardRequester {

	public static void requestRewards(final LifeCyclePage page, final String id, final boolean needShowDialog,
			final KTNetRequestListener listener) {
		// Nothing is sent and the listener is not called unless handleUserTokenExpiredDefault
		// returns true.
		if (PageUtils.handleUserTokenExpiredDefault(page)) {
			page.startLoading();
			MessageApi.requestRewards(id, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
					// The page can be destroyed before the reply arrives, so loading is stopped
					// only on a live page.
					if (!page.isDestroyed()) {
						page.stopLoading();
					}
					if (success) {
						RewardResponse rr = (RewardResponse) result;
						if (rr.isSuccess(id)) {
							ArrayList<KTRewardItem> list = new ArrayList<KTRewardItem>();
							if (rr != null) {
								for (int i = 0; i < rr.getItems().size(); i++) {
									list.add((KTRewardItem) rr.getItems().get(i));
								}
							}
							CoreState.getInstance().addRewards(list);
							Context context = AppContext.getContext();
							if (needShowDialog) {
								Dialogs.showMessageDialog(context, null, context.getString(Res.ResString.rewards_received_message),
										Res.ResString.dialog_positive_button, Res.ResString.dialog_negative_button, null, false);
							}
						} else {
							// A reply that does not confirm the id reaches the listener as a
							// failure, with the original result and error, and no toast is shown.
							success = false;
						}
					} else {
						PageUtils.showErrorToast(error);
					}
					if (listener != null) {
						listener.onNetRequestComplete(request, success, result, error);
					}
				}
			});
		}
	}

}
