/*
 * Looks up the RCON protocol for the list position in the intent and closes at once when there is
 * none; otherwise it shows the protocol's output so far and registers itself in GlobalState.
 * appendOutput and updatePlayerList are public entry points that write into the output view and
 * the player adapter, so both depend on onCreate having got past the null check, because those
 * fields are only assigned there. Send passes the typed text to the protocol and clears the line.
 * A long press on a player stores that player, so the chosen menu action can be formatted with it.
 */
package com.bradedex.rconqueryclient.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.rconqueryclient.GlobalState;
import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.network.RConProtocolBase;

/**
 * RCON console of the server at the extra "position": its output, a command line and its players.
 */
public class ConsoleActivity extends Activity {
    private GlobalState state;
    private RConProtocolBase protocol;
    private TextView output;
    private EditText command;
    private ArrayAdapter<Object> players;
    private Object selectedPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);
        state = (GlobalState) getApplication();
        // A missing extra falls back to position 0, the first server.
        protocol = state.getServerPoller().getProtocol(getIntent().getIntExtra("position", 0));
        if (protocol == null) {
            finish();
            return;
        }

        output = (TextView) findViewById(R.id.txt_console_output);
        command = (EditText) findViewById(R.id.edit_command);
        output.setText(protocol.getOutput());
        // Registered only after output is assigned, so appendOutput called on the registered
        // instance finds the view.
        state.setConsoleActivity(this);

        players = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1);
        ListView playerList = (ListView) findViewById(R.id.list_players);
        playerList.setAdapter(players);
        registerForContextMenu(playerList);

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocol.sendCommand(command.getText().toString());
                command.setText("");
            }
        });
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocol.refresh();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the registration only if it still points here, so a newer ConsoleActivity that
        // registered itself in the meantime stays registered.
        if (state.getConsoleActivity() == this) {
            state.setConsoleActivity(null);
        }
        super.onDestroy();
    }

    public void appendOutput(String message) {
        output.append(message);
    }

    public void updatePlayerList(Object[] playerList) {
        // The whole list is replaced rather than merged; an empty array leaves it empty.
        players.clear();
        players.addAll(playerList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Remembers the long-pressed row so onContextItemSelected can pass it to format; the menu
        // entries themselves come from the protocol.
        selectedPlayer = players.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        protocol.populateContextMenu(menu);
    }

    /**
     * The chosen action is put into the command line, so that it can be completed and sent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        command.setText(protocol.format(item.getTitle().toString(), selectedPlayer));
        // Moves the cursor to the end of the inserted text so typing continues after it.
        command.setSelection(command.getText().length());
        return true;
    }
}
