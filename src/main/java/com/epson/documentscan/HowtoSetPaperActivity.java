/*
 * Shows a scrollable guide to loading paper, choosing a list of GuideItem entries that suits the
 * scanner currently registered and rendering each entry as one row. Each row has an optional title
 * and notice and up to ten text/image pairs. onCreate stores the chosen list in the static
 * sGuideItem, and onStart builds a GuidePageAdapter over it, so the choice must be made before
 * onStart runs. A part of a row is shown only when its resource id is nonzero; otherwise it is
 * hidden.
 */
package com.epson.documentscan;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.epson.documentscan.device.RegistedScannerList;
import com.epson.documentscan.device.ScannerInfo;
import com.epson.documentscan.util.GuideItem;
import com.epson.documentscan.util.GuidePage;

public class HowtoSetPaperActivity extends BaseActivity {

    RegistedScannerList mRegistedScannerList = null;
    ScannerInfo mCurrentScannerInfo = null;
    /**
     * Static, so all instances share it; each onCreate overwrites it with the guide for whichever
     * scanner is current at that moment.
     */
    static GuideItem[] sGuideItem;

	GuidePageAdapter mGuidePageAdapter;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_howto_setpaper);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
        // Default guide, kept when no scanner is current or when none of the checks below matches.
        sGuideItem = GuidePage.getLoadingDocsGuide();

        mRegistedScannerList = RegistedScannerList.getInstance(this);
        mCurrentScannerInfo = mRegistedScannerList.getCurrentScanner();
        // The checks run in order and the first match wins, so a scanner reporting more than one
        // of these flags gets the earliest matching branch's guide.
        if (null != mCurrentScannerInfo) {
            if(mCurrentScannerInfo.isChige()){
                sGuideItem = GuidePage.getLoadingDocsGuideMobile();
            } else if(mCurrentScannerInfo.isSushi()) {
                // This branch picks between two variants using the isSushiSAP flag.
                sGuideItem = GuidePage.getLoadingDocsGuideSushi(mCurrentScannerInfo.isSushiSAP());
            } else if(mCurrentScannerInfo.isHotdog()){
                sGuideItem = GuidePage.getLoadingDocsGuideHotdog();
            } else if(mCurrentScannerInfo.isShaomai()){
                sGuideItem = GuidePage.getLoadingDocsGuideShaomai();
            } else if(mCurrentScannerInfo.isCaramel()){
                sGuideItem = GuidePage.getLoadingDocsGuideCaramel();
            }
        }
	}

    private ListView mListView;
	@Override
	protected void onStart() {
		super.onStart();

		// listview
		mListView = findViewById(R.id.loading_paper_listview);
		// Rebuilt on every onStart, so coming back to this screen rebinds the list to whatever
		// sGuideItem holds then; the layout id argument is ignored by the adapter, which always
		// uses guide_page_item.
		mGuidePageAdapter = new GuidePageAdapter(this, 0, 0, sGuideItem);
		mListView.setAdapter(mGuidePageAdapter);
	}

		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate navigates to the parent activity declared for this
			// screen instead of only finishing it.
			case android.R.id.home:
					NavUtils.navigateUpFromSameTask(this);
					return true;
		}
		return super.onOptionsItemSelected(item);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without adding items or calling the superclass, so the menu is shown with
	    // no entries from this class.
	    return true;
	}

	
	/**
	 * Binds the chosen GuideItem array to the list; each row is a guide_page_item layout filled
	 * from one item.
	 */
	class GuidePageAdapter extends ArrayAdapter<GuideItem> {
		
		public GuidePageAdapter(Activity activity, int layoutResourceId, int textViewResourceId, GuideItem[] GItems) {
			super(activity, R.layout.guide_page_item, textViewResourceId, GItems);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when offered; since every part below is set to VISIBLE or
			// GONE on each call, nothing from the previously shown item stays visible in the
			// reused row.
			View v = convertView;
			if (v == null) {
		        LayoutInflater vi = getLayoutInflater();
		        v = vi.inflate(R.layout.guide_page_item, parent, false);
			}
			
			// Throughout the binding below, a resource id of 0 means the part is absent; the view
			// is set GONE so it takes no space instead of showing empty.
			GuideItem gItem = (GuideItem) this.getItem(position);
			
			// title
			TextView g_title = v.findViewById(R.id.guide_title);
			if (gItem.getTitleId() != 0) {
				g_title.setVisibility(View.VISIBLE);
				g_title.setText(gItem.getTitleId());
			} else {
				g_title.setVisibility(View.GONE);
			}

			// notice
			TextView g_notice = v.findViewById(R.id.guide_notice);
			if (gItem.getNoticeId() != 0) {
				g_notice.setVisibility(View.VISIBLE);
				g_notice.setText(gItem.getNoticeId());
			} else {
				g_notice.setVisibility(View.GONE);
			}
			
			// text 1
			TextView g_text1 = v.findViewById(R.id.guide_text_1);
			// Slot indices are zero-based: guide_text_1 reads getTextId(0) and guide_text_5 reads
			// getTextId(4), with images following the same numbering.
			if (gItem.getTextId(0) != 0) {
				g_text1.setVisibility(View.VISIBLE);
				g_text1.setText(gItem.getTextId(0));
			} else {
				g_text1.setVisibility(View.GONE);
			}
			// image 1
			ImageView g_image1 = v.findViewById(R.id.guide_image_1);
			if (gItem.getImageId(0) != 0) {
				g_image1.setVisibility(View.VISIBLE);
				g_image1.setImageResource(gItem.getImageId(0));
			} else {
				g_image1.setVisibility(View.GONE);
			}

			// text 2
			TextView g_text2 = v.findViewById(R.id.guide_text_2);
			if (gItem.getTextId(1) != 0) {
				g_text2.setVisibility(View.VISIBLE);
				g_text2.setText(gItem.getTextId(1));
			} else {
				g_text2.setVisibility(View.GONE);
			}
			// image 2
			ImageView g_image2 = v.findViewById(R.id.guide_image_2);
			if (gItem.getImageId(1) != 0) {
				g_image2.setVisibility(View.VISIBLE);
				g_image2.setImageResource(gItem.getImageId(1));
			} else {
				g_image2.setVisibility(View.GONE);
			}
			
			// text 3
			TextView g_text3 = v.findViewById(R.id.guide_text_3);
			if (gItem.getTextId(2) != 0) {
				g_text3.setVisibility(View.VISIBLE);
				g_text3.setText(gItem.getTextId(2));
			} else {
				g_text3.setVisibility(View.GONE);
			}
			// image 3
			ImageView g_image3 = v.findViewById(R.id.guide_image_3);
			if (gItem.getImageId(2) != 0) {
				g_image3.setVisibility(View.VISIBLE);
				g_image3.setImageResource(gItem.getImageId(2));
			} else {
				g_image3.setVisibility(View.GONE);
			}
			
			// text 4
			TextView g_text4 = v.findViewById(R.id.guide_text_4);
			if (gItem.getTextId(3) != 0) {
				g_text4.setVisibility(View.VISIBLE);
				g_text4.setText(gItem.getTextId(3));
			} else {
				g_text4.setVisibility(View.GONE);
			}
			// image 4
			ImageView g_image4 = v.findViewById(R.id.guide_image_4);
			if (gItem.getImageId(3) != 0) {
				g_image4.setVisibility(View.VISIBLE);
				g_image4.setImageResource(gItem.getImageId(3));
			} else {
				g_image4.setVisibility(View.GONE);
			}
			
			// text 5
			TextView g_text5 = v.findViewById(R.id.guide_text_5);
			if (gItem.getTextId(4) != 0) {
				g_text5.setVisibility(View.VISIBLE);
				g_text5.setText(gItem.getTextId(4));
			} else {
				g_text5.setVisibility(View.GONE);
			}
			// image 5
			ImageView g_image5 = v.findViewById(R.id.guide_image_5);
			if (gItem.getImageId(4) != 0) {
				g_image5.setVisibility(View.VISIBLE);
				g_image5.setImageResource(gItem.getImageId(4));
			} else {
				g_image5.setVisibility(View.GONE);
			}

			// text / image 6 to 10
			int[] textViewIds = {R.id.guide_text_6, R.id.guide_text_7, R.id.guide_text_8, R.id.guide_text_9, R.id.guide_text_10};
			int[] imageViewIds = {R.id.guide_image_6, R.id.guide_image_7, R.id.guide_image_8, R.id.guide_image_9, R.id.guide_image_10};
			for (int i = 0; i < textViewIds.length; i++) {
				TextView g_text = v.findViewById(textViewIds[i]);
				if (gItem.getTextId(5 + i) != 0) {
					g_text.setVisibility(View.VISIBLE);
					g_text.setText(gItem.getTextId(5 + i));
				} else {
					g_text.setVisibility(View.GONE);
				}
				ImageView g_image = v.findViewById(imageViewIds[i]);
				if (gItem.getImageId(5 + i) != 0) {
					g_image.setVisibility(View.VISIBLE);
					g_image.setImageResource(gItem.getImageId(5 + i));
				} else {
					g_image.setVisibility(View.GONE);
				}
			}

			return v;
		}

	}
}
