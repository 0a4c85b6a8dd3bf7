/*
 * Calls a callback repeatedly, every mDelayMills milliseconds, by posting a delayed message to
 * itself. resume posts the first message. Each handled message reposts the next one before
 * notifying the callback, unless mBreak is set. suspend and stop both only set mBreak, so the
 * message already pending is still delivered once and then the cycle ends.
 */
package com.epson.documentscan;

import android.os.Handler;
import android.os.Message;

class TimerHandler  extends Handler {

    private long mDelayMills;
    private TimerHandlerCallback mTimerHandlerCallback;
    private boolean mBreak;

    TimerHandler(long delayMills, TimerHandlerCallback callback) {
        super();

        mDelayMills = delayMills;
        mTimerHandlerCallback = callback;
        mBreak = false;
    }

    @Override
    public void handleMessage(Message msg) {
        if(!mBreak){
            sleep(mDelayMills);
            if(mTimerHandlerCallback != null ) {
                mTimerHandlerCallback.notifyTimerHandler();
            }
        }


    }

    private void sleep(long delayMills) {
        // Removing pending what-0 messages first keeps only one tick scheduled, so calling resume
        // twice does not double the rate.
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delayMills);
    }

    public interface TimerHandlerCallback {
        void notifyTimerHandler();
    }

    public void resume () {
        mBreak = false;
        sleep(mDelayMills);
    }

    public void suspend () {
        mBreak = true;
    }

    public void stop () {
        mBreak = true;
    }
}
