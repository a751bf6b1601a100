/*
 * Shows one configured page in a WebView inside a toolbar activity and sends links the WebView
 * should not load itself to other apps through intents. onCreate sets up the WebView, its two
 * clients and a download handler, then picks the start page: a packaged asset page named by an
 * intent extra, else saved state, else a URL from a string resource. PageWebViewClient decides for
 * each link whether to load it in place, hand it off, or reload it, and keeps the last handled URL
 * so a following about:blank can be resolved. The geolocation prompt and
 * onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin: the prompt stores them
 * and the permission result answers and clears them. pageLoading and refreshItem tie page loads to
 * the refresh menu item, which is expanded while a page loads and collapsed when it finishes.
 */
package com.evnelia.moba.ml.yuassana;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage606755 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	int accentColor = -1;
	private int pendingRequestCode = -1;
	/**
	 * When true, non-local links leave the app through UriConverter.toExternalUri, and sms links
	 * skip their own branch and go to that external path; no shown code sets it to true.
	 */
	private boolean useExternalBrowser = false;
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting and the prompt answer; while false, every page
	 * request for location is refused.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set only while a runtime permission request or rationale dialog is open;
	 * onRequestPermissionsResult answers it and resets both fields to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both permissions are requested together, and the result loop grants location only if every
	 * entry in this array is granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks the color as not yet read, so AppInfo.getAccentColor runs at most once per instance.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		setToolbarTitle(R.string.Custompage606755_activity_title);

		// The CookieSyncManager instance must exist before the getInstance calls in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// The chrome client handles database quota growth and geolocation prompts.
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go in the app's own databases directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, https pages may load some http content, and cookies from other
        // sites are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, so pinch zoom works without the overlay controls.
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are not fetched by the WebView; an app that can view the URL with its MIME
		// type is asked first, and if none exists IntentHelper.openUrl opens the URL instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(Custompage606755.this.webView.getContext(), url);
				}
			}

		});

		String destinationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which is why the check below
			// tests both null and "".
			destinationPage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.NAVIGATION_PAGE");
		}

		if (destinationPage != null && !destinationPage.equals("")) {
			String destinationUrl = "file:///android_asset/Custompage606755" + destinationPage;
			webView.loadUrl(destinationUrl);
		} else {
			// A destination extra takes priority over saved state. Without one, restoreState
			// brings back the history saved in onSaveInstanceState, and only a fresh start loads
			// the default page.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Custompage606755_webview_content));
			}
		}

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdSlot.CONTENT);
	}

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout slot again once the delayed load is triggered.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdSlot.CONTENT);
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Holds the last URL loaded or handed off. The about:blank branch reads it to decide
         * whether to repeat a handoff or reload the page.
         */
        String lastUrl = "";

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null || url.equals("")) {
				lastUrl = url;
				// An empty link is consumed, so the WebView does not navigate.
				return true; // No url - do nothing
			} else {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
			}
		}

        /**
         * Returns true when the WebView must not load the URI itself. The branch order matters:
         * app links first, then special schemes turned into intents, then external-browser mode,
         * and last the in-place handling.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecker.isAppLink(uri)) {
                // If no app opens the link, a toast names it, and the link is still consumed.
                boolean opened = IntentHelper.openAppLink(Custompage606755.this, uri);
                if (!opened) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call. The link is consumed even if no dialer exists, because launchIntent shows
                // a toast.
                launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecker.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The URI scheme is passed to IntentHelper.createIntent so the sms and smsto forms
                // both build their intent there.
                openExternalIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Location geo Params:
                // geo:latitutde,longitude
                // geo:latitude,longitude?z=zoom
                // geo:0,0?q=my+street+address
                // geo:0,0?q=business+near+city

                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Sample market.android.com URIs
                // market://details?id=<appname>
                // market://search?q=pname:<appname>
                // market://search?q=pub:<publisher name>

                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalBrowser) {
                Uri convertedUri = null;
                String convertedUrl = null;
                try {
                    // Local URIs still load inside the WebView even in external-browser mode.
                    if (UriChecker.isLocal(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    convertedUri = UriConverter.toExternalUri(uri);
                    convertedUrl = convertedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUrl;
                    return true;
                } catch (Exception e) {
                    if (UriChecker.isLocal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecker.formatDisplayString(UriChecker.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecker.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = convertedUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else {
                // This asset directory URL is always left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // An about:blank that follows a handled link either repeats that handoff or
                // reloads lastUrl, so the WebView does not stay on a blank page.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean overrideBlank = false;

                    if(lastUri != null) {
                        String lastScheme = lastUri.getScheme();

                        // Load URI schemes can't be handled by WebView
                        overrideBlank |= ("andromo".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme)
                        );
                    }

                    if(overrideBlank) {
                        handleUrl(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // Ordinary links are recorded and loaded in place.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * lastUrl is updated before the launch is tried, so the about:blank logic sees the link
         * even when no app handles it. A message id of 0 suppresses the failure toast.
         */
        private boolean launchIntent(String action, Uri uri, int defaultMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (defaultMessageId != 0) {
                    Toast.makeText(getApplicationContext(), defaultMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

		/**
		 * Builds the intent through IntentHelper.createIntent with the scheme as its second
		 * argument. Returns false after showing a toast if starting it fails.
		 */
		private boolean openExternalIntent(Uri uri, String action) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, action);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageLoading records the state so onCreateOptionsMenu can expand the refresh item if
            // the menu is built after loading has begun.
            pageLoading = true;
            invalidateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
			// Writes the session's cookies to persistent storage after each page finishes.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size. For example, an estimated 5 MB database gets a 10
			// MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// The final false tells the WebView not to remember the refusal, so the origin is
				// asked again next time.
				callback.invoke(origin, false, false);
			} else {
				// Access is granted at once only when both fine and coarse location are already
				// held.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage606755.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage606755.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Already allowed
					callback.invoke(origin, true, false);
				} else {
					// Need to request permission

					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When neither permission needs a rationale, the system request is made
					// directly. Otherwise a dialog explains the request first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage606755.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Custompage606755.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Not asked before, no reason to show anything
						ActivityCompat.requestPermissions(Custompage606755.this, locationPermissions, 1);
					} else {
						// Show rationale for allowing location access
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the same permission request with code 1; Cancel
								// refuses the page's request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage606755.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Closing the dialog with Back or a tap outside refuses the request, just
                        // like Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

						new android.support.v7.app.AlertDialog.Builder(Custompage606755.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage606755_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @see com.evnelia.moba.ml.yuassana.AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        // Parent navigation depends on the helper's check against the "material" theme name.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The item is kept for the page-load callbacks. If a load is already in progress when the
		// menu is built, it is expanded at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			invalidateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// The null check covers a menu click arriving before onCreate has assigned the
					// WebView.
					webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, with a prompt still pending, is handled here; everything else goes
        // to the base class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allow = true;
        // Every result must be granted. For example, {GRANTED, DENIED} gives allow = false, and an
        // empty array, which means the request was interrupted, also refuses.
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        } else {
            allow = false; // CANCELLED
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
        // The fields are cleared after answering, so a later result with code 1 falls through to
        // super instead of reusing the callback.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back/forward history into the bundle that onCreate passes to
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history and only reaches the activity's default
		// handling when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView work and cookie syncing while the activity is not in the foreground;
        // onResume restarts both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method, an
     * access failure or an exception thrown inside the method is ignored, so the lifecycle call
     * still completes.
     */
    private void invokeWebViewMethod(String method) {
		if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);

                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Do nothing - should not happen
            } catch (IllegalAccessException e) {
                // Do nothing - should not happen
            } catch (InvocationTargetException e) {
                // Do nothing - error calling method
            }
		}
	}

    protected final void invalidateRefreshItem() {
        if (refreshItem != null) {
            // The expanded action view of the refresh item acts as the loading indicator until
            // onPageFinished collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

}
