/*
 * Application subclass that holds process-wide state: the singleton instance, the analytics
 * tracker, the application context, the last recorded activity class name, a list of exclusion
 * class names, NFC connection info and an NFC-work flag. onCreate replaces the singleton with the
 * framework-created instance and sets up logging and the tracker. The constructor seeds the
 * recorded class name with the application's own class name. getTransitionClassName and isNfcWork
 * treat a name ending in that simple name as "no activity recorded yet".
 */
package com.epson.documentscan;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.epson.documentscan.logger.GaTracker;
import com.epson.documentscan.util.NfcUtils;
import com.epson.sd.common.util.EpLog;

import java.util.ArrayList;

public class EpApp extends Application {
    public static GaTracker gaTracker;
    private static EpApp sInstance;
    private String mLatestActivityClassName;
    private ArrayList<String> mExclusionClassList;

    private final String nfcProcessedActivitySimpleName = "HomeActivity";
    private boolean nfcWork = false;

    public EpApp() {
        // This seed acts as the "nothing recorded" marker checked by getTransitionClassName and
        // isNfcWork.
        mLatestActivityClassName = getClass().getName();
        mExclusionClassList = new ArrayList<>();
    }

    public static synchronized EpApp getInstance() {
        // An instance created here, before onCreate runs, is replaced by the framework's instance
        // in onCreate.
        if (sInstance == null) {
            sInstance = new EpApp();
        }
        return sInstance;
    }

    private static boolean PRODUCT_DEVELOP_ID_FLAG = false;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        synchronized (EpApp.class) {
            // Uses the same monitor as the static synchronized getInstance.
            sInstance = this;
        }
        appContext = this.getApplicationContext();
        EpLog.setDebuggable(false);

        gaTracker = new GaTracker(this);

        EpLog.setDebuggable(false);

        initDevelpIdFlag();
    }

    public String getTransitionClassName() {
        // With nothing recorded, the launcher activity's class name is returned instead. For
        // example, a recorded name of com.epson.documentscan.EpApp ends with EpApp, so the launch
        // intent's component class is returned.
        if (mLatestActivityClassName.endsWith(getClass().getSimpleName())) {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(getPackageName());
            ComponentName componentName = intent.getComponent();
            return componentName.getClassName();
        } else {
            return mLatestActivityClassName;
        }
    }

    public void setClassName(String className) {
        mLatestActivityClassName = className;
        EpLog.d(getClass().getSimpleName(), "mLatestActivityClassName = " + className);
    }

    public boolean isNfcWork() {
        // Returns true when the NFC flag is set and the latest class name ends with HomeActivity,
        // or when no activity has been recorded yet.
        if (nfcWork && mLatestActivityClassName.endsWith(nfcProcessedActivitySimpleName)) {
            return true;
        }

        if (mLatestActivityClassName.endsWith(getClass().getSimpleName())) {
            return true;
        }

        return false;
    }

    public void setExclusionClassName(String className) {
        // The name also becomes the latest class name. It is added to the exclusion list only
        // once, and repeated names are ignored.
        setClassName(className);
        if (!mExclusionClassList.contains(className)) {
            mExclusionClassList.add(className);
            EpLog.d(getClass().getSimpleName(), "mExclusionClassList Add: " + className);
        }
    }

    public boolean isExclusionClassName(String className) {
        return mExclusionClassList.contains(className);
    }

    private static String STAGE_BETA = "Beta";
    private static String STAGE_FC = "FC";
    private static String STAGE_FFE = "FFE";

    public static boolean isConnectStaging() {
        // Every flavor except FC counts as staging. For example, Beta or FFE returns true.
        if (!BuildConfig.FLAVOR.equals(STAGE_FC)) {
            return true;
        }
        return false;
    }

    public static void initDevelpIdFlag() {
        // Reset to false for every flavor, and the result is logged.
        PRODUCT_DEVELOP_ID_FLAG = false;

        EpLog.d("GAv4", "FLAVOR:" + BuildConfig.FLAVOR + " PRODUCT_DEVELOP_ID_FLAG:" + PRODUCT_DEVELOP_ID_FLAG);
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return appContext;
    }

    public static GaTracker getGaTracker() {
        return gaTracker;
    }

    public String getClassName() {
        return mLatestActivityClassName;
    }


    private NfcUtils.EpsonNfcConnectInfo mConnectInfo;

    public NfcUtils.EpsonNfcConnectInfo getConnectInfo() {
        return mConnectInfo;
    }

    public void setConnectInfo(NfcUtils.EpsonNfcConnectInfo info) {
        mConnectInfo = info;
    }


    public void setNfcWork(boolean nfcWork) {
        this.nfcWork = nfcWork;
    }

}
