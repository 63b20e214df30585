package it.evrovex.myplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorvatec.DorvaTec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithDorvaTecAndShowsFirstActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyPlacesApplication);
        assertTrue(DorvaTec.isInitialized());

        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals("You are here", ((TextView) activity.findViewById(R.id.mainTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainProgressBarPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainFAB).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.list).getVisibility());
    }
}
