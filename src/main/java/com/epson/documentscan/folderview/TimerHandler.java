/*
 * Repeats a callback at a fixed interval: resume posts message 0 after the delay, and each
 * delivered message re-posts itself before notifying. Suspend only sets a flag, so the message
 * already queued is delivered but ignored, which ends the cycle until resume.
 */
package com.epson.documentscan.folderview;

import android.os.Handler;
import android.os.Message;

/**
 * タイマー処理定義を行う
 */
class TimerHandler extends Handler
{

    private final long                  mDelayMills;//持続時間
    private final TimerHandlerCallback  mTimerHandlerCallback;
    private boolean mBreak;//一時中断中

    TimerHandler(final long delayTime, final TimerHandlerCallback callback){
        mDelayMills = delayTime;
        mTimerHandlerCallback = callback;
        mBreak = false;
    }

    @Override
    public void handleMessage(Message msg) {
        if (mBreak == false)
        {
            sleep(mDelayMills);
            if (mTimerHandlerCallback != null){
                mTimerHandlerCallback.notifyTimerHandler();
            }
        }
    }

    public interface TimerHandlerCallback
    {
        void notifyTimerHandler();
    }

    private void sleep(long delayTime){
        // Removing the pending message first keeps at most one queued, so repeated resume calls do
        // not speed up the ticks.
        this.removeMessages(0);
        this.sendMessageDelayed(obtainMessage(0), delayTime);
    }

    /**
     * 再開
     */
    public void resume(){
        mBreak = false;
        sleep(mDelayMills);
    }

    /**
     * 中断
     */
    public void suspend(){
        mBreak = true;
    }
}
