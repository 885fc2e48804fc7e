/*
 * Keeps named records as files in the application's private files area, reached through
 * EntryActivity.instance, which must be set before any record call. dumps and loads convert values
 * to and from the tagged big-endian form through DataOutputStream and DataInputStream, handling
 * nested lists and maps recursively. Decoding does not give back the encoded types: any List
 * returns as a Vector, any Map as a Hashtable, and any Number as an Integer. The text helpers
 * convert UTF-8, hash with MD5, and pull the digits of a telephone number out of vCard text.
 */
package com.jalvedex.utils;

import com.jalvedex.base.EntryActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stored records, the binary encoding of server messages and stored values, and text helpers.
 *
 * Encoding (big-endian): one tag byte, then
 * 'N' null; 'I' int; 'S' string: int length, UTF-8 bytes; 'B' byte[]: int length, bytes;
 * 'V' Vector: int count, values; 'H' Hashtable: int count, key and value pairs;
 * 'A' String[]: int count, strings as 'S' bodies; 'a' int[]: int count, ints.
 */
public class util {
    // records, kept by name in the application's private files

    private static File record(String name) {
        // getFileStreamPath rejects a name that contains a path separator, so record names must be
        // flat.
        return EntryActivity.instance.getFileStreamPath(name);
    }

    public static boolean exist(String name) {
        return record(name).exists();
    }

    public static byte[] read(String name) {
        // Gives null when the record is missing or cannot be read.
        return IOUtils.dataFromFile(record(name));
    }

    public static boolean write(String name, byte[] data) {
        // Replaces the whole record. Returns false on a null argument or a write error.
        return IOUtils.writeBytesToFile(record(name), data);
    }

    public static boolean del(String name) {
        // Returns false when the record did not exist or could not be deleted.
        return record(name).delete();
    }

    // encoding

