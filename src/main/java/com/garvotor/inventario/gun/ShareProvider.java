/*
 * Exposes a few app-owned files to other apps through content URIs under this provider's
 * authority, each made of one folder segment and one file name. resolve maps each allowed folder
 * to a private directory and rejects everything else with FileNotFoundException. query reports
 * name and size, getType derives the MIME type from the extension, and openFile grants write
 * access only for camera files. Insert, update and delete are unsupported.
 */
package com.garvotor.inventario.gun;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ShareProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) {
    String name = uri.getPath();
    // Chosen by extension alone, with JPEG as the fallback, matching the four extensions resolve
    // accepts.
    if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
    return name.endsWith(".zip") ? "application/zip"
        : name.endsWith(".pdf") ? "application/pdf" : "image/jpeg";
  }
  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    try {
      File file = resolve(uri);
      // A null projection returns the two standard openable columns; any other requested column is
      // left null in the single row.
      String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME,
          OpenableColumns.SIZE} : projection;
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[] row = new Object[columns.length];
      for (int index = 0; index < columns.length; index++) {
        if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = file.getName();
        else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
      }
      cursor.addRow(row);
      return cursor;
    } catch (Exception ignored) { return null; }
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    File file = resolve(uri);
    // Camera files may be opened for writing, which creates or truncates the target so a camera
    // app can save a photo into it. Every other case, in any folder, must use mode exactly "r" and
    // is read-only.
    if ("camera".equals(uri.getPathSegments().get(0))
        && ("w".equals(mode) || "wt".equals(mode) || "rw".equals(mode) || "rwt".equals(mode))) {
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
          | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_CREATE);
    }
    if (!"r".equals(mode)) throw new FileNotFoundException("Solo lectura");
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private File resolve(Uri uri) throws FileNotFoundException {
    if (!"com.garvotor.inventario.gun.files".equals(uri.getAuthority())
        || uri.getPathSegments().size() != 2) throw new FileNotFoundException();
    String folder = uri.getPathSegments().get(0);
    String name = uri.getPathSegments().get(1);
    // Names hold only hex digits and dashes plus one extension, so no slash or '..' can appear and
    // the file always sits directly inside the chosen root.
    if (!name.matches("[a-fA-F0-9-]+\\.(jpg|zip|pdf|apk)"))
      throw new FileNotFoundException();
    File root;
    // Each folder takes one kind of file: JPEGs in the camera cache folder, numeric APKs such as
    // 12.apk in the updates cache folder, and anything except APKs in the outbox under the files
    // directory.
    if ("camera".equals(folder) && name.endsWith(".jpg"))
      root = new File(getContext().getCacheDir(), "camera");
    else if ("updates".equals(folder) && name.matches("[0-9]+\\.apk"))
      root = new File(getContext().getCacheDir(), "updates");
    else if ("outbox".equals(folder) && !name.endsWith(".apk"))
      root = new File(getContext().getFilesDir(), "outbox");
    else throw new FileNotFoundException();
    return new File(root, name);
  }
  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }
  @Override public int delete(Uri uri, String where, String[] args) {
    throw new UnsupportedOperationException();
  }
  @Override public int update(Uri uri, ContentValues values, String where,
      String[] args) {
    throw new UnsupportedOperationException();
  }
}
