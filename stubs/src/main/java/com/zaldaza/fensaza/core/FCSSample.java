/*
 * Parses a whole FCS file in memory: checks the length and the "FCS" prefix, reads TEXT (plus
 * supplemental TEXT when $BEGINSTEXT is positive) into an upper-cased keyword map, and takes DATA
 * offsets from the header or, when both are zero, from $BEGINDATA/$ENDDATA. Only list mode is
 * read; each event row is decoded parameter by parameter with widths from $DATATYPE (F 32, D 64)
 * or $PnB for I, little-endian only when $BYTEORD starts with 1. Integer columns are then masked
 * and log-scaled by integerToScale, and columns are named "$PnN :: $PnS". Bad header offsets,
 * unsupported types or a DATA segment shorter than $TOT rows raise IOException.
 */
package com.zaldaza.fensaza.core;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host program FensaZa: a sample read from an FCS file (2.0, 3.0 or 3.1, list mode,
 * $DATATYPE F, D or I in the $BYTEORD given). Parameters are named by $PnN with $PnS as the stain;
 * every TEXT keyword is available through getKey.
 */
public class FCSSample extends Sample {

    protected FCSSample(File file) {
        super(file);
    }

    public static FCSSample read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length < 58 || !new String(bytes, 0, 3, StandardCharsets.US_ASCII).equals("FCS")) {
            throw new IOException("Not an FCS file: " + file);
        }
        Map<String, String> keys = new LinkedHashMap<>();
        readText(bytes, headerOffset(bytes, 10), headerOffset(bytes, 18), keys);
        long sText = number(keys, "$BEGINSTEXT", 0);
        if (sText > 0) {
            readText(bytes, sText, number(keys, "$ENDSTEXT", 0), keys);
        }
        long dataStart = headerOffset(bytes, 26);
        long dataEnd = headerOffset(bytes, 34);
        if (dataStart == 0 && dataEnd == 0) {
            // Offsets past 99,999,999 stand in TEXT only.
            dataStart = number(keys, "$BEGINDATA", 0);
            dataEnd = number(keys, "$ENDDATA", 0);
        }
        String mode = keys.getOrDefault("$MODE", "L").trim().toUpperCase();
        if (!mode.equals("L")) {
            throw new IOException("Only list mode FCS files are read ($MODE " + mode + "): " + file);
        }
        int nPar = (int) number(keys, "$PAR", -1);
        int nEvents = (int) number(keys, "$TOT", -1);
        if (nPar < 0 || nEvents < 0) {
            throw new IOException("$PAR or $TOT missing: " + file);
        }
        String type = keys.getOrDefault("$DATATYPE", "F").trim().toUpperCase();
        String byteOrd = keys.getOrDefault("$BYTEORD", "1,2,3,4").replace(" ", "");
        ByteOrder order = byteOrd.startsWith("1") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;

        int[] bits = new int[nPar];
        int rowBytes = 0;
        for (int p = 0; p < nPar; p++) {
            switch (type) {
                case "F":
                    bits[p] = 32;
                    break;
                case "D":
                    bits[p] = 64;
                    break;
                case "I":
                    bits[p] = (int) number(keys, "$P" + (p + 1) + "B", 0);
                    if (bits[p] != 8 && bits[p] != 16 && bits[p] != 32 && bits[p] != 64) {
                        throw new IOException("$P" + (p + 1) + "B " + bits[p] + " is not read: " + file);
                    }
                    break;
                default:
                    throw new IOException("$DATATYPE " + type + " is not read: " + file);
            }
            rowBytes += bits[p] / 8;
        }
        if (dataStart + (long) rowBytes * nEvents > bytes.length) {
            throw new IOException("The DATA segment is shorter than $TOT events: " + file);
        }

        ByteBuffer buf = ByteBuffer.wrap(bytes).order(order);
        buf.position((int) dataStart);
        double[][] values = new double[nPar][nEvents];
        for (int e = 0; e < nEvents; e++) {
            for (int p = 0; p < nPar; p++) {
                double v;
                switch (bits[p]) {
                    case 8:
                        v = buf.get() & 0xFF;
                        break;
                    case 16:
                        v = buf.getShort() & 0xFFFF;
                        break;
                    case 32:
                        v = type.equals("F") ? buf.getFloat() : buf.getInt() & 0xFFFFFFFFL;
                        break;
                    default:
                        v = type.equals("D") ? buf.getDouble() : buf.getLong();
                        break;
                }
                values[p][e] = v;
            }
        }

        List<String> columns = new ArrayList<>();
        for (int p = 0; p < nPar; p++) {
            String n = "$P" + (p + 1);
            String name = keys.getOrDefault(n + "N", "P" + (p + 1)).trim();
            String stain = keys.getOrDefault(n + "S", "").trim();
            columns.add(stain.isEmpty() ? name : name + " :: " + stain);
            if (type.equals("I")) {
                integerToScale(values[p], number(keys, n + "R", 0), keys.get(n + "E"));
            }
        }
        FCSSample s = new FCSSample(file);
        s.getKeywords().putAll(keys);
        s.setData(columns, values);
        return s;
    }

    /**
     * Integer values: bits above the range ($PnR, a power of 2) are dropped, and log amplification
     * ($PnE f1,f2 with f1 > 0) turns channel c into f2 * 10^(f1 * c / range), f2 = 0 read as 1.
     */
    private static void integerToScale(double[] v, long range, String amp) {
        boolean mask = range > 0 && Long.bitCount(range) == 1;
        double f1 = 0, f2 = 0;
        if (amp != null && amp.contains(",")) {
            String[] a = amp.split(",");
            f1 = Double.parseDouble(a[0].trim());
            f2 = Double.parseDouble(a[1].trim());
        }
        for (int i = 0; i < v.length; i++) {
            double c = mask ? ((long) v[i] & (range - 1)) : v[i];
            v[i] = f1 > 0 && range > 0 ? (f2 == 0 ? 1 : f2) * Math.pow(10, f1 * c / range) : c;
        }
    }

    private static long headerOffset(byte[] bytes, int at) throws IOException {
        String s = new String(bytes, at, 8, StandardCharsets.US_ASCII).trim();
        try {
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new IOException("Bad FCS header offset \"" + s + "\"");
        }
    }

    private static long number(Map<String, String> keys, String key, long missing) {
        String v = keys.get(key);
        if (v == null || v.trim().isEmpty()) {
            return missing;
        }
        return Long.parseLong(v.trim());
    }

    /**
     * Reads the keyword/value pairs between the offsets (both inclusive). The first byte is the
     * delimiter; a doubled delimiter stands for the character itself. Keywords are kept upper case.
     */
    private static void readText(byte[] bytes, long start, long end, Map<String, String> keys) throws IOException {
        if (start <= 0 || end >= bytes.length || end <= start) {
            throw new IOException("Bad FCS TEXT segment " + start + "-" + end);
        }
        String text = new String(bytes, (int) start, (int) (end - start + 1), StandardCharsets.UTF_8);
        char delim = text.charAt(0);
        List<String> tokens = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == delim) {
                if (i + 1 < text.length() && text.charAt(i + 1) == delim) {
                    cur.append(delim);
                    i++;
                } else {
                    tokens.add(cur.toString());
                    cur.setLength(0);
                }
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            tokens.add(cur.toString());
        }
        for (int i = 0; i + 1 < tokens.size(); i += 2) {
            keys.put(tokens.get(i).trim().toUpperCase(), tokens.get(i + 1));
        }
    }
}
