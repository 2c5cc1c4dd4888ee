/*
 * Robolectric tests of the home-screen query widget. A widget is created through the shadow
 * AppWidgetManager and configured by picking the first saved server in QueryWidgetConfigActivity.
 * It is then updated from A2S queries to a local GameServer. The tests check the widget's texts
 * and icon, and that tapping the widget starts ServerInfoActivity with the server's title and
 * result. A server that never answers shows "NA" as both its player count and its subtitle.
 */
package com.bradedex.rconqueryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.rconqueryclient.activities.QueryWidgetConfigActivity;
import com.bradedex.rconqueryclient.activities.ServerInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private GameServer server;
    private GlobalState state;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        // The server answers with "Widget Arena", a maximum of 10 and one player, so the widget
        // should read "1/10".
        server = GameServer.start("--name", "Widget Arena", "--max", "10", "--player", "Alice:1", "--a2s", "0");
        state = (GlobalState) RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(state));
        // A new widget id is created for each test, and configure() passes it to the config
        // activity.
        widgetId = widgets.createWidget(QueryWidgetProvider.class, R.layout.query_widget);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Configures the widget with the saved server at index 0, as the home screen starts it. */
    private QueryWidgetConfigActivity configure() {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        QueryWidgetConfigActivity config = Robolectric.buildActivity(QueryWidgetConfigActivity.class, intent).setup().get();
        ListView list = config.getListView();
        // Clicking the first row chooses that server and finishes the configuration.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return config;
    }

    private String text(int id) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    @Test
    public void configuredWidgetShowsTheQueriedServerAndOpensItsDetails() throws Exception {
        state.addServer("Counter-Strike: Global Offensive", "Home", "127.0.0.1", server.port("a2s"), 1, 0, false);
        QueryWidgetConfigActivity config = configure();

        // The activity returns OK together with the widget id, which is how the home screen learns
        // the widget was set up.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
        // The chosen server is saved as JSON under the widget's id.
        assertTrue(QueryWidgetConfigActivity.loadQueryForWidget(state, widgetId).contains("\"serverName\":\"Home\""));

        Screens.waitFor(() -> text(R.id.widget_txt_player_number).equals("1/10"));
        assertEquals("Home", text(R.id.widget_txt_title));
        assertEquals("Widget Arena", text(R.id.widget_txt_subTitle));
        ImageView icon = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_img_thumbnail);
        // A Counter-Strike entry gets the cs_logo drawable as its thumbnail.
        assertEquals(R.drawable.cs_logo, shadowOf(icon.getDrawable()).getCreatedFromResId());

        widgets.getViewFor(widgetId).findViewById(R.id.linear_layout_query_widget).performClick();
        // The details screen is started from the application rather than from an activity.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ServerInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Home", details.getStringExtra("title"));
        assertNotNull(details.getParcelableExtra("info"));
    }

    @Test
    public void unansweredServerShowsNa() throws Exception {
        // Port 9 gets no answer in this test, so the widget only receives failures.
        state.addServer("San Andreas Multiplayer", "Silent", "127.0.0.1", 9, 9, 0, false);
        configure();
        Screens.waitFor(() -> text(R.id.widget_txt_player_number).equals("NA"));
        assertEquals("Silent", text(R.id.widget_txt_title));
        assertEquals("NA", text(R.id.widget_txt_subTitle));
    }
}
