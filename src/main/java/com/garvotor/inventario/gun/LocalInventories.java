/*
 * Stores inventory JSON snapshots and one draft as files in app-private storage, and deletes photo
 * and outbox attachments there. Snapshots sit in an 'inventarios' folder named by 36-character id;
 * the draft is 'borrador.json' at the root. Each write goes to a synced '.partial' file renamed
 * over the target, with a '.backup' copy when that rename fails; removal also deletes both side
 * files.
 */
package com.garvotor.inventario.gun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class LocalInventories {
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    private final File archive;
    private final File root;

    public LocalInventories(File privateRoot) throws IOException {
        root = privateRoot.getCanonicalFile();
        archive = new File(root, "inventarios");
        // Rejects an 'inventarios' path whose canonical form resolves outside the root.
        if (!archive.getCanonicalFile().getParentFile().equals(root)) {
            throw new IOException("El archivo de inventarios debe permanecer en el almacenamiento privado.");
        }
        if (!archive.isDirectory() && !archive.mkdirs()) {
            throw new IOException("No se pudo abrir el archivo local de inventarios.");
        }
    }

    private File snapshot(String id) throws IOException {
        // Exactly 36 hex digits or hyphens, so ids carry no separators or dots; hyphen positions
        // are not checked.
        if (!id.matches("[a-fA-F0-9-]{36}")) {
            throw new IOException("Identificador de inventario no válido.");
        }
        return new File(archive, id + ".json");
    }

    public void save(String id, String json) throws IOException {
        write(snapshot(id), json);
    }

    public String load(String id) throws IOException {
        return read(snapshot(id));
    }

    /**
     * Side files such as '.partial' and any other names are skipped; an unlistable directory gives
     * an empty list.
     */
    public List<String> ids() {
        String[] names = archive.list();
        ArrayList<String> result = new ArrayList<>();
        if (names == null) return result;
        for (String name : names) {
            if (name.matches("[a-fA-F0-9-]{36}\\.json")) {
                result.add(name.substring(0, 36));
            }
        }
        Collections.sort(result);
        return result;
    }

    public void remove(String id) throws IOException {
        removeOwned(snapshot(id));
    }

    public void saveCurrent(String json) throws IOException {
        write(new File(root, "borrador.json"), json);
    }

    public String loadCurrent() throws IOException {
        return read(new File(root, "borrador.json"));
    }

    public void removeCurrent() throws IOException {
        removeOwned(new File(root, "borrador.json"));
    }

    /**
     * Missing files are ignored; the first failed delete throws and leaves the remaining
     * companions in place.
     */
    private static void removeOwned(File file) throws IOException {
        String[] suffixes = {"", ".partial", ".backup"};
        for (String suffix : suffixes) {
            File owned = new File(file.getPath() + suffix);
            if (owned.exists() && !owned.delete()) {
                throw new IOException("No se pudo retirar una copia local del inventario.");
            }
        }
    }

    /**
     * A still-referenced path is kept; otherwise it must match a photo jpg or an outbox zip or pdf
     * by id, and both its canonical prefix and canonical parent folder are checked before
     * deletion. A missing file is not an error.
     */
    public void removeAttachment(String relative, Set<String> references) throws IOException {
        if (references.contains(relative)) return;
        if (!relative.matches("(photos/[a-fA-F0-9-]{36}\\.jpg|outbox/[a-fA-F0-9-]{36}\\.(zip|pdf))")) {
            throw new IOException("Ruta de archivo local no permitida.");
        }
        File file = new File(root, relative);
        if (!file.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Ruta fuera del almacenamiento privado.");
        }
        File expectedParent = new File(root, relative.startsWith("photos/") ? "photos" : "outbox")
                .getCanonicalFile();
        if (!file.getCanonicalFile().getParentFile().equals(expectedParent)) {
            throw new IOException("Ruta fuera del almacenamiento privado.");
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("No se pudo quitar un archivo de esta captura.");
        }
    }

    /**
     * Throws before a chunk would push the total past MAX_BYTES, so a file of exactly 4 MiB is
     * still accepted.
     */
    private static String read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (bytes.size() + count > MAX_BYTES) {
                    throw new IOException("El inventario local supera el tamaño permitido.");
                }
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
    }

    private static void write(File file, String json) throws IOException {
        File partial = new File(file.getPath() + ".partial");
        File backup = new File(file.getPath() + ".backup");
        try (FileOutputStream output = new FileOutputStream(partial)) {
            // sync flushes the bytes to the device before the rename exposes them.
            output.write(json.getBytes("UTF-8"));
            output.getFD().sync();
        }
        // If renameTo cannot replace the target directly, the old file moves to '.backup', the
        // partial is renamed in, and the backup is deleted.
        if (!partial.renameTo(file)) {
            if (backup.exists() && !backup.delete()) {
                throw new IOException("No se pudo preparar el guardado local.");
            }
            if (file.exists() && !file.renameTo(backup)) {
                throw new IOException("No se pudo conservar el archivo anterior.");
            }
            if (!partial.renameTo(file)) {
                // On failure the previous content is restored from the backup before the error is
                // reported.
                if (backup.exists()) backup.renameTo(file);
                throw new IOException("No se pudo guardar el inventario.");
            }
            if (backup.exists()) backup.delete();
        }
    }
}
