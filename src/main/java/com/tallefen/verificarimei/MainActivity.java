/*
 * Hosts the IMEI lookup screens: a navigation drawer swaps one fragment at a time into the content
 * frame, and a floating action menu sends consult, erase, own-device and scan actions to whichever
 * country fragment is current. The static fragmentPage is set in setFragment and saved to
 * preferences. It tells onClick and sendCameraConsult which fragment type to cast to, and onCreate
 * uses it to reopen the last page once the intro animation has been seen enough times. A
 * preferences listener watches a counter of successful requests: it shows the result dialog built
 * earlier by showSuccessfulMessage, preloads an interstitial ad, shows that ad at the third
 * request and arms the rate prompt. Static fields expose the dialog, ad, buttons and context so
 * that static helpers can reach this activity's state.
 */
package com.tallefen.verificarimei;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tallefen.verificarimei.Data.ImeiContract;
import com.tallefen.verificarimei.Fragments.ArgentinaFragment;
import com.tallefen.verificarimei.Fragments.BrasilFragment;
import com.tallefen.verificarimei.Fragments.ColombiaFragment;
import com.tallefen.verificarimei.Fragments.EcuadorFragment;
import com.tallefen.verificarimei.Fragments.GlobalFragment;
import com.tallefen.verificarimei.Fragments.HistoryFragment;
import com.tallefen.verificarimei.Fragments.InitialFragment;
import com.tallefen.verificarimei.Fragments.MexicoFragment;
import com.tallefen.verificarimei.Fragments.PeruFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Page codes held in fragmentPage and persisted under "fragment" in the "lastDrawerOpened"
     * preferences. onCreate switches on the saved value, so renumbering them would make already
     * stored codes reopen a different page.
     */
    public static final int PERU_FRAGMENT = 3;
    public static final int COLOMBIA_FRAGMENT = 2;
    public static final int ECUADOR_FRAGMENT = 1;
    public static final int GLOBAL_FRAGMENT = 0;
    public static final int HISTORY_FRAGMENT = 4;
    public static final int ARGENTINA_FRAGMENT = 5;
    public static final int BRASIL_FRAGMENT = 6;
    public static final int MEXICO_FRAGMENT = 7;
    /**
     * Counter thresholds read by the preference listener. At 2 the ad is preloaded and the rate
     * prompt may be armed; at 3 or more the ad is shown and the counter is reset to 0.
     */
    public static final int TIME_TO_LOAD_INTERSTITIAL = 2;
    public static final int TIMES_TO_SHOW_INTERSTITIAL = 3;
    /**
     * Code of the page on screen. onClick and sendCameraConsult cast fragment by it, so it must
     * change together with fragment, which setFragment does.
     */
    public static int fragmentPage;
    /**
     * The fragment last committed to the content frame, or null if its reflective creation failed.
     */
    Fragment fragment;
    ImageView initialImageAnimated;
    Animation animation;
    public static FloatingActionMenu fabMenu;
    static MainActivity mainActivityInstance;
    public static FloatingActionButton fab1, fab2, fab3, fab4;
    public static FloatingActionButton fabHistory;

    /**
     * Set when the counter reaches 2 and the rate preference is already 1 or more. The result
     * dialog's accept button reads it to chain into showRateDialog, and any choice in that dialog
     * clears it.
     */
    private static boolean showRateMessage;
    /**
     * Context used by the static rate helpers. It is assigned in onCreate, so those helpers can
     * only run after an instance has been created.
     */
    private static Context mainActivityContext;
    private SharedPreferences sharedPreferences;
    /**
     * Last value the listener read from the changed key.
     */
    public static int lastSuccessfullRequest;
    /**
     * True until the first onPause, so onResume skips the ad request that onCreate has just made.
     */
    private boolean onCreateActivity = true;

    private EcuadorFragment ecuadorFragment;
    private GlobalFragment globalFragment;
    private ColombiaFragment colombiaFragment;
    private PeruFragment peruFragment;
    private ArgentinaFragment argentinaFragment;
    private BrasilFragment brasilFragment;
    private MexicoFragment mexicoFragment;

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {

        // Runs for every key changed in the request-count preferences file and reads that key as
        // an int, defaulting to 0.
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            lastSuccessfullRequest = prefs.getInt(key, 0);


            // A 0 is ignored, which also swallows the callback caused by the reset write at the
            // end of this method.
            if (lastSuccessfullRequest != 0) {
                // Counts 1 and 2 just show the prepared result dialog. At 3 the dialog is deferred
                // until after the ad, or until the ad fails to be ready.
                if (lastSuccessfullRequest > 0 && lastSuccessfullRequest < TIMES_TO_SHOW_INTERSTITIAL)
                    alertDialog.show();

                // Worked case at 2: if the rate flag is 0, it becomes 1, an ad load starts and the
                // method returns. On a later pass at 2 with the flag at 1, the rate prompt is
                // armed instead. A flag of -1, written when the user rates or declines for good,
                // matches neither branch, so the prompt is never armed again.
                if (lastSuccessfullRequest == TIME_TO_LOAD_INTERSTITIAL) {
                    SharedPreferences sharedPref = getSharedPreferences("rateShowed", Context.MODE_PRIVATE);

                    if (sharedPref.getInt("value", 0) == 0) {
                        sharedPref.edit().putInt("value", 1).apply();
                        requestNewInterstitial();
                        return;
                    } else if (sharedPref.getInt("value", 0) >= 1)
                        showRateMessage = true;

                }

                // Preloads for any positive count; requestNewInterstitial returns at once if an ad
                // is already loaded or loading.
                if (lastSuccessfullRequest >= 1) {
                    requestNewInterstitial();
                }

                // Trace at 3: if the ad is loaded it is shown, and the result dialog opens when
                // the ad closes; otherwise the dialog opens now with an error toast. Either way
                // the counter is written back to 0, which restarts the cycle.
                if (lastSuccessfullRequest >= TIMES_TO_SHOW_INTERSTITIAL) {
                    if (mInterstitialAd.isLoaded()) {
                        // The listener is attached just before showing, so the result dialog
                        // appears only after the user dismisses the ad.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                alertDialog.show();
                            }
                        });
                        mInterstitialAd.show();
                    } else {
                        alertDialog.show();
                        Toast.makeText(MainActivity.this, getString(R.string.loading_ad_error), Toast.LENGTH_SHORT).show();
                    }
                    sharedPreferences.edit().putInt(getString(R.string.saved_one_successful_request), 0)
                            .apply();
                }
            }
        }
    };
    /**
     * Result dialog built by showSuccessfulMessage but not shown there. The count listener decides
     * when to show it, so it must already exist when the count is written.
     */
    public static AlertDialog alertDialog;
    /**
     * Single interstitial shared by the listener and requestNewInterstitial, created in onCreate
     * before the listener is registered.
     */
    public static InterstitialAd mInterstitialAd;


    /**
     * Wires the toolbar, drawer and floating menu, then chooses between the intro path and
     * restoring the last page. After that it creates the ad and registers the count listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static handles are set first, so static helpers called later have a context.
        mainActivityInstance = this;
        mainActivityContext = this;

        setContentView(R.layout.activity_main);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initialImageAnimated = ((ImageView) findViewById(R.id.initial_image_animated));

        // Must run before any setFragment call, because setFragment changes the visibility of the
        // buttons found here.
        startFab();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // The intro animation, initial fragment and open drawer appear until the animation counter
        // reaches 3. Each country page picked while blocker is false adds one, so three picks in
        // total end the intro.
        if (getSharedPreferences("animation", MODE_PRIVATE).getInt("animation_count", 0) < 3) {
            initialAnimation();
            loadInitialFragment();
            drawer.openDrawer(GravityCompat.START);

        } else {
            // blocker stops setFragment from touching the hidden animation or raising its counter
            // again.
            blocker = true;
            initialImageAnimated.setVisibility(View.GONE);
            // Reopens the saved page code; an unset preference gives 0, and both 0 and unknown
            // codes open the global page.
            switch (getSharedPreferences("lastDrawerOpened", MODE_PRIVATE).getInt("fragment", 0)) {
                case GLOBAL_FRAGMENT:
                    setFragment(GlobalFragment.class, null);
                    break;
                case ECUADOR_FRAGMENT:
                    setFragment(EcuadorFragment.class, null);
                    break;
                case COLOMBIA_FRAGMENT:
                    setFragment(ColombiaFragment.class, null);
                    break;
                case PERU_FRAGMENT:
                    setFragment(PeruFragment.class, null);
                    break;
                case HISTORY_FRAGMENT:
                    setFragment(HistoryFragment.class, null);
                    break;
                case ARGENTINA_FRAGMENT:
                    setFragment(ArgentinaFragment.class, null);
                    break;
                case BRASIL_FRAGMENT:
                    setFragment(BrasilFragment.class, null);
                    break;
                case MEXICO_FRAGMENT:
                    setFragment(MexicoFragment.class, null);
                    break;
                default:
                    setFragment(GlobalFragment.class, null);
                    break;
            }
        }

        //noinspection deprecation
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.intersticial_ad_unit_id));

        //Shared Preferences to count the amount of successful requests before
        // show an Interstitial AD
        sharedPreferences = getSharedPreferences(getString(R.string.KEY_TIMES_REQUEST),
                Context.MODE_PRIVATE);
        // The listener uses mInterstitialAd, so it is registered only after the ad object exists.
        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // Loads an ad now only if the stored count is already at least 1.
        requestNewInterstitial();
    }

    /**
     * Shows the intro fragment without touching fragmentPage or the floating buttons, which stay
     * hidden until a page is chosen.
     */
    private void loadInitialFragment() {
        try {
            fragment = InitialFragment.class.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed reflective creation leaves fragment null and the frame unchanged.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.flcontent, fragment) //specify container
                    .commit();
        }
    }

    private void initialAnimation() {
        animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.initial_animation);
        initialImageAnimated.startAnimation(animation);
    }

    private void clearAnimation() {
        initialImageAnimated.clearAnimation();
        initialImageAnimated.setVisibility(View.GONE);
    }

    /**
     * Adds one to the persisted intro counter that onCreate compares against 3.
     */
    private void saveCountAnimationOff() {
        SharedPreferences sharedPref = getSharedPreferences("animation", Context.MODE_PRIVATE);
        int countAnimation = sharedPref.getInt("animation_count", 0);
        countAnimation++;
        sharedPref.edit().putInt("animation_count", countAnimation).apply();
    }

    /**
     * Reads the stored count, which is 0 when unset; the listener resets this same key to 0 after
     * reaching the show threshold.
     */
    private int numberOfSuccessfullConsults() {
        return sharedPreferences.getInt(getString(R.string.saved_one_successful_request), 0);
    }

    /**
     * Starts an ad load only when no ad is loaded or loading and at least one successful consult
     * is stored. After the reset to 0, no new ad is fetched until the count rises again.
     */
    private void requestNewInterstitial() {
        if (!mInterstitialAd.isLoaded()) {
            if (mInterstitialAd.isLoading()) {
                // There is already an ad loading, so do nothing.
                return;
            }

            if (numberOfSuccessfullConsults() < 1) {
                // No successful consult yet, so no ad is requested.
                return;
            }
            @SuppressWarnings("deprecation") AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes, such as returning from the scanner or another app, try again to preload
        // an ad.
        if (!onCreateActivity) {
            requestNewInterstitial();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        onCreateActivity = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate; a destroyed activity must not go on reacting to new counts.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }


    /**
     * Binds the floating buttons and hides both the action menu and the history delete button
     * until setFragment picks the one that fits the page.
     */
    private void startFab() {
        fabMenu = ((FloatingActionMenu) findViewById(R.id.fab_menu));
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setVisibility(View.GONE);

        fabHistory = ((FloatingActionButton) findViewById(R.id.fab_button_history));
        fabHistory.setVisibility(View.GONE);

        fab1 = ((FloatingActionButton) findViewById(R.id.fab1));
        fab2 = ((FloatingActionButton) findViewById(R.id.fab2));
        fab3 = ((FloatingActionButton) findViewById(R.id.fab3));
        fab4 = ((FloatingActionButton) findViewById(R.id.fab4));

        fab1.setOnClickListener(this);
        fab2.setOnClickListener(this);
        fab3.setOnClickListener(this);
        fab4.setOnClickListener(this);

        // The history button asks for confirmation before it erases saved lookups.
        fabHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                fabMenu.close(true);
                showWarningMessage();
            }
        });
    }

    /**
     * Routes each menu button to the current fragment by casting fragment according to
     * fragmentPage. fab1 consults the entered IMEI, fab2 clears it, fab3 consults this device's
     * own IMEI and fab4 opens the scanner activity. The history page has no case here and the menu
     * is hidden there.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab1:
                vibrate();
                fabMenu.close(true);
                // The cast holds only while fragment is the class named by fragmentPage, which
                // setFragment keeps in step.
                switch (fragmentPage) {
                    case GLOBAL_FRAGMENT:
                        globalFragment = (GlobalFragment) fragment;
                        globalFragment.consultImei();
                        break;
                    case ECUADOR_FRAGMENT:
                        ecuadorFragment = (EcuadorFragment) fragment;
                        ecuadorFragment.consultImei();
                        break;
                    case COLOMBIA_FRAGMENT:
                        colombiaFragment = (ColombiaFragment) fragment;
                        colombiaFragment.consultImei();
                        break;
                    case PERU_FRAGMENT:
                        peruFragment = (PeruFragment) fragment;
                        peruFragment.consultImei();
                        break;

                    case ARGENTINA_FRAGMENT:
                        argentinaFragment = (ArgentinaFragment) fragment;
                        argentinaFragment.consultImei();
                        break;
                    case BRASIL_FRAGMENT:
                        brasilFragment = (BrasilFragment) fragment;
                        brasilFragment.consultImei();
                        break;

                    case MEXICO_FRAGMENT:
                        mexicoFragment = (MexicoFragment) fragment;
                        mexicoFragment.consultImei();
                        break;
                }

                break;

            case R.id.fab2:
                vibrate();
                fabMenu.close(true);
                switch (fragmentPage) {
                    case GLOBAL_FRAGMENT:
                        globalFragment = (GlobalFragment) fragment;
                        globalFragment.eraseImei();
                        break;
                    case ECUADOR_FRAGMENT:
                        ecuadorFragment = (EcuadorFragment) fragment;
                        ecuadorFragment.eraseImei();
                        break;
                    case COLOMBIA_FRAGMENT:
                        colombiaFragment = (ColombiaFragment) fragment;
                        colombiaFragment.eraseImei();
                        break;
                    case PERU_FRAGMENT:
                        peruFragment = (PeruFragment) fragment;
                        peruFragment.eraseImei();
                        break;

                    case ARGENTINA_FRAGMENT:
                        argentinaFragment = (ArgentinaFragment) fragment;
                        argentinaFragment.eraseImei();
                        break;
                    case BRASIL_FRAGMENT:
                        brasilFragment = (BrasilFragment) fragment;
                        brasilFragment.eraseImei();
                        break;
                    case MEXICO_FRAGMENT:
                        mexicoFragment = (MexicoFragment) fragment;
                        mexicoFragment.eraseImei();
                        break;
                }

                break;

            case R.id.fab3:
                vibrate();
                fabMenu.close(true);
                switch (fragmentPage) {
                    case GLOBAL_FRAGMENT:
                        globalFragment = (GlobalFragment) fragment;
                        // myImei is evaluated at click time, so the permission it needs must be
                        // granted by then.
                        globalFragment.consultMyImei(myImei());
                        break;
                    case ECUADOR_FRAGMENT:
                        ecuadorFragment = (EcuadorFragment) fragment;
                        ecuadorFragment.consultMyImei(myImei());
                        break;
                    case COLOMBIA_FRAGMENT:
                        colombiaFragment = (ColombiaFragment) fragment;
                        colombiaFragment.consultMyImei(myImei());
                        break;
                    case PERU_FRAGMENT:
                        peruFragment = (PeruFragment) fragment;
                        peruFragment.consultMyImei(myImei());
                        break;

                    case ARGENTINA_FRAGMENT:
                        argentinaFragment = (ArgentinaFragment) fragment;
                        argentinaFragment.consultMyImei(myImei());
                        break;
                    case BRASIL_FRAGMENT:
                        brasilFragment = (BrasilFragment) fragment;
                        brasilFragment.consultMyImei(myImei());
                        break;

                    case MEXICO_FRAGMENT:
                        mexicoFragment = (MexicoFragment) fragment;
                        mexicoFragment.consultMyImei(myImei());
                        break;
                }

                break;

            case R.id.fab4:
                vibrate();
                fabMenu.close(true);
                Intent intentImei = new Intent(this, SimpleScannerActivity.class);
                startActivity(intentImei);
                break;
        }
    }


    /**
     * Gives a 100 ms buzz for each floating button press; the vibrate permission is required.
     */
    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }

    /**
     * Formats the current time as hour, minutes and AM/PM marker in the default locale, for
     * example 3:07 PM.
     */
    public static String actualHour() {
        SimpleDateFormat ft = new SimpleDateFormat("h:mm a");
        return ft.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Formats the current date as month-day-year; the pattern ends in a space, so the string
     * carries a trailing blank.
     */
    public static String actualDate() {
        SimpleDateFormat ft = new SimpleDateFormat("MM-dd-yyyy ");
        return ft.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Builds a two-button confirmation. Accepting deletes every row behind the history content
     * URI, because a null selection matches all rows.
     */
    private void showWarningMessage() {
        // A local dialog, not the static result dialog, so showing it does not replace the one the
        // count listener shows.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.delete_history));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getContentResolver().delete(ImeiContract.ImeiEntry.CONTENT_URI, null, null);
                        dialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Reads the device identifier from the telephony service, which needs the phone-state
     * permission.
     */
    private String myImei() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getDeviceId();
    }

    /**
     * Back first closes an open drawer and leaves the activity only when the drawer is already
     * shut.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The toolbar history item opens the history page; other items fall through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;

        if (id == R.id.history) {
            setFragment(HistoryFragment.class, null);
            setTitle(getString(R.string.history));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_global:
                setFragment(GlobalFragment.class, item);
                break;
            case R.id.nav_argentina:
                setFragment(ArgentinaFragment.class, item);
                break;
            case R.id.nav_brasil:
                setFragment(BrasilFragment.class, item);
                break;
            case R.id.nav_ecuador:
                setFragment(EcuadorFragment.class, item);
                break;
            case R.id.nav_mexico:
                setFragment(MexicoFragment.class, item);
                break;
            case R.id.nav_peru:
                setFragment(PeruFragment.class, item);
                break;
            case R.id.nav_share:
                shareApp();
                break;
            case R.id.nav_rate:
                rateApp();
                break;
            case R.id.nav_help:
                showHelpMessage();
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * False only on the intro path. While it is false, each country page choice also clears the
     * intro animation and raises its counter.
     */
    boolean blocker;


    /**
     * Matches the class by name to set the title, fragmentPage and button visibility and to save
     * the page code, then creates the fragment by reflection and puts it in the content frame.
     * Country pages show the action menu; history shows only the delete button. A class with no
     * branch, such as the intro fragment, leaves fragmentPage and the buttons as they were.
     */
    private void setFragment(Class fragmentClass, MenuItem item) {
        // Cleared first, so a failed newInstance leaves null instead of the previous page and the
        // transaction below is skipped.
        fragment = null;

        if (fragmentClass.getName().equals(GlobalFragment.class.getName())) {
            setTitle(getString(R.string.imei_global));
            fragmentPage = GLOBAL_FRAGMENT;
            fabMenu.setVisibility(View.VISIBLE);
            fabHistory.setVisibility(View.GONE);
            saveLastFragment(fragmentPage);
            if (!blocker) {
                clearAnimation();
                saveCountAnimationOff();
            }
        } else if (fragmentClass.getName().equals(ArgentinaFragment.class.getName())) {
            setTitle(getString(R.string.imei_argentina));
            fragmentPage = ARGENTINA_FRAGMENT;
            fabMenu.setVisibility(View.VISIBLE);
            fabHistory.setVisibility(View.GONE);
            saveLastFragment(fragmentPage);
            if (!blocker) {
                clearAnimation();
                saveCountAnimationOff();
            }
        } else if (fragmentClass.getName().equals(BrasilFragment.class.getName())) {
            setTitle(getString(R.string.imei_brasil));
            fragmentPage = BRASIL_FRAGMENT;
            fabMenu.setVisibility(View.VISIBLE);
            fabHistory.setVisibility(View.GONE);
            saveLastFragment(fragmentPage);
            if (!blocker) {
                clearAnimation();
                saveCountAnimationOff();
            }
        } else if (fragmentClass.getName().equals(ColombiaFragment.class.getName())) {
            setTitle(getString(R.string.imei_colombia));
            fragmentPage = COLOMBIA_FRAGMENT;
            fabMenu.setVisibility(View.VISIBLE);
            fabHistory.setVisibility(View.GONE);
            saveLastFragment(fragmentPage);
            if (!blocker) {
                clearAnimation();
                saveCountAnimationOff();
            }
        } else if (fragmentClass.getName().equals(EcuadorFragment.class.getName())) {
            setTitle(getString(R.string.imei_ecuador));
            fragmentPage = ECUADOR_FRAGMENT;
            fabMenu.setVisibility(View.VISIBLE);
            fabHistory.setVisibility(View.GONE);
            saveLastFragment(fragmentPage);
            if (!blocker) {
                clearAnimation();
                saveCountAnimationOff();
            }
        } else if (fragmentClass.getName().equals(MexicoFragment.class.getName())) {
            setTitle(getString(R.string.imei_mexico));
            fragmentPage = MEXICO_FRAGMENT;
            fabMenu.setVisibility(View.VISIBLE);
            fabHistory.setVisibility(View.GONE);
            saveLastFragment(fragmentPage);
            if (!blocker) {
                clearAnimation();
                saveCountAnimationOff();
            }
        } else if (fragmentClass.getName().equals(PeruFragment.class.getName())) {
            setTitle(getString(R.string.imei_peru));
            fragmentPage = PERU_FRAGMENT;
            fabMenu.setVisibility(View.VISIBLE);
            fabHistory.setVisibility(View.GONE);
            saveLastFragment(fragmentPage);
            if (!blocker) {
                clearAnimation();
                saveCountAnimationOff();
            }
        } else if (fragmentClass.getName().equals(HistoryFragment.class.getName())) {
            // History does not count as leaving the intro, so it neither clears the animation nor
            // raises its counter.
            setTitle(getString(R.string.history));
            fragmentPage = HISTORY_FRAGMENT;
            fabMenu.setVisibility(View.GONE);
            fabHistory.setVisibility(View.VISIBLE);
            saveLastFragment(fragmentPage);
        }

        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.flcontent, fragment) //specify container
                    .commit();
        }

        // Drawer calls pass their item so it is marked checked; restores from onCreate and the
        // toolbar pass null.
        if (item != null)
            item.setChecked(true);
    }

    /**
     * Persists the page code that onCreate reads back on the next start.
     */
    private void saveLastFragment(int lastFragment) {
        getSharedPreferences("lastDrawerOpened", MODE_PRIVATE).edit().putInt("fragment", lastFragment).apply();
    }


    /**
     * Sends the app's store link as plain text through a chooser.
     */
    private void shareApp() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.tallefen.verificarimei");
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app)));
    }

    /**
     * Plain dialog with no buttons that closes by back or by a touch outside it.
     */
    private void showHelpMessage() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.help));
        alertDialog.setMessage(getString(R.string.help_message));
        alertDialog.show();
    }


    /**
     * Prepares the shared result dialog without showing it; the count listener shows it when the
     * stored count changes. It cannot be cancelled by back or an outside touch, so accept is the
     * only way out, and that button opens the rate prompt when showRateMessage is set.
     */
    public static void showSuccessfulMessage(Context context, String title, String message) {
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (showRateMessage)
                            showRateDialog();
                    }
                });
        alertDialog.setCancelable(false);
    }

    //to Rate Dialog
    public static void showRateDialog() {
        // Offers three choices, and each one clears showRateMessage. Rate opens the store page and
        // writes -1 to the rate preference; don't remind writes -1 without opening it. Later
        // leaves the preference as it is, so the prompt can be armed again on a later count of 2.
        AlertDialog alertDialog = new AlertDialog.Builder(mainActivityContext).create();
        alertDialog.setTitle(mainActivityContext.getString(R.string.rate_app));
        alertDialog.setMessage(mainActivityContext.getString(R.string.message_rate_app));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mainActivityContext.getString(R.string.rate),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MainActivity.rateApp();
                        showRateMessage = false;
                        SharedPreferences sharedPref = mainActivityContext.getSharedPreferences("rateShowed", Context.MODE_PRIVATE);
                        // A stored -1 makes the listener skip both rate branches from now on.
                        sharedPref.edit().putInt("value", -1).apply();
                        Toast.makeText(mainActivityContext, mainActivityContext.getString(R.string.thanks_for_your_support), Toast.LENGTH_SHORT).show();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, mainActivityContext.getString(R.string.dont_remind_again),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showRateMessage = false;
                        SharedPreferences sharedPref = mainActivityContext.getSharedPreferences("rateShowed", Context.MODE_PRIVATE);
                        sharedPref.edit().putInt("value", -1).apply();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mainActivityContext.getString(R.string.maybe_later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showRateMessage = false;
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Static so the rate dialog's static listener can call it; it uses mainActivityContext to open
     * the store page in a viewer.
     */
    private static void rateApp() {
        mainActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tallefen.verificarimei")));
    }

    /**
     * Consults a given IMEI, such as one read by the scanner, on the current page, using the same
     * fragmentPage cast as onClick. On the history page nothing happens.
     */
    public void sendCameraConsult(String imei) {
        switch (fragmentPage) {
            case GLOBAL_FRAGMENT:
                globalFragment = (GlobalFragment) fragment;
                globalFragment.consultMyImei(imei);
                break;
            case ECUADOR_FRAGMENT:
                ecuadorFragment = (EcuadorFragment) fragment;
                ecuadorFragment.consultMyImei(imei);
                break;
            case COLOMBIA_FRAGMENT:
                colombiaFragment = (ColombiaFragment) fragment;
                colombiaFragment.consultMyImei(imei);
                break;
            case PERU_FRAGMENT:
                peruFragment = (PeruFragment) fragment;
                peruFragment.consultMyImei(imei);
                break;
            case ARGENTINA_FRAGMENT:
                argentinaFragment = (ArgentinaFragment) fragment;
                argentinaFragment.consultMyImei(imei);
                break;
            case BRASIL_FRAGMENT:
                brasilFragment = (BrasilFragment) fragment;
                brasilFragment.consultMyImei(imei);
                break;
            case MEXICO_FRAGMENT:
                mexicoFragment = (MexicoFragment) fragment;
                mexicoFragment.consultMyImei(imei);
                break;
        }
    }
}
