package com.elnobex.linkin.park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
    }

    private static Audio271328 launch() throws Exception {
        ActivityController<Audio271328> controller = Robolectric.buildActivity(Audio271328.class).setup();
        AndroidHost.runServices();
        return controller.get();
    }

    private static String titles(Audio271328 activity) {
        ListView tracks = activity.findViewById(R.id.tracks);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
            titles.append(tracks.getAdapter().getItem(i)).append('\n');
        }
        return titles.toString();
    }

    /** The start: the README's command runs this and prints what the screen shows. */
    @Test
    public void start() throws Exception {
        Audio271328 activity = launch();
        AspectRatioImageView artwork = activity.findViewById(R.id.artwork);
        String screen = titles(activity);
        System.out.println("Artwork shown: " + (artwork.getDrawable() != null) + "\nTracks:\n" + screen);
        assertNotNull(artwork.getDrawable());
        assertEquals("Track 1\nTrack 2\nTrack list\n", screen);
    }
}
