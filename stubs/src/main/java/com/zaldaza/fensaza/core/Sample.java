package com.zaldaza.fensaza.core;

import com.zaldaza.fensaza.application.compeditor.model.ChannelList;
import com.zaldaza.fensaza.application.compeditor.model.CompensationMatrix;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.SampleNode;
import com.zaldaza.lib.xml.SElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Stand-in for the host program FensaZa: a sample read from a data file (CSV: a header of parameter
 * names, "name :: stain" where a stain is known, then one row of scale values per event), its
 * parameters, derived parameters, keywords and population tree.
 */
public class Sample {

    public static final String EVENT_NUMBER = "EventNumberDP";
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final String sampleID;
    private final File file;
    private Workspace workspace;
    private final List<GParameter> parameters = new ArrayList<>();
    private final Map<String, String> keywords = new LinkedHashMap<>();
    private GParameter eventParameter;
    private int total;
    private final SampleNode sampleNode;
    private CompensationMatrix compensationMatrix;
    private final Map<GParameter, double[]> uncompensated = new LinkedHashMap<>();

    protected Sample(File file) {
        this.sampleID = Integer.toString(NEXT_ID.getAndIncrement());
        this.file = file;
        this.sampleNode = new SampleNode(this);
    }

    /** Reads a sample file; the format is told by its extension. */
    public static Sample load(File file) throws IOException {
        String n = file.getName().toLowerCase();
        if (n.endsWith(".fcs")) {
            return FCSSample.read(file);
        }
        return CSVSample.read(file);
    }

    /** Sets the columns: names (with optional " :: stain") and values[parameter][event]. */
    protected void setData(List<String> columnNames, double[][] values) {
        parameters.clear();
        total = values.length == 0 ? 0 : values[0].length;
        for (int p = 0; p < columnNames.size(); p++) {
            String col = columnNames.get(p).trim();
            String name = col, stain = "";
            int sep = col.indexOf(" :: ");
            if (sep > 0) {
                name = col.substring(0, sep).trim();
                stain = col.substring(sep + 4).trim();
            }
            if (name.equals(EVENT_NUMBER)) {
                continue;
            }
            parameters.add(new GParameter(this, name, stain, values[p], defaultTransform(values[p])));
        }
        double[] eventNumbers = new double[total];
        for (int i = 0; i < total; i++) {
            eventNumbers[i] = i + 1;
        }
        eventParameter = new GParameter(this, EVENT_NUMBER, "", eventNumbers, Transform.linear(0, Math.max(1, total)));
    }

    protected static Transform defaultTransform(double[] data) {
        double min = 0, max = 1;
        for (double v : data) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return Transform.linear(min, max);
    }

    public String getSampleID() {
        return sampleID;
    }

    public String getName() {
        return file.getName();
    }

    public String getShortFilename() {
        return file.getName();
    }

    public File getLocalFileRef() {
        return file;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }

    public SampleNode getSampleNode() {
        return sampleNode;
    }

    public int getTotal() {
        return total;
    }

    public int getNParms() {
        return parameters.size();
    }

    public GParameter getParameter(int index) {
        return parameters.get(index);
    }

