package com.selvitec.bomtv.utils;

import android.view.View;

/**
 * View utils
 *
 * Shows check and enable states on views.
 */
public class ViewUtils {

    private ViewUtils() {
        // no instance
    }

    /**
     * The checked state is shown as the selected state, which is dispatched to the children, so a
     * check-mark inside the view shows it through a state_selected selector.
     */
    public static void setChecked(View v, boolean checked) {
        v.setSelected(checked);
    }

    public static void setEnable(View v, boolean enabled) {
        // A disabled view stops taking clicks, but its children keep their own enabled state.
        v.setEnabled(enabled);
    }
}
