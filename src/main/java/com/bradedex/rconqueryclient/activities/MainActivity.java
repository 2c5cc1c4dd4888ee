/*
 * Connects the main screen to the application's GlobalState and its ServerManager: the server
 * RecyclerView and the console ListView both use adapters owned by the manager, so their content
 * lives outside this activity. Every server is queried again through updateAll each time the
 * activity resumes. Adding a server reads and validates the dialog's fields, stores the RCON
 * password in shared preferences under a counter-based key, records the server in GlobalState with
 * that key's id, then creates a ServerEntry and queries it through the manager. Deleting uses the
 * store's selected position rather than the context-menu info.
 */
package com.bradedex.rconqueryclient.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.bradedex.rconqueryclient.EulaDialog;
import com.bradedex.rconqueryclient.GlobalState;
import com.bradedex.rconqueryclient.R;
import com.bradedex.rconqueryclient.ServerEntry;
import com.bradedex.rconqueryclient.ServerManager;
import com.bradedex.rconqueryclient.fragments.NavigationDrawerFragment;

/**
 * The server list, with the navigation drawer holding the consoles, and the add-server dialog.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationCallbacks {
    private GlobalState state;
    private ServerManager serverManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = (GlobalState) getApplication();
        serverManager = state.getServerPoller();
        setContentView(R.layout.activity_main);

        NavigationDrawerFragment drawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        new EulaDialog(this).showEulaIfNeeded();
        state.attachMainActivity(this);

        RecyclerView servers = (RecyclerView) findViewById(R.id.recycler_servers);
        // The adapter belongs to the manager's store, so rows added or deleted through
        // serverManager appear here.
        servers.setAdapter(serverManager.getStore());
        registerForContextMenu(servers);

        ListView consoles = (ListView) findViewById(R.id.list_consoles);
        consoles.setAdapter(serverManager.getConsoleAdapter());
        consoles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ConsoleActivity reads this "position" extra and resolves it through the same
                // manager's getProtocol.
                startActivity(new Intent(MainActivity.this, ConsoleActivity.class).putExtra("position", position));
            }
        });

        findViewById(R.id.fab_add_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddServerDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well as on every later return to the foreground.
        serverManager.updateAll(this);
    }

    public void loadServerList() {
        serverManager.loadServers();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The position is compared with a view id; any other selection is ignored.
        if (position == R.id.drawer_item_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The string resource id doubles as the item id, which onContextItemSelected matches
        // against.
        menu.add(ContextMenu.NONE, R.string.delete, ContextMenu.NONE, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.delete) {
            // The row comes from the store's selected position, not from menuInfo, so the store
            // must already hold the long-pressed row.
            serverManager.deleteServer(serverManager.getStore().getSelectedPosition());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showAddServerDialog() {
        final View form = getLayoutInflater().inflate(R.layout.dialog_add_server, null);
        final Spinner game = (Spinner) form.findViewById(R.id.spinner_game);
        final EditText port = (EditText) form.findViewById(R.id.edit_port);
        final EditText rconPort = (EditText) form.findViewById(R.id.edit_rcon_port);
        ArrayAdapter<String> games = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, state.getGameList().getNames());
        games.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        game.setAdapter(games);
        // Choosing a game writes its default port into both port fields, overwriting anything
        // typed before; the spinner also reports its initial selection once laid out, so the
        // fields start out with the first game's port.
        game.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String defaultPort = String.valueOf(state.getGameList().getDefaultPort((String) game.getSelectedItem()));
                port.setText(defaultPort);
                rconPort.setText(defaultPort);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        new AlertDialog.Builder(this)
                .setTitle(R.string.add_server)
                .setView(form)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read only when Add is pressed, each trimmed by text;
                        // validation happens in addServer.
                        addServer((String) game.getSelectedItem(),
                                text(form, R.id.edit_server_name), text(form, R.id.edit_host),
                                text(form, R.id.edit_port), text(form, R.id.edit_rcon_port),
                                text(form, R.id.edit_rcon_password),
                                ((CheckBox) form.findViewById(R.id.check_rcon_enabled)).isChecked());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static String text(View form, int id) {
        // Trimming means a field holding only spaces becomes empty and is rejected by addServer.
        return ((EditText) form.findViewById(id)).getText().toString().trim();
    }

    /**
     * Saves the server with its password under the next password id, shows its row and queries it.
     */
    private void addServer(String gameName, String serverName, String host, String portText, String rconPortText, String password, boolean rconEnabled) {
        int port, rconPort;
        // When either number fails to parse, both ports are set to -1 so the check below rejects
        // the input; for example "27015" and "abc" give -1 and -1, and an empty field fails the
        // same way.
        try {
            port = Integer.parseInt(portText);
            rconPort = Integer.parseInt(rconPortText);
        } catch (NumberFormatException e) {
            port = -1;
            rconPort = -1;
        }
        // Only empty names or hosts and negative ports are rejected here, so a port of 0 passes.
        if (serverName.isEmpty() || host.isEmpty() || port < 0 || rconPort < 0) {
            Toast.makeText(this, R.string.toast_invalidServer, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences preferences = state.getPreferences();
        // The counter starts at 0 and goes up by one with each save, so each password gets its own
        // key: the first server stores PWDKEY_0 and sets the counter to 1, the next stores
        // PWDKEY_1. commit writes synchronously before the id is passed on.
        int passwordId = preferences.getInt("currentPasswordId", 0);
        preferences.edit()
                .putString("PWDKEY_" + passwordId, password)
                .putInt("currentPasswordId", passwordId + 1)
                .commit();
        // GlobalState receives only the password id; the password itself goes into the ServerEntry
        // below.
        state.addServer(gameName, serverName, host, port, rconPort, passwordId, rconEnabled);

        // The position is read from the store before addServer adds the entry.
        ServerEntry server = new ServerEntry(gameName, serverName, host, password, port, rconPort, rconEnabled, serverManager.getStore().getNextPosition(), state);
        serverManager.addServer(server);
        // Queries the new server immediately instead of waiting for the next onResume.
        serverManager.updateServer(this, server);
    }
}
