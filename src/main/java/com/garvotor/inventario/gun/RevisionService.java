/*
 * Client for a revision web service whose base address comes from the garvotor.revisionService
 * system property. It creates random bearer tokens and their SHA-256 hex digests. With a token, it
 * registers a notification device, fetches a numbered revision, lists asset deliveries and uploads
 * a PDF receipt for one delivery. Ids are parsed as UUIDs before they go into paths, redirects are
 * never followed, JSON replies are read under fixed size caps, and every request disconnects in a
 * finally block.
 */
package com.garvotor.inventario.gun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RevisionService {
  private static final String BASE =
      System.getProperty("garvotor.revisionService", "https://revision-service.example");

  /**
   * 32 bytes from SecureRandom, returned as 64 lowercase hex characters.
   */
  static String token() {
    byte[] value = new byte[32];
    new SecureRandom().nextBytes(value);
    return hex(value);
  }

  /**
   * Digest of the token's UTF-8 bytes, giving 64 hex characters.
   */
  static String hash(String token) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Two lowercase digits per byte, high nibble first. Masking with 0xff treats negative bytes as
   * unsigned, so (byte) 0xA5 gives 'a5' rather than a sign-extended value.
   */
  private static String hex(byte[] value) {
    StringBuilder output = new StringBuilder(value.length * 2);
    for (byte item : value) {
      output.append(Character.forDigit((item & 0xff) >>> 4, 16));
      output.append(Character.forDigit(item & 0x0f, 16));
    }
    return output.toString();
  }

  static void registerDevice(String inventory, String token, String registration)
      throws Exception {
    // Passing the id through UUID throws IllegalArgumentException for anything that is not a UUID
    // and normalizes the text, so only a canonical id reaches the path.
    String id = UUID.fromString(inventory).toString();
    HttpURLConnection connection = (HttpURLConnection) new URL(
        BASE + "/v1/inventories/" + id + "/notification-device").openConnection();
    connection.setRequestMethod("PUT");
    connection.setConnectTimeout(4500);
    connection.setReadTimeout(4500);
    // With redirects off, a 3xx reply is not followed and falls into the non-200 failure below, so
    // the bearer header is not resent to another location.
    connection.setInstanceFollowRedirects(false);
    connection.setDoOutput(true);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("Content-Type", "application/json");
    byte[] payload = new JSONObject()
        .put("registration", registration)
        .toString().getBytes(StandardCharsets.UTF_8);
    // Declaring the exact length sends the body with a Content-Length and no internal buffering;
    // this must happen before the output stream is opened.
    connection.setFixedLengthStreamingMode(payload.length);
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(payload);
      }
      if (connection.getResponseCode() != 200) throw new IOException(
          "No se pudo registrar el teléfono.");
    } finally {
      connection.disconnect();
    }
  }

  static JSONObject read(String inventory, int revision, String token) throws Exception {
    String id = UUID.fromString(inventory).toString();
    HttpURLConnection connection = (HttpURLConnection) new URL(
        BASE + "/v1/inventories/" + id + "/revisions/" + revision).openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    try {
      int code = connection.getResponseCode();
      // A missing revision is a normal result and comes back as null; any other non-200 code
      // throws.
      if (code == 404) return null;
      if (code != 200) throw new IOException("HTTP " + code);
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Checked before each write, so no more than 65536 bytes are ever held and a larger
          // reply fails instead of being parsed.
          if (output.size() + count > 65536) throw new IOException("Respuesta demasiado grande");
          output.write(buffer, 0, count);
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      connection.disconnect();
    }
  }

  static JSONArray deliveryInbox(String inventory, String token) throws Exception {
    String id = UUID.fromString(inventory).toString();
    HttpURLConnection connection = deliveryConnection(
        "/v1/inventories/" + id + "/asset-deliveries", token);
    try {
      if (connection.getResponseCode() != 200) {
        throw new IOException("No se pudieron consultar las entregas.");
      }
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Same cap pattern as read, doubled to 131072 bytes for the list.
          if (output.size() + count > 131072) {
            throw new IOException("La lista de entregas es demasiado grande.");
          }
          output.write(buffer, 0, count);
        }
        // The reply must be an object holding a deliveries array; getJSONArray throws if the key
        // is missing or is not an array.
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8))
            .getJSONArray("deliveries");
      }
    } finally {
      connection.disconnect();
    }
  }

  static void uploadDeliveryReceipt(
      String inventory, String token, String deliveryId, File receipt
  ) throws Exception {
    String id = UUID.fromString(inventory).toString();
    String delivery = UUID.fromString(deliveryId).toString();
    HttpURLConnection connection = deliveryConnection(
        "/v1/inventories/" + id + "/asset-deliveries/" + delivery + "/receipt", token);
    try {
      long size = receipt.length();
      // Size limits of 6 bytes to 8388608 bytes are checked before anything is sent, because the
      // fixed-length mode below needs the exact length and the file is streamed unchanged.
      if (size < 6 || size > 8388608) {
        throw new IOException("La responsiva supera el tamaño admitido.");
      }
      connection.setRequestMethod("PUT");
      // Raises the read timeout from deliveryConnection's 8 seconds to 20 seconds for the upload.
      connection.setReadTimeout(20000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/pdf");
      connection.setFixedLengthStreamingMode(size);
      try (InputStream input = new FileInputStream(receipt);
           OutputStream output = connection.getOutputStream()) {
        byte[] buffer = new byte[32768];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      }
      if (connection.getResponseCode() != 200) {
        throw new IOException("La responsiva sigue pendiente. Revisa la conexión e inténtalo otra vez.");
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Shared setup for delivery calls: no redirects, a 6-second connect timeout, an 8-second read
   * timeout and bearer auth. The method stays GET unless the caller changes it before connecting.
   */
  private static HttpURLConnection deliveryConnection(String path, String token)
      throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(6000);
    connection.setReadTimeout(8000);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    return connection;
  }
}
