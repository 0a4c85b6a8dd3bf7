/*
 * Supplies the license library with this app's agreement state, document texts and name, and keeps
 * the agreed version in ApplicationRecord. getLicenseAgreement maps one legacy stored value to the
 * new format, compares the result with the current license and privacy codes, and returns a status
 * from -1 to 3. setLicenceAgreement stores the larger of the two codes, so both count as agreed
 * afterwards. The codes are static and setLatestLicencesVersion can replace them, so later
 * comparisons and saves use the new values. One lazily created instance is shared, and readResolve
 * returns that instance when an object is deserialized.
 */
package com.epson.documentscan.common;

import android.content.Context;
import android.content.res.AssetManager;

import com.epson.documentscan.R;
import com.epson.mobilephone.common.license.DefaultLicenseInfo;
import com.epson.mobilephone.common.license.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * License related functional class
 *
 */
public class MyLicenseInfo extends DefaultLicenseInfo{

    private ApplicationRecord mApplicationRecord;
    private static MyLicenseInfo sMyLicenseInfo;

    private static final String END_USER_LICENSE_URL = "https://support.vendor.example/appinfo/legal/eula/index.php";
    private static final String API_APPLICATION_ID = "documentscan";

    private static int LICENSE_VERSION_CODE = 10600;
    private static int PRIVACY_STATEMENT_VERSION_CODE = 20230131;

    /**
     * Legacy stored value that convertLicenseVersion_Old2New maps to the new-format code before
     * any comparison.
     */
    private static final int STATEMENT_CHANGE_VERSION_CODE_OLD = 1060100;
    private static final int STATEMENT_CHANGE_VERSION_CODE_NEW = 20230131;

    private MyLicenseInfo(){
        mApplicationRecord = ApplicationRecord.getInstance();
    }

    public static MyLicenseInfo getInstance(){
        if (sMyLicenseInfo == null){
            sMyLicenseInfo = new MyLicenseInfo();
        }
        return sMyLicenseInfo;
    }

    @Override
    public void setLatestLicencesVersion(Context context, int privacyStatementVersion, int licenseVersion) {
        PRIVACY_STATEMENT_VERSION_CODE = privacyStatementVersion;
        LICENSE_VERSION_CODE = licenseVersion;
    }

    @Override
    public int getLicenseAgreement(Context context) {
        int ret;
        int privacyResult = 0;
        int licenceResult = 0;

        // A stored 0 means no agreement was ever saved.
        int riMyAgree = mApplicationRecord.getLicenseAgreementVersion(context);

        // 旧形式で保存された同意バージョンを新形式へ読み替える
        riMyAgree = convertLicenseVersion_Old2New(riMyAgree);

        if ( riMyAgree == 0) {
            return -1;  //初回起動
        }else {
            // Example: stored 20230131 with a license code of 10600 and a privacy code of 20230131
            // sets neither flag and returns 3. If the privacy code is later raised above 20230131,
            // only privacyResult becomes 2, and the method returns 2.
            if ( riMyAgree < LICENSE_VERSION_CODE ) {
                licenceResult = 1;
            }
            if( riMyAgree < PRIVACY_STATEMENT_VERSION_CODE ) {
                privacyResult = 2;
            }

            // Bit 1 marks the license as outdated and bit 2 the privacy statement. Both set (3)
            // returns 0, neither set (0) returns 3, and a single bit returns its own value.
            int result = licenceResult | privacyResult;
            switch ( result ){
                case 0:
                    ret = 3;
                    break;
                case 1: // 0001
                    ret = 1;
                    break;
                case 2: // 0010
                    ret = 2;
                    break;
                case 3: // 0011
                    ret = 0;
                    break;
                default:
                    ret = 3;
                    break;
            }
            return ret;
        }
    }


    private int convertLicenseVersion_Old2New( int oldVersionCode )
    {
        // Only this exact old value is mapped. Every other value, 0 included, passes through
        // unchanged.
        if ( oldVersionCode == STATEMENT_CHANGE_VERSION_CODE_OLD )
        {
            return STATEMENT_CHANGE_VERSION_CODE_NEW;
        }
        return oldVersionCode;
    }

    @Override
    public void setLicenceAgreement(Context context) {
        int numberToSave;
        // Saving the larger code makes the stored value at least as large as both codes, so
        // getLicenseAgreement returns 3 until either code is raised.
        numberToSave = Math.max( LICENSE_VERSION_CODE, PRIVACY_STATEMENT_VERSION_CODE);
        mApplicationRecord.setLicenseAgreementVersion(context, numberToSave);
    }

    @Override
    public String getDocumentString(Context context, int arg) {
        String result;
        // arg 1 returns the license URL rather than text, and any value other than 1 to 3 falls
        // back to the base class.
        switch( arg ){
            case 3: // OSS
                result = Util.getStringFromRawResource(context, R.raw.oss_license);
                break;
            case 2: // statement
                result = Util.getStringFromRawResource(context, R.raw.app_privacy) ;
                break;
            case 1: // licence
                result = getLicenseText(context);
                break;
            default:
                result = super.getDocumentString(context, arg);
                break;
        }
        return result;
    }

    @Override
    public String getApplicationName( Context context ) {
        return context.getString(R.string.app_name);
    }

    public boolean isFirstLaunch( Context context ) {
        // Counts as a first launch only when no agreement is stored and the older flag in the
        // default preferences is also unset.
        if ( convertLicenseVersion_Old2New(mApplicationRecord.getLicenseAgreementVersion(context)) == 0  )
        {
            return !mApplicationRecord.getLicenseScreenShown(context);
        }
        return false;
    }

    /**
     * Replaces a deserialized copy with the shared instance.
     */
    private Object readResolve() throws ObjectStreamException {
        return getInstance();
    }

    /**
     * Returns the asset's full text, or an empty string if opening or reading throws or the helper
     * returns null. The stream is closed in finally in every case.
     */
    public String assetFileString(Context context, String filename) {
        String str = "";
        InputStream is = null;
        AssetManager as = context.getAssets();
        try {
            is = as.open(filename);
            str = Util.getStringFromInputStream(is);
        } catch (IOException e) {
        }finally {
            if ( is != null)
            {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        if (str == null) str = "";
        return str;
    }

    /**
     * 使用許諾として表示するURLを返す
     */
    private String getLicenseText(Context context) {
        return END_USER_LICENSE_URL;
    }

    public static String getApiApplicationId(){
        return API_APPLICATION_ID;
    }
}
