/*
 * Shows the rewards_claimed layout under a dialog header titled with rewards_title. Tapping the
 * rewards button calls openWithAnimation with null arguments; RewardListPage opens this page after
 * a successful reward request.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;

import java.util.HashMap;

public class WelcomePage extends LifeCyclePage {
    public WelcomePage(Context host, Intent open, HashMap<String, Object> data) {
        // data is accepted but not passed to the superclass, so it has no effect.
        super(host, open);
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams titleParams = new DialogViewFactory.DialogParams();
        titleParams.titleText = context.getString(R.string.rewards_title);
        return DialogViewFactory.buildDialogView(context, this, titleParams);
    }

    @Override
	protected void onViewCreated(Context context, View root) {
		super.onViewCreated(context, root);
		// Content is shown as soon as the view exists, with no loading step.
		showContent();
	}
	
    @Override
    public int[] getClickableIds() {
        return new int[] {
                R.id.rewards_button
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rewards_claimed;
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rewards_button) {
			openWithAnimation(getHostContext(), null, null);
		}
	}
}