    /** The parameter with this name, long name or stain; null if there is none. */
    public GParameter getParameter(String name) {
        if (name == null) {
            return null;
        }
        if (name.equals(EVENT_NUMBER)) {
            return eventParameter;
        }
        for (GParameter p : parameters) {
            if (p.getName().equals(name) || p.getLongName().equals(name)) {
                return p;
            }
        }
        for (GParameter p : parameters) {
            if (!p.getStain().isEmpty() && p.getStain().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public int getParameterIndex(String name) {
        return parameters.indexOf(getParameter(name));
    }

    public GParameter getEventParameter() {
        return eventParameter;
    }

    public ParameterList getAllParameters() {
        return new ParameterList(parameters);
    }

    public List<DerivedParameter> getDerivedParameters() {
        List<DerivedParameter> result = new ArrayList<>();
        for (GParameter p : parameters) {
            if (p instanceof DerivedParameter) {
                result.add((DerivedParameter) p);
            }
        }
        return result;
    }

    public String[] getParameterNames() {
        return getParameterNameList().toArray(new String[0]);
    }

    public List<String> getParameterNameList() {
        List<String> names = new ArrayList<>();
        parameters.forEach(p -> names.add(p.getName()));
        return names;
    }

    public String[] getParameterLongNamesArray() {
        return getParameterLongNamesArray(true, false);
    }

    /** Long names of the parameters, the derived ones if asked, and EventNumberDP if asked. */
    public String[] getParameterLongNamesArray(boolean includeDerived, boolean includeEventNumber) {
        List<String> names = new ArrayList<>();
        for (GParameter p : parameters) {
            if (includeDerived || !p.isDerived()) {
                names.add(p.getLongName());
            }
        }
        if (includeEventNumber) {
            names.add(EVENT_NUMBER);
        }
        return names.toArray(new String[0]);
    }

    /** True when the sample holds compensated ("Comp-") parameters. */
    public boolean isCompensated() {
        return parameters.stream().anyMatch(GParameter::isCompensated);
    }

    public String getKey(String keyword) {
        return keywords.get(keyword);
    }

    public Map<String, String> getKeywords() {
        return keywords;
    }

    /** Adds a derived parameter, or replaces the values of the one with that name. */
    public DerivedParameter addDerivedParameter(String name, double[] values) {
        GParameter existing = getParameter(name);
        if (existing instanceof DerivedParameter) {
            ((DerivedParameter) existing).setData(values);
            return (DerivedParameter) existing;
        }
        DerivedParameter p = new DerivedParameter(this, name, values);
        parameters.add(p);
        return p;
    }

    public SElement getElement() {
        SElement e = new SElement("Sample");
        e.setString("sampleID", sampleID);
        e.setString("name", getName());
        e.setString("uri", file.toURI().toString());
        return e;
    }

    @Override
    public String toString() {
        return getName();
    }

    /** CSV reading shared by CSVSample and the exports. */
    static List<String> splitCSV(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                cells.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        cells.add(cur.toString());
        return cells;
    }

    static double[][] readCSVValues(BufferedReader r, int columns) throws IOException {
        List<double[]> rows = new ArrayList<>();
        String line;
        while ((line = r.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            List<String> cells = splitCSV(line);
            double[] row = new double[columns];
            for (int c = 0; c < columns; c++) {
                String s = c < cells.size() ? cells.get(c).trim() : "";
                try {
                    row[c] = s.isEmpty() ? Double.NaN : Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    row[c] = Double.NaN;
                }
            }
            rows.add(row);
        }
        double[][] values = new double[columns][rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            for (int c = 0; c < columns; c++) {
                values[c][i] = rows.get(i)[c];
            }
        }
        return values;
    }

    static List<String> readCSVHeader(File f, BufferedReader r) throws IOException {
        String header = r.readLine();
        if (header == null) {
            throw new IOException("Empty file: " + f);
        }
        if (header.startsWith("\uFEFF")) {
            header = header.substring(1);
        }
        return splitCSV(header);
    }

    static Sample readCSV(Sample s, File f) throws IOException {
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            List<String> header = readCSVHeader(f, r);
            s.setData(header, readCSVValues(r, header.size()));
        }
        return s;
    }

    /** Hands the sample's derived parameters to the views: the workspace is told it changed. */
    public void exportAnalyticParameters() {
        if (workspace != null) {
            workspace.inval();
        }
    }

    public boolean equalsByID(Sample other) {
        return other != null && sampleID.equals(other.getSampleID());
    }

    public CompensationMatrix getCompensationMatrix() {
        return compensationMatrix;
    }

    /**
     * Compensates the sample with the matrix: the values of the parameters named in it (by name
     * or stain) become the compensated ones, always computed from the values as read. Null takes
     * the compensation off. The matrix's channels the sample lacks are left out.
     */
    public void setCompensationMatrix(CompensationMatrix matrix) {
        uncompensated.forEach((p, raw) -> p.data = raw);
        uncompensated.clear();
        compensationMatrix = matrix;
        if (matrix != null) {
            List<String> names = matrix.getChannelList().getChannelNames();
            double[][] spill = matrix.getChannelList().getSpillover();
            List<Integer> present = new ArrayList<>();
            List<GParameter> params = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                GParameter p = getParameter(names.get(i));
                if (p != null) {
                    present.add(i);
                    params.add(p);
                }
            }
            double[][] sub = new double[present.size()][present.size()];
            double[][] observed = new double[present.size()][];
            for (int a = 0; a < present.size(); a++) {
                for (int b = 0; b < present.size(); b++) {
                    sub[a][b] = spill[present.get(a)][present.get(b)];
                }
                observed[a] = params.get(a).getData();
            }
            List<String> subNames = new ArrayList<>();
            present.forEach(i -> subNames.add(names.get(i)));
            double[][] compensated = new CompensationMatrix(matrix.getName(),
                    new ChannelList(subNames, sub)).compensate(observed);
            for (int a = 0; a < params.size(); a++) {
                uncompensated.put(params.get(a), params.get(a).data);
                params.get(a).data = compensated[a];
            }
        }
        if (workspace != null) {
            workspace.inval();
        }
    }

    /** Column names that mark a clustering result (one cluster number per event). */
    static final Pattern CLUSTER_COLUMN = Pattern.compile("(?i).*(cluster|flowsom|x-shift|phenograph|flowmeans).*");

    /**
     * Takes the clustering results a data file carries the way the host holds a clustering
     * plug-in's results: a column named as one (CLUSTER_COLUMN) whose values are whole numbers
     * becomes a derived parameter, with one population per cluster number k > 0 under the sample,
     * named "column_k" and gated on k +- 0.3.
     */
    protected void addClusterResults() {
        for (GParameter p : new ArrayList<>(parameters)) {
            if (p.isDerived() || !CLUSTER_COLUMN.matcher(p.getName()).matches()) {
                continue;
            }
            TreeSet<Integer> clusters = new TreeSet<>();
            boolean whole = true;
            for (double v : p.getData()) {
                whole &= v == Math.rint(v);
                if (whole && v > 0) {
                    clusters.add((int) v);
                }
            }
            if (!whole || clusters.isEmpty()) {
                continue;
            }
            parameters.remove(p);
            DerivedParameter d = addDerivedParameter(p.getName(), p.getData());
            for (int k : clusters) {
                RangeGate gate = new RangeGate(sampleNode, d.getName());
                gate.setMin(k - 0.3);
                gate.setMax(k + 0.3);
                String name = d.getName() + "_" + k;
                sampleNode.addAnalysisNode(new PopNode(name, gate, new GraphSpec(d.getName(), null, null), workspace, this));
            }
        }
    }
}
