/*
 * Replacement for the maker's licence library: the plain screen its activities share, a
 * scrolling text with an optional row of buttons, built without app resources.
 */
package com.epson.mobilephone.common.license;

import android.app.Activity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class DocumentScreen {
    static final String EXTRA_LICENSE_INFO = "license_info";
    static final String EXTRA_SURVEY_INFO = "survey_info";
    static final String EXTRA_TYPE = "type";

    private DocumentScreen() {
    }

    /** Shows the text and the given content below it; returns the row that takes buttons. */
    static LinearLayout show(Activity activity, CharSequence text, View content) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        if (content == null) {
            TextView textView = new TextView(activity);
            textView.setText(text);
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(textView);
            content = scroll;
        }
        root.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(buttons);
        activity.setContentView(root);
        return buttons;
    }

    static Button addButton(LinearLayout row, String caption, View.OnClickListener listener) {
        Button button = new Button(row.getContext());
        button.setText(caption);
        button.setOnClickListener(listener);
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }
}
