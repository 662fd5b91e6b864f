/*
 * Each IView and click callback here is a no-op except failData, which logs the request name and
 * message, so subclasses override only the ones they need. The presenter type P is chosen by each
 * subclass.
 */
package com.zaldenia.sdk.common.mvp.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zaldenia.sdk.common.mvp.view.IView;

import internal.sdk.core.common.utils.LogUtil;

/**
 * Base of the SDK's screens: sets the layout (a layout id or a View), creates the presenter, then
 * calls baseInit.
 */
public abstract class CommonActivity<P> extends FragmentActivity implements IView, View.OnClickListener {
    protected P presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutViewId may return a View, which is used as is, or a layout resource id; any
        // other type fails the Integer cast.
        Object layout = getLayoutViewId();
        if (layout instanceof View) {
            setContentView((View) layout);
        } else {
            setContentView((Integer) layout);
        }
        // This runs after setContentView, so baseInit, called next, can find views and use the
        // presenter.
        presenter = createPresenter();
        baseInit();
    }

    public abstract void subscribeEvent(Object o);

    public abstract void baseInit();

    public abstract Object getLayoutViewId();

    public abstract P createPresenter();

    @Override
    public void onCompleted(String data) {
    }

    @Override
    public void failData(int code, String msg, String requestName) {
        LogUtil.printLog(requestName + " failed: " + msg);
    }

    @Override
    public void onSuccessData(int code, String msg, Object data, String requestName) {
    }

    @Override
    public void dismissDialog() {
    }

    @Override
    public void onClick(View v) {
    }
}
