package com.fensalia.songs.ikhits;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host stand-in and prints what the screen shows. Run it with
 * `mvn -B -ntp test -Dtest=Start`; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Audio597004 activity = new Host().startActivity();
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status)).getText());
        ListView songs = activity.findViewById(R.id.songs);
        for (int position = 0; position < songs.getCount(); position++) {
            System.out.println("Song " + (position + 1) + ": " + songs.getItemAtPosition(position));
        }
    }
}
