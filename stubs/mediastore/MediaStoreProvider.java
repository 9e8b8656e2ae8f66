// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not have.
// Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). It answers
// content://media/<any volume>/{images,audio,video}/media[/<id>], keeping the rows in memory.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_data", "_display_name", "title", "duration", "date_added",
            "bucket_display_name", "bucket_id", "mime_type", "date_modified", "relative_path", "_size"};
    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<ContentValues> table(Uri uri) {
        String name = uri.getPathSegments().get(1);
        if (!tables.containsKey(name)) {
            tables.put(name, new ArrayList<ContentValues>());
        }
        return tables.get(name);
    }

    private static String id(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 3 ? segments.get(3) : null;
    }

    private synchronized List<ContentValues> select(Uri uri, String selection, String[] args) {
        // Selections go through the small parser in Where rather than to SQLite as in the platform
        // provider, so only that grammar is understood.
        Predicate<ContentValues> where = TextUtils.isEmpty(selection) ? row -> true : new Where(selection, args).or();
        String id = id(uri);
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : table(uri)) {
            if ((id == null || id.equals(row.getAsString("_id"))) && where.test(row)) {
                found.add(row);
            }
        }
        return found;
    }

    // Fills _id, date_added, and what the media scanner takes from the path: _data (when the app gave
    // RELATIVE_PATH/DISPLAY_NAME instead, a file under the app's external files dir, or cache, in
    // "MediaStore/<relative_path><display_name>"), _display_name, title, bucket_display_name, bucket_id,
    // and _size/date_modified of a file that exists.
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        putIfAbsent(row, "date_added", System.currentTimeMillis() / 1000);
        if (row.getAsString("_data") == null) {
            File root = getContext().getExternalFilesDir(null);
            String name = row.containsKey("_display_name") ? row.getAsString("_display_name") : String.valueOf(id);
            String relativePath = row.containsKey("relative_path") ? row.getAsString("relative_path") : "";
            row.put("_data", new File(root != null ? root : getContext().getCacheDir(), "MediaStore/" + relativePath + "/" + name).getPath());
        }
        File file = new File(row.getAsString("_data"));
        putIfAbsent(row, "_display_name", file.getName());
        putIfAbsent(row, "title", file.getName().replaceFirst("\\.[^.]*$", ""));
        putIfAbsent(row, "bucket_display_name", file.getParentFile().getName());
        putIfAbsent(row, "bucket_id", file.getParent().toLowerCase(Locale.ROOT).hashCode());
        if (file.exists()) {
            putIfAbsent(row, "_size", file.length());
            putIfAbsent(row, "date_modified", file.lastModified() / 1000);
        }
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    private static void putIfAbsent(ContentValues row, String column, Object value) {
        if (!row.containsKey(column)) {
            row.put(column, String.valueOf(value));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> rows = select(uri, selection, args);
        if (!TextUtils.isEmpty(sortOrder)) {
            // Only plain column names with ASC or DESC are understood here, while the platform
            // provider lets SQLite evaluate the whole ORDER BY clause.
            rows.sort(order(sortOrder));
        }
        if (projection == null) {
            LinkedHashSet<String> columns = new LinkedHashSet<>(Arrays.asList(COLUMNS));
            for (ContentValues row : rows) {
                columns.addAll(row.keySet());
            }
            projection = columns.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = select(uri, selection, args);
        // Only the rows are removed in this stub; the platform provider also deletes the media
        // files they point to.
        table(uri).removeAll(rows);
        return rows.size();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> rows = select(uri, selection, args);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> rows = select(uri, null, null);
        if (id(uri) == null || rows.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(rows.get(0).getAsString("_data"));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        List<ContentValues> rows = id(uri) == null ? new ArrayList<ContentValues>() : select(uri, null, null);
        return rows.isEmpty() ? "vnd.android.cursor.dir/" + uri.getPathSegments().get(1) : rows.get(0).getAsString("mime_type");
    }

    // "<col> [ASC|DESC], ..."
    private static Comparator<ContentValues> order(String sortOrder) {
        Comparator<ContentValues> order = (a, b) -> 0;
        for (String term : sortOrder.split(",")) {
            final String[] parts = term.trim().split("\\s+");
            Comparator<ContentValues> byColumn = (a, b) -> compare(a.getAsString(parts[0]), b.getAsString(parts[0]));
            order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        return order;
    }

    // SQLite's order: NULL first, numbers by value, then text
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    // A WHERE clause: terms "<col> <op> ?" (op: = == != <> < <= > >= LIKE; a quoted text or a number may
    // stand for ?), joined with AND and OR (AND binds tighter), grouped with parentheses.
    private static class Where {
        private final List<String> tokens = new ArrayList<>();
        private final String[] args;
        private int pos, arg;

        Where(String selection, String[] args) {
            Matcher m = Pattern.compile("'(?:[^']|'')*'|[()?]|[<>!=]+|[^\\s()<>!=?]+").matcher(selection);
            while (m.find()) {
                tokens.add(m.group());
            }
            this.args = args;
        }

        private boolean next(String word) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        Predicate<ContentValues> or() {
            Predicate<ContentValues> p = and();
            while (next("OR")) {
                p = p.or(and());
            }
            return p;
        }

        Predicate<ContentValues> and() {
            Predicate<ContentValues> p = term();
            while (next("AND")) {
                p = p.and(term());
            }
            return p;
        }

        Predicate<ContentValues> term() {
            if (next("(")) {
                Predicate<ContentValues> p = or();
                next(")");
                return p;
            }
            // Each term is read as exactly three tokens, column, operator and value, so forms such
            // as IS NULL, IN or function calls are not evaluated as SQLite would evaluate them.
            final String column = tokens.get(pos++), op = tokens.get(pos++).toUpperCase(Locale.ROOT), token = tokens.get(pos++);
            final String value = token.equals("?") ? args[arg++]
                    : token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
            if (op.equals("LIKE")) {
                StringBuilder re = new StringBuilder();
                for (char c : value.toCharArray()) {
                    re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                final Pattern like = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                return row -> row.getAsString(column) != null && like.matcher(row.getAsString(column)).matches();
            }
            return row -> {
                if (row.getAsString(column) == null) {
                    return false;
                }
                int c = compare(row.getAsString(column), value);
                switch (op) {
                    case "=":
                    case "==":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    default:
                        return c >= 0;
                }
            };
        }
    }
}
