/*
 * Checks two widgets under Robolectric. ColumnGridLayoutManager turns its asked-for column count
 * into a span count that depends on the screen configuration. CustomCheckboxPreference lets its
 * title wrap where the framework's checkbox keeps it on one line. The grid tests place a
 * RecyclerView in a plain activity and read the span count once it has been laid out.
 */
package com.miletia.cymbalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * setup() takes the activity through create, start and resume, so setContentView leads to a
     * real layout.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ColumnGridLayoutManager showGrid() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // The span count is read only after a layout pass has given the RecyclerView a width.
        Host.waitFor(() -> recyclerView.getWidth() > 0);
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1200dp-xlarge-land-mdpi")
    public void gridOnTabletPicksColumnsCloseToScreenHeightShare() {
        ColumnGridLayoutManager layoutManager = showGrid();
        // On a 1920 by 1200 dp landscape xlarge screen the 4 columns asked for become 6 spans.
        assertEquals(6, layoutManager.getSpanCount());

        // Attached again, it starts from the count asked for, not from the one it picked.
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        // Swapping in another view detaches the RecyclerView, and the next call attaches it again.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        assertEquals(6, layoutManager.getSpanCount());
        // columnCount keeps the 4 asked for, while the span count picked from it stays 6.
        assertEquals(4, layoutManager.columnCount);
    }

    @Test
    public void gridOnPhoneKeepsColumnCount() {
        // Under the default configuration the span count stays at the 4 columns asked for.
        assertEquals(4, showGrid().getSpanCount());
    }

    @Test
    public void checkboxTitleWrapsWhenBound() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line");
        // getView with a null convertView builds the row and binds the preference to it.
        TextView title = preference.getView(null, new LinearLayout(activity)).findViewById(android.R.id.title);
        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertFalse(title.isSingleLine());

        CheckBoxPreference plain = new CheckBoxPreference(activity);
        // The framework checkbox keeps its title on one line, so the wrapping checked above comes
        // from CustomCheckboxPreference.
        assertTrue(((TextView) plain.getView(null, new LinearLayout(activity)).findViewById(android.R.id.title)).isSingleLine());
    }
}
