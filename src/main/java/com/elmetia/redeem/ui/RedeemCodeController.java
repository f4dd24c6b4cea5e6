/*
 * The first page of the redeem popup: a code input plus a submit button whose enabled state
 * follows a RequiredRule on the input. Submit sends checkRedeemCode. On success, the response is
 * posted as message 0 to this page's handler. handleMessage stores it in the shared params map
 * under "models" and opens RedemptionResultController with that same map, which still carries the
 * "closedialog" listener from DialogManager. On failure, the KTError description is shown as a
 * toast.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.redeem.api.RedeemApi;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.res.Res.ResString;
import com.elmetia.community.RewardResponse;
import com.elmetia.state.InputField;
import com.elmetia.state.RequiredRule;
import com.elmetia.state.ViewEnabledState;
import com.elmetia.tools.Toaster;

import java.util.HashMap;

public class RedeemCodeController extends LifeCyclePage {
    private ViewEnabledState validator;
    /**
     * The map from DialogManager.showPanel. It is extended with "models" and then forwarded, so it
     * must already hold "closedialog".
     */
    private HashMap<String, Object> params;
    
    private EditText codeInput;

    public RedeemCodeController(Context activity, Intent intent,
            HashMap<String, Object> params) {
        super(activity);
        this.params = params;
    }

    private void bindViews(View view) {
        codeInput = (EditText) view.findViewById(IdRes.redeemCodeInput);
    }

    private void bindClickListeners(View view) {
        // bindViews must run before setupValidator, because the validator wraps codeInput.
        bindViews(view);
        setupValidator(view);
    }

    private void setupValidator(View view) {
        View submitbutton = view.findViewById(IdRes.redeemSubmit);
        validator = new ViewEnabledState(submitbutton);
        // Redeem code input validator
        InputField usernameInputCondition = new InputField(codeInput);
        usernameInputCondition.addListener(RequiredRule.getInstance());
        validator.addCondition(usernameInputCondition);
        // One initial refresh sets the submit button's state for the input as it starts out.
        validator.refresh();
    }

    @Override
    protected View createHeaderView(Context context) {

        DialogViewFactory.DialogParams dialogParams = new DialogViewFactory.DialogParams();
        dialogParams.titleText = getHostContext().getResources().getString(ResString.redeemCodeTitle);
        return DialogViewFactory.buildDialogView(context,
                this, dialogParams);
    }

    @Override
    protected int getLayoutId() {
        return LayoutRes.redeemCode;
    }

    @Override
    public void onBackPressed(Context context) {
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        bindClickListeners(view);
        showContent();
    }

    @Override
    public int[] getClickableIds() {
        return new int[] { IdRes.redeemSubmit };
    }
    
    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
        case 0:
            // The same map is reused so the result page receives both the check response and the
            // close listener.
            params.put("models", msg.obj);
            openPage(new RedemptionResultController(getHostContext(), null, params));
            break;
        default:
            break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        final Activity activity = (Activity) getHostContext();
        if (v.getId() == IdRes.redeemSubmit) {
            hideLoading();
            startLoading();
            KTNetRequestListener listener = new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request,
                        boolean success, Object object,
                        Object callbackParams) {
                    stopLoading();
                    if (success) {
                        RewardResponse rewards = (RewardResponse) object;
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = rewards;
                        getHandler().sendMessage(msg);
                    } else {
                        // On failure, callbackParams must be a KTError for this cast to succeed.
                        Toaster.show(((KTError) callbackParams).description);
                    }
                }
            };
            // The text is sent exactly as typed, with no trimming.
            addRequestTag(RedeemApi.checkRedeemCode(codeInput.getText().toString(), listener));
        }
    }
}
