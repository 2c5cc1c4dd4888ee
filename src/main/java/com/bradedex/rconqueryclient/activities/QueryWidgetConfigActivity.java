/*
 * Lists the servers saved in GlobalState by name. Tapping one stores that server as JSON in the
 * default shared preferences under "widget_" plus the widget id, has QueryWidgetProvider draw the
 * widget at once, and returns RESULT_OK carrying the id. loadQueryForWidget reads the same key
 * back.
 */
package com.bradedex.rconqueryclient.activities;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bradedex.rconqueryclient.GlobalState;
import com.bradedex.rconqueryclient.QueryWidgetProvider;
import com.bradedex.rconqueryclient.serialization.JsonServerObject;
import com.google.gson.Gson;

/**
 * Picks the saved server that a new home-screen widget shows.
 */
public class QueryWidgetConfigActivity extends ListActivity {
    private int appWidgetId;
    private JsonServerObject[] servers;

    /**
     * The saved server of this widget as JSON, or null when none was picked.
     */
    public static String loadQueryForWidget(Context context, int appWidgetId) {
        // The key must match the one written in onListItemClick; widget 7, for example, reads
        // "widget_7".
        return PreferenceManager.getDefaultSharedPreferences(context).getString("widget_" + appWidgetId, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is set first, so leaving without a pick reports cancellation to the launcher,
        // which then does not keep the widget.
        setResult(RESULT_CANCELED);
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        servers = ((GlobalState) getApplication()).getServers();
        if (servers == null) {
            // An empty array leaves the list empty instead of failing on null.
            servers = new JsonServerObject[0];
        }
        String[] names = new String[servers.length];
        for (int i = 0; i < servers.length; i++) {
            names[i] = servers[i].serverName;
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("widget_" + appWidgetId, new Gson().toJson(servers[position]))
                .commit();
        // Draws the widget directly, because the system does not send the usual update while a
        // configuration activity is handling a new widget.
        new QueryWidgetProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[] {appWidgetId});
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }
}
