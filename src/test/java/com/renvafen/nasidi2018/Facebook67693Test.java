/*
 * Checks the Facebook67693 web screen under Robolectric: its title and first page, how its
 * WebViewClient sends links to other apps or screens, the toasts shown when nothing opens a link,
 * refresh and back, the retry dialog for a failed page, and the answer to a location prompt. Each
 * test gets a fresh activity from start(), takes the WebViewClient that Robolectric recorded on
 * the web view, and reports PAGE as started, so the assertions on reloads expect PAGE.
 */
package com.renvafen.nasidi2018;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Facebook67693Test {

	private static final String PAGE = "file:///android_asset/Facebook67693/index.html";

	private ActivityController<Facebook67693> controller;
	private Facebook67693 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(Facebook67693.class).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
		// Marks PAGE as the page being shown; the andromo and failed-page tests expect the screen
		// to come back to this address.
		client.onPageStarted(webView, PAGE, null);
	}

	/**
	 * The shadow records the loaded addresses and the goBack calls that the assertions read.
	 */
	private ShadowWebView web() {
		return shadowOf(webView);
	}

	@Test
	public void opensWithTitleAndLoadsItsPage() {
		assertEquals("Facebook", activity.getSupportActionBar().getTitle().toString());
		assertEquals(activity.getString(R.string.Facebook67693_webview_content), web().getLastLoadedUrl());
		// The action bar must not show the up arrow.
		assertFalse((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}

	@Test
	public void routesLinksByScheme() {
		// False means the WebView loads an https link itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/news"));

		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555-0100"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The spaces and the dash are dropped: "tel:+1 555-0100" is dialled as "tel:+15550100".
		assertEquals("tel:+15550100", dial.getDataString());

		// Each of these schemes is handed on unchanged as ACTION_VIEW with the link as its data.
		for (String link : new String[]{"mailto:band@example.org", "geo:0,0?q=hall", "market://details?id=x", "vnd.youtube:abc"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, link));
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}
		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Facebook67693"));
		assertEquals(Facebook67693.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(PAGE, web().getLastLoadedUrl());
	}

	@Test
	public void toastsWhenNoAppOrScreenOpensALink() {
		// With checkActivities on, starting an intent that no activity resolves fails, so each
		// link reaches its failure toast; an unknown andromo screen puts the link into
		// failed_to_open_url.
		shadowOf(activity.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(webView, "mailto:band@example.org");
		assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "geo:0,0");
		assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "sms:5550100");
		assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen");
		assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsAndBackWalksHistoryThenLeaves() {
		client.onPageStarted(webView, "https://example.org/news", null);
		// Refresh reloads the last started address, not the last loaded one: after about:blank it
		// still goes back to the news page.
		webView.loadUrl("about:blank");
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		assertEquals("https://example.org/news", web().getLastLoadedUrl());

		// With history, back calls goBack once and is consumed; without it, the down and up pair
		// falls through to the activity, which finishes.
		web().setCanGoBack(true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, web().getGoBackInvocations());
		web().setCanGoBack(false);
		activity.dispatchKeyEvent(back);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedMainPageGivesBlankPageAndRetryDialog() {
		// An error for another address, such as an image on the page, is ignored: nothing is
		// loaded and no dialog appears.
		client.onReceivedError(webView, -2, "failed", "https://example.org/logo.png");
		assertEquals(PAGE, web().getLastLoadedUrl());
		assertNull(ShadowDialog.getLatestDialog());

		// An error for the shown page replaces it with about:blank and shows the dialog; its
		// positive button reloads PAGE once the main looper runs the posted work.
		client.onReceivedError(webView, -2, "failed", PAGE);
		assertEquals("about:blank", web().getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(PAGE, web().getLastLoadedUrl());
	}

	@Test
	public void locationRequestIsDenied() {
		// Both answers start true, so the assertions show that the prompt was answered with allow
		// false and retain false.
		final boolean[] answer = {true, true};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = allow;
				answer[1] = retain;
			}
		});
		assertFalse(answer[0]);
		assertFalse(answer[1]);
	}
}
