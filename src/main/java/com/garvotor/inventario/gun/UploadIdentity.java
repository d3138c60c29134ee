/*
 * Normalizes a branch name to single spaces and splits it at its first space into given and family
 * names.
 */
package com.garvotor.inventario.gun;

public final class UploadIdentity {
    public final String fullName;
    public final String givenName;
    public final String familyName;

    public UploadIdentity(String branch) {
        fullName = branch == null ? "" : branch.replaceAll("[\\s\\u00a0]+", " ").trim();
        int split = fullName.indexOf(' ');
        // "Ana  María López" gives "Ana" and "María López".
        givenName = split < 0 ? fullName : fullName.substring(0, split);
        familyName = split < 0 ? "" : fullName.substring(split + 1);
    }
}
