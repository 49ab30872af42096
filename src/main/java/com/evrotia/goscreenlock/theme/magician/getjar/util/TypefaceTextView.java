/*
 * TextView preset with the shared RootView.fontTypeface and black text; the typeface is read at
 * construction, so it must be set before these views are created.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.evrotia.goscreenlock.theme.magician.getjar.view.RootView;

public final class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context) {
        super(context);
        setTypeface(RootView.fontTypeface);

        setTextColor(Color.BLACK);
    }
}
