/*
 * Decides whether URLs and ids match the fixed host and paths the app accepts. Each URL check
 * requires https on that host, the default port and no user info, and parse errors give false.
 */
package com.garvotor.inventario.gun;

import java.net.URI;
import java.util.UUID;
import java.util.regex.Pattern;

final class ReceptionPolicy {
    static final String HOST = "empresa-my.sharepoint.example";
    static boolean trustedPage(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
        } catch (Exception ignored) { return false; }
    }
    /**
     * Adds a path-prefix check to trustedPage; the prefix match is case-sensitive.
     */
    static boolean requestLink(String value) {
        if (!trustedPage(value)) return false;
        try { return new URI(value).getPath()
                .startsWith("/:f:/g/personal/usuario_ejemplo_example_com/"); }
        catch (Exception ignored) { return false; }
    }
    static boolean packageId(String value) {
        // Round-trips through UUID, so only the canonical lowercase 36-character form passes.
        try { return UUID.fromString(value).toString().equals(value); }
        catch (Exception ignored) { return false; }
    }
    /** Strictly allow only the known OneDrive identity form for the known site. */
    static boolean identityForm(String value) {
        if (!trustedPage(value)) return false;
        try {
            URI uri = new URI(value);
            // The path comparison ignores case; the raw query must hold p=26 as a whole parameter.
            return "/personal/usuario_ejemplo_example_com/_layouts/15/onedrive.aspx"
                    .equalsIgnoreCase(uri.getPath())
                    && uri.getRawQuery() != null
                    && Pattern.compile("(?:^|&)p=26(?:&|$)").matcher(uri.getRawQuery()).find();
        } catch (Exception ignored) { return false; }
    }
    static boolean canConfirm(String url, boolean verified, boolean credentialsPage) {
        // Needs both flags and a URL on the expected host.
        return verified && credentialsPage && trustedPage(url);
    }
}
