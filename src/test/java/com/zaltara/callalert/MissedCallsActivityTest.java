package com.zaltara.callalert;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissedCallsActivityTest {

    @Test
    public void startShowsEmptyCallList() {
        MissedCallsActivity activity = Robolectric.setupActivity(MissedCallsActivity.class);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noMissedCalls).getVisibility());
    }
}
