/*
 * Hosts a single WebView screen that loads either a bundled asset page named by an intent extra or
 * a start URL from resources, restoring saved state when recreated. An inner WebViewClient routes
 * each navigation: special schemes such as tel, mailto, geo and market go to other apps through
 * intents, while ordinary URLs stay in the WebView unless external-links mode sends them out. An
 * inner WebChromeClient answers page geolocation prompts. It stores the pending origin and
 * callback in fields that onRequestPermissionsResult later completes and clears. Page start and
 * finish toggle pageLoading and the refresh item's action view, and onCreateOptionsMenu applies
 * that state if the menu is built during a load.
 */
package com.evnelia.moba.ml.yuassana;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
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
import java.util.List;

public class Custompage688731 extends AndromoActivity {
	
	/**
	 * Requested together under request code 1; onRequestPermissionsResult treats any denied entry
	 * as a refusal of both.
	 */
	private static String[] locationPermissions = {
	        Manifest.permission.ACCESS_FINE_LOCATION,
	        Manifest.permission.ACCESS_COARSE_LOCATION,
	};


	/**
	 * Shared by every instance of this activity; isParentReachable consults it.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	
	WebView webView;
	MenuItem refreshMenuItem;
	
	/**
	 * -1 means not yet fetched; onCreate asks AppInfo for the color only while the field still
	 * holds -1.
	 */
	int accentColor = -1;
	private int pendingState = -1;
	/**
	 * When true, non-local links leave the WebView for an external app, and sms and smsto links
	 * skip their own branch and take that external path instead.
	 */
	private boolean externalLinksOnly = false; 
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
	 * loading state if the menu is created after a load has begun.
	 */
	private boolean pageLoading = false;
	
