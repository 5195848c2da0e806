/*
 * Runs the cluster-exploration plugin, end to end. promptForOptions collects the user's
 * clustering, cluster-result and projection parameters, and setElement/getElement carry them
 * through XML. invokeAlgorithm imports the events of the chosen population and matches each
 * cluster-result parameter to the child population nodes that hold its clusters. From each matched
 * node it builds a Cluster, holding that node's rows of the data transposed to one row per
 * parameter. It then opens a ClusterFrame on the event-dispatch thread, writes a run-info CSV on a
 * background daemon thread, and blocks on synchedList until another thread notifies it. Static
 * fields such as clusterSetHashMap, invFlag, selementer and canExport are shared by every
 * instance, and removeClusterExplorerNode relies on invFlag and selementer left by the last run.
 */
package com.fensaza.plugin.clusterexplorer;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import clustering.Dataset;

import com.zaldaza.fensaza.application.engine.ParameterRequest;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.SampleNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.lib.FJPluginHelper;
import com.zaldaza.lib.core.ExportFileTypes;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.core.PopulationPluginInterface;
import com.zaldaza.lib.xml.SElement;

import dataIO.DatasetImporter;
import dataIO.DatasetStub;
import dataIO.ImportConfigObject;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Instance fields hold the state of one run, filled in order by promptForOptions or setElement and
 * then by invokeAlgorithm. Static fields outlive an instance and are read by other instances.
 */
