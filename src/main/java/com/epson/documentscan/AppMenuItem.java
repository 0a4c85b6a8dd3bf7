package com.epson.documentscan;

/**
 * One row of the home menu: its icon and text resources.
 */
class AppMenuItem {
    private final int mIconId;
    private final int mTextId;

    AppMenuItem(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getTextId() {
        return mTextId;
    }
}
