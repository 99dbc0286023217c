package com.bravefen.peekapark;

import android.widget.ListView;
import android.widget.TextView;

import com.bravefen.peekapark.activities.MySpotsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

@RunWith(PeekRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MySpotsActivity a = Robolectric.buildActivity(MySpotsActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.activity_my_spots_list);
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.spots_list_spot_name);
        assertEquals("last parking spot", name.getText().toString());
        System.out.println("bar " + a.getSupportActionBar());
    }
}
