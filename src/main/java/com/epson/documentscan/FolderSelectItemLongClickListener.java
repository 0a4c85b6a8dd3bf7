/*
 * Long-press listener that stores the pressed row in the activity's FolderInformation, so that
 * IsFolder() can judge that row when the context menu is built.
 */
package com.epson.documentscan;

import android.view.View;
import android.widget.AdapterView;

class FolderSelectItemLongClickListener implements AdapterView.OnItemLongClickListener
{
    final FolderSelectActivity activity;

    FolderSelectItemLongClickListener(FolderSelectActivity activity)
    {
        this.activity = activity;

    }



    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id)
    {
        activity.mFolderInformation.SetSelectedPosition(position);
        // Returning false leaves the long click unconsumed, so the list view can go on to open a
        // context menu if one is registered.
        return false;
    }


}
