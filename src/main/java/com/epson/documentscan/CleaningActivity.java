package com.epson.documentscan;

import android.os.Bundle;

import com.epson.documentscan.util.GuidePage;

/**
 * How to clean the current scanner by hand, shown as the paper guide is.
 */
public class CleaningActivity extends HowtoSetPaperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.maintenance_cleaning);
        if (mCurrentScannerInfo != null && mCurrentScannerInfo.isSushi()) {
            sGuideItem = GuidePage.getCleaningGuideSushi();
        } else if (mCurrentScannerInfo != null && mCurrentScannerInfo.isShaomai()) {
            sGuideItem = GuidePage.getCleaningGuideShaomai();
        } else {
            sGuideItem = GuidePage.getCleaningGuideJiaozi();
        }
    }
}
