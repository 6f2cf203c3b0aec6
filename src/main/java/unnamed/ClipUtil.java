/*
 * Loads every game item once, when the class is first used, from the resource /data.txt into
 * parallel arrays indexed by id, then answers lookups by id. load sizes the arrays from the
 * largest id in the file and marks every id EMPTY. It then reads each '@' header and gathers the
 * numbers that follow until finish turns them into a typed array. Images are opened as soon as
 * their header is read, because width and height come from the image, and getImage later returns
 * the cached copy. Texts can be replaced whole by setVar or filled from per-id arguments when
 * read, and the rest formats times and clips {x1, y1, x2, y2} rectangles.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's data: one id space of tables, texts and images, read once from the resource file
 * /data.txt. A table is a flat row-major array with a fixed width; a text takes arguments %0..%9
 * (%% is a literal %); an image is a PNG resource.
 */
public final class ClipUtil {

    /**
     * Kinds returned by getItemType; an id the file never defines stays EMPTY.
     */
    public static final int IMAGE = 1, BYTES = 2, SHORTS = 3, INTS = 4, EMPTY = 5, TEXT = 6, PACKED = 8;

    private static byte[] kind;
    private static int[] width;
    private static int[] height;
    private static Object[] data;      // byte[] | short[] | int[] | String | image resource name
    private static Image[] images;
    /**
     * Values for %0 to %9, per text id.
     */
    private static String[][] args;
    /**
     * Whole-text replacements per id, set by setVar.
     */
    private static String[] vars;

    static {
        // A read failure surfaces here as a RuntimeException.
        load("/data.txt");
    }

    /**
     * Each item starts with a line "@id kind [width]": kind is text (the rest of the line, with
     * \n for a line break), image or packed (a PNG resource name), byte, short or int (numbers
     * on the lines that follow, up to the next item). Lines starting with # are comments.
     */
    static void load(String name) {
        String src;
        try {
            InputStream in = ClipUtil.class.getResourceAsStream(name);
            byte[] buf = new byte[4096];
            int len = 0;
            // Reads to the end of the stream, doubling the buffer each time it fills.
            for (int n; (n = in.read(buf, len, buf.length - len)) > 0;) {
                len += n;
                if (len == buf.length) {
                    byte[] b = new byte[len * 2];
                    System.arraycopy(buf, 0, b, 0, len);
                    buf = b;
                }
            }
            in.close();
            src = new String(buf, 0, len, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        int max = 0;
        // First pass: the largest id among header lines, whether at the start of the file or after
        // a line break, sizes every array.
        for (int p = src.startsWith("@") ? 0 : src.indexOf("\n@"); p >= 0; p = src.indexOf("\n@", p + 1)) {
            int s = p + (src.charAt(p) == '@' ? 1 : 2);
            max = Math.max(max, Integer.parseInt(src.substring(s, src.indexOf(' ', s))));
        }
        kind = new byte[max + 1];
        width = new int[max + 1];
        height = new int[max + 1];
        data = new Object[max + 1];
        images = new Image[max + 1];
        args = new String[max + 1][];
        vars = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            kind[i] = EMPTY;
        }
        int pos = 0;
        int id = -1;
        int[] values = new int[256];
        int count = 0;
        while (pos < src.length()) {
            int end = src.indexOf('\n', pos);
            if (end < 0) {
                end = src.length();
            }
            String line = src.substring(pos, end).trim();
            pos = end + 1;
            // Blank lines and # comments are skipped.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) == '@') {
                // A new header closes the previous item's numbers.
                finish(id, values, count);
                count = 0;
                int a = line.indexOf(' ');
                int b = line.indexOf(' ', a + 1);
                id = Integer.parseInt(line.substring(1, a));
                String k = line.substring(a + 1, b < 0 ? line.length() : b);
                // rest is everything after the kind: the text body, the image name or the width.
                String rest = b < 0 ? "" : line.substring(b + 1).trim();
                if (k.equals("text")) {
                    kind[id] = TEXT;
                    data[id] = unescape(rest);
                } else if (k.equals("image") || k.equals("packed")) {
                    kind[id] = (byte) (k.equals("image") ? IMAGE : PACKED);
                    data[id] = "/" + rest;
                    // The image is opened now so width and height hold its size in pixels.
                    Image img = getImage(id);
                    width[id] = img.getWidth();
                    height[id] = img.getHeight();
                } else {
                    kind[id] = (byte) (k.equals("byte") ? BYTES : k.equals("short") ? SHORTS : INTS);
                    // A missing width means 1, a plain list.
                    width[id] = rest.length() == 0 ? 1 : Integer.parseInt(rest);
                }
                continue;
            }
            // Any whitespace separates numbers, and an item's numbers may span many lines.
            for (int i = 0, n = line.length(); i < n;) {
                while (i < n && line.charAt(i) <= ' ') {
                    i++;
                }
                int s = i;
                while (i < n && line.charAt(i) > ' ') {
                    i++;
                }
                if (s < i) {
                    if (count == values.length) {
                        int[] v = new int[count * 2];
                        System.arraycopy(values, 0, v, 0, count);
                        values = v;
                    }
                    values[count++] = parseInt(line.substring(s, i));
                }
            }
        }
        // Closes the last item in the file.
        finish(id, values, count);
    }

