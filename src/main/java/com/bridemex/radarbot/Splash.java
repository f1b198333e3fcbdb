/*
 * Runs the launch activity's startup sequence: a license check, a first-screen hook, a store query
 * for the pro purchase, ad consent, location permission, country choice, a radar database check or
 * download, and an optional interstitial before MainActivity opens. Each stage moves on by calling
 * or running the next one, mostly through Runnable fields and library callbacks, so the order is
 * set by these chains and not by onCreate. A deep link can take the place of MainActivity both in
 * onCreate and at launch time. Shared state includes the static purchasing flag, kept across
 * recreation through the saved instance state, and the static AppUtils.interstitial.
 */
package com.bridemex.radarbot;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.storage.StorageException;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.renroren.itstore.ItStore;
import com.renroren.legal.consent.ConsentManager;
import com.renroren.legal.consent.ConsentOptions;
import com.renroren.legal.eula.EulaPrefs;
import com.renroren.util.LicenseManager;
import com.renroren.util.Logger;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.deeplink.DeepLinkHandler;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.CountryPickerDialog;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import lib.core.ui.Toaster;
import lib.core.net.ApiError;
import lib.core.util.GeoLookup;
import lib.core.net.DeviceInfo;
import location.LocationManagerProvider;

public class Splash extends BaseActivity {

        /**
         * Pause in milliseconds between the end of the consent and purchase steps and the
         * permission step; 1000 ms is one second.
         */
        protected int splashDelay = 1000;
        /**
         * Milliseconds, here 12 seconds, that showInterstitialThenMain waits for the interstitial
         * to load before it opens the main screen without it.
         */
        protected int adTimeout = 12000;
        /**
         * Created in onCreate and consulted there and again in launchMain, where a link it handles
         * takes the place of starting MainActivity.
         */
        private DeepLinkHandler deepLinkManager;
        Handler delayHandler;
        Handler timeoutHandler;
        /**
         * Set by the ad timeout so that a late onAdLoaded no longer opens the main screen a second
         * time.
         */
        boolean interstitialTimedOut;
        /**
         * Extras of the launch intent, forwarded to MainActivity under its own key when not null.
         */
        Bundle fcmData;
        /**
         * Static, so it is shared by every Splash instance; it is true only while the pro upgrade
         * purchase started by proUpgradeTask is pending, and showFirstScreen returns early while
         * it is set.
         */
        static boolean purchasing;
        /**
         * The offline dialog of checkConnectionAndLoad, kept so that onDestroy can dismiss it.
         */
        private CustomDialog currentDialog;
        /**
         * Created in onCreate on the main thread, so work posted to it runs on that thread.
         */
        private Handler mainHandler;

        /**
         * Step handed to the first-screen hook: it refreshes the pro flag from the store, then
         * goes on with afterConsentTask.
         */
        private Runnable proCheckTask = new Runnable() {
            @Override
            public void run() {
                checkProPurchase(afterConsentTask);
            }
        };
        /**
         * Routes by ad eligibility once the pro flag is known: users who will see ads go through
         * consent, and the rest go straight to the delayed start.
         */
        private Runnable afterConsentTask = new Runnable() {
            @Override
            public void run() {
                if (AppUtils.shouldShowAds())
                    requestConsent();
                else
                    startMainTask.run();
            }
        };

        /**
         * Runs after the consent form closes; only a user who picked the ad-free option is sent to
         * the pro purchase, and everyone else goes to the delayed start.
         */
        private Runnable proUpgradeTask = new Runnable() {

            @Override
            public void run() {
                if (ConsentManager.getInstance(Splash.this).isPrefersAdFree()) {
                    AppUtils.setPreference("consent_gopro", false);
                    // Raised before the store flow opens so that showFirstScreen ignores calls
                    // while the purchase is pending.
                    purchasing = true;
                    AppUtils.buyProduct(Splash.this, getString(R.string.sku_pro_upgrade), "consent_splash",
                            new ItStore.OnResultListener() {
                                @Override
                                public void onResult(ItStore store, int result) {
                                    // Cleared on any result; shouldShowAds is asked again after
                                    // the purchase, and users who still see ads go back through
                                    // afterConsentTask.
                                    purchasing = false;
                                    if (AppUtils.shouldShowAds())
                                        afterConsentTask.run();
                                    else
                                        startMainTask.run();
                                }
                            });

                } else {
                    startMainTask.run();
                }
            }
        };