public class ClusterExplorer implements PopulationPluginInterface {
    /**
     * Threads are made daemon threads so a pending CSV write never keeps the JVM alive;
     * invokeAlgorithm submits the run-info write here.
     */
    public static final ExecutorService CACHED_THREAD_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setDaemon(true);
        return t;
    });
    public static final String CLUSTER_EXPLORER = "ClusterExplorer";
    public static final String INVOKE_FLAG = "invokeFlag";
    public static final String IGNORE_NODES = "ignoreNodes";
    public static final String SAMPLE = "Sample";
    public static final String SELEMENTER = "selementer";
    public static final String PARAMETER_LIST = "Parameter List:";
    public static final String MAPPING_EVENT_IDS = "Mapping Event IDs...";
    public static final Logger logger = Logger.getLogger(ClusterExplorer.class.getName());
    /**
     * Filled by promptForOptions with the cluster-list entries the user left unselected, and only
     * when the ignore-nodes box is checked; in this class it is otherwise only printed.
     */
    public static final List<String> ignoreNodeList = new ArrayList<>();
    public static final String GETTING_DATA_SET_FROM_FLOW_JO = "Getting data set from FensaZa...";
    /**
     * Set to true after each run that builds its clusters; removeClusterExplorerNode removes the
     * plugin node only while this is true.
     */
    public static boolean canExport = true;
    public static Dimension screenSize;
    protected static final String CLUSTER_EXPLORER_NODE = "ClusterExplorer_Node_";
    protected static final String RUN_INFO_CSV = "_runInfo.csv";
    protected static final String CLUSTER_SIZE = "Cluster, Size";
    /**
     * Maps a cluster parameter's position in selectedParameterList to its name, as filled by
     * setElement; a name missing from that list gets key -1, so several missing names overwrite
     * one another.
     */
    private static final HashMap<Integer, String> clusterSetHashMap = new HashMap<>();
    /**
     * invokeAlgorithm adds its results here and then waits on this list's monitor, so some other
     * code must call notify on the same list to let the run return.
     */
    protected static final List<ExternalAlgorithmResults> synchedList = Collections.synchronizedList(new LinkedList<>());
    /**
     * Held in an AtomicReference because the monitor is created and updated on the event-dispatch
     * thread through invokeLater while the worker thread also reads it.
     */
    protected static final AtomicReference<ProgressMonitor> progressMonitor = new AtomicReference<>();
    protected static final String DUPLICATE_CLUSTERS = "Duplicate Clusters";
    protected static final String MESSAGE = "Pasted Clusters Detected:\nPlease confirm intended parent Node.";
    private static final String gVersion = "1.7.4";
    private static final String gName = "ClusterExplorer";
    private static final String sIconName = "Icon2.png";
    private static final String sIconImageName = "Icon3.png";
    private static final String ParametersElName = "Parameters";
    private static final String ClustersElName = "ClusterSets";
    private static final String DRParamsElName = "DRParams";
    private static final String longElName = "LongNames";
    private static final String nameElName = "name";
    private static final String UIException = "Failed on SwingUtilities.invokeAndWait()-> createClusterDataFrames(selectedNode) ";
    private static final ExportFileTypes fileType = ExportFileTypes.CSV_SCALE;
    public static ImageIcon ceIcon = null;
    private static SElement selementer;
    private static SElement sampleElement;
    private static ImageIcon logoIcon = null;
    private static URL iconURL;
    /**
     * True once invokeAlgorithm has shown its frames; persisted by getElement, and cleared by
     * removeClusterExplorerNode before it removes the node, so a second call does nothing.
     */
    private static boolean invFlag = false;
    private static boolean ignoreNodes = false;
    /**
     * Copy-on-write so the frame built on the event-dispatch thread can iterate while the worker
     * thread rebuilds the list.
     */
    private final List<ClusterDataSet> clusterDataSets = new CopyOnWriteArrayList<>();
    private final List<String> clusterParameters = new ArrayList<>(); // Selected cluster result parameters
    private final ArrayList<ClusterFrame> clusterFrames = new ArrayList<>();
    private ArrayList<String> longParameterList = new ArrayList<>(); // All data columns
    private ArrayList<String> selectedMapList = new ArrayList<>(); // Projection parameters
    private List<String> selectedParameterList = new ArrayList<>(); // Those passed to clustering
    /**
     * Row i of data is event lookup[i] of the sample, so a cluster's membership bits, which use
     * sample event indexes, are tested through this array.
     */
    private int[] lookup;
    private Sample sample;
    /**
     * One row per event of the selected node, in lookup order, and one column per selected
     * parameter.
     */
    private double[][] data;
    private volatile PopulationClassification populationClassification;
    private PopNode selectedNode;
    private File outputFolder;

    /**
     * Console output goes to standard out, and the parent logger's handlers are bypassed, but the
     * level is OFF, so the logger.info calls print nothing unless the level is raised elsewhere.
     */
    public ClusterExplorer() {
        Logger top = logger.getParent();
        top.setUseParentHandlers(false);

        Handler sysoutHandler = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        logger.addHandler(sysoutHandler);
        logger.setLevel(Level.OFF);
    }

    /**
     * Finds the query's parent population, or the sample node when there is none, and removes one
     * plugin node from beneath it.
     */
    public static void removeCEnode(SElement selement) {
        Sample sample = FJPluginHelper.getSample(selement);
        PopNode selectedNode = Objects.isNull(FJPluginHelper.getParentPopNode(selement)) ?
                sample.getSampleNode() :
                FJPluginHelper.getParentPopNode(selement);

        // Waits two seconds before reading the children; an interrupt only prints the trace and
        // the removal still goes ahead.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only the last child whose name contains "ClusterExplorer" (this run's node; an earlier
        // one may hold exported gates) is removed. If there is no such child, nothing happens.
        ExternalPopNode pluginNode = (ExternalPopNode) selectedNode.getChildren()
                .stream()
                .filter(child -> child.getName().contains(CLUSTER_EXPLORER))
                .reduce((earlier, later) -> later)
                .orElse(null);

        if (Objects.nonNull(pluginNode)) {
            selectedNode.removeAnalysisNode(pluginNode);
        }

    }

    /**
     * Null until getLogoIcon has looked up the logo resource.
     */
    public static URL getIconURL() {
        return iconURL;
    }

    /**
     * The resource is loaded only on the first call, but each call rescales the cached image to 48
     * by 48 and stores the result back in logoIcon.
     */
    public static Icon getLogoIcon() {
        String relative = sIconImageName;
        if (Objects.isNull(logoIcon)) {
            iconURL = ClusterExplorer.class.getClassLoader().getResource(relative);
            if (Objects.nonNull(iconURL)) {
                logoIcon = new ImageIcon(iconURL);
            }
        }
        logoIcon = new ImageIcon(logoIcon.getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH));
        return logoIcon;
    }

    public static HashMap<Integer, String> getClusterSetHashMap() {
        return clusterSetHashMap;
    }

    /**
     * Runs removeCEnode on a one-thread pool and blocks on the future, so the caller returns only
     * after the node has been removed.
     */
    protected void removeClusterExplorerNode() {
        // After an export (canExport cleared) the node holds the exported gates and stays.
        if (invFlag && canExport) {
            ExecutorService threadPool = Executors.newFixedThreadPool(1);
            invFlag = false;
            Future<?> future = threadPool.submit(() -> {
                removeCEnode(selementer);
            });
            // shutdown stops the pool from taking new work but still lets the submitted task run;
            // future.get below does the waiting.
            threadPool.shutdown();

            try {
                future.get();
            } catch (InterruptedException | ExecutionException ex) {
                ex.printStackTrace();
            }

        }
    }

    protected ArrayList<ClusterFrame> getClusterFrames() {
        return clusterFrames;
    }

    protected File getOutputFolder() {
        return outputFolder;
    }

    /**
     * Loads the resource named by getIconName once, then rescales to 24 by 24 on every call,
     * storing the scaled image back in ceIcon.
     */
    public Icon getIcon() {
        if (Objects.isNull(ceIcon)) {
            URL url = this.getClass().getClassLoader().getResource(getIconName());
            if (Objects.nonNull(url)) {
                ceIcon = new ImageIcon(url);
            }
        }
        ceIcon = new ImageIcon(ceIcon.getImage().getScaledInstance(24, 24, Image.SCALE_SMOOTH));
        return ceIcon;
    }

    protected String getIconName() {
        return sIconName;
    }

    public String getName() {
        return gName;
    }

    public ExportFileTypes useExportFileType() {
        return fileType;
    }

    public String getVersion() {
        return gVersion;
    }

    /**
     * Parameter, cluster, projection and long-name children are written only when
     * selectedParameterList is non-empty, so a run with no selected parameters saves just the two
     * flags and the kept elements.
     */
    public SElement getElement() {
        // Provide an XML element describing the current plugin settings

        SElement result = new SElement(getClass().getName());

        // Parameters used as input parameters to clustering
        if (!selectedParameterList.isEmpty()) {
            // Initialize xml elements
            SElement elem = new SElement(ParametersElName);
            // Only the part before "::" is saved; for example "CD3 :: FITC" is stored as "CD3", so
            // after a round trip through setElement the list holds short names.
            selectedParameterList.stream()
                    .map(s -> s.split("::")[0].trim())
                    .forEach(pName -> {
                        SElement e = new SElement("P");
                        e.setString(nameElName, pName);
                        elem.addContent(e);
                    });
            result.addContent(elem);

            SElement elemc = new SElement(ClustersElName);
            clusterParameters.forEach(pName -> {
                SElement e = new SElement("P");
                e.setString(nameElName, pName);
                elemc.addContent(e);
            });
            result.addContent(elemc);

            SElement elemd = new SElement(DRParamsElName);
            selectedMapList.forEach(pName -> {
                SElement e = new SElement("P");
                e.setString(nameElName, pName);
                elemd.addContent(e);
            });
            result.addContent(elemd);

            // Long names, one per data column
            SElement elemLong = new SElement(longElName);
            longParameterList.forEach(pName -> {
                SElement e = new SElement("P");
                e.setString(nameElName, pName);
                elemLong.addContent(e);
            });
            result.addContent(elemLong);
        }

        // Other elements
        result.setBool(INVOKE_FLAG, invFlag);
        result.setBool(IGNORE_NODES, ignoreNodes);

        // Kept for later use
        result.addContent(selementer);
        result.addContent(sampleElement);

        return result;
    }

    /**
     * The Parameters child must be read first, because each cluster name's map key is its index in
     * the selectedParameterList just rebuilt. For example, parameters [CD3, CD4, X-Shift] and
     * cluster X-Shift give {2: X-Shift}. The flags and kept elements are restored only when a
     * Parameters child is present.
     */
    public void setElement(SElement element) {
        System.out.println(element.toString());
        SElement params = element.getChild(ParametersElName);
        if (Objects.nonNull(params)) {
            selectedParameterList.clear();
            params.getChildren()
                    .forEach(elem -> selectedParameterList.add(elem.getString(nameElName)));
            invFlag = element.getBool(INVOKE_FLAG);
            selementer = element.getChild("FJML");
            sampleElement = element.getChild(SAMPLE);
            ignoreNodes = element.getBool(IGNORE_NODES);
        }
        SElement cparams = element.getChild(ClustersElName);
        if (Objects.nonNull(cparams)) {
            clusterParameters.clear();
            // The map is rebuilt from scratch, so cluster sets from an earlier run do not linger
            // when a ClusterSets child is present.
            clusterSetHashMap.clear();
            cparams.getChildren()
                    .forEach(elem -> {
                        String name = elem.getString(nameElName);
                        clusterParameters.add(name);
                        clusterSetHashMap.put(selectedParameterList.indexOf(name), name);
                    });
        }
        SElement drparams = element.getChild(DRParamsElName);
        if (Objects.nonNull(drparams)) {
            selectedMapList = new ArrayList<>();
            drparams.getChildren()
                    .forEach(elem -> selectedMapList.add(elem.getString(nameElName)));
        }
        SElement longparams = element.getChild(longElName);
        if (Objects.nonNull(longparams)) {
            longParameterList = new ArrayList<>();
            longparams.getChildren()
                    .forEach(elem -> longParameterList.add(elem.getString(nameElName)));
        }
    }

    /**
     * Returns false when the dialog is cancelled, when derived parameters cannot be loaded, when
     * no cluster parameter is chosen, or when fewer than two non-projection parameters remain. The
     * selection fields have already been overwritten when any of the later checks fail.
     */
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames) {
        // Get the user's selections for the options and data parameters
        logger.info("ClusterExplorer::promptForOptions starting on " + Thread.currentThread().getName());
        sample = FJPluginHelper.getSample(fcmlQueryElement);

        // Dialog listing applicable parameter names allowing selection of one or more for processing
        UserPrompt userPrompt = new UserPrompt(sample);

        // Dialog was not confirmed
        if (!userPrompt.queryUser()) {
            return false;
        }
        // Copies the dialog's choices into the instance: all selected parameters, the chosen
        // cluster-result parameters and the chosen projection parameters.
        ignoreNodes = userPrompt.ignoreNodes.isSelected();
        selectedParameterList = userPrompt.getSelectedParameters();
        clusterParameters.clear();
        clusterParameters.addAll(userPrompt.getClusterList().getSelectedValuesList());
        selectedMapList.clear();
        selectedMapList.addAll(userPrompt.getMapList().getSelectedValuesList());

        final StringBuilder sb = new StringBuilder(PARAMETER_LIST);
        // Check parameter validity
        clusterSetHashMap.clear();
        AtomicInteger countProjectionParams = new AtomicInteger();
        longParameterList.clear();
        longParameterList.addAll(selectedParameterList);
        // A name counts as a projection parameter when it contains any Config.DRColumns entry,
        // ignoring case; if that list held "umap", then "UMAP_1" would count.
        longParameterList.forEach(selectedName -> {
            sb.append("   ").append(selectedName);
            if (Config.DRColumns.stream()
                    .anyMatch(projectionName -> selectedName.toLowerCase().contains(projectionName.toLowerCase()))) {
                countProjectionParams.getAndIncrement();
            }
        });

        // Load node filter
        List<String> sc = userPrompt.getClusterList().getSelectedValuesList();
        // The ignore list is emptied on every prompt, so it stays empty unless the box is checked
        // this time.
        ignoreNodeList.clear();
        if (ignoreNodes) {
            IntStream.range(0, userPrompt.getClusterList().getModel().getSize())
                    .filter(i -> !sc.contains(userPrompt.getClusterList().getModel().getElementAt(i)))
                    .forEach(i -> ignoreNodeList.add((String) userPrompt.getClusterList().getModel().getElementAt(i)));
        }

        // Check that all derived parameters are available. If not try to warn user & load
        List<String> derivedParamNames = new ArrayList<>(clusterParameters);
        derivedParamNames.addAll(selectedMapList);
        // Missing names are only reported on the console; the decision whether to go on rests on
        // preLoadDerived below.
        ArrayList<String> queryErrorList = Utilities.queryFJEngine(sample, derivedParamNames);
        if (queryErrorList.size() > 0) {
            StringBuilder message = new StringBuilder(
                    "One or more derived parameters appear unavailable from FensaZa.\n");
            queryErrorList.forEach(name -> message.append(" ").append(name));
            message.append(
                    "...\nCluster Explorer asking FensaZa to load the requested derived parameters...");
            System.out.println(message);
        }
        if (!preLoadDerived(derivedParamNames)) {
            JOptionPane.showMessageDialog(sample.getWorkspace().getFrame(),
                    "Not all Derived Parameters are currently loaded & available ", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        sb.append("\n\nDone preparing... ")
                .append(selectedParameterList.size())
                .append(" columns of data.\n");

        if (clusterParameters.size() == 0) {
            JOptionPane.showMessageDialog(sample.getWorkspace().getFrame(),
                    "<html>There must be at least 1 cluster parameter.<br>Valid Known Cluster Parameters:<ul><li>X-Shift</li><li>FlowSOM</li><li>Phenograph</li><ul></html>",
                    "Cluster Selection Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // For example, four selected parameters of which two are projections leave two, which
        // passes; three with two projections leave one and are rejected.
        if (longParameterList.size() - countProjectionParams.get() < 2) {
            JOptionPane.showMessageDialog(sample.getWorkspace().getFrame(),
                    "There must be at least 2 parameters beyond map projection parameters. ",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        logger.info(sb.toString());

        return true;
    }

    // Request of FensaZa engine to return a small portion of data for each derived parameter
    private boolean preLoadDerived(List<String> derivedParamNames) {
        SampleNode sampleNode = sample.getSampleNode();
        // The request size is capped by the sample node's event count, so a node with 10 events
        // asks for 10 values.
        long size = Math.min(64, sample.getSampleNode().getCount());
        AtomicBoolean success = new AtomicBoolean(true);
        derivedParamNames.stream()
                .map(name -> sample.getParameter(name))
                .filter(Objects::nonNull)
                .forEach(param -> {
                    try {
                        ParameterRequest request = new ParameterRequest(sampleNode, param, false, size);
                        double[] sampleData = (EngineManager.getInstance()
                                .getEngine()
                                .getParameterData(request));

                        System.out.println("Obtained test sample from derived " +
                                param.getName() + " " + sampleData.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                        success.set(false);
                    }
                });
        return success.get();
    }

    /**
     * Returns early with an error message when clusters cannot be matched or the user cancels;
     * otherwise it opens the frames, then blocks on synchedList until notified and returns the
     * results.
     */
    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile,
                                                    File outputFolder) {
        // Perform the requested algorithm
        logger.info("ClusterExplorer::invokeAlgorithm starting on " + Thread.currentThread().getName());

        ExternalAlgorithmResults results = new ExternalAlgorithmResults();

        // Get the population state for the query population
        sample = FJPluginHelper.getSample(fcmlQueryElement);

        // Prepare a progress monitor
        initProgressMonitor();
        this.outputFolder = outputFolder;
        if (!ignoreNodeList.isEmpty()) {
            System.out.println("Ignore prefix " + ignoreNodeList.get(0));
        }
        // Gives, for each population node, a BitSet of the sample's event indexes that belong to
        // it.
        populationClassification = new PopulationClassification(sample);
        selectedNode = Objects.isNull(FJPluginHelper.getParentPopNode(fcmlQueryElement)) ?
                sample.getSampleNode() :
                FJPluginHelper.getParentPopNode(fcmlQueryElement);
        // The membership of the query's parent population, or of the sample node when there is no
        // parent; a null BitSet means all events are used.
        BitSet pNodeMembershipIDX = populationClassification.getResults().get(selectedNode);
        setProgressToData();
        // For example, a sample of 5 events whose node holds bits {1, 3} gives lookup [1, 3]; with
        // no BitSet it is [0, 1, 2, 3, 4].
        lookup = (Objects.isNull(pNodeMembershipIDX)) ?
                IntStream.range(0, sample.getTotal()).toArray() :
                IntStream.range(0, sample.getTotal()).filter(pNodeMembershipIDX::get).toArray();
        // The stub serves only the events listed in lookup, so the dataset's rows line up with
        // lookup.
        DatasetStub stub = new SampleDatasetStub(sample, clusterSetHashMap,
                lookup);
        boolean subsampling = false;
        // Columns are named with the short form before "::", matching the names getElement saves.
        String[] shortColNames = selectedParameterList.stream()
                .map(s -> s.split("::")[0].trim())
                .toArray(String[]::new);
        // No rescaling or transformation is applied; with subsampling false the sample-count
        // argument is -1.
        ImportConfigObject importConfigObject = new ImportConfigObject("sampleDataset_" +
                sample.getName(),
                shortColNames, new String[0], ImportConfigObject.RescaleType.NONE,
                ImportConfigObject.TransformationType.NONE,
                1.0, 1.0, false,
                subsampling ? sample.getTotal() : -1,
                -1.0, -1.0);
        // read in the data
        Dataset ds = DatasetImporter.importDataset(new DatasetStub[]{stub}, importConfigObject);
        logger.info("FensaZa Node: " + selectedNode.getName() + ", Working dataset size:" +
                ds.size() * ds.getNumDimensions() * 4 + " bytes");

        data = ds.getVectors();
        String sb = ("Dataset: " +
                ds.getDatapoints().length +
                " Clustering dataset size: " +
                ds.size() +
                " Total Cluster sets " +
                clusterSetHashMap.size());
        logger.info(sb);

        // Process cluster sets found and add any errors to results
        boolean error = identifyClusters(results);

        // A cancel made while clusters were being built also aborts the run before any frame is
        // shown.
        if (progressMonitor.get().isCanceled()) {
            results.setErrorMessage("Canceled");
            error = true;
        }

        if (error) // abort the current user's action
            return results;

        // Add these results to the synchronized list; this run may export again
        synchedList.add(results);
        // Re-enabled for each completed run, so removeClusterExplorerNode can act again after an
        // earlier export.
        canExport = true;

        // Builds and shows the frames on the event-dispatch thread and waits for that to finish; a
        // non-null result is the error text.
        String errorMessage = createUI();
        if (Objects.nonNull(errorMessage)) {
            results.setErrorMessage(errorMessage);
            return results;
        }

        // Write the run info file in the background
        CACHED_THREAD_POOL.submit(() -> {
            writeCSV(selectedNode);
        });

        // Saved statically so removeClusterExplorerNode and getElement can find this run's query
        // element later.
        selementer = fcmlQueryElement;
        results.setWorkspaceString(clusterSetHashMap.size() + " cluster sets");

        // Set just before waiting, so removeClusterExplorerNode will act once the frames are in
        // use.
        invFlag = true;
        // Block until the synchronized list is notified
        synchronized (synchedList) {
            try {
                synchedList.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Restarts the monitor at 0 with a maximum of the sample's parameter count plus one while the
     * dataset is read.
     */
    private void setProgressToData() {
        SwingUtilities.invokeLater(() -> {
            progressMonitor.get().setProgress(0);
            progressMonitor.get().setMaximum(sample.getNParms() + 1);
            progressMonitor.get().setNote(GETTING_DATA_SET_FROM_FLOW_JO);
        });
    }

    /**
     * The monitor spans 0 to the sample's event count and pops up after 3 milliseconds.
     */
    private void initProgressMonitor() {
        SwingUtilities.invokeLater(() -> {
            progressMonitor.set(new ProgressMonitor(sample.getWorkspace().getFrame(),
                    CLUSTER_EXPLORER,
                    MAPPING_EVENT_IDS,
                    0,
                    sample.getTotal()));
            progressMonitor.get().setMillisToPopup(3);
            progressMonitor.get().setProgress(0);
        });
    }

    /**
     * Returns null on success. An ArrayIndexOutOfBoundsException thrown while building the frame
     * is printed inside the task, so the monitor still closes and null is returned; any other
     * exception reaches here wrapped in InvocationTargetException.
     */
    private String createUI() {
        // Create a frame and show it on the screen
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    CreateAndShowControlFrame(selectedNode);
                } catch (ArrayIndexOutOfBoundsException e1) {
                    e1.printStackTrace();
                }
                progressMonitor.get().close();
            });
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return "Failed on SwingUtilities.invokeAndWait()-> createClusterDataFrames(selectedNode) InterruptedException Error.";
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            return "Failed on SwingUtilities.invokeAndWait()-> createClusterDataFrames(selectedNode) InvocationTargetException Error.";
        }
    }

    /**
     * Each cluster set is matched to its nodes, and their event counts are summed and checked
     * against the selected node. A failing set sets the error flag and message, but the remaining
     * sets are still processed.
     */
    private boolean identifyClusters(ExternalAlgorithmResults results) {
        // Process each Cluster set

        clusterDataSets.clear();
        AtomicBoolean error = new AtomicBoolean(false);
        // hash map contains the index of the param and the cluster name
        clusterSetHashMap.forEach((index, name) -> {
            // Start of cluster set search
            System.out.println("Finding intended Cluster nodes for (" + index + ") " + name);
            List<PopNode> clusterNodes = findIntendedClusterNodes(name,
                    populationClassification.getResults().keySet());
            AtomicInteger total = new AtomicInteger(0);
            clusterNodes.forEach(node -> {
                System.out.println("   selected node " +
                        node.getName() +
                        " total " +
                        node.getTotal() +
                        " count " +
                        node.getCount());
                total.getAndAdd(node.getCount());
            });
            System.out.println("   Parent count " + total);
            // The selected node must hold at least as many events as the clusters together; for
            // example 10000 against 6000 + 4000 passes, while 6000 + 5000 = 11000 fails.
            if (selectedNode.getCount() >= total.get()) {
                // Read after findIntendedClusterNodes, which may have replaced selectedNode
                // through queryIntendedTopNode, so the check above uses the node the user
                // accepted.
                int nClusters = clusterNodes.size();
                if (nClusters > 0) {
                    createClusterDataSet(populationClassification.getResults(), index, name, clusterNodes,
                            nClusters);
                } else {
                    error.set(true);
                    String message = "Could not find clusters of Node\n" +
                            name +
                            "\nas immediate children of\n" +
                            selectedNode.getName();
                    System.err.println(message);
                    results.setErrorMessage(message);
                    SwingUtilities.invokeLater(() -> progressMonitor.get().close());
                }
            } else {
                error.set(true);
                results.setErrorMessage("Error matching cluster result totals.\n" +
                        "Cluster totals need to match " +
                        selectedNode.getName() +
                        " " +
                        selectedNode.getCount() +
                        "\n" +
                        name +
                        " result contains " +
                        total.get() +
                        " events!");
            }
        });
        return error.get();
    }

    /**
     * Sets the monitor's maximum to nClusters + 2 because createCluster reports progress as 2 plus
     * the number of clusters built so far.
     */
    private void createClusterDataSet(Map<PopNode, BitSet> popMembership, int index, String name,
                                      List<PopNode> clusterNodes, int nClusters) {
        // The current monitor is captured now so the later invokeLater updates the monitor of this
        // run.
        ProgressMonitor the = progressMonitor.get();
        SwingUtilities.invokeLater(() -> {
            the.setNote("Processing " + name);
            the.setProgress(1);
            the.setMaximum(nClusters + 2);
        });

        logger.info("Cluster set " + index + " clusterIndex " + index + " " + name);
        AtomicReference<ClusterDataSet> setReference = new AtomicReference<>();
        // The AtomicReference is only a holder passed to CreateClusters.
        setReference.set(new ClusterDataSet(index, name, sample, data, nClusters, popMembership));
        logger.info("   created new ClusterDataSet(" +
                setReference.get().getName() +
                " " +
                data[0].length +
                ", " +
                nClusters +
                ")");

        CreateClusters(clusterNodes, setReference, lookup);

        logger.info("   Added cluster set " +
                index +
                " containing " +
                setReference.get().getClusters().size() +
                " clusters");

    }

    // Identify cluster nodes that are children of the parent parameter
    private List<PopNode> findIntendedClusterNodes(String parameter, Set<PopNode> popResults) {
        AtomicReference<String> parentName = new AtomicReference<>(String.valueOf(selectedNode.getName()));
        AtomicReference<PopNode> parentNode = new AtomicReference<>(selectedNode);
        System.out.println("Selected Node " + selectedNode.getName() + ", total " + selectedNode.getCount());
        // Any matching node with a path shorter than the current minimum replaces the candidate;
        // among nodes of equal path length, the first met in set iteration order wins.
        AtomicInteger min = new AtomicInteger(5000);
        List<String> duplicates = new ArrayList<>();
        List<String> parents = new ArrayList<>();
        List<String> all = new ArrayList<>();

        popResults.stream()
                .filter(node -> (node.getName()
                        .startsWith(parameter)))
                .forEach(node -> {
                    if (all.contains(node.getName())) {
                        duplicates.add(node.getName());
                    } else {
                        all.add(node.getName());
                    }
                    if (node.getPath().size() < min.get()) {
                        min.set(node.getPath().size());
                        parentNode.set(node.getParentPop());
                        parentName.set(node.getParentPop().getName());
                    }
                    // Only parents of matching nodes whose count equals the selected node's count
                    // are offered in the duplicate dialog, each name once.
                    if (!parents.contains(node.getParentPop().getName()) &&
                            node.getCount() == selectedNode.getCount()) {
                        parents.add(node.getParentPop().getName());
                    }
                });

        // update the parent if duplicates
        if (duplicates.size() > 0) {
             // The candidate name stays if the user cancels or picks nothing.
             parentName.set(queryUserForIntendedParent(parentName.get(), parents));
        } else if (!Objects.equals(parentName.get(), selectedNode.getName())) {
            // On event counts not names
            System.out.println("Parent node " + parentNode.get().getName() + " " + parentNode.get().getTotal() +
                    ", selected node " + selectedNode.getName() + " " + selectedNode.getTotal());

            // With equal totals no question is asked; either way, the clusters below are taken
            // from the candidate parent's name, and only selectedNode depends on the answer.
            if (selectedNode.getTotal() != parentNode.get().getTotal()) {
                queryIntendedTopNode(parentName, parentNode);
            }
        }

        // extract the list of clusters from popResults for the given parent
        List<PopNode> selected = popResults.stream()
                .filter(node -> (node.getName()
                        .startsWith(parameter) && node.getParentPop()
                        .getName()
                        .equals(parentName.get())))
                .collect(Collectors.toList());

        // Report nodes whose total differs from the selected node
        selected.forEach(node -> {
            // A total mismatch is only logged; the node stays in the list.
            if (node.getTotal() != selectedNode.getTotal()) {
                System.out.println("Incorrect Node count " + node.getName() + " " + node.getTotal());
            }
        });

        return selected;
    }

    /**
     * Closes the progress monitor and asks from the calling thread whether to use the candidate
     * parent; on yes, selectedNode is replaced, which changes the count check and the node the
     * frames and CSV use.
     */
    private void queryIntendedTopNode(AtomicReference<String> nodeName, AtomicReference<PopNode> ppNode) {
        progressMonitor.get().close();

        int result = JOptionPane.showConfirmDialog(sample.getWorkspace().getFrame(),
                "Make top node " + nodeName.get() + "?\n" +
                        selectedNode.getName() +
                        " is not the parent for a detected cluster result.", "Cluster Parent Node",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getLogoIcon());

        if (Objects.equals(result, JOptionPane.YES_OPTION)) {
            selectedNode = ppNode.get();
        }

    }

    /**
     * Shows a choice of the candidate parent names on the event-dispatch thread and blocks until
     * the user answers; a cancelled or empty choice keeps defaultName.
     */
    private String queryUserForIntendedParent(String defaultName, List<String> parentNames) {
        AtomicReference<String> defaultParent = new AtomicReference<>(defaultName);
        try {
            SwingUtilities.invokeAndWait(() -> {
                progressMonitor.get().close();
                Object pNames[] = parentNames.toArray();
                Object correctParent =
                        JOptionPane.showInputDialog(sample.getWorkspace().getFrame(), MESSAGE, DUPLICATE_CLUSTERS,
                                JOptionPane.WARNING_MESSAGE, getLogoIcon(), pNames, defaultParent.get());
                String choice = correctParent == null ? null : correctParent.toString();
                // Update the parent node if legitimate
                if (choice != null && choice.length() > 0) {
                    defaultParent.set(choice);
                }
            });
        } catch (InterruptedException | InvocationTargetException e) {
            e.printStackTrace();
            System.out.println("Got exception during Swing user query " + e + " " + e.getCause().toString());
        }

        return defaultParent.get();
    }

    /**
     * Builds the clusters one at a time in node order, and adds the data set to clusterDataSets
     * only after all of its clusters exist.
     */
    private void CreateClusters(List<PopNode> cnodes, AtomicReference<ClusterDataSet> set, int[] lookup) {
        ClusterDataSet dataSet = set.get();
        AtomicInteger clusterProgress = new AtomicInteger(0);
        IntStream.range(0, cnodes.size())
                .forEachOrdered(clusterIndex -> createCluster(cnodes, lookup, dataSet, clusterProgress, clusterIndex));
        clusterDataSets.add(set.get());
    }

    /**
     * The matrix is sized from node.getCount(), so that count is assumed to equal the number of
     * this node's events among lookup. For example, lookup [0, 2, 5, 7] with bits {2, 7} picks
     * rows 1 and 3, giving eventID [2, 7] and a 2 by nParams matrix, stored after transposing as
     * nParams by 2.
     */
    private void createCluster(List<PopNode> cnodes, int[] lookup, ClusterDataSet dataSet,
                               AtomicInteger clusterProgress, int clusterIndex) {
        PopNode node = cnodes.get(clusterIndex);
        BitSet c = dataSet.getPopulationMembershipResult().get(node);
        double[][] data2 = new double[node.getCount()][data[0].length];
        ArrayList<Integer> eventID = new ArrayList<>();
        AtomicInteger n = new AtomicInteger(0);
        IntStream.range(0, data.length)
                .filter(i -> c.get(lookup[i]))
                .forEach(i -> {
                    eventID.add(lookup[i]);
                    // Each row is the same array object as in data, not a copy, until the matrix
                    // is transposed.
                    data2[n.getAndIncrement()] = data[i];
                });
        // Transposed through Colt so that each row of the Cluster's data holds one parameter's
        // values across the cluster's events.
        Cluster cluster = new Cluster(clusterIndex, node.getName(),
                Algebra.DEFAULT.transpose(new DenseDoubleMatrix2D(data2))
                        .toArray());
        // Set the list of event ids for the cluster and add to the clusterdataset
        cluster.setEventID(eventID);

        dataSet.getClusters().add(cluster);

        // Progress counts 3, 4, ..., nClusters + 2 as clusters finish, ending at the maximum set
        // in createClusterDataSet.
        SwingUtilities.invokeLater(() -> progressMonitor.get().setProgress(2 + clusterProgress.incrementAndGet()));

        logger.info("  added " +
                eventID.size() +
                " events to ID lookup. Cluster " +
                clusterIndex +
                " " +
                cluster.getLabel());
    }

    /**
     * Caps the usable screen at 1920 by 1080, places the cluster frame at x 20 and one twentieth
     * down, and places the control frame beside it. For example, a frame 1200 wide at x 20 ends at
     * 1220; with a 500-wide control frame on a 1920 screen, min(1220, 1420) puts it at 1220.
     */
    private void CreateAndShowControlFrame(PopNode p) {
        // Create a frame
        screenSize = Toolkit.getDefaultToolkit()
                .getScreenSize();
        // Cap the usable screen size
        screenSize.width = Math.min(1920, screenSize.width);
        screenSize.height = Math.min(1080, screenSize.height);

        System.out.println("Cluster datasets size: " + clusterDataSets.size());
        clusterDataSets.forEach(set -> System.out.println("  " +
                set.getName() +
                " containing " +
                set.getnClusters() +
                " clusters"));
        ClusterFrame clusterFrame = new ClusterFrame(this, sample.getName(), p, clusterDataSets, selectedMapList,
                longParameterList);
        // Registers this frame as ClusterFrame's static frame reference before the layout below
        // reads the control frame.
        ClusterFrame.setFrameRef(clusterFrame);

        // To do cascade offset controlFrame location if multiple clusterFrames open
        final int offset = 0;
        clusterFrame.setLocation(20, offset + screenSize.height / 20);
        clusterFrames.add(clusterFrame);
        // Packed before the width is read, because the frame's width comes from pack.
        clusterFrame.pack();
        int frameExtent = clusterFrame.getLocation().x + clusterFrame.getWidth();
        int controlx = Math.min(frameExtent, (screenSize.width - ClusterFrame.getControlFrame()
                .getWidth()));
        ClusterFrame.getControlFrame()
                .setLocation(controlx, offset + screenSize.height / 20);
        clusterFrame.setVisible(true);
    }

    /**
     * Prefers the population node currently selected in the tree, searched from the sample node,
     * and falls back to the given node when none is selected.
     */
    void writeCSV(PopNode node) {
        PopNode popNode = findSelectedPopNode(sample.getSampleNode());
        if (Objects.isNull(popNode)) {
            popNode = node;
        }
        try {
            WriteOutSessionInfo(popNode);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public List<String> getParameters() {
        return selectedParameterList;
    }

    /**
     * Depth-first, parent before children, returning the first selected population node;
     * non-population children are skipped, and null means none is selected.
     */
    private PopNode findSelectedPopNode(PopNode pNode) {
        if ((pNode).isSelected()) {
            return pNode;
        }

        PopNode node = null;
        for (AppNode child : pNode.getChildren()) {
            if (child.isPopNode()) {
                node = findSelectedPopNode((PopNode) child);
                if (Objects.nonNull(node)) {
                    return node;
                }
            }
        }
        return node;
    }

    /**
     * Overwrites ClusterExplorer_Node_<node name>_runInfo.csv in the output folder. The header is
     * "Cluster, Size" plus every selected parameter name, followed by one row per non-empty
     * cluster of every data set: label, size, then its parameter values formatted with Config.df3.
     */
    private void WriteOutSessionInfo(PopNode targetPopNode) throws NullPointerException {
        // prints out info about the current state of popNode
        PrintWriter pw = null;
        String newFileName = null;
        try {
            File newFile = new File(outputFolder, CLUSTER_EXPLORER_NODE +
                    targetPopNode.getName() +
                    RUN_INFO_CSV);
            FileWriter writer = new FileWriter(newFile, false);
            pw = new PrintWriter(writer);
            newFileName = newFile.getAbsolutePath();

            StringBuilder sb = new StringBuilder(CLUSTER_SIZE);
            selectedParameterList.forEach(name -> sb.append(",")
                    .append(name));
            sb.append("\n");
            // Each cluster's statistics are refreshed from the display engine's draw list before
            // its values are written, so the file reflects what the frame is drawing.
            clusterDataSets.forEach(dataset -> dataset.getClusters()
                    .stream()
                    .filter(cluster -> cluster.getSize() > 0)
                    .forEach(cluster -> {
                        cluster.updateClusterStats(ClusterFrame.getDisplayEngine()
                                .getDrawList());
                        sb.append(cluster.getLabel())
                                .append(",")
                                .append(cluster.getSize());
                        for (double v : cluster.getParameterValues()) {
                            sb.append(",")
                                    .append(Config.df3.format(v));
                        }
                        sb.append("\n");
                    }));

            // The whole text is built in memory first and written in a single call.
            pw.write(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Objects.requireNonNull(pw)
                    .close();
        }
        logger.info("Created " + newFileName);
    }
    
    public PopulationClassification getPopulationClassification() {
        return populationClassification;
    }

    public List<String> getClusterParameters() {
        return clusterParameters;
    }

    /**
     * Returns the live arrays and lists rather than copies, so changes made by callers reach this
     * run's state.
     */
    public int[] getLookup() {
        return lookup;
    }

    public Sample getSample() {
        return sample;
    }

    public double[][] getData() {
        return data;
    }

    public PopNode getSelectedNode() {
        return selectedNode;
    }
}
