/*
 * Refreshes each home-screen query widget. For every widget id it loads the server saved for that
 * widget as JSON, builds a ServerEntry to get the game icon and query protocol, then queries the
 * server on a background thread. That thread fills the views with the server name, the result's
 * subtitle and detail, and a tap intent that opens ServerInfoActivity with the result's node, then
 * pushes them to the AppWidgetManager. A widget with no saved server, or met while the game list
 * is null, gets no update pushed.
 */
package com.bradedex.rconqueryclient;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.bradedex.rconqueryclient.activities.QueryWidgetConfigActivity;
import com.bradedex.rconqueryclient.activities.ServerInfoActivity;
import com.bradedex.rconqueryclient.data.ServerListItem;
import com.bradedex.rconqueryclient.serialization.JsonServerObject;

import java.io.IOException;

/**
 * Provider for the Query Widget (Home screen).
 */
public class QueryWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(final Context context,
                         final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            final int appWidgetId = appWidgetIds[i];
            Gson gson = new Gson();

            String jsonData = QueryWidgetConfigActivity.loadQueryForWidget(
                    context, appWidgetId);

            final RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.query_widget);

            // The value runs from 0 to 98; the thread replaces this title with the server name
            // before the views are pushed.
            views.setTextViewText(R.id.widget_txt_title, "Updated "
                    + (int) (Math.random() * 99));

            if (jsonData != null && !jsonData.isEmpty()) {
                final JsonServerObject jo = gson.fromJson(jsonData,
                        JsonServerObject.class);

                // The application context is this app's GlobalState, which holds the game database
                // used below.
                GlobalState appState = (GlobalState) context.getApplicationContext();

                if (appState != null) {

                    if (appState.getGameList() != null) {
                        // The widget needs no RCON, so an empty password, port 0 and forceRcon
                        // false are passed; queryProtocol is built for the saved server port when
                        // the game enables queries.
                        final ServerEntry entry = new ServerEntry(jo.gameName,
                                jo.serverName, jo.hostName, "", jo.serverPort,
                                0, false, 0, appState);

                        int iconRes = entry.getSummary().iconRes;

                        // The icon is set now but reaches the screen only with the updateAppWidget
                        // call in the thread.
                        views.setImageViewResource(R.id.widget_img_thumbnail, iconRes);

                        // Query the server off the main thread, then push the result to the widget
                        new Thread() {
                            @Override
                            public void run() {
                                ServerListItem result;
                                try {
                                    // On IOException the widget falls back to the game's
                                    // placeholder row, whose subtitle and detail read NA.
                                    result = entry.gameInfo.queryProtocol.query();
                                } catch (IOException e) {
                                    result = entry.gameInfo.createPlaceholderStatus();
                                    e.printStackTrace();
                                }

                                views.setTextViewText(R.id.widget_txt_title,
                                        jo.serverName);
                                views.setTextViewText(
                                        R.id.widget_txt_subTitle,
                                        result.subtitle);
                                views.setTextViewText(
                                        R.id.widget_txt_player_number,
                                        result.detail);

                                Intent intent = new Intent(
                                        context,
                                        ServerInfoActivity.class);

                                // For a placeholder row this is whatever ServerListItem holds by
                                // default, since createPlaceholderStatus does not set node.
                                intent.putExtra("info", result.node);
                                intent.putExtra("title", jo.serverName);

                                // Using the widget id as the request code keeps one PendingIntent
                                // per widget, and FLAG_UPDATE_CURRENT replaces its extras with
                                // this result.
                                PendingIntent pendingIntent = PendingIntent.getActivity(
                                        context, appWidgetId, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                                views.setOnClickPendingIntent(
                                        R.id.linear_layout_query_widget,
                                        pendingIntent);
                                appWidgetManager.updateAppWidget(
                                        appWidgetId, views);
                            }
                        }.start();
                    }
                }
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }
}
