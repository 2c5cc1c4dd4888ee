package com.bradedex.rconqueryclient.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bradedex.rconqueryclient.R;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 *
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION
            = "selected_navigation_drawer_position";

    /**
     * Shared preference recording that the user has opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private NavigationDrawerFragment.NavigationCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerContainer;
    private NavigationView navigationView;
    /**
     * Holds a menu item id, not a list index.
     */
    private int selectedPosition = R.id.drawer_item_server_list;
    private boolean userLearnedDrawer, fromSavedState;

    // Marks the drawer as learned and selects the initial item
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        userLearnedDrawer = true;
        // selectItem checks for null views, layout and callbacks, so it can run before
        // onCreateView or setUp.
        selectItem( selectedPosition );
    }//END METHOD

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        setHasOptionsMenu( true );
    }//END METHOD

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
        // The inflated NavigationView is the fragment's whole view. Its checked item is restored
        // from selectedPosition.
        navigationView = (NavigationView) inflater
            .inflate(R.layout.fragment_navigation_drawer, container, false);
        navigationView.setNavigationItemSelectedListener( new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected( MenuItem menuItem ) {
                // Returning true lets NavigationView show the tapped item as checked.
                selectItem( menuItem.getItemId() );
                return true;
            }//END METHOD
        });
        navigationView.setCheckedItem( selectedPosition );
        return navigationView;
    }//END METHOD

    /**
     * Returns false before setUp has supplied the layout.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen( drawerContainer );
    }//END METHOD

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout container the contains this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout ) {
        // This is the view that the open and close calls target, looked up by id in the host's
        // layout.
        drawerContainer = getActivity().findViewById( fragmentId );
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow( R.drawable.drawer_shadow, Gravity.START );

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setHomeButtonEnabled( true );
        actionBar.setHomeAsUpIndicator( R.drawable.ic_drawer );

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                NavigationDrawerFragment.this.drawerLayout,           /* DrawerLayout object */
                R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed( View drawerView ) {
                super.onDrawerClosed( drawerView );
                if( !NavigationDrawerFragment.this.isAdded() ) return;
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }//END METHOD

            @Override
            public void onDrawerOpened( View drawerView ) {
                super.onDrawerOpened( drawerView );
                if( !NavigationDrawerFragment.this.isAdded() ) return;
                // The first open is recorded in the default shared preferences so it outlasts the
                // process. apply() writes in the background.
                if( !userLearnedDrawer ) {
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences( NavigationDrawerFragment.this.getActivity() );
                    sp.edit().putBoolean( PREF_USER_LEARNED_DRAWER, true )
                        .apply();
                }//IF
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }//END METHOD
        };

        // userLearnedDrawer is already true once onCreate() has run, so this opens the drawer only if
        // setUp comes earlier.
        if( !userLearnedDrawer && !fromSavedState ) {
            NavigationDrawerFragment.this.drawerLayout.openDrawer( drawerContainer );
        }//IF

        // Posted, so drawerToggle.syncState() runs on the UI thread after setUp has returned.
        NavigationDrawerFragment.this.drawerLayout.post( new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }//END METHOD
        } );

        // From here on, the toggle receives the drawer's open and close events.
        NavigationDrawerFragment.this.drawerLayout.setDrawerListener( drawerToggle );
    }//END METHOD

    private void selectItem( int position ) {
        selectedPosition = position;
        // Only the server-list id is checked here; NavigationView checks tapped items itself.
        if (navigationView != null && position == R.id.drawer_item_server_list) 
            navigationView.setCheckedItem( position );
        // The null checks let this run before setUp or after callbacks were cleared.
        if( drawerLayout != null ) drawerLayout.closeDrawer( drawerContainer );
        if( callbacks != null ) 
            callbacks.onNavigationDrawerItemSelected( position );
    }//END METHOD

    public void openDrawer() {
        if( drawerLayout != null )
            drawerLayout.openDrawer( drawerContainer );
    }//END METHOD
    
    public void closeDrawer() {
        if( drawerLayout != null ) 
            drawerLayout.closeDrawer( drawerContainer );
    }//END METHOD

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        try {
            // The host activity must implement NavigationCallbacks, so a wrong host fails on
            // attach rather than at the first selection.
            callbacks = (NavigationCallbacks) activity;
        } catch( ClassCastException e ) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }//CATCH
    }//END METHOD

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }//END METHOD

    // Stores the selected item in the saved state
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putInt( STATE_SELECTED_POSITION, selectedPosition );
    }//END METHOD

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        // drawerToggle is null until setUp runs, so setUp must come first.
        drawerToggle.onConfigurationChanged( newConfig );
    }//END METHOD

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        // The global menu is added only while the drawer is open.
        if( drawerLayout != null && isDrawerOpen() ) {
            inflater.inflate( R.menu.global, menu );
            showGlobalContextActionBar();
        }//IF
        super.onCreateOptionsMenu( menu, inflater );
    }//END METHOD

    // Lets the drawer toggle handle the menu item first
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Like onConfigurationChanged, this needs setUp to have created drawerToggle.
        if( drawerToggle.onOptionsItemSelected( item ) ) return true;
        return super.onOptionsItemSelected( item );
    }//END METHOD

    /**
     * Updates the action bar to show the global app 'context', rather than
     * just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled( true );
        actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
        actionBar.setTitle( R.string.app_name );
    }//END METHOD

    private ActionBar getActionBar() {
        return ( (android.support.v7.app.AppCompatActivity) getActivity() ).getSupportActionBar();
    }//END METHOD

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationCallbacks {        
        /**
         * position is a menu item id such as R.id.drawer_item_server_list, not an index.
         */
        void onNavigationDrawerItemSelected( int position );
    }//END INTERFACE

}
