package com.epson.documentscan;

import android.app.Activity;
import android.view.Menu;

/**
 * The action bar menu of a screen that shows OK only in some states.
 */
public class MenuControl {
    public static final int MENU_HIDE = 0;
    public static final int MENU_OK = 1;

    private final Activity mActivity;
    private int mMenuType;

    public MenuControl(Activity activity, int menuType) {
        mActivity = activity;
        mMenuType = menuType;
    }

    public void CreateMenu(Menu menu) {
        if (mMenuType == MENU_OK) {
            mActivity.getMenuInflater().inflate(R.menu.ok_menu, menu);
        }
    }

    public void ChangeMenu(int menuType) {
        mMenuType = menuType;
        mActivity.invalidateOptionsMenu();
    }
}
