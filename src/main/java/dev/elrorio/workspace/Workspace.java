/*
 * Holds the one pinned server origin and the optional auth and office hosts, checks them on the
 * way in, and answers which URLs belong to them. The constructor is private and only of calls it,
 * after normalizeOrigin and cleanHost, so every Workspace holds a normalized https origin. load
 * and save move the three strings through SharedPreferences, and load goes back through of, so
 * stored values are checked again. isWorkspace matches the origin alone, while allows also accepts
 * the two extra hosts; both compare lowercase authorities with port 443 dropped.
 */
package dev.elrorio.workspace;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.regex.Pattern;

/**
 * The single server this install is pinned to, plus the optional auth and
 * office hosts that are trusted alongside it.
 */
final class Workspace {

    private static final String PREFS = "elrorio_workspace";
    /**
     * Lowercase letters, digits, dots and hyphens, 1 to 253 characters, with an optional port of
     * up to five digits.
     */
    private static final Pattern AUTHORITY = Pattern.compile("^[a-z0-9.-]{1,253}(:[0-9]{1,5})?$");

    final String origin;     // "https://host" (with optional port)
    final String authHost;   // auth host, or null
    final String officeHost; // office host, or null

    private Workspace(String origin, String authHost, String officeHost) {
        this.origin = origin;
        this.authHost = authHost;
        this.officeHost = officeHost;
    }

    /** Normalize, or return null when the origin or a given host is invalid. */
    static Workspace of(String origin, String authHost, String officeHost) {
        String normalized = normalizeOrigin(origin);
        if (normalized == null) return null;
        String auth = cleanHost(authHost);
        String office = cleanHost(officeHost);
        // A null or blank host means none, but a host that is given and fails cleanHost rejects
        // the whole workspace; " Auth.Example.com " becomes "auth.example.com", while "a/b" gives
        // null.
        if ((authHost != null && !authHost.isEmpty() && auth == null)
                || (officeHost != null && !officeHost.isEmpty() && office == null)) {
            return null;
        }
        return new Workspace(normalized, auth, office);
    }

    /** "https://Host:443/" -> "https://host" (drops default port and path). */
    static String normalizeOrigin(String input) {
        if (input == null) return null;
        Uri uri = Uri.parse(input.trim());
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null) {
            return null;
        }
        String authority = host.toLowerCase()
                + (uri.getPort() > 0 && uri.getPort() != 443 ? ":" + uri.getPort() : "");
        // Besides failing the pattern, localhost is refused so a workspace cannot share the
        // launcher's host.
        if (!AUTHORITY.matcher(authority).matches() || "localhost".equalsIgnoreCase(host)) return null;
        return "https://" + authority;
    }

    private static String cleanHost(String h) {
        if (h == null || h.trim().isEmpty()) return null;
        String v = h.trim().toLowerCase();
        return AUTHORITY.matcher(v).matches() ? v : null;
    }

    static Workspace load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing or invalid stored origin makes this null, and the app starts with no
        // workspace.
        return of(p.getString("origin", null), p.getString("authHost", null), p.getString("officeHost", null));
    }

    void save(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("origin", origin)
                .putString("authHost", authHost)
                .putString("officeHost", officeHost)
                .apply();
    }

    private static String authority(Uri url) {
        String host = url.getHost();
        if (host == null) return null;
        int port = url.getPort();
        return host.toLowerCase() + (port > 0 && port != 443 ? ":" + port : "");
    }

    /** Is this origin (e.g. webMessageListener sourceOrigin) from the workspace? */
    boolean isWorkspace(Uri url) {
        return "https".equals(url.getScheme()) && origin.equals("https://" + authority(url));
    }

    /** May this URL be loaded in-app or downloaded from? */
    boolean allows(Uri url) {
        if (!"https".equals(url.getScheme())) return false;
        String auth = authority(url);
        // The auth and office hosts are compared as whole authorities, so a host on a port other
        // than 443 matches only if that port was stored with it.
        return auth != null && (origin.equals("https://" + auth)
                || auth.equals(authHost) || auth.equals(officeHost));
    }

    boolean equalsTo(Workspace other) {
        return other != null && origin.equals(other.origin)
                && eq(authHost, other.authHost) && eq(officeHost, other.officeHost);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
