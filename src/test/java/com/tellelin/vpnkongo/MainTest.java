/*
 * Robolectric tests that drive the Main activity through a recording WebView shadow and check the
 * page it loads, how its WebViewClient treats errors and links, the scripts it sends back, and the
 * VPNKApp bridge calls for login, consent, connect, disconnect and timeouts. Every test starts
 * from an activity launched by the @Before method, and helpers reach into the activity's fields w,
 * cm and sp and into the shadows of WebView, ConnectivityManager and VpnManager. Evaluated scripts
 * are kept in call order, so tests compare exact sequences. VPN networks are simulated by calling
 * the registered NetworkCallback, and time passes by idling the main looper.
 */
package com.tellelin.vpnkongo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.net.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/**
 * Registering Page here makes the activity's WebView use the recording shadow instead of the stock
 * Robolectric one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.Page.class)
public class MainTest {
  // Test-only WebView engine: keeps every script sent and the page's progress
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    /**
     * Returned by getProgress; it stays 0 until finish() sets it to 100.
     */
    int progress;
    /**
     * Scripts in the order evaluateJavascript received them; the callback is never invoked, so the
     * activity gets no script results.
     */
    final List<String> js = new ArrayList<>();
    @Implementation protected int getProgress() { return progress; }
    @Implementation protected void evaluateJavascript(String s, ValueCallback<String> c) { js.add(s); }
  }

  /**
   * Tests build rejected codes from CODE by dropping its first character or adding a trailing
   * hyphen.
   */
  static final String CODE = "Ab3dEf6hIj9kLm2nOp5qRs8t", SRV = "de.app.example";
  ActivityController<Main> c;
  Main m;
  Page page;
  Main.Bridge app;

  /**
   * setup() takes the activity through its start-up lifecycle. The fields are reassigned here, so
   * a test that destroys c must call this again before using m, page or app.
   */
  void launch(Intent i) {
    c = Robolectric.buildActivity(Main.class, i).setup();
    m = c.get();
    page = Shadow.extract(m.w);
    app = (Main.Bridge) page.getJavascriptInterface("VPNKApp");
  }
  /**
   * Launches with the app's own launcher intent, so no deep-link code is present unless a test
   * relaunches.
   */
  @Before public void launch() {
    Context x = RuntimeEnvironment.getApplication();
    launch(x.getPackageManager().getLaunchIntentForPackage(x.getPackageName()));
  }
  static Intent link(String u) { return new Intent(Intent.ACTION_VIEW, Uri.parse(u)); }
  /**
   * The window check makes the script a no-op when the page has not defined the function.
   */
  static String vpnState(boolean on) { return "window.vpnState&&vpnState(" + on + ")"; }
  static String err(String e) { return "window.vpnErr&&vpnErr(\"" + e + "\")"; }
  /**
   * Advances the main looper clock by 25 seconds and runs every delayed task that falls due, such
   * as a pending connect timeout.
   */
  static void idle25s() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25)); }
  String last() { return page.js.get(page.js.size() - 1); }
  WebViewClient client() { return page.getWebViewClient(); }
  /**
   * Sets progress to 100 first so the page reads as fully loaded when onPageFinished fires.
   */
  void finish() { page.progress = 100; client().onPageFinished(m.w, Main.URL); }
  /**
   * Takes the first registered callback and ignores any others; tests pass a null Network.
   */
  ConnectivityManager.NetworkCallback net() { return shadowOf(m.cm).getNetworkCallbacks().iterator().next(); }
  int state() { return m.getSystemService(VpnManager.class).getProvisionedVpnProfileState().getState(); }
  /**
   * Only the URL and the main-frame flag matter to these tests; method and headers are null.
   */
  static WebResourceRequest req(String url, boolean main) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return null; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  @Test public void launchLoadsTheServicePageWithTheBridge() {
    assertSame(m.w, ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0));
    assertTrue(m.w.getSettings().getJavaScriptEnabled() && m.w.getSettings().getDomStorageEnabled());
    assertEquals("https://app.example/?app=1", page.getLastLoadedUrl());
    assertEquals(0xFF0A1630, m.getWindow().getStatusBarColor());
    assertEquals(0xFF0D1D3F, m.getWindow().getNavigationBarColor());
    System.out.println("Main loaded " + page.getLastLoadedUrl() + " with bridge VPNKApp");
  }

  @Test public void loadErrorOfTheMainFrameShowsTheOfflinePage() {
    // A failed subresource loads nothing; only a main-frame failure swaps in the offline HTML.
    client().onReceivedError(m.w, req("https://app.example/app.js", false), null);
    assertNull(page.getLastLoadDataWithBaseURL());
    client().onReceivedError(m.w, req(Main.URL, true), null);
    assertTrue(page.getLastLoadDataWithBaseURL().data.contains("No internet</h2><p>Check your connection, then reopen VPN-Kongo."));
  }

  @Test public void linksToOtherHostsOpenInTheBrowser() {
    // Returning false lets the WebView load a same-host URL itself, while another host returns
    // true and fires a VIEW intent instead.
    assertFalse(client().shouldOverrideUrlLoading(m.w, req("https://app.example/plans", true)));
    assertTrue(client().shouldOverrideUrlLoading(m.w, req("https://help.example/faq", true)));
    Intent i = shadowOf(m).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " https://help.example/faq", i.getAction() + " " + i.getData());
    assertEquals(Main.URL, page.getLastLoadedUrl());
  }

  @Test public void pageFinishedSendsTheVpnStateAndTheStartLinksCodeOnce() {
    // Relaunches with a deep link so the code arrives in the start intent, not through
    // onNewIntent.
    c.destroy();
    launch(link("vpnkongo://login?code=" + CODE));
    finish();
    net().onAvailable(null);
    finish();
    // The first finish sends the state and then the code, onAvailable sends true, and the second
    // finish sends only the state, so the code is delivered once.
    assertEquals(List.of(vpnState(false), "window.vkCode&&vkCode('" + CODE + "')", vpnState(true), vpnState(true)), page.js);
  }

  @Test public void codeOfALaterLinkIsSentAtOnceAndBadLinksAreIgnored() {
    finish();
    page.js.clear();
    String bad = CODE.substring(1);
    // Too short, ending in a hyphen, and an https link rather than vpnkongo: none of these may
    // reach the page.
    for (String u : new String[] {"vpnkongo://l?code=" + bad, "vpnkongo://l?code=" + bad + "-", "https://app.example/?code=" + CODE})
      c.newIntent(link(u));
    assertTrue(page.js.isEmpty());
    c.newIntent(link("vpnkongo://l?code=" + CODE));
    assertEquals(List.of("window.vkCode&&vkCode('" + CODE + "')"), page.js);
  }

  @Test public void savedLoginIsKeptReusedAndCleared() {
    app.connect(SRV, "anna", "secret");
    assertTrue(app.hasSaved());
    assertEquals("anna", app.savedUser());
    app.disconnect();
    // Empty user and null password still connect because the login saved by the first connect is
    // reused.
    app.connect(SRV, "", null);
    assertEquals(VpnProfileState.STATE_CONNECTED, state());
    app.clearLogin();
    assertTrue(m.sp.getAll().isEmpty());
  }

  @Test public void googleSignInOpensChromeThenAnyBrowserThenAnError() {
    app.google();
    Intent i = shadowOf(m).getNextStartedActivity();
    assertEquals("com.android.chrome https://app.example/gsign.html", i.getPackage() + " " + i.getData());
    assertEquals(0xFF0A1630, i.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    // Makes startActivity fail when nothing resolves the intent, so both the Chrome launch and the
    // fallback fail and an error is sent.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    app.google();
    assertEquals(err("Could not open the browser"), last());
    // Once a plain VIEW intent resolves, the fallback starts with no package set, which prints as
    // "null".
    shadowOf(m.getPackageManager()).addResolveInfoForIntent(link("https://app.example/gsign.html"), new ResolveInfo());
    app.google();
    i = shadowOf(m).getNextStartedActivity();
    assertEquals("null https://app.example/gsign.html", i.getPackage() + " " + i.getData());
  }

  @Test public void connectAsksForConsentThenStarts() {
    // A non-null provisioning result means the user must consent, so connect starts that intent
    // for result with request code 7.
    shadowOf(m.getSystemService(VpnManager.class)).setProvisionVpnProfileResult(new Intent("consent"));
    app.connect(SRV, "anna", "secret");
    ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
    assertEquals("consent 7", r.intent.getAction() + " " + r.requestCode);
    assertEquals(VpnProfileState.STATE_DISCONNECTED, state());
    shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, null);
    assertEquals(VpnProfileState.STATE_CONNECTED, state());
    shadowOf(m).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
    assertEquals(err("Permission was refused"), last());
  }

  @Test public void connectNeedsALoginAndStartsAtOnceWithoutConsent() {
    app.connect(SRV, "", null);
    app.connect("", "anna", "secret");
    // Missing credentials with nothing saved, or an empty server, give the same message each time.
    assertEquals(Collections.nCopies(2, err("Enter your VPN username and password")), page.js);
    app.connect(SRV, "anna", "secret");
    assertNull(shadowOf(m).getNextStartedActivityForResult());
    assertEquals(VpnProfileState.STATE_CONNECTED, state());
  }

  @Test public void connectReportsATimeoutOnlyWhenNoVpnCameUp() {
    // The first connect times out. The second sees a VPN come up before the deadline, and the
    // third is disconnected first, so the timeout appears exactly once.
    String timeout = err("Could not connect. Try another country, or sign out and sign in again.");
    app.connect(SRV, "anna", "secret");
    idle25s();
    app.connect(SRV, "anna", "secret");
    net().onAvailable(null);
    idle25s();
    net().onLost(null);
    app.connect(SRV, "anna", "secret");
    app.disconnect();
    idle25s();
    assertEquals(1, Collections.frequency(page.js, timeout));
  }

  @Test public void disconnectStopsTheProfile() {
    app.connect(SRV, "anna", "secret");
    app.disconnect();
    assertEquals(VpnProfileState.STATE_DISCONNECTED, state());
    assertEquals(vpnState(false), last());
  }

  @Test public void vpnNetworksAreFollowed() {
    // onAvailable sets the on flag and pushes the state to the page; onLost clears the flag.
    net().onAvailable(null);
    assertTrue(app.isOn());
    assertEquals(vpnState(true), last());
    net().onLost(null);
    assertFalse(app.isOn());
  }

  @Test public void closingUnregistersTheCallback() {
    c.destroy();
    assertTrue(shadowOf(m.cm).getNetworkCallbacks().isEmpty());
  }
}
