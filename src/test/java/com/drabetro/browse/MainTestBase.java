package com.drabetro.browse;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TextView;

import com.drabetro.R;
import com.drabetro.testing.AppTestBase;

import java.util.concurrent.Callable;

/** The feed's ride lists and the places rides are set up between. */
public abstract class MainTestBase extends AppTestBase {

    protected static final String[] MUMBAI = {"Mumbai, Maharashtra", "19.0760", "72.8777"},
            THANE = {"Thane, Maharashtra", "19.2183", "72.9781"}, PUNE = {"Pune, Maharashtra", "18.5204", "73.8567"},
            NAGPUR = {"Nagpur, Maharashtra", "21.1458", "79.0882"};

    /** Picks a list in the feed's action bar navigation and waits for its rows. */
    protected ListFragment browse(int item, int rows) {
        main.getSupportActionBar().setSelectedNavigationItem(item);
        ListFragment list = (ListFragment) fragment(R.id.container_browse);
        waitRows(list, rows);
        return list;
    }

    protected static void waitRows(final ListFragment list, final int rows) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getListAdapter() != null && list.getListAdapter().getCount() == rows
                        && list.getView().findViewById(R.id.progressContainer).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** The text a list row shows in one of its views. */
    protected static String row(ListFragment list, int row, int view) {
        View shown = list.getListAdapter().getView(row, null, list.getListView());
        return ((TextView) shown.findViewById(view)).getText().toString();
    }
}
