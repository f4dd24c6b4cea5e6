/*
 * Base for pay plugins that report their outcome through a Callback. The inherited single-argument
 * pay does nothing, so callers must use the two-argument form.
 */
package com.ck.sdk.interfaces;

import com.ck.sdk.IPay;
import com.ck.sdk.PayParams;

public abstract class ThirdPay implements IPay {

    @Override
    public void pay(PayParams payParams) {
        //use pay(PayParams payParams, Callback callback)
    }

    public abstract void pay(PayParams payParams, Callback callback);

    public interface Callback {
        /**
         * 支付成功
         */
        void onPaySuccess();

        /**
         * 支付失败
         */
        void onPayFailed();
    }
}
