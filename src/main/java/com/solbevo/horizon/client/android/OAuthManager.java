/*
 * Runs a browser-based authorization-code login against a broker endpoint in a Custom Tab and
 * checks the redirect that comes back. startLogin stores a fresh pid-and-UUID state in the
 * singleton's pendingState and sends it Base64-encoded; handleAuthCallback must then run on the
 * same instance and accepts the code only when the state inside the returned Base64 JSON decodes
 * to that stored value. The state is cleared on most paths, so it can be accepted at most once.
 * Per-broker domain, private mode and refresh tokens are read from and written to DatabaseAdapter.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.UrlLabel;

import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import token.RefreshTokenParser;

public class OAuthManager {

  private static OAuthManager instance = null;
  /**
   * Set by startLogin and compared in handleAuthCallback; null when no login is pending.
   */
  private String pendingState;

  public enum AuthResult {
    IGNORE, SUCCEED, FAIL
  }

  protected OAuthManager() {}

  /**
   * The sign-out URL is opened unchanged, in the same Custom Tab style as login.
   */
  public static void signOut(final Context context, final String url) {
    final Uri.Builder builder = Uri.parse(url).buildUpon();
    final Uri finalUrl = builder.build();
    AppLog.debug("OAuthManager", "Jumping to Titan auth endpoint to sign out " + finalUrl.toString());
    OAuthManager.launchCustomTab(context, finalUrl);
  }

  /**
   * Synchronized so concurrent first calls still share one instance.
   */
  public static synchronized OAuthManager getInstance() {
    if (instance == null) {
      instance = new OAuthManager();
    }
    return instance;
  }

  private static void launchCustomTab(final Context context, final Uri uri) {
    final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
    builder.setShowTitle(false);
    builder.setUrlBarHidingEnabled(true);
    builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
    builder.setCloseButtonIcon(drawableToBitmap(context.getDrawable(R.drawable.back)));
    // set custom tab colors
    final int bgColor = context.getResources().getColor(R.color.color_accent);
    final CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
        .setToolbarColor(bgColor).setNavigationBarColor(bgColor).build();
    builder.setDefaultColorSchemeParams(params);
    final CustomTabsIntent customTabsIntent = builder.build();
    customTabsIntent.launchUrl(context, uri);
  }

  /**
   * Renders at intrinsic size, then restores the original bounds so the drawable is left as it was
   * found.
   */
  private static Bitmap drawableToBitmap(Drawable drawable) {
    int width = drawable.getIntrinsicWidth();
    int height = drawable.getIntrinsicHeight();

    final Rect bounds = new Rect(drawable.getBounds());
    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    drawable.setBounds(0, 0, width, height);
    final Canvas canvas = new Canvas(bitmap);
    drawable.draw(canvas);
    drawable.setBounds(bounds);
    return bitmap;
  }

  /**
   * A new state replaces any pending one, so only the latest login's callback can match.
   */
  public void startLogin(Context context, String url, AuthInfo authInfo, boolean force, String domainName) {
    // <pid>-<random GUID>
    pendingState = String.format("%s-%s", android.os.Process.myPid(), UUID.randomUUID().toString());

    // Base64 encode state
    String base64EncodeState = null;
    try {
      // NO_WRAP keeps the encoded state on one line for the query string.
      base64EncodeState = Base64.encodeToString(pendingState.getBytes("UTF-8"), Base64.NO_WRAP);
    } catch (Exception e) {
      AppLog.warnThrowable("OAuthManager", e);
    }

    UrlLabel urlLabel = new UrlLabel(url);
    // Only host and port of the broker URL are kept; scheme and path become https and
    // /appblast/endpoint.
    final Uri.Builder builder = Uri.parse(String.format("https://%s:%s/appblast/endpoint",
        urlLabel.getHostname(), urlLabel.getPort())).buildUpon();

    String redirectUri = "horizon-client://redirect";
    builder.appendQueryParameter("redirect_url", redirectUri).appendQueryParameter("state", base64EncodeState);

    String prompt = null;
    // Private-mode brokers always get prompt=login; otherwise force asks for
    // prompt=select_account, and with neither no prompt is sent.
    if (isLoginRequired(context, url)) {
      prompt = "login";
    } else if (force) {
      prompt = "select_account";
    }
    if (!TextUtils.isEmpty(prompt)) {
      builder.appendQueryParameter("prompt", prompt);
    }

    // An explicit domain also sets auto=true; without one, the domain stored for this broker is
    // sent if there is one.
    if (!TextUtils.isEmpty(domainName)) {
      builder.appendQueryParameter("auto", "true");
      builder.appendQueryParameter("domain", domainName);
    } else {
      final String domain = getDomain(context, url);
      if (!TextUtils.isEmpty(domain)) {
            builder.appendQueryParameter("domain", domain);
      }
    }

    // The PKCE challenge is added only when both value and method are present.
    if (!TextUtils.isEmpty(authInfo.codeChallenge) && !TextUtils.isEmpty(authInfo.codeChallengeMethod)) {
      builder.appendQueryParameter("code_challenge", authInfo.codeChallenge)
          .appendQueryParameter("code_challenge_method", authInfo.codeChallengeMethod);
    }
    final Uri finalUrl = builder.build();
    AppLog.debug("OAuthManager", "Jumping to Titan auth endpoint " + finalUrl.toString());
    OAuthManager.launchCustomTab(context, finalUrl);
  }

  public String getDomain(Context context, String url) {
    final BrokerInfo broker = DatabaseAdapter.getBroker(context, "com_solbevo_horizon_client_android_db_server_url", url);
    if (broker != null) {
      return broker.domain;
    }
    return null;
  }

  public boolean isLoginRequired(Context context, String url) {
    final BrokerInfo broker = DatabaseAdapter.getBroker(context, "com_solbevo_horizon_client_android_db_server_url", url);
    if (broker != null) {
      return broker.privateMode;
    }
    return false;
  }

  /**
   * Returns IGNORE for callbacks that do not belong to the pending login, FAIL only when the
   * redirect carries an error parameter, and SUCCEED after the code has been submitted to the
   * active client.
   */
  public AuthResult handleAuthCallback(Context context, Uri uri, AuthInfo authInfo, String url) {

    if (authInfo == null) {
      pendingState = null;
      return AuthResult.IGNORE;
    }

    // Setup input URI
    uri = uri.normalizeScheme();

    String error = uri.getQueryParameter("error");
    if (!TextUtils.isEmpty(error)) {
      String errorDescription = uri.getQueryParameter("error_description");
      String errorSubcode = uri.getQueryParameter("error_subcode");
      AppLog.error("OAuthManager", "Error: The callback URL of the Titan server contains error message.");
      AppLog.debug("OAuthManager", String.format("Error message: Get error from Titan auth endpoint, the error=%s, error_description=%s, and error_subcode=%s",
          error, errorDescription, errorSubcode));
      return AuthResult.FAIL;
    }

    final String code = uri.getQueryParameter("code");
    final String state = uri.getQueryParameter("state");
    // A redirect missing code or state is ignored and drops the pending login.
    if (TextUtils.isEmpty(code) || TextUtils.isEmpty(state)) {
      pendingState = null;
      return AuthResult.IGNORE;
    }

    // Validate state first
    try {
      // The returned state is Base64 of a JSON object whose state field holds the Base64 of the
      // string startLogin generated, so it is decoded twice: first to JSON, then the field back to
      // the pid-UUID text.
      final byte[] decodeBase64StateContent = Base64.decode(state.getBytes("UTF-8"), Base64.NO_WRAP);
      final String stateContent = new String(decodeBase64StateContent);
      final JSONObject obj = new JSONObject(stateContent);
      if (!obj.has("state")) {
        pendingState = null;
        return AuthResult.IGNORE;
      }

      final String base64State = obj.getString("state");
      final byte[] cst = base64State.getBytes("UTF-8");
      final String currentState = new String(Base64.decode(cst, Base64.NO_WRAP));
      // A mismatch, such as a callback from an earlier login, is ignored and drops the pending
      // login.
      if (!pendingState.equals(currentState)) {
        pendingState = null;
        return AuthResult.IGNORE;
      }

      // Update accepted and finished state
      pendingState = null;

      // A domain returned by the server is saved for this broker, so a later startLogin without a
      // domain sends it through getDomain.
      if (obj.has("domain")) {
        authInfo.domain = obj.getString("domain");
        DatabaseAdapter.setDomain(context, url, authInfo.domain);
      }

      // A missing or non-integer v falls back to version 0.
      try {
        authInfo.version = obj.getInt("v");
      } catch (JSONException e) {
        authInfo.version = 0;
      }
      // The code is handed to PinCache.toSecret as a char array rather than stored as a String in
      // authInfo.
      authInfo.secret = PinCache.toSecret(code.toCharArray());
      authInfo.redirectUri = "horizon-client://redirect";
      authInfo.publicClient = true;
      ClientRegistry.getInstance().getActiveClient().submitAuthInfo(authInfo);
      return AuthResult.SUCCEED;
    } catch (Exception e) {
      // Any decode, JSON or database failure ends as IGNORE, not FAIL.
      AppLog.warnThrowable("OAuthManager", e);
      return AuthResult.IGNORE;
    }
  }

  /**
   * Nothing is stored unless RefreshTokenParser yields exactly two parts, which are saved as the
   * two token fields for this broker URL.
   */
  public void saveRefreshToken(Context context, String url, String refreshToken) {
    if (TextUtils.isEmpty(refreshToken)) {
      AppLog.warn("OAuthManager", "RefreshToken is invalid!");
      return;
    }

    Vector<String> refreshTokenList = RefreshTokenParser.parse(refreshToken);
    if (refreshTokenList.size() == 2) {
      DatabaseAdapter.setRefreshToken(context, url, refreshTokenList.get(0),
          refreshTokenList.get(1));
    } else {
      AppLog.warn("OAuthManager", "Fail to save refresh token data!");
    }
  }
}
