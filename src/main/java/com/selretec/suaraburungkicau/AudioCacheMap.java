package com.selretec.suaraburungkicau;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem for each key (the address of an online track).
 *
 * Saved form (UTF-8 text, written by write and read back by read): the first line is FORMAT,
 * then one line per entry with five tab-separated fields: key, cached (true or false), status
 * (a CacheItemStatus name), localPath and value (a decimal int). In the key and the path a
 * backslash, tab, line feed and carriage return are written as \\, \t, \n and \r.
 */
public class AudioCacheMap {
    /**
     * Told of the result of deleting the file of an entry
     */
    public interface FileDeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * The map a service holds while it has no cache file open
     */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(null);

    /**
     * First line of the saved form
     */
    static final String FORMAT = "AudioCacheMap 1";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Application context that getDirectory uses, set by setContext
     */
    private static Context context;

    /**
     * The entries by key. Read by the saver's thread while the main thread changes them.
     */
    final Map<String, CacheItem> entries = new ConcurrentHashMap<String, CacheItem>();

    public ItemStatusListener.ItemStatusCallback statusListener;
    public FileDeleteListener deleteListener;

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Keeps the application context of the given one for getDirectory. CacheServiceBinding sets
     * it when the screen binds the cache service.
     */
    static void setContext(Context context) {
        AudioCacheMap.context = context.getApplicationContext();
    }

    public boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return item != null && item.cached;
    }

    /**
     * The entry of key, or an empty item when there is none.
     */
    public CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of the file of key, or an empty string when none is assigned.
     */
    public String getPath(String key) {
        return getItem(key).localPath;
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The setters create the entry of key when there is none.
     */
    public void setPath(String key, String path) {
        entry(key).localPath = path != null ? path : "";
    }

    public void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public void setValue(String key, int value) {
        entry(key).value = value;
    }

    /**
     * Sets the status of key and tells statusListener when the entry is new or its status
     * changed.
     */
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean created = !entries.containsKey(key);
        CacheItem item = entry(key);
        if (created || item.status != status) {
            item.status = status;
            ItemStatusListener.ItemStatusCallback listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = entries.putIfAbsent(key, created);
            if (item == null)
                item = created;
        }
        return item;
    }

    /**
     * Takes in the entries of other, which is the newer of the two and is dropped afterwards:
     * other's entry objects move into this map, so whoever still holds one keeps changing the
     * merged entry. A key only this map has keeps its entry. For a key both have, other's entry
     * takes this map's status when its own is NONE, this map's value when its own is 0, and this
     * map's cached flag and path when it has no path.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> otherEntry : other.entries.entrySet()) {
            CacheItem item = otherEntry.getValue();
            CacheItem older = entries.put(otherEntry.getKey(), item);
            if (older == null)
                continue;
            if (item.status == CacheItem.CacheItemStatus.NONE)
                item.status = older.status;
            if (item.value == 0)
                item.value = older.value;
            if (item.localPath.length() == 0) {
                item.cached = older.cached;
                item.localPath = older.localPath;
            }
        }
    }

    /**
     * The cache folder: audio_cache in the app's external files directory, or in its files
     * directory when there is no external one.
     */
    public String getDirectory() {
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() for the file of key: the first 16 hex digits of the key's SHA-1
     * and the extension of the key's last path segment, with -1, -2 ... added while the name is
     * taken by an existing file or by another entry's path.
     */
    public String generatePath(String key) {
        String name = key;
        String path = Uri.parse(key).getPath();
        if (path != null)
            name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,8}") ?
                name.substring(dot) : "";
        String base;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF_8));
            base = String.format("%040x", new BigInteger(1, digest)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Android and Java runtime has SHA-1.
            throw new IllegalStateException(e);
        }
        String directory = getDirectory();
        File file = new File(directory, base + extension);
        for (int n = 1; file.exists() || isPathOfOtherEntry(file.getPath(), key); n++)
            file = new File(directory, base + "-" + n + extension);
        return file.getPath();
    }

    private boolean isPathOfOtherEntry(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().localPath))
                return true;
        return false;
    }

    /**
     * Writes this map to the app's file filename through a temporary file that then replaces
     * it, so a reader never meets a half-written map.
     */
    void save(Context context, String filename) throws IOException {
        String temporary = filename + ".tmp";
        OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE);
        try {
            write(out);
        } finally {
            out.close();
        }
        if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Unable to replace " + filename);
    }

    /**
     * Reads the map saved in the app's file filename. A FileNotFoundException tells of a missing
     * file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the saved form of this map. The stream is flushed, not closed.
     */
    private void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, UTF_8);
        writer.write(FORMAT + "\n");
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(escape(entry.getKey()) + "\t" + item.cached + "\t" + item.status.name() +
                    "\t" + escape(item.localPath) + "\t" + item.value + "\n");
        }
        writer.flush();
    }

    /**
     * Reads a map in the saved form, with no listeners. An IOException tells of a stream that is
     * not in that form.
     */
    private static AudioCacheMap read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
        if (!FORMAT.equals(reader.readLine()))
            throw new IOException("Not an audio cache map");
        AudioCacheMap map = new AudioCacheMap(null);
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5 || !fields[1].matches("true|false"))
                throw new IOException("Bad audio cache entry: " + line);
            CacheItem item = new CacheItem();
            item.cached = Boolean.parseBoolean(fields[1]);
            try {
                item.status = CacheItem.CacheItemStatus.valueOf(fields[2]);
                item.value = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad audio cache entry: " + line);
            }
            item.localPath = unescape(fields[3]);
            map.entries.put(unescape(fields[0]), item);
        }
        return map;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private static String unescape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                if (c == 't')
                    c = '\t';
                else if (c == 'n')
                    c = '\n';
                else if (c == 'r')
                    c = '\r';
            }
            result.append(c);
        }
        return result.toString();
    }
}