    public static byte[] dumps(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            dump(new DataOutputStream(bytes), o);
        } catch (IOException e) {
            LogUtils.w(e, "failed to encode %s", o);
        }
        return bytes.toByteArray();
    }

    private static void dumpString(DataOutputStream out, String s) throws IOException {
        byte[] b = utf8_encode(s);
        out.writeInt(b.length);
        out.write(b);
    }

    private static void dump(DataOutputStream out, Object o) throws IOException {
        if (o == null) {
            out.writeByte('N');
        } else if (o instanceof Number) {
            out.writeByte('I');
            // Every Number is written as a 4-byte int, so longs lose their high bits and fractions
            // are dropped. For example, 2.9 is stored as 2.
            out.writeInt(((Number) o).intValue());
        } else if (o instanceof String) {
            out.writeByte('S');
            dumpString(out, (String) o);
        } else if (o instanceof byte[]) {
            byte[] b = (byte[]) o;
            out.writeByte('B');
            out.writeInt(b.length);
            out.write(b);
        } else if (o instanceof List) {
            List<?> list = (List<?>) o;
            out.writeByte('V');
            out.writeInt(list.size());
            // Each element carries its own tag, so lists may mix types and nest lists or maps.
            for (Object e : list)
                dump(out, e);
        } else if (o instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) o;
            out.writeByte('H');
            out.writeInt(map.size());
            // Pairs are written in the map's iteration order. loads rebuilds them into a
            // Hashtable, so that order is not kept.
            for (Map.Entry<?, ?> e : map.entrySet()) {
                dump(out, e.getKey());
                dump(out, e.getValue());
            }
        } else if (o instanceof String[]) {
            String[] a = (String[]) o;
            out.writeByte('A');
            out.writeInt(a.length);
            for (String s : a)
                dumpString(out, s == null ? "" : s);
        } else if (o instanceof int[]) {
            int[] a = (int[]) o;
            out.writeByte('a');
            out.writeInt(a.length);
            for (int i : a)
                out.writeInt(i);
        } else {
            out.writeByte('S');
            // Any other type is stored as its toString text under the 'S' tag, so it reads back as
            // a String. For example, Boolean true returns as "true".
            dumpString(out, o.toString());
        }
    }

    /** The value encoded in data; null when it can't be read. */
    public static Object loads(byte[] data) {
        if (data == null)
            return null;
        // For an empty array, the first readByte hits the end of the data, and loads turns that
        // into null.
        return loads(new ByteArrayInputStream(data));
    }

    /** The next value encoded in the stream, which is left just after it; null when it can't be read. */
    public static Object loads(InputStream in) {
        try {
            // Truncated input or an unknown tag is logged and gives null, never a partial value.
            // The stream may already have been read past the value's start.
            return load(new DataInputStream(in));
        } catch (IOException e) {
            LogUtils.w(e, "failed to decode");
            return null;
        }
    }

    private static String loadString(DataInputStream in) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters, so "é" is stored with length 2.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return utf8_decode(b);
    }

    private static Object load(DataInputStream in) throws IOException {
        // Read as a signed byte. Every tag is ASCII, so it compares equal to the char cases below.
        int tag = in.readByte();
        switch (tag) {
        case 'N':
            return null;
        case 'I':
            // Boxed as an Integer, which is why every encoded Number comes back as an Integer.
            return in.readInt();
        case 'S':
            return loadString(in);
        case 'B': {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        }
        case 'V': {
            int n = in.readInt();
            // Exactly n values are decoded in turn, each with its own tag.
            Vector<Object> v = new Vector<Object>();
            for (int i = 0; i < n; i++)
                v.addElement(load(in));
            return v;
        }
        case 'H': {
            int n = in.readInt();
            Hashtable<Object, Object> h = new Hashtable<Object, Object>();
            for (int i = 0; i < n; i++) {
                Object key = load(in);
                Object value = load(in);
                // Pairs whose key or value decodes to null are dropped, since Hashtable rejects
                // nulls. A map entry holding null is therefore lost in a round trip.
                if (key != null && value != null)
                    h.put(key, value);
            }
            return h;
        }
        case 'A': {
            String[] a = new String[in.readInt()];
            for (int i = 0; i < a.length; i++)
                a[i] = loadString(in);
            return a;
        }
        case 'a': {
            int[] a = new int[in.readInt()];
            for (int i = 0; i < a.length; i++)
                a[i] = in.readInt();
            return a;
        }
        default:
            // Aborts the whole decode, and loads catches this and answers null.
            throw new IOException("unknown tag " + tag);
        }
    }

    // text

    public static byte[] utf8_encode(String s) {
        try {
            // null encodes as an empty array, which a length prefix stores as 0.
            return s == null ? new byte[0] : s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static String utf8_decode(Object o) {
        if (o instanceof byte[])
            return utf8_decode((byte[]) o, 0, ((byte[]) o).length);
        // A value that is not a byte array becomes its toString text, so an already decoded String
        // passes through unchanged.
        return o == null ? null : o.toString();
    }

    public static String utf8_decode(byte[] b, int off, int len) {
        try {
            // The String constructor replaces malformed UTF-8 bytes rather than rejecting them.
            return new String(b, off, len, "UTF-8");
        } catch (Exception e) {
            return new String(b, off, len);
        }
    }

    /** The 16-byte MD5 digest. */
    public static byte[] getmd5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            // If MD5 cannot be obtained, a 16-byte array is still returned, so callers can rely on
            // the length.
            return new byte[16];
        }
    }

    /** The first telephone number in a vCard, with only its digits and a leading '+'. */
    public static String validnumber(String vCard) {
        String number = vCard;
        // Lines may end in \r\n or \n. The first line starting with TEL, in any case, wins, and
        // its value is the text after the first colon. For example, "TEL;TYPE=CELL:+1 (555)
        // 010-9999" gives "+1 (555) 010-9999". Without a TEL line, the whole text is scanned.
        for (String line : vCard.split("\r?\n")) {
            if (line.toUpperCase().startsWith("TEL")) {
                number = line.substring(line.indexOf(':') + 1);
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // Digits are kept, and a '+' is kept only while nothing has been kept yet. So "+1
            // (555) 010-9999" becomes "+15550109999", and a '+' after a digit is dropped.
            // Character.isDigit also accepts non-ASCII digits.
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0))
                sb.append(c);
        }
        return sb.toString();
    }

    /** The length of the number's international prefix ("+" or "00"), 0 when it has none. */
    public static int verifyphone(String number) {
        if (number.startsWith("+"))
            return 1;
        // For example, "+4420" gives 1, "004420" gives 2 and "020" gives 0.
        return number.startsWith("00") ? 2 : 0;
    }

    private util() {}
}