        /**
         * Single target that every branch ending the consent stage runs, so all of them reach the
         * same delayed start.
         */
        private Runnable startMainTask = new Runnable() {

            @Override
            public void run() {
                scheduleDelayedStart();
            }
        };

        /**
         * Fires splashDelay ms after scheduleDelayedStart and opens the permission stage.
         */
        private Runnable delayedStartTask = new Runnable() {
            @Override
            public void run() {
                if(BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose("APP", "mUpdateTimeTask entrada");
                startPermissionFlow();
            }
        };

        /**
         * The consent form is shown only while the status is UNKNOWN, and closing it continues
         * through runProUpgradeCheck. With a known status the stored choice is applied and the
         * flow goes straight to the delayed start, skipping the pro upgrade offer.
         */
        private void requestConsent() {
            if(ConsentManager.getInstance(this).getConsentStatus() == ConsentStatus.UNKNOWN) {
                ConsentManager manager = ConsentManager.getInstance(this);
                ConsentOptions options = AppUtils.createConsentOptions(this);
                options.setOnDismiss(() -> runProUpgradeCheck());
                manager.requestConsent(options);
            } else {
                AppUtils.applyConsent();
                startMainTask.run();
            }
        }




        /**
         * Builds a LicenseManager from the salt and the device id, ties it to this activity's
         * lifecycle, and routes the allow and dontAllow callbacks to onLicenseResult. The status
         * is stored with the callback code doubled, so allow(3) stores 6.
         */
        private void checkLicense() {
            final LicenseManager licenseManager = new LicenseManager(
                    this, AppUtils.licenseSalt, "", DeviceInfo.getDeviceId(this));
            licenseManager.bindLifecycle(getLifecycle());
            licenseManager.checkLicense(new LicenseCheckerCallback() {
                @Override
                public void allow(int i) {
                    if(BuildFlags.DEBUG_BUILD)
                        Logger.logVerbose("LICENSE", "allow: "+LicenseManager.describeRetry(i));
                    AppUtils.saveLicenseStatus(AppUtils.licenseStatusKeys, true, i*2);
                    onLicenseResult(licenseManager, true);
                }

                // Only logged: onLicenseResult is not called here, so the startup chain does not
                // move on from this callback.
                @Override
                public void applicationError(int i) {
                    if(BuildFlags.DEBUG_BUILD)
                        Logger.logVerbose("LICENSE", "applicationError: "+ LicenseManager.describeResult(i));
                }

                @Override
                public void dontAllow(int displayError) {
                    if(BuildFlags.DEBUG_BUILD)
                        Logger.logVerbose("LICENSE", "dontAllow: "+LicenseManager.describeRetry(displayError));
                    // The code is doubled before use, and only a doubled code equal to 1122 is
                    // stored and reported as a refusal; any other dontAllow code lets startup
                    // continue.
                    displayError *= 2;
                    AppUtils.saveLicenseStatus(AppUtils.licenseStatusKeys, displayError != 1122, displayError);
                    onLicenseResult(licenseManager, displayError !=  1122);
                }
            });
        }

        /**
         * Entry point of the startup chain, called from onCreate once the splash layout is set.
         */
        private void startLicenseCheck() {
            checkLicense();
        }

        /**
         * Asks for coarse and fine location together and acts on the combined result code. 0 goes
         * on to the country step; -1 shows a warning whose button asks again; -2 shows a warning
         * whose button opens the app's system settings page and closes the splash.
         */
        private void requestLocationPermissions() {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            requestPermissions(permissions.toArray(new String[0]), new PermissionCallback() {
                @Override
                public void onResult(int permissionResult) {
                    CustomDialog.Builder builder = null;
                    switch (permissionResult) {

                        case 0: // concedido
                            AnalyticsEvents.logAnalyticsEvent(Splash.this, "permissions_granted");
                            ensureCountry();
                            break;

                        case -1: // denegado
                            builder = new CustomDialog.Builder(Splash.this);
                            builder.setMessage(R.string.permission_denied_warning);
                            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The new request is posted 10 ms later on a fresh Handler
                                    // instead of being made inside the click callback.
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            requestLocationPermissions();

                                        }
                                    }, 10);
                                }
                            });
                            break;

