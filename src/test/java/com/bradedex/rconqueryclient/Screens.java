package com.bradedex.rconqueryclient;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user does, and waits for its background work. */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Fills the add-server dialog that the FAB opens and presses its positive button. */
    static void addServer(Activity activity, String game, String name, String host, String port, String rconPort,
                          String password, boolean rconEnabled) {
        activity.findViewById(R.id.fab_add_server).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner games = (Spinner) dialog.findViewById(R.id.spinner_game);
        GlobalState state = (GlobalState) activity.getApplication();
        games.setSelection(Arrays.asList(state.getGameList().getNames()).indexOf(game));
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.findViewById(R.id.edit_server_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_host)).setText(host);
        ((EditText) dialog.findViewById(R.id.edit_port)).setText(port);
        ((EditText) dialog.findViewById(R.id.edit_rcon_port)).setText(rconPort);
        ((EditText) dialog.findViewById(R.id.edit_rcon_password)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.check_rcon_enabled)).setChecked(rconEnabled);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Row i of the server list as the list's adapter draws it. */
    static View row(Activity activity, int i) {
        return item((RecyclerView) activity.findViewById(R.id.recycler_servers), i);
    }

    /** Item i of a list, in a holder that its adapter creates and binds. */
    @SuppressWarnings("unchecked")
    static View item(RecyclerView list, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
