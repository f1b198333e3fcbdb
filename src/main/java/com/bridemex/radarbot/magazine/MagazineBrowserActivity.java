/*
 * Shows one magazine issue in a WebView and lets the user share its summary, a link and the cover
 * image. onCreate reads the required id and optional title, summary, image URL and language from
 * the Intent extras, then builds the page URL and a shorter share URL. When no title arrives, the
 * share button stays hidden until the repository's observed Magazine fills in those fields. The
 * first share tap downloads the cover through the repository's ImageLoader and caches it in
 * shareImage before calling share. The static open methods and Companion build the launching
 * Intents, either with the id alone or with every detail.
 */
package com.bridemex.radarbot.magazine;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.appsflyer.AppsFlyerLib;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import java.io.File;
import java.util.Objects;

public final class MagazineBrowserActivity extends BaseActivity {

    //region MEMBER
    private String magazineId;
    private String magazineTitle;
    private String magazineSummary;
    private String magazineImageUrl;
    private String magazineUrl;
    private String languageCode;
    private String shareUrl;
    /**
     * Cover bitmap cached after the first successful load, so later share taps skip the download.
     */
    private Bitmap shareImage;

    private ImageButton shareButton;

    //endregion

    //region BASEACTIVITY
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands the launching activity to AppsFlyer's push-notification reporting before anything
        // else is set up.
        AppsFlyerLib.getInstance().sendPushNotificationData(this);
        setContentView(R.layout.activity_magazine_browser);
        // Throws NullPointerException with this message when the id extra is missing; both open
        // variants always put it.
        magazineId = Objects.requireNonNull(
                getIntent().getStringExtra("com.bridemex.radarbot.MAGAZINE_ID"),
                "magazineId can't be null");
        magazineTitle = getIntent().getStringExtra("com.bridemex.radarbot.MAGAZINE_TITLE");
        magazineSummary = getIntent().getStringExtra("com.bridemex.radarbot.MAGAZINE_SUMMARY");
        magazineImageUrl = getIntent().getStringExtra("com.bridemex.radarbot.MAGAZINE_IMAGE_URL");
        languageCode = getIntent().getStringExtra("com.bridemex.radarbot.LANGUAGE_CODE");
        // Without a language extra, the app's language_code string resource is used.
        if (languageCode == null) {
            languageCode = getString(R.string.language_code);
        }
        // Example: id 42 with language en gives the endpoint followed by
        // /magazine/magazine.php?rb_magazine_id=42&lang=en&app=1.
        magazineUrl = RemoteConfig.EndpointConfig.getWsRadarbotCloudfrontEndpoint()
                + "/magazine/magazine.php?rb_magazine_id=" + magazineId
                + "&" + "lang=" + languageCode + "&app=1"
                ;
        // The shared link keeps only the magazine id, dropping the lang and app parameters that
        // the in-app page URL adds.
        shareUrl = RemoteConfig.EndpointConfig.getWsRadarbotCloudfrontEndpoint()
                + "/magazine/magazine.php?rb_magazine_id=" + magazineId
                ;

        // share
        shareButton = findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (shareImage != null) {
                    share();
                }
                else {
                    // A failed load shows the service error dialog instead of sharing.
                    MagazineRepository.Companion.getModel().getImageLoader().get(magazineImageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            serviceError();
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // An immediate response without bitmap only means the image is still loading
                            if (isImmediate && response.getBitmap() == null) {
                                return;
                            }
                            // An immediate response that already has a bitmap, such as a cached
                            // image, is shared at once; otherwise sharing happens when the later
                            // callback brings the bitmap.
                            shareImage = response.getBitmap();
                            share();
                        }
                    });
                }
            }
        });
        // A missing title means the activity was opened with the id only, so the share button is
        // hidden until the title, summary and image URL are loaded.
        if (magazineTitle == null) {
            shareButton.setVisibility(View.INVISIBLE);
            MagazineRepository.Companion.getModel().getMagazine(this, magazineId).observe(this, new Observer<Magazine>() {
                @Override
                public final void onChanged(Magazine it) {
                    // A null Magazine leaves the fields unchanged and the share button hidden.
                    if (it != null) {
                        magazineTitle = it.getTitle();
                        magazineSummary = it.getSummary();
                        magazineImageUrl = it.getImageUrl();
                        shareButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // webview
        final WebView myWebView = findViewById(R.id.webView);
        // Links followed inside the page are passed to an ACTION_VIEW Intent, so another app opens
        // them rather than this WebView.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                return true;
            }
        });
        myWebView.loadUrl(magazineUrl);
    }
    //endregion

    //region PRIVATE
    private void share() {
        // The share text is the summary and the share URL, each followed by a newline.
        String text = magazineSummary + '\n' +
                shareUrl + '\n';
        // The cover is written as a JPEG named magazine_image.jpg, and that file is attached to
        // the shared title and text.
        File image = AppUtils.saveBitmap(this, shareImage, "magazine_image.jpg", Bitmap.CompressFormat.JPEG);
        AppUtils.shareContent(this, magazineTitle, text, image);
    }

    private void serviceError() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.service_error);
        // The OK button has no listener, so tapping it only dismisses the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }
    //endregion

    public static final void open(Context context, String id) {
        // These static forwarders let Java callers write MagazineBrowserActivity.open without
        // going through the Companion instance.
        Companion.open(context, id);
    }

    public static final void open(Context context, Magazine magazine) {
        Companion.open(context, magazine);
    }

    //region COMPANION

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only the id is sent, so the activity must fetch the title, summary and image URL itself
         * before sharing is possible.
         */
        public final void open(Context context, String id) {
            Intent intent = new Intent(context, MagazineBrowserActivity.class);
            intent.putExtra("com.bridemex.radarbot.MAGAZINE_ID", id);
            context.startActivity(intent);
        }

        /**
         * Sending every detail lets the activity show the share button straight away and skip the
         * repository lookup.
         */
        public final void open(Context context, Magazine magazine) {
            Intent intent = new Intent(context, MagazineBrowserActivity.class);
            intent.putExtra("com.bridemex.radarbot.MAGAZINE_ID", magazine.getMagazineId());
            intent.putExtra("com.bridemex.radarbot.MAGAZINE_TITLE", magazine.getTitle());
            intent.putExtra("com.bridemex.radarbot.MAGAZINE_SUMMARY", magazine.getSummary());
            intent.putExtra("com.bridemex.radarbot.MAGAZINE_IMAGE_URL", magazine.getImageUrl());
            context.startActivity(intent);
        }
    }

    /**
     * The private constructor makes this the only Companion instance, and the static open methods
     * use it.
     */
    public static final MagazineBrowserActivity.Companion Companion = new Companion();
    //endregion
}
