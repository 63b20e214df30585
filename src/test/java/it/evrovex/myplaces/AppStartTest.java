package it.evrovex.myplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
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

        System.out.println("Screen of " + activity.getTitle() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /** Prints the shown views, with their text; the README's command to start the app shows this. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
