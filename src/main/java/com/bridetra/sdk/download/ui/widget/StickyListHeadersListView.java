/*
 * Extends ListView without adding any behaviour; the constructor taking attributes is the one
 * layout inflation calls.
 */
package com.bridetra.sdk.download.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The download manager's list; no headers are asked for, so it is a plain ListView.
 */
public class StickyListHeadersListView extends ListView {

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
