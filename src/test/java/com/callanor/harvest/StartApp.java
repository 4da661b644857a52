package com.callanor.harvest;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): MainActivity under Robolectric against the running stand-ins, signed
 * in through the sign-in screen as a user would, printing what the main screen shows. Not one of
 * the tests: it runs only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        StandIns.reset();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Signing in through the sign-in screen...");
        StandIns.signIn(main.get(), "accept");

        final ListView list = (ListView) main.get().findViewById(R.id.thermostat_list);
        StandIns.waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        System.out.println("Main screen: " + adapter.getCount() + " thermostats");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("  " + text(row, R.id.thermostat_name) + " | " + text(row, R.id.ambient_temperature)
                    + " | " + text(row, R.id.target_temperature));
        }
        main.destroy();
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
