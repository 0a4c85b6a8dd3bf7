/*
 * Holds one guide section: title and notice string ids plus text and image id arrays of fixed
 * capacity MAX_ITEM_SIZE. Longer inputs are truncated, and unused slots stay 0, the same value
 * GuidePage passes where a title, notice or picture is absent.
 */
package com.epson.documentscan.util;

import com.epson.documentscan.common.CommonDefine;

public class GuideItem {
	private int mNoticeId;
	private int mTitleId;
	private int[] mTextId = new int[CommonDefine.MAX_ITEM_SIZE];
	private int[] mImageId = new int[CommonDefine.MAX_ITEM_SIZE];


	/**
	 * Copies at most MAX_ITEM_SIZE entries from each array. Passing a null array throws on
	 * .length.
	 */
	public GuideItem(int idTitle,int idNotice, int[] idText, int[] idImage) {
		mTitleId = idTitle;
		mNoticeId = idNotice;
		for(int i=0; i<idText.length && i<CommonDefine.MAX_ITEM_SIZE; i++) {
			mTextId[i] = idText[i];
		}
		for(int i=0; i<idImage.length && i<CommonDefine.MAX_ITEM_SIZE; i++) {
			mImageId[i] = idImage[i];
		}
	}
	
	/**
	 * index must be below MAX_ITEM_SIZE or the array access throws. Slots past the supplied
	 * entries return 0.
	 */
	public int getTextId(int index) {
		return mTextId[index];
	}
	public int getImageId(int index) {
		return mImageId[index];
	}
	public int getNoticeId() {
		return mNoticeId;
	}
	public int getTitleId() {
		return mTitleId;
	}
}