    /**
     * Decimal or 0x hex, with an optional minus. Hex goes through long, so 0xFFFFFFFF reads as -1
     * and -0x10 as -16.
     */
    private static int parseInt(String s) {
        boolean neg = s.charAt(0) == '-';
        String t = neg ? s.substring(1) : s;
        int v = t.startsWith("0x") ? (int) Long.parseLong(t.substring(2), 16) : Integer.parseInt(t);
        return neg ? -v : v;
    }

    private static void finish(int id, int[] values, int count) {
        if (id < 0 || kind[id] == TEXT || kind[id] == IMAGE || kind[id] == PACKED) {
            return;
        }
        // Height counts only full rows: 10 values at width 3 give height 3, and the tenth is kept
        // but lies past every row. Width 0 gives height 0.
        height[id] = width[id] == 0 ? 0 : count / width[id];
        if (kind[id] == BYTES) {
            byte[] b = new byte[count];
            for (int i = 0; i < count; i++) {
                // Narrowing keeps the low bits, so 200 in a byte item reads back as -56.
                b[i] = (byte) values[i];
            }
            data[id] = b;
        } else if (kind[id] == SHORTS) {
            short[] s = new short[count];
            for (int i = 0; i < count; i++) {
                s[i] = (short) values[i];
            }
            data[id] = s;
        } else {
            int[] v = new int[count];
            System.arraycopy(values, 0, v, 0, count);
            data[id] = v;
        }
    }

    /**
     * Only a backslash followed by n becomes a line break; any other backslash stays.
     */
    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean valid(int id) {
        return id >= 0 && id < kind.length;
    }

    public static int getItemType(int id) {
        return valid(id) ? kind[id] : EMPTY;
    }

    public static int getWidth(int id) {
        return valid(id) ? width[id] : 0;
    }

    public static int getHeight(int id) {
        return valid(id) ? height[id] : 0;
    }

    /** Element i of an array item. */
    public static int getElement(int id, int i) {
        // No range check: id must hold an array item, and byte and short values come back
        // sign-extended.
        Object o = data[id];
        if (o instanceof int[]) {
            return ((int[]) o)[i];
        }
        if (o instanceof short[]) {
            return ((short[]) o)[i];
        }
        return ((byte[]) o)[i];
    }

    public static int getTableValue(int id, int row, int col) {
        // Row-major: row 2, column 1 of a width-4 table is element 9.
        return getElement(id, row * width[id] + col);
    }

    /**
     * First row whose value in col matches, or -1.
     */
    public static int findRow(int id, int col, int value) {
        for (int r = 0, n = getHeight(id); r < n; r++) {
            if (getTableValue(id, r, col) == value) {
                return r;
            }
        }
        return -1;
    }