                        case -2: // siempre-denegado
                            builder = new CustomDialog.Builder(Splash.this);
                            builder.setMessage(R.string.permission_always_denied_warning);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getPackageName(), null));
                                            startActivity(i);
                                            // The splash finishes right after the settings page is
                                            // opened, so this startup chain ends here.
                                            finish();
                                        }
                                    });
                                }
                            });
                            break;

                    }
                    // Only the two refusal cases build a dialog; both share the title and image
                    // and cannot be cancelled, so the button is the only way on.
                    if(builder != null) {
                        builder.setTitle(getString(R.string.permision_warning_gps));
                        builder.setImage(R.drawable.i_permitir_gps);
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                }
            });
        }

        /**
         * Before Android 6.0 (API 23) permissions are granted at install time, so the runtime
         * request is skipped.
         */
        private void startPermissionFlow() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                ensureCountry();
            else
                requestLocationPermissions();
        }


        /**
         * Connects to the store and sets the pro flag from whether a purchase exists for the pro
         * SKU; task runs after every result, whatever its code.
         */
        private void checkProPurchase(final Runnable task) {
            ItStore.connect(new ItStore.OnResultListener() {
            @Override
            public void onResult(ItStore store, int result) {
                AppUtils.setProPurchased(store.getPurchase(getString(R.string.sku_pro_upgrade)) != null);
                task.run();
            }
            });
        }


    /**
     * Passes a conversion deep link from the attribution data to deepLinkManager at most once
     * while the AF_PREFS data is kept. The af_dp_consumed flag is set only after a non-null link
     * has been handed on, so later conversion data is ignored.
     */
    private void registerConversionListener() {
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                SharedPreferences prefs = getSharedPreferences("AF_PREFS", MODE_PRIVATE);

                if (!prefs.getBoolean("af_dp_consumed", false)) {
                    String uri = (String) conversionData.get("");
                    if (uri != null) {
                        if (BuildFlags.DEBUG_BUILD)
                            Logger.logVerbose("DEEPLINK", "Conversion link: " + uri);
                        deepLinkManager.setUri(uri, conversionData);
                        prefs.edit()
                                .putBoolean("af_dp_consumed", true)
                                .apply();
                    }
                }
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {
            }

            @Override
            public void onConversionDataFail(String error) {
            }
        };
        AppsFlyerLib.getInstance().registerConversionListener(this, conversionDataListener);
    }


    /**
     * Called when the consent form is dismissed: applies the chosen consent, then offers the pro
     * upgrade.
     */
    private void runProUpgradeCheck() {
        AppUtils.applyConsent();
        proUpgradeTask.run();
    }



        /**
         * Action of the refusal dialog's button: releases the license manager and closes the
         * splash.
         */
        private void finishAfterDownload(final LicenseManager licenseManager, DialogInterface dialog, int which) {
            licenseManager.destroy(getApplicationContext());
            finish();
        }

        /**
         * On acceptance the first-screen step is posted to mainHandler, so it runs on the main
         * thread whatever thread the license callback uses. On refusal a non-cancelable dialog is
         * shown whose only button ends the activity.
         */
        private void onLicenseResult(final LicenseManager licenseManager, boolean accept) {
            if (accept) {
                mainHandler.post(() -> showFirstScreen());
            }
            else {
                AnalyticsEvents.logAnalyticsEvent(this, "");
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setImage(R.drawable.i_version_pirata);
                builder.setTitle(R.string.hack_version_title);
                builder.setMessage(R.string.hack_version_text);
                builder.setPositiveButton(R.string.hack_googleplay_download, (dialog, which) -> finishAfterDownload(licenseManager, dialog, which));
                builder.setCancelable(false);
                builder.show();
            }
        }

        /**
         * Ir a la scrrn principal
         */
        private void goToMain() {
            launchMain(true);
        }

        /**
         * A deep link that deepLinkManager handles takes the place of MainActivity. Either way the
         * splash finishes, so it is removed from the back stack.
         */
        private void launchMain(boolean wait) {
            if (!deepLinkManager.handle()) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                if (fcmData != null)
                    intent.putExtra("com.bridemex.radares_es_lite.FCM_DATA", fcmData);

                startActivity(intent);
            }
            finish();
        }

        /**
         * A new Handler is created on each call, and onDestroy removes delayedStartTask only from
         * the latest one.
         */
        private void scheduleDelayedStart() {
            delayHandler = new Handler(Looper.getMainLooper());
            delayHandler.postDelayed(delayedStartTask, splashDelay);
        }

        /**
         * With forceUpdate set and no connection, shows a non-cancelable dialog whose retry button
         * calls this method again with true, so it loops until the device is online. Otherwise the
         * data is downloaded; a message with what 2 carrying Firebase Storage's retry-limit code
         * repeats the attempt only when forced, and any other message goes on to the interstitial
         * step.
         */
        private void checkConnectionAndLoad(boolean forceUpdate) {
            // si no hay conexión mostrar mensaje al usuario para reintentar
            if(forceUpdate && !AppUtils.isOnline()) {
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setTitle(R.string.sin_conexion);
                builder.setMessage(R.string.err_internet);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkConnectionAndLoad(true);
                    }
                });

                currentDialog = builder.create();
                try {
                    currentDialog.show();
                }
                catch (Exception ignored) {
                }
            }
            else {
                // Cleared so that onDestroy does not try to dismiss a dialog from an earlier
                // attempt.
                currentDialog = null;
                // descargar elementos
                AppUtils.downloadData(getActivity(), new AppUtils.DownloadListener() {
                    @Override
                    public void onMessage(Message msg) {
                        if(msg.what == 2 && msg.arg1 == StorageException.ERROR_RETRY_LIMIT_EXCEEDED && forceUpdate) {
                            checkConnectionAndLoad(true);
                        } else {
                            showInterstitialThenMain();
                        }
                    }


                });
            }
        }

    /**
     * Does nothing while a purchase is pending. Otherwise it records EULA version 1 and lets
     * AppUtils.showScreen present the first_screen step, handing it proCheckTask as the next step.
     */
    private void showFirstScreen() {
        if(purchasing) return;

        EulaPrefs.getInstance(this).updateVersion(1);

        AppUtils.showScreen(this, "first_screen", proCheckTask);
    }

        /**
         * Chooses between the stored radar database and a download for the chosen country. A
         * missing file forces a download. A file whose stored version differs from
         * RadarDatabase.currentDate() is downloaded, without forcing, only when auto update is on
         * and gift_free_updates is enabled. In every other case the existing file is used and the
         * flow goes to the interstitial step. An exception is printed, and then none of the later
         * steps runs.
         */
        public void updateDatabase(int attemps) {
            findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

            //Comprobar y descarga la base de datos
            //=====================================
            try{
                RadarDatabase.setCountry(AppSettings.getMapCountry());

                //Folder
                File fileFolder = new File(AppUtils.dataDir);
                if(!fileFolder.exists()){		//Creamos carpeta
                    //noinspection ResultOfMethodCallIgnored
                    fileFolder.mkdirs();
                }

                //File
                File file = new File(fileFolder, RadarDatabase.getCurrentDbFileName());
                boolean dbMissing = !file.exists();

                //Verificar si cambio de fecha
                boolean dateChanged;
                String currentDate = RadarDatabase.currentDate();
                if (!dbMissing) {
                    String oldDate = RadarDatabase.getStoredVersion();

                    Logger.logVerbose("++ DATES DB:",currentDate+" ::: "+oldDate);
                    dateChanged = !currentDate.equals(oldDate);
                }
                else
                {
                    // For a missing file the current date is stored as the version before the
                    // download, so the next launch compares against it; dateChanged has no effect
                    // here because dbMissing already leads to the download.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString(RadarDatabase.DB_VERSION_PREF_KEY_NAME, currentDate);
                    editor.apply();
                    dateChanged = false;
                }

                if (!dbMissing && !dateChanged) {
                    //Se carga Intertitial directamente y se entra a MainActivity
                    //===========================================================
                    showInterstitialThenMain();
                }
                else if (dbMissing || (AppSettings.isUpdateAuto() && AppFeatures.isFeatureEnabled(currentActivity, "gift_free_updates"))) {
                    //Intentar descargar
                    //==================
                    checkConnectionAndLoad(dbMissing);
                }
                else {
                    // Reached when the date changed but auto update or the feature is off, so the
                    // outdated database is kept.
                    showInterstitialThenMain();
                }
            }
            catch (Exception e) {e.printStackTrace();}
        }

    /**
     * A stored map country with no index in the country list (-1) starts detection from location;
     * a known one goes straight to the database step.
     */
    void ensureCountry() {
        boolean validCountry = AppUtils.getCountryIndex(AppSettings.getMapCountry()) != -1;
        if(!validCountry) {
            detectCountryFromLocation();
        }
        else
            updateDatabase(0);
    }

    /**
     * Tries three sources in turn: AppUtils.findCountry on the last known location, then the web
     * service for the same coordinates, then the manual picker. With no last known location it
     * opens the picker straight away. The loading indicator is hidden first, and updateDatabase
     * shows it again.
     */
    void detectCountryFromLocation() {
            findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
            final Location location = LocationManagerProvider.queryLastLocation(this);
            if(location != null) {
                AppUtils.findCountry(RadarApp.getAppContext(), location.getLatitude(), location.getLongitude(), new GeoLookup.Callback() {
                    @Override
                    public void onCountryFound(String country) {
                        if(BuildFlags.DEBUG_BUILD)
                            Logger.logVerbose("GPSTracker", "Google onCountryFound: "+country);
                        int index = AppUtils.getCountryIndex(country);
                        // A country is accepted only if it is non-null and has an index in the
                        // country list; otherwise the web service is tried.
                        if(country != null && index != -1) {
                            countrySelectedListener.onCountrySelected(index, true);
                        }
                        else {
                            WebServiceClient.getCountry(location.getLatitude(), location.getLongitude(), new WebServiceClient.ResponseCallback() {
                                @Override
                                public void onCompletion(JSONObject json, ApiError error) {
                                    // On an error, or on a reply with no country_code, country
                                    // stays null and the picker is shown.
                                    String country = null;
                                    if(error == null)
                                        country = json.optString("country_code", null);
                                    if(BuildFlags.DEBUG_BUILD)
                                        Logger.logVerbose("COUNTRY NOM.", "Country found: "+country);

                                    int index = AppUtils.getCountryIndex(country);
                                    if(country != null && index != -1) {
                                        countrySelectedListener.onCountrySelected(index, true);
                                    }
                                    else {
                                        AppUtils.showCountryPicker(countrySelectedListener);
                                    }
                                }
                            });
                        }
                    }
                });
            }
            else {
                AppUtils.showCountryPicker(countrySelectedListener);
            }

    }

    /**
     * Shared by both automatic lookups and the picker: stores the value of the chosen country list
     * entry, then runs the database check again for that country.
     */
    CountryPickerDialog.CountrySelectionListener countrySelectedListener = new CountryPickerDialog.CountrySelectionListener() {
        @Override
        public void onCountrySelected(int country, boolean dialogCanceled) {
            AppSettings.setMapCountry(AppUtils.getCountries()[country].value);
            updateDatabase(4);
        }
    };

    /**
         * Muestra el interstitial (si corresponde) y pasa a MainActivity; si el anuncio no llega a tiempo
         * o falla, se pasa directamente a MainActivity.
         */
        public void showInterstitialThenMain() {
            RadarDatabase.getInstance(); // creamos BD

            // 1 shows the interstitial and 0 skips it; only the first launch can change it, using
            // the remote setting.
            int showAd = 1;

            //first use application
            SharedPreferences pf = getActivity().getSharedPreferences("FIRSTUSEAPP",MODE_PRIVATE);
            SharedPreferences.Editor edit = pf.edit();
            // The first-use flag defaults to true and is written false right away, so only the
            // first call ever takes this branch.
            if(pf.getBoolean("isFirstUseApp",true)){
                if(BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose("+++ USE APP","PRIMER USO");

                edit.putBoolean("isFirstUseApp",false);
                edit.apply();
                showAd = RemoteConfig.AdsConfig.isShowInterstitialFirstUse()?1:0;
            }
            else{
                if(BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose("+++ USE APP","SIGUIENTES USOS");
            }

            // Si es Pro o no se muestra anuncio ir a la MainActivity
            if (!AppUtils.shouldShowAds() || showAd==0) {
                goToMain();
            }
            else { // Mostrar interstitial antes de ir a MainActivity
                // The timeout is armed before the ad is requested. If it fires with no loaded ad,
                // it marks the timeout, detaches the listener so that a late load or failure is
                // ignored, and opens the main screen; if the ad has loaded by then, it does
                // nothing.
                interstitialTimedOut = false;
                timeoutHandler = new Handler(Looper.getMainLooper());
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(BuildFlags.DEBUG_BUILD)
                            Logger.logVerbose("AD TIME OUT", "Cancel interstitial Show");

                        if(AppUtils.interstitial == null || !AppUtils.interstitial.isLoaded()) {
                            interstitialTimedOut = true;
                            if (AppUtils.interstitial != null)
                                AppUtils.interstitial.setAdListener(null);
                            goToMain();
                        }
                    }

                }, adTimeout);
                // A fresh interstitial is stored in the static AppUtils.interstitial, where both
                // the timeout and onDestroy look for it.
                AppUtils.interstitial = new InterstitialAd(this);
                AppUtils.interstitial.setAdUnitId(AppUtils.getAdUnitId(""));
                if(BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose("*???* int_splash=",AppUtils.getAdUnitId(""));
                AppUtils.interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {

                    public void onAdLoaded() {
                        // Ignored after a timeout, because the main screen has already been
                        // opened. Otherwise the timeout is cancelled and launchMain runs with the
                        // loaded ad left in AppUtils.interstitial.
                        if(!interstitialTimedOut) {
                            findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
                            timeoutHandler.removeCallbacksAndMessages(null);
                            launchMain(false);
                        }
                    }

                    public void onAdFailedToLoad(int errorCode) {
                        // A failure cancels the timeout before moving on, so goToMain runs only
                        // once.
                        timeoutHandler.removeCallbacksAndMessages(null);
                        goToMain();
                    }
                });
                AppUtils.interstitial.loadAd(AppUtils.createAdRequestBuilder().build());
            }
        }

        /**
         * The splash is skipped only when deepLinkManager handles the launch intent. Because ||
         * short-circuits, handle() is not called when the app has already started and is in the
         * background, and the splash is shown then. Without a splash the activity finishes at
         * once.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            registerConversionListener();
            deepLinkManager = DeepLinkHandler.create(this);

            boolean showSplash = (RadarApp.isStarted() && !RadarApp.getInstance().isForeground()) || !deepLinkManager.handle();
            if (showSplash) {
                setContentView(R.layout.splash);

                if (AppUtils.shouldShowAds()) {
                    // The ad SDK is initialised only for users who see ads; the callback just logs
                    // each adapter's state.
                    MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                            Map<String, com.google.android.gms.ads.initialization.AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                            for(String adapterClass: statusMap.keySet()) {
                                com.google.android.gms.ads.initialization.AdapterStatus status = statusMap.get(adapterClass);
                                Logger.logVerbose("MyApp", String.format(
                                        "Adapter name: %s, Description: %s, Latency: %d",
                                        adapterClass, status.getDescription(), status.getLatency())
                                    );
                            }
                        }

                    });
                }

                fcmData = getIntent().getExtras();
                Toaster.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // Restored so that a purchase still pending across recreation keeps
                // showFirstScreen blocked.
                purchasing = savedInstanceState != null ? savedInstanceState.getBoolean("purchasing") : false;
                mainHandler = new Handler();
                // Starts the chain; every later step is reached through callbacks.
                startLicenseCheck();

            } else {
                finish();
            }
        }


    @Override
    protected void onDestroy() {
        if(currentDialog != null) {
            try {
                currentDialog.dismiss();
            }
            catch (Exception e) {
            }
        }
        // Stops the permission stage from starting after the splash is gone.
        if(delayHandler != null)
            delayHandler.removeCallbacks(delayedStartTask);
        // A pending ad timeout or ad load must not open the main screen once the splash is gone.
        if(timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);
        // A loaded ad keeps its listener; only one that is still loading loses it.
        if(AppUtils.interstitial != null && !AppUtils.interstitial.isLoaded())
            AppUtils.interstitial.setAdListener(null);
        super.onDestroy();
    }

    @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // Passes the new intent to deepLinkManager, which launchMain consults before it opens
            // MainActivity.
            deepLinkManager.setIntent(intent);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // The static tracker instance can be null; its overlay is removed only when one
            // exists.
            GPSTracker tracker = GPSTracker.instance;
            if (tracker != null) {
                tracker.unregisterOverlay();
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Read back in onCreate to restore the static flag.
            outState.putBoolean("purchasing", purchasing);
        }
    }
