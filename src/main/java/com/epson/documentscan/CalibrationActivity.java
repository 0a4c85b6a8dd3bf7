package com.epson.documentscan;

import android.os.Bundle;

import com.epson.documentscan.util.GuideItem;

/**
 * How to calibrate a scanner with its calibration sheet (SETUP_PRODUCT_TYPE 2 or 6), shown as the
 * paper guide is.
 */
public class CalibrationActivity extends HowtoSetPaperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.maintenance_calibration);
        sGuideItem = new GuideItem[]{
                new GuideItem(R.string.calibration_title, 0, new int[]{
                        R.string.calibration_text_1,
                        R.string.calibration_text_2,
                        R.string.calibration_text_3
                }, new int[]{}),
        };
    }
}