    public static byte[] getByteArray(int id) {
        // An unknown id or another kind gives a new empty array, so callers can test the length.
        return valid(id) && data[id] instanceof byte[] ? (byte[]) data[id] : new byte[0];
    }

    public static short[] getShortArray(int id) {
        return valid(id) && data[id] instanceof short[] ? (short[]) data[id] : new short[0];
    }

    public static int[] getIntArray(int id) {
        return valid(id) && data[id] instanceof int[] ? (int[]) data[id] : new int[0];
    }

    public static Image getImage(int id) {
        // Opened on first request and cached per id.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage(ClipUtil.class.getResourceAsStream((String) data[id]));
            } catch (IOException e) {
                throw new RuntimeException(data[id] + ": " + e);
            }
        }
        return images[id];
    }

    public static Image loadPackedImage(int id) {
        return getImage(id);
    }

    public static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    // --- texts ------------------------------------------------------------

    public static String getText(int id) {
        // An unknown id reads as empty.
        if (!valid(id)) {
            return "";
        }
        // A replacement wins over the stored text and its arguments.
        if (vars[id] != null) {
            return vars[id];
        }
        String s = data[id] instanceof String ? (String) data[id] : "";
        if (s.indexOf('%') < 0) {
            return s;
        }
        String[] a = args[id];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // %digit inserts that argument, or nothing when it is unset. % before any other
            // character yields that character, and a final % stays. With arguments {"3", "5"}, "%0
            // of %1" reads "3 of 5".
            if (c == '%' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                if (d >= '0' && d <= '9') {
                    if (a != null && d - '0' < a.length && a[d - '0'] != null) {
                        sb.append(a[d - '0']);
                    }
                    continue;
                }
                c = d;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Replaces what text id says; getText then returns s as it is. */
    public static void setVar(int id, String s) {
        vars[id] = s;
    }

    public static void setTextArgs(int id, String[] a) {
        args[id] = a;
    }

    public static void setTextArg(int id, String a) {
        setTextArgs(id, new String[] {a});
    }

    public static void setTextArgs(int id, String a, String b) {
        setTextArgs(id, new String[] {a, b});
    }

    /** Text id held big-endian in two bytes of an item row. */
    public static int readTextId(byte[] row, int off) {
        // The high byte shifts in with its sign: bytes 1 and 44 give 300.
        return (row[off] << 8) | (row[off + 1] & 0xFF);
    }

    /** m:ss.hh */
    public static String formatTime(int millis) {
        // 83456 ms gives 1:23.45; minutes are neither wrapped nor padded.
        int hundredths = millis / 10 % 100;
        int seconds = millis / 1000 % 60;
        StringBuffer sb = new StringBuffer();
        sb.append(millis / 60000).append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds).append('.');
        if (hundredths < 10) {
            sb.append('0');
        }
        return sb.append(hundredths).toString();
    }

    // --- rectangles {x1, y1, x2, y2}, x2 and y2 exclusive ------------------

    public static void setRect(int[] r, int x, int y, int w, int h) {
        r[0] = x;
        r[1] = y;
        r[2] = x + w;
        r[3] = y + h;
    }

    /**
     * Clips r to the rectangle at x, y of size w by h; no overlap leaves x2 <= x1 or y2 <= y1,
     * which isEmpty detects.
     */
    public static void intersect(int[] r, int x, int y, int w, int h) {
        r[0] = Math.max(r[0], x);
        r[1] = Math.max(r[1], y);
        r[2] = Math.min(r[2], x + w);
        r[3] = Math.min(r[3], y + h);
    }

    public static boolean isEmpty(int[] r) {
        return r[2] <= r[0] || r[3] <= r[1];
    }

    public static void intersectRect(int[] r, int[] bounds) {
        // bounds is taken as {x1, y1, x2, y2} and turned into a width and height.
        intersect(r, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }

    public static void setPoint(int[] p, int x, int y) {
        p[0] = x;
        p[1] = y;
    }
}
