package com.epson.documentscan;

import android.os.Bundle;

import com.epson.documentscan.util.GuideItem;

/**
 * How to clean a scanner that cleans itself with a cleaning sheet when its button is held
 * (SETUP_PRODUCT_TYPE 2 or 6), shown as the paper guide is.
 */
public class CleaningWithButtonActivity extends HowtoSetPaperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.maintenance_cleaning);
        sGuideItem = new GuideItem[]{
                new GuideItem(R.string.cleaning_button_title, 0, new int[]{
                        R.string.cleaning_button_text_1,
                        R.string.cleaning_button_text_2,
                        R.string.cleaning_button_text_3
                }, new int[]{}),
        };
    }
}
