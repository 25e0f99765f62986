package net.renvonia.cmsv6.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Base of the alarm screens. onCreate sets mContext and mHandler, then inflates getViewResId(),
 * then calls init() and widgetListener() in that order. mHandler delivers to handleMessage and is
 * kept after onDestroy, so subclasses may still clear it there.
 */
public abstract class AppBaseActivity extends Activity implements Handler.Callback {

    protected Context mContext;
    protected Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mHandler = new Handler(this);
        setContentView(getViewResId());
        init();
        widgetListener();
    }

    /**
     * 布局资源id
     */
    protected abstract int getViewResId();

    /**
     * 初始化控件和数据，在setContentView之后调用
     */
    protected void init() {
    }

    /**
     * 设置监听，在init之后调用
     */
    protected void widgetListener() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
