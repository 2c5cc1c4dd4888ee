/*
 * Application-wide holder created once per process. onCreate builds the server poller, game
 * database, refresh timer, server-list file and interstitial ad, converts old preferences, loads
 * the game list and registers for preference changes. Saved servers are kept as one JSON array in
 * the default shared preferences under serverList_, rewritten in full by addServer and
 * removeServer and read back by getServers. The first attachMainActivity starts a refresh chain:
 * each timer task refreshes all servers and schedules the next run from the listOn interval in
 * seconds, and a change to listOn replaces the timer.
 */
package com.bradedex.rconqueryclient;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.bradedex.rconqueryclient.activities.ConsoleActivity;
import com.bradedex.rconqueryclient.activities.MainActivity;
import com.bradedex.rconqueryclient.adapter.ServerListAdapter;
import com.bradedex.rconqueryclient.serialization.JsonServerObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * GlobalState class used to store application-wide singletons
 */
public class GlobalState extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ServerManager serverPoller;
    private GameDatabase gameList;
    private Timer listTimer;
    private ServerListFile serverListFile;
    private ConsoleActivity consoleActivity;
    private SharedPreferences preferences;
    private MainActivity mainActivity;
    private Typeface iconFont;
    /**
     * Set by the first attachMainActivity so later attaches only swap the activity reference and
     * do not start a second refresh chain.
     */
    private boolean attached = false;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
    	super.onCreate();
    	
        serverPoller = new ServerManager(this);
        gameList = new GameDatabase();
        listTimer = new Timer();
        serverListFile = new ServerListFile("ServerList.json");

        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome.ttf");
        try {
            // Conversion runs before the game list is loaded; any failure is logged and startup
            // continues.
            convertPreferencesIfNeeded();
        } catch (Exception e) {
            Logger.log(GlobalState.class.getName(), "updateUserData(): Exception");
            e.printStackTrace();
        }

        gameList.loadDefault("http://gamelist.example/api/gsc/xml/gamelist_v10.xml", this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Seeds currentPasswordId with 0 on first run so later reads find a value.
        if (!preferences.contains("currentPasswordId")) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("currentPasswordId", 0);
            prefEditor.commit();
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        // Loading a fresh request each time an ad is closed keeps an ad loading for the next show.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                buildAdRequest();
            }
        });

        buildAdRequest();

        // Registered after the initial writes above, so the listener sees only later preference
        // changes.
        preferences.registerOnSharedPreferenceChangeListener(this);
	}

	public ServerManager getServerPoller() {
        return serverPoller;
    }

    public GameDatabase getGameList() {
        return gameList;
    }

    public Timer getListTimer() {
        return listTimer;
    }

    public ConsoleActivity getConsoleActivity() {
        return consoleActivity;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void setConsoleActivity(ConsoleActivity consoleActivity) {
        this.consoleActivity = consoleActivity;
    }

    public void addServer(String gameName, String serverName, String hostname, int serverPort, int rconPort, int rconPasswordId, boolean rconEnabled) {
        JsonServerObject newServer = new JsonServerObject(gameName, serverName, hostname, rconPasswordId, serverPort, rconPort, rconEnabled);

        // The whole list is copied, extended and re-serialized; a null result from getServers,
        // meaning nothing stored, starts an empty list.
        JsonServerObject[] oldList = getServers();
        List<JsonServerObject> newList = new ArrayList<JsonServerObject>();

        if (oldList != null) {
            for (int i = 0; i < oldList.length; i++) {
                newList.add(oldList[i]);
            }
        }

        newList.add(newServer);

        Gson gson = new Gson();
        SharedPreferences.Editor prefEditor = preferences.edit();
        // Written as an array so getServers can read it back as JsonServerObject[].
        prefEditor.putString("serverList_", gson.toJson(newList.toArray()));
        prefEditor.commit();
    }

    public void removeServer(int idx) {
        JsonServerObject[] oldList = getServers();
        List<JsonServerObject> newList = new ArrayList<JsonServerObject>();

        // If idx matches no entry, removedId stays 0 and the list is rewritten unchanged.
        int removedId = 0;
        if (oldList != null) {
            for (int i = 0; i < oldList.length; i++) {
                if (i != idx) {
                    newList.add(oldList[i]);
                } else {
                    removedId = oldList[i].rconPasswordId;
                }
            }
        }

        Gson gson = new Gson();
        SharedPreferences.Editor prefEditor = preferences.edit();
        // Deletes the stored password of the removed server, e.g. PWDKEY_3 for rconPasswordId 3.
        prefEditor.remove("PWDKEY_" + removedId);

        prefEditor.putString("serverList_", gson.toJson(newList.toArray()));
        prefEditor.commit();
    }

    public JsonServerObject[] getServers() {
        // The empty default makes Gson return null, which callers treat as no saved servers.
        String str = preferences.getString("serverList_", "");
        Gson gson = new Gson();

        return gson.fromJson(str, JsonServerObject[].class);
    }

    public void attachMainActivity(MainActivity a) {
        mainActivity = a;

        if (!attached) {
            // Only the first attach installs the adapter, loads the list and starts the timer;
            // later attaches just update mainActivity, which the timer runs use.
            serverPoller.setStore(new ServerListAdapter());
            a.loadServerList();
            scheduleServerRefresh(false);

            attached = true;
        }
    }

    public int getGameIndex(String gameName) {
        return gameList.indexOf(gameName);
    }

    private void scheduleServerRefresh(boolean skipFirst) {
        // The initial call passes false, so no refresh happens until the first delay elapses;
        // timer runs pass true and refresh before rescheduling, and skip only the refresh while no
        // activity is attached.
        if (skipFirst && mainActivity != null) {
            getServerPoller().updateAll(mainActivity);
        }

        // listOn holds seconds as a string and -1 ends the chain; e.g. the default "30" schedules
        // the next run 30000 ms later.
        int delay = Integer.parseInt(preferences.getString("listOn", "30"));

        if (delay != -1) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Each run schedules its own successor on the current timer, forming a chain
                    // rather than a fixed-rate task.
                    scheduleServerRefresh(true);
                }
            };

            getListTimer().schedule(task, delay * 1000);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        if ("listOn".equals(key)) {
            // Cancelling drops the pending task, and a cancelled Timer cannot schedule again, so a
            // new one replaces it; getListTimer then hands the new timer to later runs.
            listTimer.cancel();
            listTimer = new Timer();

            // Starts a fresh chain with the new interval; its first run waits a full delay, and -1
            // leaves refreshing off.
            int delay = Integer.parseInt(preferences.getString("listOn", "30"));

            if (delay != -1) {
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        scheduleServerRefresh(true);
                    }
                };

                getListTimer().schedule(task, delay * 1000);
            }
        }
    }

    private void convertPreferencesIfNeeded() {
        // The preferences field is not yet assigned when onCreate calls this, so the default
        // preferences are fetched directly.
        if (PreferenceConverter.needsConversion(this, PreferenceManager.getDefaultSharedPreferences(this))) {
            Logger.log(GlobalState.class.getName(), "Conversion to 4 needed.");

            try {
                PreferenceConverter.convertServerList(this);
                Logger.log(GlobalState.class.getName(), "Conversion to 4 successful.");

            } catch (IOException e) {
                Logger.log(GlobalState.class.getName(), "Conversion to 4: IOException");
            }
        }
    }

    /**
     * Reads the raw contents of ServerList.json through the file helper; IOException propagates to
     * the caller.
     */
    public String readServerListFile() throws IOException {
        return serverListFile.readDataFile(this);
    }

    private void buildAdRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("CEC374F3BE7EEBC2AA3772355464F3E1")
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("ED391C5830E0612D56D3C67D892C37A3")
                .addTestDevice("3CF4537ECB981033F887C3D7F6DDF146")
                .addTestDevice("B311C312D95ED6943CB45CC9B78BAE51")
                .build();

        interstitialAd.loadAd(adRequest);
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
}
