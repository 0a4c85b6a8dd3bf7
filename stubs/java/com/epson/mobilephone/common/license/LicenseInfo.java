/*
 * Replacement for the maker's licence library: what an app tells the library about its licence
 * and privacy statement, and where it keeps the user's agreement.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;

import java.io.Serializable;

public interface LicenseInfo extends Serializable {
    /** Document types of getDocumentString. */
    int TYPE_LICENSE = 1;
    int TYPE_PRIVACY_STATEMENT = 2;
    int TYPE_OSS_LICENSE = 3;

    void setLatestLicencesVersion(Context context, int privacyStatementVersion, int licenseVersion);

    /** -1: never agreed, 3: both documents agreed in their current version, else outdated. */
    int getLicenseAgreement(Context context);

    void setLicenceAgreement(Context context);

    /** The text of a document, or for the licence an address to show. */
    String getDocumentString(Context context, int type);

    String getApplicationName(Context context);
}