	/**
	 * Gates both the WebView geolocation setting in onCreate and every page prompt; while false,
	 * each request is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Pending geolocation request kept across the asynchronous permission flow. It is set only
	 * when runtime permission is still missing and cleared once onRequestPermissionsResult answers
	 * it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	
	/**
	 * Calls a no-argument WebView method by name through reflection, so a missing method or a
	 * throwing call is swallowed instead of propagating; does nothing while webView is null.
	 */
	private void callWebViewMethod(String methodName) {
		if(webView != null)
		try {
			WebView.class.getMethod(methodName).invoke(webView);
		} catch(NoSuchMethodException e) {
			//  No such method.
		} catch(IllegalAccessException e) {
			//  Illegal Access.
		} catch(InvocationTargetException e) {}
		
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean isAssetUrl(String url) {
		Uri uri = Uri.parse(url);
		if(!"file".equals(uri.getScheme()))
			return false;
		List<String> segments = uri.getPathSegments();
		if(segments.isEmpty() || !"android_asset".equals(segments.get(0)))
			return false;
		for(String segment : segments) {
			if("..".equals(segment))
				return false;
		}
		return true;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();

		// Pauses WebView work while the screen is hidden; cookie syncing stops here and restarts
		// in onResume, so the two calls stay paired.
		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Expanding the refresh item's action view is how loading is shown; onPageFinished collapses
	 * it. The item is null until onCreateOptionsMenu runs.
	 */
	protected final void updateRefreshIcon() {
		if(refreshMenuItem != null)
    	MenuItemCompat.expandActionView(refreshMenuItem);
	}
	
	
	/************************************************************************
	 * Custom WebViewClient
	 ************************************************************************/
	private final class CustomWebViewClient extends WebViewClient{

		/**
		 * Last URL that was dispatched or allowed to load; the about:blank branch returns to it.
		 * It starts empty.
		 */
		String lastUrl = "";
		
		/**
		 * Fires an intent built from action and data and reports whether an activity was started.
		 * Any exception becomes a short toast with errorStringId, skipped when the id is 0.
		 * lastUrl is recorded before the attempt, so it changes even on failure.
		 */
		private boolean startIntentWithFallback(String action, Uri data, int errorStringId) {
			
			lastUrl = data.toString();

			try {
				Intent intent = new Intent(action, data);
    			startActivity(intent);
    			return true;
			} catch(Exception e) {
				if(errorStringId != 0)
	  				Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				
				return false;
			}
		}
		
		/**
		 * Same pattern as startIntentWithFallback, but IntentHelper builds the intent from the URI
		 * and its scheme, and a failure always shows the generic no-app toast.
		 */
		private boolean handleIntentUri(Uri uri, String scheme) {

			lastUrl = uri.toString();

			try {
    			Intent intent = IntentHelper.createIntent(uri, scheme);
    			startActivity(intent);
    			return true;
			} catch(Exception e) {
  				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
  				return false;
			}
		}
		
		
	    //  Hands special schemes to other apps; returns false when the WebView should load the URL itself.
	    private boolean handleUrlLoading(WebView view, Uri uri) {

	    	// Only set in external-links mode; the catch block checks convertedUri to tell whether
	    	// conversion had already succeeded when the failure happened.
	    	Uri convertedUri = null;
	    	String convertedUrl = null;

			final String scheme = uri.getScheme();
			final String uriStr = uri.toString();

			// App links are checked before any scheme. The link counts as handled even when
			// opening fails, so the WebView never loads it.
			if(UriChecker.isAppLink(uri)) {
				
				if(!IntentHelper.openAppLink(Custompage688731.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	    		
				lastUrl = uri.toString();
	  			return true;
			} else if("tel".equals(scheme)) {
				// The tel URI is turned into a dial URI for ACTION_DIAL, which opens the dialer
				// with the number rather than placing the call.
				startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecker.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if(!externalLinksOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				handleIntentUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				// Catches every remaining scheme when externalLinksOnly is set, ahead of the asset
				// and about:blank checks. Local URIs still load in the WebView, and all others are
				// converted and opened outside.
				return true;
			} else if(externalLinksOnly) {
				//  Regular URL loading...
	    		try {
	    			if(UriChecker.isLocal(uri)) {
	    				lastUrl = uriStr;
	    				return false;
	    			}
	    			
	    			convertedUri = UriConverter.toExternalUri(uri);
	    			convertedUrl = convertedUri.toString();
	    			
	    			
	        		// A missing handler app only produces a toast; the navigation is still
	        		// consumed and lastUrl becomes the converted URL.
	        		try {
	        			IntentHelper.openUrl(view.getContext(), convertedUrl);
	        		} catch(ActivityNotFoundException ex) {
	      				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	        		}
					
					lastUrl = convertedUrl;
	    			return true;
				} catch(Exception e) {
	  				if(UriChecker.isLocal(uri))
	  					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatDisplayString(UriChecker.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if(convertedUri != null) {
	  					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
	  					
						lastUrl = convertedUrl;
	  					return true;
					} else
	  					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					
					lastUrl = uriStr;
	  				return true;
	  			}
			} else if("file:///android_asset/webkit/".equals(uriStr)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(uriStr)) { 
				//  Incorrect page. Reload last good page.
				uri = Uri.parse(lastUrl);
				
				// about:blank is replaced by lastUrl. If that URL has one of the listed intent
				// schemes, it is dispatched again through this same method; otherwise the WebView
				// reloads it.
				boolean intentHandled = false;
				if(uri != null) {
					String lastScheme = uri.getScheme();
					if("andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme))
					intentHandled = true;
				}
				
				if(intentHandled) {
			    	handleUrlLoading(view, uri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			} else {
				//  Default URL loading...
				lastUrl = uriStr;
				// Recording the URL here gives a later about:blank a page to return to.
				return false;
			}
	    }
	    
		/**
		 * Entry point on API 24 and later; both overloads funnel into handleUrlLoading, so routing
		 * is the same on every version.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		return handleUrlLoading(view, request.getUrl());
	    }

		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

	    	//  Validate Input
	    	if(url == null || url.equals("")) {
				// A null or empty URL is consumed without loading and is still recorded as
				// lastUrl.
				lastUrl = url;
				return true;
	    	}

			return handleUrlLoading(view, Uri.parse(url));
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the icon update, so a menu created during this load also
			// picks up the loading state.
			pageLoading = true;
			updateRefreshIcon();
	    }

		@Override
	    public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			
			if(refreshMenuItem != null)
	    	MenuItemCompat.collapseActionView(refreshMenuItem);

			// Pushes cookies to storage after each completed page, in addition to the start and
			// stop syncing in onResume and onPause.
			CookieSyncManager.getInstance().sync();
	    }

	    @Override
	    public void onLoadResource(WebView view, String url) {
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    }
	    
        @Override 
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) { 
            return super.shouldInterceptRequest(view, url);
        }

	}

	
	
	private final class CustomWebChromeClient extends WebChromeClient {
		@Override
		 public void onExceededDatabaseQuota(String url,
                 					   String databaseIdentifier,
                 					   long quota,
                 					   long estimatedDatabaseSize,
                 					   long totalQuota,
                 					   WebStorage.QuotaUpdater quotaUpdater) {
        	// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
        	// quota.
        	quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The final false in each invoke means the WebView does not retain the decision, so
			// the page is asked again next time.
			if(!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			if(ContextCompat.checkSelfPermission(Custompage688731.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(Custompage688731.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				
				// Both runtime permissions are already held, so the page is allowed immediately
				// with no dialog.
				callback.invoke(origin, true, false);
				return;
			}

			// Saved before any request so the dialog listeners and onRequestPermissionsResult can
			// answer the same page later.
			geoCallback = callback;
			geoOrigin = origin;
			
            // When neither permission needs a rationale, the system request is made directly.
            // Otherwise an explanation dialog comes first, and its OK button issues the same
            // request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage688731.this, Manifest.permission.ACCESS_FINE_LOCATION)
            && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage688731.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                ActivityCompat.requestPermissions(Custompage688731.this, locationPermissions, 1);
                return;
            }

        	final String message = getString(R.string.location_permission_request);
        	final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					
					switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Both the Cancel button and cancelling the dialog deny, so the page gets
						// an answer either way.
						geoCallback.invoke(geoOrigin, false, false);
						break;
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Custompage688731.this, locationPermissions, 1);
						break;
					}
				}
			};
        	final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					geoCallback.invoke(geoOrigin, false, false);
				}
			};

        	new AlertDialog.Builder(Custompage688731.this)
	        	.setMessage(message)
	        	.setPositiveButton(android.R.string.ok, clickListener)
	        	.setNegativeButton(android.R.string.cancel, clickListener)
	        	.setOnCancelListener(cancelListener)
	        	.create()
	        	.show();			
		}
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback and origin is handled here; every other
		// result goes to the superclass.
		if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
			
			boolean grantedPermission = true;
			// An empty result array, as when the request is interrupted, counts as a denial.
			if(grantResults.length > 0) {
				//  if any one of the permissions wasn't granted, that is considered
				//  a refusal.
				for(int grantResult : grantResults) {
					if(grantResult != PackageManager.PERMISSION_GRANTED)
						grantedPermission = false;
				}
			} else
				grantedPermission = false;
			
			//  Supply retrieved data to web location interface.
			geoCallback.invoke(geoOrigin, grantedPermission, false);
			
			// Clearing both fields stops a later result from invoking an already answered
			// callback.
			geoCallback = null;
			geoOrigin = null;
			
			return;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/************************************************************************
	 * Methods
	 ************************************************************************/
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}
	
	
	protected boolean isDetailActivity() {
		return false;
	}
	
	
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage688731_activity_title);
	}
	

	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	

	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	
	/************************************************************************
	 * onCreate() - Called when screen is created
	 ************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

      	//  Get the accent color
      	if(accentColor == -1)
      		accentColor = AppInfo.getAccentColor(this);
      	
      	
      	setToolbarTitle(R.string.Custompage688731_activity_title);
      	
      	// The sync manager must exist before onResume's startSync and the per-page sync call
      	// getInstance.
      	CookieSyncManager.createInstance(this);

    	webView = (WebView) findViewById(R.id.webView1);

    	webView.setWebChromeClient(new CustomWebChromeClient());
    	
    	if(geolocationEnabled)
    	webView.getSettings().setGeolocationEnabled(true);

    	webView.setWebViewClient(new CustomWebViewClient());
    	
    	
    	//  Configure the webview.
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);

      	webView.getSettings().setDatabaseEnabled(true);
      	webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      	webView.getSettings().setDomStorageEnabled(true);
    	
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		// On Lollipop and later, mixed content follows compatibility mode and third-party
    		// cookies are accepted for this WebView.
    		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    	}
    	
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
    	
    	webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    	
    	// Pinch zoom stays available while the on-screen zoom buttons are hidden.
    	webView.getSettings().setDisplayZoomControls(false);

    	webView.getSettings().setSupportZoom(zoomEnabled);
    	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    	webView.getSettings().setUseWideViewPort(zoomEnabled);

    	
    	//  Hand downloads to an external app, or open the URL if none can handle the type.
    	webView.setDownloadListener(new DownloadListener() {
        // First tries an app that views the URL with its MIME type; if none exists, falls back to
        // opening the URL itself.
        public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
            try {
            	startActivity(i);
            } catch(ActivityNotFoundException e) {
            	IntentHelper.openUrl(webView.getContext(), url);
            }
        }
    });

	
    	String customWebPage = "";
    	
		Intent intent = getIntent();
		if(intent != null) {
			customWebPage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.NAVIGATION_PAGE");
		}
		
		if(customWebPage != null && !customWebPage.equals("")
				&& isAssetUrl("file:///android_asset/" + "Custompage688731" + customWebPage)) {
		  	webView.loadUrl("file:///android_asset/" + "Custompage688731" + customWebPage);
		} else {
			if(savedInstanceState != null) {
				//  We are restoring state: Called when user rotates device
				//  or changes orientation.
				webView.restoreState(savedInstanceState);
			} else {		
				//  Set start page to the selected webview.
				webView.loadUrl(getString(R.string.Custompage688731_webview_content));
			}
		}

		//  Display Ad
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, adContainer, AdSettings.AdSlot.CONTENT);
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		//  Display Ad
      	LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
      	AdHelper.loadAd(this, adContainer, AdSettings.AdSlot.CONTENT);
      }    
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through the WebView history and only leaves the activity when no
	    // history is left.
	    if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    } else {
	    	return super.onKeyDown(keyCode, event);
	    }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the page-load callbacks can expand or collapse the item; if a load is already
		// running, the loading state is applied now.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if(pageLoading)
			updateRefreshIcon();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int itemId = item.getItemId();

        switch(itemId) {
		case R.id.refresh:
			
			// Reloads only when the WebView exists, but the refresh is reported as handled either
			// way.
			if(webView != null)
			webView.reload();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
        }

    }

	@Override
	public void onSaveInstanceState(Bundle saveState) {
	    // Saves the WebView history into the bundle that onCreate hands to restoreState when no
	    // asset page was requested.
	    webView.saveState(saveState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
