/*
 * Hosts a web page in a WebView and lets it drive an IKEv2 VPN through a JavaScript bridge. The
 * page calls Bridge methods, which hop to the UI thread and run start, go or stop against
 * VpnManager. A network callback watching VPN transports feeds setOn, which stores the flag and
 * pushes it to the page. Deep-link codes and errors flow back the same way through js. The pending
 * code waits for onPageFinished when the page is not yet loaded.
 */
package com.tellelin.vpnkongo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Ikev2VpnProfile;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class Main extends Activity {
  static final String HOST = "app.example";
  static final String URL = "https://" + HOST + "/?app=1";

  WebView w;
  SharedPreferences sp;
  ConnectivityManager cm;
  ConnectivityManager.NetworkCallback cb;
  boolean on = false;
  String pending = null;
  /**
   * Attempt counter: each go and each stop increments it, so a delayed timeout check can tell
   * whether its attempt is still the latest.
   */
  int gen = 0;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    sp = getSharedPreferences("vk", MODE_PRIVATE);
    getWindow().setStatusBarColor(0xFF0A1630);
    getWindow().setNavigationBarColor(0xFF0D1D3F);

    w = new WebView(this);
    w.setBackgroundColor(0xFF0A1630);
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Every Bridge method marked @JavascriptInterface becomes callable from page script as
    // VPNKApp.name().
    w.addJavascriptInterface(new Bridge(), "VPNKApp");

    w.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Links on HOST stay in the WebView; any other link goes to an external app, and true is
        // returned even if that launch fails, so the WebView never loads it.
        if (HOST.equals(req.getUrl().getHost())) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); } catch (Exception ignored) {}
        return true;
      }
      @Override public void onPageFinished(WebView view, String url) {
        // A page load resets page script state, so the current VPN flag and any waiting code are
        // sent again after each load.
        js("window.vpnState&&vpnState(" + on + ")");
        if (pending != null) { sendCode(pending); pending = null; }
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Only a failed main document swaps in the offline page; failed subresources leave the
        // page as it is.
        if (r.isForMainFrame())
          v.loadDataWithBaseURL(null, "<body style='background:#0A1630;color:#F2F6FF;font-family:sans-serif;"
            + "text-align:center;padding-top:30vh'><h2>No internet</h2>"
            + "<p>Check your connection, then reopen VPN-Kongo.</p></body>", "text/html", "utf-8", null);
      }
    });
    setContentView(w);
    w.loadUrl(URL);

    handle(getIntent());

    // Follow VPN networks coming up and going down to report the state to the page
    cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    cb = new ConnectivityManager.NetworkCallback() {
      // Network callbacks arrive off the UI thread, while setOn touches the WebView, so they are
      // posted to the UI thread.
      @Override public void onAvailable(Network n) { runOnUiThread(() -> setOn(true)); }
      @Override public void onLost(Network n) { runOnUiThread(() -> setOn(false)); }
    };
    try {
      cm.registerNetworkCallback(new NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
          .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), cb);
    } catch (Exception ignored) {}
  }

  void handle(Intent i) {
    if (i == null || i.getData() == null) return;
    if (!"vpnkongo".equals(i.getData().getScheme())) return;
    String c = i.getData().getQueryParameter("code");
    // Only a code of exactly 24 ASCII letters or digits is kept, so the value sendCode places
    // inside quotes holds no quote characters; anything else leaves pending unchanged.
    if (c != null && c.matches("[A-Za-z0-9]{24}")) pending = c;
    // A link arriving before the page finishes loading, such as at cold start, stays in pending
    // until onPageFinished delivers it.
    if (pending != null && w != null && w.getProgress() == 100) { sendCode(pending); pending = null; }
  }
  void sendCode(String c) { js("window.vkCode&&vkCode('" + c + "')"); }
  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handle(i); }
  void js(String s) { if (w != null) w.evaluateJavascript(s, null); }
  void setOn(boolean v) { on = v; js("window.vpnState&&vpnState(" + v + ")"); }
  void err(String m) { js("window.vpnErr&&vpnErr(" + JSONObject.quote(m) + ")"); }

  class Bridge {
    @JavascriptInterface public boolean hasSaved() {
      return !sp.getString("u", "").isEmpty() && !sp.getString("p", "").isEmpty();
    }
    @JavascriptInterface public String savedUser() { return sp.getString("u", ""); }
    @JavascriptInterface public boolean isOn() { return on; }
    @JavascriptInterface public void google() {
      runOnUiThread(() -> {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + HOST + "/gsign.html"));
        Bundle e = new Bundle();
        // A session extra, even a null one, marks the intent as a Custom Tabs request, so browsers
        // that support it honour the toolbar colour.
        e.putBinder("android.support.customtabs.extra.SESSION", null);
        i.putExtras(e);
        i.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF0A1630);
        // Chrome is tried first; if that fails, any browser is tried; only when both fail is the
        // page told.
        try { i.setPackage("com.android.chrome"); startActivity(i); return; } catch (Exception x) {}
        try { i.setPackage(null); startActivity(i); return; } catch (Exception x) {}
        err("Could not open the browser");
      });
    }
    @JavascriptInterface public void clearLogin() {
      sp.edit().remove("u").remove("p").apply();
    }
    @JavascriptInterface public void connect(String srv, String u, String pw) {
      runOnUiThread(() -> start(srv, u, pw));
    }
    @JavascriptInterface public void disconnect() { runOnUiThread(() -> stop()); }
  }

  void start(String srv, String u, String pw) {
    // An empty username from the page means reuse the saved credentials.
    if (u == null || u.isEmpty()) { u = sp.getString("u", ""); pw = sp.getString("p", ""); }
    if (srv == null || srv.isEmpty() || u.isEmpty() || pw.isEmpty()) {
      err("Enter your VPN username and password"); return;
    }
    sp.edit().putString("u", u).putString("p", pw).apply();
    try {
      VpnManager vm = (VpnManager) getSystemService(VPN_MANAGEMENT_SERVICE);
      Ikev2VpnProfile prof = new Ikev2VpnProfile.Builder(srv, u)
          .setAuthUsernamePassword(u, pw, null).build();
      // A non-null intent means the user must grant VPN consent first; its result comes back to
      // onActivityResult under request code 7.
      Intent prep = vm.provisionVpnProfile(prof);
      if (prep != null) startActivityForResult(prep, 7); else go();
    } catch (Exception e) { err("Could not start: " + e.getMessage()); }
  }

  void go() {
    try {
      VpnManager vm = (VpnManager) getSystemService(VPN_MANAGEMENT_SERVICE);
      vm.startProvisionedVpnProfile();
      // Example: go makes gen 3; if stop then raises it to 4, the check after 25 seconds sees 3 !=
      // 4 and reports nothing.
      final int g = ++gen;
      // Report a failure if this attempt is still current and no VPN came up in time
      w.postDelayed(() -> {
        if (g == gen && !on)
          err("Could not connect. Try another country, or sign out and sign in again.");
      }, 25000);
    } catch (Exception e) { err("Could not connect: " + e.getMessage()); }
  }

  void stop() {
    // Raising gen silences any timeout report still waiting from an earlier go.
    gen++;
    try { ((VpnManager) getSystemService(VPN_MANAGEMENT_SERVICE)).stopProvisionedVpnProfile(); }
    catch (Exception e) {}
    setOn(false);
  }

  @Override protected void onActivityResult(int rc, int rs, Intent d) {
    if (rc == 7 && rs == RESULT_OK) go();
    else if (rc == 7) err("Permission was refused");
  }

  @Override protected void onDestroy() {
    // Registration in onCreate may have failed, so a failed unregister is ignored.
    try { cm.unregisterNetworkCallback(cb); } catch (Exception e) {}
    super.onDestroy();
  }
}
