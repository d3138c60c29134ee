/*
 * Lays out a Spanish-language asset responsiva, or a signed declaration that a branch has no
 * equipment, onto an abstract Surface that draws boxes, lines, text, a logo and a captured
 * signature. A public entry point (asset or emptyInventory) sets the mode flags, opens the first
 * page, then emits sections, label/value rows and wrapped paragraphs from top to bottom while the
 * y field tracks the next free position. Before each block, room checks whether it fits above the
 * footer area and otherwise closes the page and opens a new one with the same header. Every run
 * finishes with end, which passes the running page count to the Surface.
 */
package com.garvotor.inventario.gun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ResponsivaLayout {
  private static final int INK = 0xFF172B42;
  private static final int MUTED = 0xFF52657B;
  private static final int LINE = 0xFFD7E0EA;
  private static final int BLUE = 0xFF073F91;

  /**
   * Drawing back end: coordinates grow downward from the top, text is placed by left edge and
   * baseline, and measure must return the drawn width in the same units, or centering and wrapping
   * will not line up.
   */
  public interface Surface {
    void start();
    void box(float x, float y, float width, float height, int color);
    void line(float x1, float y1, float x2, float y2, int color);
    void text(String value, float left, float baseline, float size, boolean bold, int color);
    float measure(String value, float size, boolean bold);
    void logo(float x, float y, float width, float height);
    void signature(float x, float y, float width, float height);
    /**
     * Called once per finished page, including each page break inside room, with the number of
     * pages started so far.
     */
    void end(int pages);
  }
  private final Surface out;
  /**
   * Mode flags must be set before start runs, because they choose the header title and footer text
   * of every page; unsigned takes precedence over empty, and empty over delivery.
   */
  private boolean empty = false;
  private boolean delivery = false;
  private boolean unsigned = false;
  /**
   * Next free vertical position on the current page; start resets it to 115 under the header.
   */
  private float y;
  private int pages;

  public ResponsivaLayout(Surface out) {
    this.out = out;
  }

  /**
   * Centers by measuring the text and moving its left edge back by half the width, so a 100-wide
   * string centered at 306 starts at 256.
   */
  private void centered(String value, float center, float y, float size, boolean bold, int
      color) {
    float width = out.measure(value, size, bold);
    out.text(value, center - width / 2f, y, size, bold, color);
  }

  private void start() {
    out.start();
    // Incremented here so the count later passed to Surface.end matches the page being closed.
    pages++;
    out.logo(42, 29, 166, 20);
    String title = unsigned ? "Equipo agregado" : empty ? "Declaración sin equipos" : delivery ?
        "Responsiva de recepción" : "Responsiva de activo";
    centered(title, 306, 72, 23, true, BLUE);
    centered("Inventario de herramientas · Logística Retail", 306, 89, 10, false, MUTED);
    out.line(42, 102, 570, 102, BLUE);
    y = 115;
  }

  private void end() {
    out.line(42, 744, 570, 744, LINE);
    out.text(unsigned ? "Evidencia de corrección. Firma pendiente." :
            empty ? "Declaración generada al cierre del inventario." : delivery ?
            "Responsiva de equipo recibido y firmado en la aplicación." :
            "Responsiva individual generada al cierre del inventario.", 42,
        760, 8, false, MUTED);
    out.end(pages);
  }

  private void room(float required) {
    // The 718 limit keeps the band above the footer rule at 744 clear. With y at 700, a 26-unit
    // row forces a new page, but a 15-unit paragraph line does not.
    if (y + required > 718) {
      end();
      start();
    }
  }

  /**
   * Greedy word wrap, one character at a time. When adding a character would push the measured
   * line past width, the line is cut at its last space and the partial word carries over; with no
   * usable space, it is cut right there. If 'hola mund' fits but 'hola mundo' does not, 'hola' is
   * emitted and 'mund' continues before 'o' is added.
   */
  private List<String> wrap(String raw, float width, float size, boolean bold) {
    List<String> lines = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    for (char character : raw.toCharArray()) {
      if (character == '\n') {
        lines.add(current.toString());
        current.setLength(0);
        continue;
      }
      if (current.length() > 0 && out.measure(current + String.valueOf(character), size, bold) >
          width) {
        int split = current.lastIndexOf(" ");
        // split > 0 ignores a space at index 0, which would otherwise emit an empty line.
        if (split > 0) {
          lines.add(current.substring(0, split));
          String rest = current.substring(split + 1);
          current.setLength(0);
          current.append(rest);
        } else {
          lines.add(current.toString());
          current.setLength(0);
        }
      }
      current.append(character);
    }
    // Keeps the last partial line and guarantees at least one entry, so empty text still gives one
    // blank line; a trailing newline adds no extra empty line.
    if (current.length() > 0 || lines.isEmpty()) {
      lines.add(current.toString());
    }
    return lines;
  }

  private void section(String title) {
    // Reserves 63 units, more than the 38 the heading itself uses, so a heading is not left alone
    // at the bottom of a page without some of its content.
    room(63);
    y += 5;
    out.box(42, y, 528, 22, 0xFFEFF5FC);
    // Drops a leading 'N. ' numbering when the second character is a dot, so '2. Identificación
    // del activo' prints as 'Identificación del activo'; two-digit numbers stay as written.
    centered(title.length() > 3 && title.charAt(1) == '.' ? title.substring(3) : title, 306, y +
        15, 11, true, BLUE);
    y += 33;
  }

  private void row(String firstLabel, String firstValue, String secondLabel, String secondValue) {
    // An empty second label switches to one centered column 500 wide; otherwise the row has two
    // 235-wide columns centered at 171 and 441.
    boolean single = secondLabel.isEmpty();
    float first = single ? 306 : 171;
    List<String> left = wrap(firstValue, single ? 500 : 235, 10, true);
    List<String> right = single ? Collections.emptyList() : wrap(secondValue, 235, 10, true);
    int lines = Math.max(left.size(), right.size());
    // Long values are split into blocks of at most 32 lines, each drawn as its own row with the
    // labels repeated. Height is 26 plus 12 per line, so a 3-line block takes 62 units and a full
    // block takes 410.
    for (int start = 0; start < lines; start += 32) {
      int visible = Math.min(32, lines - start);
      float height = 26 + visible * 12;
      room(height);
      centered(firstLabel, first, y, 9, false, MUTED);
      if (!single) {
        centered(secondLabel, 441, y, 9, false, MUTED);
      }
      for (int index = 0; index < visible; index++) {
        int item = start + index;
        if (item < left.size()) {
          centered(left.get(item), first, y + 14 + index * 12, 10, true, INK);
        }
        if (item < right.size()) {
          centered(right.get(item), 441, y + 14 + index * 12, 10, true, INK);
        }
      }
      // The separator sits 11 units above the block's bottom edge, which leaves that gap before
      // the next row.
      out.line(42, y + height - 11, 570, y + height - 11, LINE);
      y += height;
    }
  }

  /**
   * Wraps to a width of 450 and checks room for each 15-unit line, so a long paragraph can
   * continue onto the next page; 7 units of spacing follow it.
   */
  private void para(String raw) {
    for (String line : wrap(raw, 450, 10, false)) {
      room(15);
      centered(line, 306, y, 10, false, INK);
      y += 15;
    }
    y += 7;
  }
  /**
   * The flags are true only when the map holds the literal "true". A delivery receipt ends after
   * its declaration and signature, an unsigned document ends after the observations with no
   * signature, and any other document ends with the audit declaration and signature.
   */
  public void asset(Map<String, String> data) {
    delivery = "true".equals(data.get("DeliveryReceipt"));
    unsigned = "true".equals(data.get("UnsignedDocument"));
    start();
    section("1. Datos de la sucursal y del GUN");
    row("Nombre completo del GUN", data.get("Gun"), "Número de colaborador",
        data.get("GunEmployeeNumber"));
    row("Sucursal", data.get("Branch"), unsigned ? "Estado de responsiva" : "Fecha y hora de " +
            "firma", unsigned ? "Firma pendiente" : displayDate(data.get(
        "SignedAtDevice")));
    section("2. Identificación del activo");
    row("Tipo de equipo", data.get("Type"), "Marca", data.get("Brand"));
    row("Modelo", data.get("Model"), delivery ? "Recepción" : "¿Funciona?", data.get("Condition"));
    row("Número de serie", data.get("Serial"), "", "");
    if (delivery) {
      section("3. Declaración de recepción");
      para("Confirmo que recibí físicamente el equipo descrito, que la serie coincide con su " +
              "etiqueta y que las fotografías corresponden a esa pieza. La recepción queda sujeta" +
              " a revisión de Auditoría y Logística Retail.");
      drawSignature(data);
      return;
    }
    section("3. Observaciones del estado físico");
    String notes = data.get("Notes");
    // Notes must be present in the map; an empty value prints the placeholder sentence.
    para(notes.isEmpty() ? "Sin observaciones registradas." : notes);
    y += 8;
    if (unsigned) {
      para("El equipo se agregó durante una corrección. Sus fotografías documentan la captura y " +
              "se requiere una firma para emitir la responsiva.");
      end();
      return;
    }
    section("4. Declaración del GUN para revisión de Auditoría");
    para("Declaro que verifiqué físicamente el activo identificado en este documento y que sus " +
            "datos, estado y evidencias corresponden a lo observado en la sucursal.");
    para("Entiendo que esta información será utilizada para el control del inventario y estará " +
            "sujeta a revisión de Auditoría.");
    para("La firma capturada al cierre del levantamiento se incorpora a esta responsiva " +
            "individual y corresponde exclusivamente al activo descrito.");
    drawSignature(data);
  }

  /**
   * Values that already start with dd/dd/dddd and a space are shown as their first 19 characters;
   * anything else, including null, goes to PhotoStamp.dateLabel.
   */
  private static String displayDate(String raw) {
    if (raw != null && raw.matches("^[0-9]{2}/[0-9]{2}/[0-9]{4} .*")) {
      return raw.substring(0, Math.min(19, raw.length()));
    }
    return PhotoStamp.dateLabel(raw);
  }

  private void drawSignature(Map<String, String> data) {
    // Height is a fixed 105 for the signature image, rule, caption and employee number, plus 14
    // per wrapped name line, so a one-line name needs 119 units.
    List<String> names = wrap(data.get("Gun"), 480, 10, true);
    float height = 105 + names.size() * 14;
    room(height);
    out.box(42, y, 528, height, 0xFFF4F7FB);
    // The 300-wide signature area at x 156 is centered on 306, matching the centered captions.
    out.signature(156, y + 8, 300, 58);
    out.line(186, y + 69, 426, y + 69, LINE);
    centered("Firma del GUN", 306, y + 84, 9, true, BLUE);
    float nameY = y + 99;
    for (String name : names) {
      centered(name, 306, nameY, 10, true, INK);
      nameY += 14;
    }
    centered("Número de colaborador: " + data.get("GunEmployeeNumber"), 306, nameY - 1, 9, false,
        MUTED);
    y += height;
    // Closing the page here finishes the document, and every caller returns right after this call.
    end();
  }

  public void emptyInventory(Map<String, String> data) {
    // Set before start so every page uses the no-equipment title and footer.
    empty = true;
    start();
    section("1. Datos de la sucursal y del GUN");
    row("Nombre completo del GUN", data.get("Gun"), "Número de colaborador", data.get(
        "GunEmployeeNumber"));
    row("Sucursal", data.get("Branch"), "Fecha y hora de firma", displayDate(data.get(
        "SignedAtDevice")));
    section("2. Cantidades declaradas");
    para("Escáneres: 0    Handhelds: 0    Básculas: 0");
    section("3. Declaración para revisión de Auditoría");
    para("Declaro que verifiqué físicamente la sucursal y que no cuenta con escáneres, handhelds" +
            " ni básculas al cierre de este inventario.");
    para("Confirmo que la información es completa y real, que será enviada para revisión central " +
            "y que podrá verificarse mediante Auditoría.");
    para("Esta declaración firmada documenta la ausencia de equipos. No se generan responsivas " +
            "individuales porque no se declararon activos.");
    drawSignature(data);
  }
}
