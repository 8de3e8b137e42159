/*
 * Converts between connection URIs and ConnectionParams. parseConnectionUri accepts only absolute
 * hierarchical URIs with one of two schemes, takes host, port, user info and farm name from
 * java.net.URI, then scans the query from its last segment to its first, so for most keys the last
 * occurrence wins. buildConnectionUri writes the reverse form from host, farm, optional user info
 * and domain, and always adds the shortcut flag in the exact case the parser looks for.
 */
package com.solbevo.horizon.client.android;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Parses connection URIs
 *
 * horizon-client://[<userInfo>@]<host>/<server_farm_name>
 * [?domainname=<domain>&horizonid=<horizonid>&samlart=<samlart>&tokenusername=<tokenusername>]
 */
public class ConnectionUriParser {

  /** Parse the connection URI into a {@link ConnectionParams} instance
   *
   * @param uri the connection URI
   * @return parsed {@link ConnectionParams}
   * @throws LaunchException on errors
   */
  public static ConnectionParams parseConnectionUri(final Uri uri) throws LaunchException {

    // Null, relative or opaque input yields null rather than an exception; only a malformed host
    // throws.
    if (uri == null || uri.isRelative() || uri.isOpaque()) {
      return null;
    }

    if (!"vmware-view".equalsIgnoreCase(uri.getScheme())
        && !"horizon-client".equalsIgnoreCase(uri.getScheme())) {
      return null;
    }

    final java.net.URI u;
    try {
      // Re-parsed with java.net.URI, whose syntax check turns an unparseable string into a null
      // result through the catch.
      u = java.net.URI.create(uri.toString());
    } catch (final IllegalArgumentException e) {
      return null;
    }

    final ConnectionParams params = new ConnectionParams();

    String host = u.getHost();
    if (TextUtils.isEmpty(host)) {
      return null;
    }
    // A host containing =, & or @ throws LaunchException(null, 1) instead of returning null.
    if (host.contains("=") || host.contains("&") || host.contains("@")) {
      throw new LaunchException(null, 1);
    }
    // Bracketed IPv6 literals are unwrapped and flagged: [fe80::1] becomes fe80::1 with
    // addressIsIpV6 true.
    if (host.startsWith("[") && host.endsWith("]")) {
      params.addressIsIpV6 = true;
      host = host.substring(1, host.length() - 1);
    }
    params.address = host;

    // java.net.URI reports -1 when no port is given, and getUserInfo returns the percent-decoded
    // user info.
    params.port = u.getPort();
    params.userInfo = u.getUserInfo();

    final String path = u.getPath();
    // A path of / alone leaves farmName unset; /Farm1 gives Farm1, and any further slashes stay
    // part of the name.
    if (path != null && path.length() > 1 && path.startsWith("/")) {
      params.farmName = path.substring(1);
    }

    final String query = u.getQuery();
    if (TextUtils.isEmpty(query)) {
      return params;
    }

    // q keeps the original case for values while lq, split the same way, is lower-cased for key
    // matching; lower-casing leaves the & separators in place, so index i names the same segment
    // in both.
    final String[] q = query.split("&");
    final String[] lq = query.toLowerCase(Locale.US).split("&");
    final int qLen = lq.length;

    String samlart = null;
    String domainName = null;
    String action = null;
    String horizonid = null;
    String protocol = null;
    String appProtocol = null;
    String launchview = null;
    String args = null;
    String unauthEnabled = null;
    String unauthAccount = null;
    String spid = null;
    String mid = null;
    String tokenusername = null;
    // Walking backwards with a null guard per key keeps the last occurrence: samlart=a&samlart=b
    // yields b. Keys match by prefix, so a segment such as midx=1 counts as mid. A segment without
    // = hits continue, which skips the remaining key checks for that segment.
    for (int i = qLen - 1; i >= 0; --i) {
      if (lq[i].startsWith("samlart") && samlart == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        // The value is everything after the first = and is percent-decoded, so further = signs
        // stay in the value.
        samlart = Uri.decode(q[i].substring(index + 1));
        params.samlArgs = samlart;
      }
      if (lq[i].startsWith("tokenusername") && tokenusername == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        tokenusername = Uri.decode(q[i].substring(index + 1));
        params.tokenUsername = tokenusername;
      }
      if (lq[i].startsWith("horizonid") && horizonid == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        horizonid = Uri.decode(q[i].substring(index + 1));
        params.horizonid = horizonid;
      }
      if (lq[i].startsWith("domainname") && domainName == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        domainName = Uri.decode(q[i].substring(index + 1));
        params.domainNameRaw = domainName;
        // The decoded value is kept as given in domainNameRaw and upper-cased in domainName: corp
        // becomes CORP.
        domainName = domainName.toUpperCase(Locale.US);
        params.domainName = domainName;
      }
      if (lq[i].startsWith("action") && action == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        // Action is matched case-insensitively later, so it is stored lower-cased.
        action = Uri.decode(q[i].substring(index + 1)).toLowerCase(Locale.US);
        params.action = action;
      }
      if (lq[i].startsWith("desktopprotocol") && protocol == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        protocol = Uri.decode(q[i].substring(index + 1));
        params.protocol = protocol;
      }
      // Both protocol keys write params.protocol, and the value processed last wins; with one of
      // each, the key that appears earlier in the query is kept.
      if (lq[i].startsWith("appprotocol") && appProtocol == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        appProtocol = Uri.decode(q[i].substring(index + 1));
        params.protocol = appProtocol;
      }
      if (lq[i].startsWith("defaultlaunchview") && launchview == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        launchview = Uri.decode(q[i].substring(index + 1));
        params.launchview = launchview;
      }
      if (lq[i].startsWith("args") && args == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        args = Uri.decode(q[i].substring(index + 1));
        params.args = args;
      }
      if (lq[i].startsWith("unauthenticatedaccessenabled") && unauthEnabled == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        unauthEnabled = Uri.decode(q[i].substring(index + 1));
        params.unauthenticatedAccessEnabled = unauthEnabled;
      }

      if (lq[i].startsWith("unauthenticatedaccessaccount") && unauthAccount == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        unauthAccount = Uri.decode(q[i].substring(index + 1));
        params.unauthenticatedAccessAccount = unauthAccount;
      }
      // Matched case-sensitively on the original segment and without a null guard; only the exact
      // value true sets fromshortcut, so this loop never resets it to false.
      if (q[i].startsWith("ISFROMSHORTCUT")) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        final String fromshortcut = Uri.decode(q[i].substring(index + 1));
        if ("true".equals(fromshortcut)) {
          params.fromshortcut = true;
        }
      }

      if (lq[i].startsWith("spid") && spid == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        spid = Uri.decode(q[i].substring(index + 1));
        params.spid = spid;
      }
      if (lq[i].startsWith("mid") && mid == null) {
        final int index = q[i].indexOf("=");
        if (index < 0) {
          continue;
        }
        mid = Uri.decode(q[i].substring(index + 1));
        params.mid = mid;
      }
    }

    return params;
  }

  public static Uri buildConnectionUri(
          String host, String farmName, String userInfo, String domain, final boolean fromshortcut) {
    // Both host and farm name are required; otherwise no URI is built.
    if (TextUtils.isEmpty(host) || TextUtils.isEmpty(farmName)) {
      return null;
    }
    final Uri.Builder builder = new Uri.Builder();
    builder.scheme("horizon-client");
    final StringBuilder sb = new StringBuilder();
    if (!TextUtils.isEmpty(userInfo)) {
      // Only userInfo is encoded; host is appended as given, so it must already be a valid
      // authority host, with IPv6 literals in brackets as the parser expects.
      sb.append(Uri.encode(userInfo));
      sb.append("@");
    }
    sb.append(host);
    builder.encodedAuthority(sb.toString());
    builder.path(farmName);
    if (!TextUtils.isEmpty(domain)) {
      builder.appendQueryParameter("domainname", domain);
    }
    // Always present, as ISFROMSHORTCUT=true or ISFROMSHORTCUT=false.
    builder.appendQueryParameter("ISFROMSHORTCUT", String.valueOf(fromshortcut));

    return builder.build();
  }
}
