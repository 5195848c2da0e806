/*
 * Writes small FCS 3.1 list-mode files for tests. Keywords go into an insertion-ordered map, the
 * rows are packed into a DATA byte block, and the segment offsets are then settled by repeated
 * passes, because the TEXT segment holds the data offsets and their digit count changes its own
 * length. The file is the 58-byte header, then TEXT from byte 58, then DATA straight after it.
 */
package testkit;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test helper: writes FCS 3.1 list-mode files. */
public final class FcsFiles {

    private FcsFiles() {
    }

    /**
     * Writes the rows as an FCS 3.1 file. Columns are "name" or "name :: stain" ($PnN, $PnS);
     * datatype "F" (float), "D" (double) or "I" (16-bit unsigned integers, values rounded); the
     * byte order is $BYTEORD 1,2,3,4 (little endian) or 4,3,2,1.
     */
    public static File write(File file, List<String> columns, List<double[]> rows, String datatype, ByteOrder order)
            throws IOException {
        int nPar = columns.size();
        // "D" takes 8 bytes, "I" 2, and any other datatype is written as a 4-byte float.
        int bytesPer = datatype.equals("D") ? 8 : datatype.equals("I") ? 2 : 4;
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put("$BYTEORD", order == ByteOrder.LITTLE_ENDIAN ? "1,2,3,4" : "4,3,2,1");
        keys.put("$DATATYPE", datatype);
        keys.put("$MODE", "L");
        keys.put("$NEXTDATA", "0");
        keys.put("$PAR", Integer.toString(nPar));
        keys.put("$TOT", Integer.toString(rows.size()));
        keys.put("$FIL", file.getName());
        keys.put("$CYT", "Test cytometer");
        for (int p = 0; p < nPar; p++) {
            String col = columns.get(p);
            // sep > 0 means a column that starts with the separator keeps its whole text as the
            // name.
            int sep = col.indexOf(" :: ");
            keys.put("$P" + (p + 1) + "N", sep > 0 ? col.substring(0, sep) : col);
            if (sep > 0) {
                keys.put("$P" + (p + 1) + "S", col.substring(sep + 4));
            }
            // Starts at 1, so $PnR is at least 2; e.g. a column maximum of 812.3 gives ceil 813
            // plus 1, so 814.
            double max = 1;
            for (double[] r : rows) {
                max = Math.max(max, r[p]);
            }
            keys.put("$P" + (p + 1) + "B", Integer.toString(bytesPer * 8));
            keys.put("$P" + (p + 1) + "E", "0,0");
            keys.put("$P" + (p + 1) + "R", datatype.equals("I") ? "65536" : Long.toString((long) Math.ceil(max) + 1));
        }
        ByteBuffer data = ByteBuffer.allocate(bytesPer * nPar * rows.size()).order(order);
        for (double[] r : rows) {
            for (int p = 0; p < nPar; p++) {
                if (datatype.equals("D")) {
                    data.putDouble(r[p]);
                } else if (datatype.equals("I")) {
                    // Values are rounded and clamped to 0..65535 first; the short cast keeps the
                    // low 16 bits, which still read back as that unsigned value.
                    data.putShort((short) Math.max(0, Math.min(65535, Math.round(r[p]))));
                } else {
                    data.putFloat((float) r[p]);
                }
            }
        }
        byte[] dataBytes = data.array();
        int textStart = 58;
        int dataStart = 0;
        byte[] text;
        // The first pass uses dataStart 0; each later pass puts DATA right after the TEXT just
        // built, and the loop ends once the TEXT length reproduces the same start.
        while (true) {
            keys.put("$BEGINDATA", Integer.toString(dataStart));
            keys.put("$ENDDATA", Integer.toString(dataStart + dataBytes.length - 1));
            StringBuilder sb = new StringBuilder("/");
            // A slash inside a value is doubled, since slash is the keyword delimiter.
            keys.forEach((k, v) -> sb.append(k).append('/').append(v.replace("/", "//")).append('/'));
            text = sb.toString().getBytes(StandardCharsets.UTF_8);
            if (textStart + text.length == dataStart) {
                break;
            }
            dataStart = textStart + text.length;
        }
        // Ten bytes of version and padding plus six 8-wide fields make exactly 58 bytes; the
        // analysis offsets are 0.
        String header = String.format("FCS3.1    %8d%8d%8d%8d%8d%8d", textStart, textStart + text.length - 1, dataStart,
                dataStart + dataBytes.length - 1, 0, 0);
        byte[] all = new byte[58 + text.length + dataBytes.length];
        System.arraycopy(header.getBytes(StandardCharsets.US_ASCII), 0, all, 0, 58);
        System.arraycopy(text, 0, all, 58, text.length);
        System.arraycopy(dataBytes, 0, all, dataStart, dataBytes.length);
        Files.write(file.toPath(), all);
        return file;
    }
}
