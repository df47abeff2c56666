package com.melvarel.sdk;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads single layout attributes from a style resource, for views that are built in code and
 * so do not get the style's layout attributes applied.
 */
class StyleHelper {

    /**
     * A dimension or MATCH_PARENT/WRAP_CONTENT; defaultValue when the style does not set attr.
     */
    int getLayoutDimension(Context context, int attr, int styleRes, int defaultValue) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[]{attr});
        try {
            return values.getLayoutDimension(0, defaultValue);
        } finally {
            values.recycle();
        }
    }

    int getDimensionInPixelFromStyle(Context context, int attr, int styleRes, int defaultValue) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[]{attr});
        try {
            return values.getDimensionPixelSize(0, defaultValue);
        } finally {
            values.recycle();
        }
    }
}
