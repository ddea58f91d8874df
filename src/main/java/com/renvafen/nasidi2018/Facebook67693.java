/*
 * Shows one web page inside an in-app WebView and routes every navigation by URI scheme, either
 * into the view or out to another app. It also replaces a failed main page with a blank page and a
 * retry dialog. onCreate configures the view and installs two inner clients: a chrome client for
 * storage quota and location prompts, and a view client for page lifecycle and link routing. Both
 * clients read and write the activity's fields, such as currentUrl, loading, resumed and the
 * pending location callback. The location flow spans calls: the prompt stores a callback and
 * origin, and onRequestPermissionsResult later answers and clears them.
 */
package com.renvafen.nasidi2018;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook67693  extends AndromoActivity {

	WebView webView;
	/**
	 * -1 marks the id as not yet fetched; onCreate asks AppConfig only while it still holds -1.
	 */
	int trackingId = -1;
	MenuItem refreshItem;
	private boolean resumed;
	/**
	 * Last non-blank URL whose load started. Refresh, main-page error detection and the retry
	 * button all read it, so a blank error page never overwrites it.
	 */
	private String currentUrl;
	private int pendingCode = -1;

	/**
	 * Stays false in this class, so sms and smsto links go through openExternalApp and the generic
	 * external-scheme branch of handleUrl is never taken.
	 */
	private boolean externalSchemeHandling = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Permissions for geolocation web api.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Matched in onRequestPermissionsResult to pick out the answer to a location request.
	 */
	private static final int PERMISSIONS_REQUEST_CODE_GEOLOCATION = 1;
	/**
	 * Geolocation saved callback to invoke.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Geolocation saved origin.
	 */
	private String pendingGeoOrigin = null;

	private final class ContentChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's own estimate, ignoring the current quota; for example, an
			// estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// geolocationEnabled is never set to true in this class, so every origin is denied at
			// once without asking the user. The third invoke argument, false, keeps WebView from
			// remembering any answer.
			if (geolocationEnabled) {
				// If either location permission is missing, the request is deferred; only when
				// both are already granted is the origin allowed straight away.
				if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(Facebook67693.this, Manifest.permission.ACCESS_FINE_LOCATION)
						||
						PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(Facebook67693.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// Stored so the dialog handlers or onRequestPermissionsResult can answer the
					// page later; a newer prompt overwrites an older unanswered one.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When the platform asks for a rationale, a dialog explains the request first.
					// Its positive button starts the system request, while its negative button or
					// cancelling it denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook67693.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Facebook67693.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										//Handle Ok
										ActivityCompat.requestPermissions(Facebook67693.this,
												locationPermissions,
												PERMISSIONS_REQUEST_CODE_GEOLOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										//Handle Cancel
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}

							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};


						new AlertDialog.Builder(Facebook67693.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						// No rationale is needed, so the system request starts directly; the
						// answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Facebook67693.this,
								locationPermissions,
								PERMISSIONS_REQUEST_CODE_GEOLOCATION);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}

		}
	}

	private final class ContentWebViewClient extends WebViewClient {

		/**
		 * Last URL that the routing code handled or handed off. An about:blank request replays or
		 * reloads it, and it starts empty.
		 */
		String lastLoadedUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(final WebView view, String url) {
			// refreshItem stays null until the options menu has been built, hence the check.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Writes the cookies gathered during the page to persistent storage.
			CookieSyncManager.getInstance().sync();
			// about:blank here is the page that handleLoadError puts over a failed load. Clearing
			// history means the back key in onKeyDown cannot step back into the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The blank error page is skipped so currentUrl keeps the real page to retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Only a failure of the main page matters, which is when failingUrl equals currentUrl;
		 * failing images or scripts are ignored. The dialog appears only while the activity is
		 * resumed and not finishing. Retry reloads currentUrl, which still holds the failed
		 * address.
		 */
		private void handleLoadError(final WebView view, final String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Facebook67693.this);
					alertDialog.setTitle("No Internet connection");
					alertDialog.setMessage("Please check your connection and try again.");

					alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});

					alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					alertDialog.create().show();
				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer request-based callback; it goes through the same routing as the string
			// variant.
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is swallowed: returning true stops the WebView from loading it.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastLoadedUrl = url;
				return true;
			}
		}

		/**
		 * Returns true when the link was consumed, so the WebView does not load it, and false when
		 * the WebView should load it itself. The checks run in order: internal links, tel, sms,
		 * known app schemes, the generic external branch, about:blank, the asset root, and finally
		 * everything else.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {

			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Internal links open in this app; a toast reports any that could not be opened.
			if (UriUtils.isInternalLink(uri)) {
				if (!UrlIntents.openInternalLink(Facebook67693.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;

			} else {
				if ("tel".equals(scheme)) {
					// The tel URI is converted by UriUtils first; ACTION_DIAL only fills in the
					// dialer and does not place the call.
					launchIntent(Intent.ACTION_DIAL, IntentFactory.prepare(UriUtils.toPhoneUri(uri), 5432), R.string.dialer_not_available);
					return true;
				} else {
					if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
						openExternalApp(IntentFactory.prepare(uri, 5432), scheme);
						return true;
					}
					if ("mailto".equals(scheme)) {
						launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
						return true;
					} else if ("geo".equals(scheme)) {
						launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
						return true;
					} else if ("market".equals(scheme)) {
						launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
						return true;
					} else if ("vnd.youtube".equals(scheme)) {
						launchIntent(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
						return true;
					} else if (externalSchemeHandling) {
						String uriStr = null;
						Uri externalUri = null;

						try {
							// web links stay in the WebView, everything else is handed to another app
							if (UriUtils.isWebUri(uri)) {
								lastLoadedUrl = uriString;
								return false;
							}

							externalUri = IntentFactory.toExternalUri(uri);
							uriStr = externalUri.toString();
							try {
								UrlIntents.openUrl(view.getContext(), uriStr);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastLoadedUrl = uriStr;

						} catch (final Exception e) {
							if (UriUtils.isWebUri(uri)) {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
								lastLoadedUrl = uriString;

							} else if (externalUri != null) {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
								lastLoadedUrl = uriStr;

							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
								lastLoadedUrl = uriString;
							}
						}
						return true;

					} else if ("about:blank".equalsIgnoreCase(uriString)) {
						Uri lastUri = Uri.parse(lastLoadedUrl);
						if (lastUri != null) {
							String lastScheme = lastUri.getScheme();
							boolean schemeCanOpen = "andromo".equals(lastScheme) ||
									"tel".equals(lastScheme) ||
									"mailto".equals(lastScheme) ||
									"geo".equals(lastScheme) ||
									"market".equals(lastScheme) ||
									"vnd.youtube".equals(lastScheme) ||
									"sms".equals(lastScheme) ||
									"smsto".equals(lastScheme);

							if (schemeCanOpen) {
								handleUrl(view, lastUri);
								return true;
							}
						}
						view.loadUrl(lastLoadedUrl);
						return true;

					} else if ("file:///android_asset/webkit/".equals(uriString)) {
						return false;

					} else {
						// Ordinary links load in the view and are remembered for a later
						// about:blank request.
						lastLoadedUrl = uriString;
						return false;
					}
				}
			}
		}

		/**
		 * Records the URI before trying, so it is remembered even when no app can open it. The
		 * boolean result is ignored by handleUrl, which reports the link as consumed either way.
		 */
		private boolean openExternalApp(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
			try {
				startActivity(UrlIntents.createMessagingIntent(uri, scheme));
				return true;

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Any failure to start the activity shows errorMessage as a toast and returns false; a
		 * message id of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			lastLoadedUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
	}

	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook67693_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (trackingId == -1) {
			trackingId = AppConfig.getTrackingId(this);
		}

		setToolbarTitle(R.string.Facebook67693_activity_title);



		// prepare WebView
		CookieSyncManager.createInstance(Facebook67693.this);

		// The cookie sync manager created just above must exist before onPageFinished, onPause and
		// onResume call getInstance on it.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ContentChromeClient());
		// The view's own geolocation setting is switched on only together with the flag the chrome
		// client checks.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ContentWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		// From Lollipop on, secure pages may load some insecure content, and third-party cookies
		// are accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app by URL and MIME type. If no app takes that pair,
		// UrlIntents opens the bare URL.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					UrlIntents.openUrl(webView.getContext(), url);
				}
			}
		});

		String navPage = "";
		Intent intent = getIntent();

		if (intent != null) {
			navPage = intent.getStringExtra("com.renvafen.nasidi2018.NAVIGATION_PAGE");
		}

		if (navPage == null || navPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
				// Nothing else to do here - WebView is fully restored
			} else {
				// fresh start, load default content
				webView.loadUrl(getString(R.string.Facebook67693_webview_content));
			}

		} else {
			String uri = "file:///android_asset/Facebook67693" + navPage;
			webView.loadUrl(uri);
		}

		findViewById(R.id.contentAdLayout);
		int adType = AdSettings.AdConstants.adType;
		// The same ad load runs again in onDelayedAdLoad.
		AdLoader.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a page began loading before the menu existed, onPageStarted found no item to animate,
		// so the animation starts here instead.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Safe to call before the menu exists; it does nothing until refreshItem is set.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adType = AdSettings.AdConstants.adType;
		AdLoader.load();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the web history first and leaves the activity only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (this.webView != null) {
					// Loads currentUrl rather than calling reload, because after an error the view
					// shows about:blank and a plain reload would only reload that blank page.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		// Cleared so a load error while paused replaces the page but shows no dialog.
		resumed = false;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing or failing
	 * method is ignored silently, so pausing and resuming the view happen only where that method
	 * exists.
	 */
	private void invokeWebViewMethod(String methodName) {

		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);

			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CODE_GEOLOCATION: {

				// A result counts as granted only when it is non-empty and every entry is granted;
				// an empty array, as from an interrupted request, denies. The pending pair is then
				// cleared so a later result cannot reach a stale callback.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {

					boolean granted = false;
					if (grantResults.length > 0) {

						granted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					return;
				}
			}
			// no pending geolocation request: fall through to the default handling

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's history in the bundle that onCreate restores when no navigation
		// page was passed in.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
