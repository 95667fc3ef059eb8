/*
 * A checkbox preference that builds exactly like CheckBoxPreference through each constructor, but
 * after the usual binding lets the title text wrap onto several lines.
 */
package com.miletia.cymbalsounds;

import android.content.Context;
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

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, so the line mode set below is the one the title view keeps.
        super.onBindViewHolder(holder);
        // allow multi-line titles
        TextView titleText = (TextView) holder.findViewById(android.R.id.title);
        // A layout without a view under android.R.id.title is left as bound.
        if (titleText != null) {
            titleText.setSingleLine(false);
        }
    }
}
