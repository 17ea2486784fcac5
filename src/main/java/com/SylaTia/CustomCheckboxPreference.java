/*
 * A checkbox preference that behaves like CheckBoxPreference, except that its title can wrap onto
 * several lines instead of staying on one.
 */
package com.SylaTia;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }
    /**
     * super binds first so the title view already holds its text. If the bound layout has no
     * android.R.id.title view, the lookup returns null and nothing changes. Final, so subclasses
     * keep the wrapping.
     */
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // allow the title to wrap over several lines
        final TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
