/*
 * Builds the guide content for document loading and cleaning as arrays of GuideItem that hold only
 * string and drawable resource ids. Each builder is static and returns a new array on every call.
 * Within an item, text and image ids pair by index, and 0 stands where a title, notice or picture
 * is absent. Loading guides start with a notice-only item whose title is 0 and whose arrays are
 * empty, followed by one item per loading method. Cleaning guides return a single item.
 */
package com.epson.documentscan.util;

import com.epson.documentscan.R;

public class GuidePage {
	/**
	 * Created lazily by getInstance and public, so it can also be set directly; none of the static
	 * builders read it.
	 */
	public static GuidePage mGuidePage;
	
	public static GuidePage getInstance() {

		// The null check is unsynchronized, so this relies on calls coming from a single thread.
		if(mGuidePage == null) {
			mGuidePage = new GuidePage();
		}

		return mGuidePage;
	}

	/**
	 * Four items: the notice page, then sections of 2, 2 and 3 steps. Only the last, for cards,
	 * has both a title and a notice of its own.
	 */
	public static GuideItem[] getLoadingDocsGuide() {
		GuideItem[] guideData = {
			new GuideItem(0, R.string.loading_doc_notice_notice, new int[]{
			}, new int[]{
			}),
			new GuideItem(R.string.loading_doc_title, 0, new int[]{
					R.string.loading_doc_text_1,
					R.string.loading_doc_text_2
			}, new int[]{
					R.drawable.help_doc_down,
					R.drawable.help_doc_single
			}),
			new GuideItem(R.string.loading_doc_half_title, 0, new int[]{
					R.string.loading_doc_half_text_1,
					R.string.loading_doc_half_text_2
			}, new int[]{
					R.drawable.help_doc_up,
					R.drawable.help_doc_double
			}),
			new GuideItem(R.string.loading_doc_card_title, R.string.loading_doc_card_notice_2, new int[]{
					R.string.loading_doc_card_text_1_2,
					R.string.loading_doc_card_text_2,
					R.string.loading_doc_card_text_3
			}, new int[]{
					R.drawable.help_doc_up,
					R.drawable.help_pl_down,
					R.drawable.help_pl_yoko
			})
		};
		return guideData;
	}

	/**
	 * Two items: the notice page with the mobile notice text, then one three-step section whose
	 * three pictures match its three texts in order.
	 */
	public static GuideItem[] getLoadingDocsGuideMobile() {
		GuideItem[] guideData = {
			new GuideItem(0,R.string.loading_doc_notice_notice_mobile, new int[]{
			}, new int[]{
			}),
			new GuideItem(R.string.loading_doc_title_mobile, 0, new int[]{
					R.string.loading_doc_text_1_mobile,
					R.string.loading_doc_text_2_mobile,
					R.string.loading_doc_text_3_mobile
			}, new int[]{
					R.drawable.help_doc_open_c,
					R.drawable.help_doc_set_c,
					R.drawable.help_doc_close_c
			})
		};
		return guideData;
	}

	/**
	 * smallMode changes only the second picture of the step section, from help_doc_close_su to
	 * help_doc_close_su_p. The texts and the first picture are the same either way.
	 */
	public static GuideItem[] getLoadingDocsGuideSushi(boolean smallMode) {
		GuideItem[] guideData = {
			new GuideItem(0,R.string.loading_doc_notice_notice_mobile, new int[]{
			}, new int[]{
			}),
			new GuideItem(R.string.loading_doc_adf_title, 0, new int[]{
					R.string.loading_doc_adf_text_1,
					R.string.loading_doc_adf_text_2
			}, !smallMode ? new int[]{
					R.drawable.help_doc_single_su,
					R.drawable.help_doc_close_su
			} : new int[]{
					R.drawable.help_doc_single_su,
					R.drawable.help_doc_close_su_p
			})
		};
		return guideData;
	}

	/**
	 * Notice page plus two sections of two steps each. The first reuses the title and text ids of
	 * getLoadingDocsGuideSushi with its own pictures, and the second covers the glass.
	 */
	public static GuideItem[] getLoadingDocsGuideHotdog() {
		GuideItem[] guideData = {
			new GuideItem(0,R.string.loading_doc_notice_notice_mobile, new int[]{
			}, new int[]{
			}),
			new GuideItem(R.string.loading_doc_adf_title, 0, new int[]{
					R.string.loading_doc_adf_text_1,
					R.string.loading_doc_adf_text_2
			}, new int[]{
					R.drawable.help_doc_adf_set_ho,
					R.drawable.help_doc_adf_close_ho
			}),
			new GuideItem(R.string.loading_doc_glass_title, 0, new int[]{
					R.string.loading_doc_glass_text_1,
					R.string.loading_doc_glass_text_2
			}, new int[]{
					R.drawable.help_doc_single_ho,
					R.drawable.help_doc_close_ho
			})
		};
		return guideData;
	}

