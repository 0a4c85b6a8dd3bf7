/*
 * Filters out rapid repeat taps across the whole app through one shared instance: a tap is
 * accepted only if at least 500 ms have passed since the last accepted tap.
 */
package com.epson.documentscan.common;

import android.os.SystemClock;

/**
 * 画面上のボタンのダブルクリックを抑制するための監視クラス
 */
public class DoubleTapMonitor {
    // シングルトン初期化部分
    private static class SINGLETON {
        /**
         * Holder-class idiom, where the JVM creates the instance once, when getInstance is first
         * called.
         */
        private static final DoubleTapMonitor instance = new DoubleTapMonitor();
    }
    public static DoubleTapMonitor getInstance() {
        return DoubleTapMonitor.SINGLETON.instance;
    }

    private static final long REJECT_TIME = 500;
    private long latestClickedTime = 0;

    private DoubleTapMonitor() {
    }

    /**
     * ユーザによるタップを受け付けるべきか否か
     * @return タップを受け付けるべきならtrue
     */
    public boolean isAcceptTap() {
        // 連打は受け取らない
        if (SystemClock.elapsedRealtime() - latestClickedTime < REJECT_TIME) {
            return false;
        }
        latestClickedTime = SystemClock.elapsedRealtime();

        return true;
    }
}