	/**
	 * Notice page, then a five-step section and a three-step section with its own notice. Because
	 * GuideItem copies at most MAX_ITEM_SIZE entries, the five steps survive only while that limit
	 * is at least five.
	 */
	public static GuideItem[] getLoadingDocsGuideShaomai() {
		GuideItem[] guideData = {
			new GuideItem(0,R.string.loading_doc_notice_notice_mobile, new int[]{
			}, new int[]{
			}),
			new GuideItem(R.string.loading_doc_shaomai_adf_title, 0, new int[]{
					R.string.loading_doc_shaomai_adf_text_1,
					R.string.loading_doc_shaomai_adf_text_2,
					R.string.loading_doc_shaomai_adf_text_3,
					R.string.loading_doc_shaomai_adf_text_4,
					R.string.loading_doc_shaomai_adf_text_5
			}, new int[]{
					R.drawable.help_doc_tray_sh,
					R.drawable.help_doc_select_sh,
					R.drawable.help_doc_open_sh,
					R.drawable.help_doc_adf_set_sh,
					R.drawable.help_doc_adf_close_sh,
			}),
			new GuideItem(R.string.loading_doc_shaomai_card_title, R.string.loading_doc_shaomai_card_notice, new int[]{
					R.string.loading_doc_shaomai_card_text_1,
					R.string.loading_doc_shaomai_card_text_2,
					R.string.loading_doc_shaomai_card_text_3
			}, new int[]{
					R.drawable.help_pl_tray_sh,
					R.drawable.help_pl_select_sh,
					R.drawable.help_pl_set_sh,
			})
		};
		return guideData;
	}

	/**
	 * Smallest loading guide: the notice page and a single-step section under the mobile title.
	 */
	public static GuideItem[] getLoadingDocsGuideCaramel() {
		GuideItem[] guideData = {
				new GuideItem(0,R.string.loading_doc_notice_notice_mobile, new int[]{
				}, new int[]{
				}),
				new GuideItem(R.string.loading_doc_title_mobile, 0, new int[]{
						R.string.loading_doc_caramel_adf_text
				}, new int[]{
						R.drawable.help_doc_set_ca
				})
		};
		return guideData;
	}


	/**
	 * One item of ten steps whose image slots 0, 1, 5, 7 and 9 are 0, so those steps carry text
	 * only. All ten survive only while MAX_ITEM_SIZE is at least ten; otherwise the tail is
	 * dropped.
	 */
	public static GuideItem[] getCleaningGuideJiaozi() {
		GuideItem[] guideData = {
				new GuideItem(R.string.cleaning_jiaozi_title, R.string.cleaning_jiaozi_notice, new int[]{
						R.string.cleaning_jiaozi_text_1,
						R.string.cleaning_jiaozi_text_2,
						R.string.cleaning_jiaozi_text_3,
						R.string.cleaning_jiaozi_text_4,
						R.string.cleaning_jiaozi_text_5,
						R.string.cleaning_jiaozi_text_6,
						R.string.cleaning_jiaozi_text_7,
						R.string.cleaning_jiaozi_text_8,
						R.string.cleaning_jiaozi_text_9,
						R.string.cleaning_jiaozi_text_10
				}, new int[]{
						0,
						0,
						R.drawable.help_cl_open,
						R.drawable.help_cl_internal,
						R.drawable.help_cl_feed,
						0,
						R.drawable.help_cl_bottom,
						0,
						R.drawable.help_cl_glass,
						0
				}),
		};
		return guideData;
	}

	/**
	 * Nine steps padded with a 0 text in the tenth slot, which reads the same as an unset slot.
	 * Pictures sit only at slots 2 to 5 and 7.
	 */
	public static GuideItem[] getCleaningGuideSushi() {
		GuideItem[] guideData = {
				new GuideItem(R.string.cleaning_sushi_title, R.string.cleaning_sushi_notice, new int[]{
						R.string.cleaning_sushi_text_1,
						R.string.cleaning_sushi_text_2,
						R.string.cleaning_sushi_text_3,
						R.string.cleaning_sushi_text_4,
						R.string.cleaning_sushi_text_5,
						R.string.cleaning_sushi_text_6,
						R.string.cleaning_sushi_text_7,
						R.string.cleaning_sushi_text_8,
						R.string.cleaning_sushi_text_9,
						0
				}, new int[]{
						0,
						0,
						R.drawable.help_cl_open_su,
						R.drawable.help_cl_internal_su,
						R.drawable.help_cl_feed_su,
						R.drawable.help_cl_bottom_su,
						0,
						R.drawable.help_cl_glass_su,
						0,
						0
				}),
		};
		return guideData;
	}

	/**
	 * Same layout as the sushi cleaning guide: nine steps, a 0 tenth text, and pictures at slots 2
	 * to 5 and 7, with its own string and drawable ids.
	 */
	public static GuideItem[] getCleaningGuideShaomai() {
		GuideItem[] guideData = {
				new GuideItem(R.string.cleaning_shaomai_title,R.string.cleaning_shaomai_notice,new int[]{
						R.string.cleaning_shaomai_text_1,
						R.string.cleaning_shaomai_text_2,
						R.string.cleaning_shaomai_text_3,
						R.string.cleaning_shaomai_text_4,
						R.string.cleaning_shaomai_text_5,
						R.string.cleaning_shaomai_text_6,
						R.string.cleaning_shaomai_text_7,
						R.string.cleaning_shaomai_text_8,
						R.string.cleaning_shaomai_text_9,
						0
				}, new int[]{
						0,
						0,
						R.drawable.help_cl_open_sh,
						R.drawable.help_cl_internal_sh,
						R.drawable.help_cl_feed_sh,
						R.drawable.help_cl_bottom_sh,
						0,
						R.drawable.help_cl_glass_sh,
						0,
						0
				}),
		};
		return guideData;
	}

}
