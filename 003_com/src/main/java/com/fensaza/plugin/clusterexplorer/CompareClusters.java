package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.gui.FJFrame;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.stage.Modality;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Compare Clustering class
 *
 */
public class CompareClusters {
	
	public static final String SELECTED_GATES = "Selected Gates";
	
	private final DisplayEngine displayEngine;
	
	// Outer Frame and panel that will hold the contingency table and other UI elements
	private FJFrame frame;
	private CompareClustersPanelFX comparePanel;

	// Clustering result sets to compare
	private ClusterDataSet rowDataSet, colDataSet;
	
	private double[][] adjMatrix, jaccardDistance, fmeasureMatrix;

	// Best matching column index for each row
	private List<Integer> assignments;
	
	private final ArrayList<Double> rowJaccards = new ArrayList<>();
	private final ArrayList<Double> colJaccards = new ArrayList<>();
	
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 * @param displayEngine 
	 */
	public CompareClusters(DisplayEngine displayEngine) {
		// The frame is created here, but it is filled and shown only after the comparison task
		// succeeds; the row set defaults to the engine's current data set.
		this.displayEngine = displayEngine;
        frame = new FJFrame();
        rowDataSet = displayEngine.getClusterDataSets().get(displayEngine.getId());
        // Selection dialogs and the comparison start on the JavaFX thread, not on the caller's
        // thread.
        Platform.runLater(this::initFX);
	}

	/**
	 * Constructor for Jaccard Map
	 * @param displayEngine
	 * @param rowDS
	 * @param colDS
	 */
	public CompareClusters(DisplayEngine displayEngine, final ClusterDataSet rowDS, final ClusterDataSet colDS) {
		// This constructor creates no frame and runs no comparison; assignments stay null until
		// getNewMatchingClusterMap is called.
		this.displayEngine = displayEngine;
		rowDataSet = rowDS;
		colDataSet = colDS;
	}

	
	/**
	 * Map that lists which row index matches up with which column index, based on Jaccard index values
	 * @return Map that lists which row index matches up with which column index, based on Jaccard index values
	 */
	public HashMap<Integer, Integer> getMatchingClusters() {
		// The map key is the row position in assignments and the value is the matched column. Keys
		// are unique, so the merge function never runs. Assignments must be computed first.
		final AtomicInteger index = new AtomicInteger(0);
		final HashMap<Integer, Integer> map = assignments.stream().collect(
			Collectors.toMap(l -> index.getAndIncrement(), l -> l, (a,b) -> b, HashMap::new));
		return map;
	}
	
	/**
	 * Triggers Approximate match through Hungarian Method and returns the new pairs
	 * @return Map that lists which row index matches up with which column index, based on Jaccard index values
	 */
	public HashMap<Integer,Integer> getNewMatchingClusterMap() {
		// Runs synchronously on the calling thread without touching the progress controls.
		assignments = getClusterAssignments(false);
		return getMatchingClusters();
	}

	
	/**
	 * Let user select which cluster set to compare master cluster to.
	 */
	public void initFX() {
		// Grab user selection for the cluster set to compare to
		if (displayEngine.getClusterDataSets().size()>=1) {
			if (!getSelection()) return;
		}
		else {
			int set= displayEngine.getId()==0 ? 1 : 0;
			colDataSet = displayEngine.getClusterDataSets().get(set);
		}

		// A null column set means the chosen name matched no data set, so no comparison runs.
		if (Objects.nonNull(colDataSet)) {
			compareClusterSets();
		}
	}

	/**
	 * Compare two cluster results
	 */
	private void compareClusterSets() {
		CompareClustersTask compareClustersTask = new CompareClustersTask(true);
		// JavaFX delivers onSucceeded on the FX thread, so assignments are set there before the
		// table is built.
		compareClustersTask.setOnSucceeded(event -> {
			assignments = compareClustersTask.getValue();
			createAndShowResultsTable();
		});
		compareClustersTask.setOnFailed(event -> {
			ControlPanelFX.progressBar.setVisible(false);
			ControlPanelFX.progressIndicator.setVisible(false);
			final Throwable ex = compareClustersTask.getException();
			new Alert(Alert.AlertType.ERROR, "Unable to compare clustering results" + (ex == null ? "" : ": " + ex)).show();
		});
		 ClusterExplorer.CACHED_THREAD_POOL.submit(compareClustersTask);
	}
	
	/**
	 * Select cluster set to compare to master cluster.
	 * @return true if user selected cluster set, false if user canceled
	 */
	public boolean getSelection() {
		// Populate the dialog with the names of the available clustering results
		ObservableList<String> names = FXCollections.observableArrayList(displayEngine.getClusterDataSets().stream().map(e->e.getName()).filter(s->!s.equals(rowDataSet.getName())).collect(Collectors.toList()));
		
		// The current row set is excluded by name, and this entry is always appended, so the
		// dialog list is never empty and names.get(0) always exists.
		names.add(SELECTED_GATES);

		// Dialog window to choose a clustering results
		final String name = getQuerySelection(names);

		// Null means the dialog was cancelled.
		if (Objects.isNull(name)) return false;
		
		if (name.equals(SELECTED_GATES)) {
 			final NodePopup nodePopup = new NodePopup(displayEngine, null);
 			// Application modality keeps the other windows from taking input until gates are
 			// chosen or the popup is cancelled.
 			nodePopup.initModality(Modality.APPLICATION_MODAL);

 			final Point scr = ClusterFrame.getControlPanelFX().getLocationOnScreen();
 			nodePopup.setX(scr.getX() + ClusterFrame.getControlPanelFX().getWidth());
 			nodePopup.setY(scr.getY());

 			final Optional<List<PopNode>> gateList = nodePopup.showAndWait();
 			if (gateList.isPresent()) {
 				// allow previous row as gate column
 				colDataSet = rowDataSet;
 				// replace row with selected gates
 				rowDataSet = new GatesDataSet(SELECTED_GATES, displayEngine, gateList.get(), rowDataSet);
 			}
			// On cancel, both data sets are left unchanged and the caller stops.
			return gateList.isPresent();
		}
		
		// Find the cluster result set that matches the selected name
		Optional<ClusterDataSet> clusterDataSet = displayEngine.getClusterDataSets().stream().filter(a -> a.getName().equals(name)).findAny();
		// Null if no data set has this name; initFX then skips the comparison.
		colDataSet = clusterDataSet.orElse(null);
		return true;
	}

	private String getQuerySelection(ObservableList<String> names) {
		ChoiceDialog<String> queryDialog = new ChoiceDialog<>(names.get(0),names);
		
		final Rectangle cfb = ClusterFrame.getControlFrame().getBounds();
		queryDialog.setX(cfb.getX() - 8);
		queryDialog.setY(cfb.getY() + 12);
		
		queryDialog.setTitle("Compare Clustering Results");
		queryDialog.setHeaderText("Compare "+rowDataSet.getName()+" to ...");
		queryDialog.setContentText("Select 2nd Cluster Results");
		queryDialog.initOwner(ClusterFrame.getControlPanelFX().getScene().getWindow());
		queryDialog.getDialogPane().getChildren().filtered(Objects::nonNull).forEach(n -> n.setStyle(Config.FX_FONT_SIZE_12_PX));

		Optional<String> result = queryDialog.showAndWait();
		return result.orElse(null);
	}
	
	/**
	 * Create Contingency matrix display in a frame
	 */
	public void createAndShowResultsTable() {
		// Swing components are built on the event dispatch thread, and the progress controls are
		// hidden back on the FX thread.
		SwingUtilities.invokeLater(() -> {
			comparePanel= new CompareClustersPanelFX(displayEngine, this);
			comparePanel.setPreferredSize(new Dimension(940, 400));

			frame.getContentPane().add(comparePanel);
			frame.pack();
			
			frame.setTitle("Clustering Contingency Matrix");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter(){
				@Override
				public void windowClosing(WindowEvent e) {
					super.windowClosing(e);						
				}
			});
			frame.setVisible(true);
			Platform.runLater(() -> {
				ControlPanelFX.progressBar.setVisible(false);
				ControlPanelFX.progressIndicator.setVisible(false);
			});
		});
	}
	
	
	
	/**
	 * Calculate F measure for two given datasets with set of measures (Precision Matrix, Recall Matrix)
	 * @param adjMatrix - Contingency Matrix comparing row and column dataset
	 * @return fMatrix - Double[][] representing the f-measure matrix
	 */
	private double[][] getFMeasureMatrix(final double[][] adjMatrix) {
		/* Calculate Precision Matrix */
		double[][] precMatrix=new double[adjMatrix.length][adjMatrix[0].length];
		// Precision divides each cell by its column total. Recall divides it by its row total. At
		// least one row is required because adjMatrix[0] is read.
		for (int i=0;i<adjMatrix[0].length;i++) {
			double sumCol=0;
			for (double[] matrix : adjMatrix) {
				sumCol+=matrix[i];
			}
			for (int j=0;j<adjMatrix.length;j++) {
				precMatrix[j][i]=adjMatrix[j][i]/sumCol;
			}
		}
		/* Calculate the Recall Matrix */
		double[][] recallMtx=new double[adjMatrix.length][adjMatrix[0].length];
		for (int i=0;i<adjMatrix.length;i++) {
			double sumRow=0;
			for (int j=0;j<adjMatrix[0].length;j++) {
				sumRow+=adjMatrix[i][j];
			}
			for (int j=0;j<adjMatrix[0].length;j++) {
				recallMtx[i][j]=adjMatrix[i][j]/sumRow;
			}
		}
		/* Calculate the F measure based on the above obtained precison and recall values */
		double[][] fMatrix=new double[adjMatrix.length][adjMatrix[0].length];
		for (int i=0;i<adjMatrix.length;i++) {
			for (int j=0;j<adjMatrix[0].length;j++) {
				// F is the harmonic mean of precision and recall. For example, a cell of 30 with
				// column sum 60 and row sum 40 gives P=0.5, R=0.75 and F=0.6.
				fMatrix[i][j]=2*precMatrix[i][j]*recallMtx[i][j]/(precMatrix[i][j]+recallMtx[i][j]);
				// An empty row or column gives a zero denominator (0/0 = NaN), so such cells score
				// 0.
				if (Double.isInfinite(fMatrix[i][j]) | Double.isNaN(fMatrix[i][j])) {
					fMatrix[i][j] = 0.0;
				}
			}
		}
		return fMatrix;
	}
	
	/* Getters and Setters */
	
	public ClusterDataSet getRowDataSet() {
		return rowDataSet;
	}
	
	public ClusterDataSet getColDataSet() {
		return colDataSet;
	}
	
	public double[][] getAdjMatrix() {
		return adjMatrix;
	}
	
	public double[][] getFMeasureMatrix() {
		return fmeasureMatrix;
	}

	public ArrayList<Double> getRowJaccards() {
		return rowJaccards;
	}
	
	public ArrayList<Double> getColJaccards() {
		return colJaccards;
	}
	
	/**
	 * Calculate cluster assignments between two cluster sets. Fill out contingency table based on matches between the clusters
	 * and compute jaccard distances, which will be the basis for Hungarian approximate match
	 * @return the column index assigned to each row
	 */
	public List<Integer> getClusterAssignments(boolean updateUI) {
		// Progress starts at one step and gains a step per finished row. With 4 row clusters it
		// shows 0.25, 0.5, 0.75 and 1.0.
		final double step = 1.0 / rowDataSet.getnClusters();
		AtomicReference<Double> progress = new AtomicReference<>(step);

		if (updateUI)
			Platform.runLater(() -> {
				ControlPanelFX.progressBar.setProgress(0.0);
				ControlPanelFX.progressBar.setVisible(true);
				ControlPanelFX.progressIndicator.setProgress(0.0);
				ControlPanelFX.progressIndicator.setVisible(true);
			});
		
		adjMatrix = new double[rowDataSet.getnClusters()][colDataSet.getnClusters()]; // ajd matrix of the two cluster sets	
		
		// for each cluster of the row cluster set find all matches in the column cluster set for that given cluster and fill out the adjacency matrix.
		IntStream.range(0, rowDataSet.getnClusters()).parallel().forEach(row -> {
			// Event IDs are copied into an array so they can be sorted for binary search.
			Integer[] rEventIds = rowDataSet.getClusters().get(row).getEventID().toArray(new Integer[0]);
			// Sort event ids since binarysearch does not work unless the array is sorted;
			// a copy is sorted so the original event ID collection is left untouched
			Arrays.sort(rEventIds);
			double[] column = adjMatrix[row];
			// Each cell counts the column cluster's events that also appear in the row cluster,
			// which is the overlap size.
			IntStream.range(0, colDataSet.getnClusters()).forEach(col ->
				colDataSet.getClusters().get(col).getEventID().stream().filter(a -> Arrays.binarySearch(rEventIds, a)>=0).forEach(b ->
				column[col]++));
			if (updateUI)
				Platform.runLater(() -> updateProgressBar(step, progress));
		});
		
		fmeasureMatrix=getFMeasureMatrix(adjMatrix); // calculate the f-measure for the given matrix

		// Calculate the jaccard matrix
		jaccardDistance = new double[adjMatrix.length][adjMatrix[0].length];
		for (int i = 0; i < adjMatrix.length; i++) {
			double maxJaccard = 0;
			for (int j = 0; j < adjMatrix[i].length; j++) {
				// convert from f measure to jaccard
				double jaccard = fmeasureMatrix[i][j] / (2 - fmeasureMatrix[i][j]);
				maxJaccard = Math.max(maxJaccard, jaccard);
				jaccardDistance[i][j] = 1 - jaccard;
			}
			// Best Jaccard per row, and below per column. These lists are appended to rather than
			// cleared.
			rowJaccards.add(maxJaccard);
		} 
		for (int j = 0; j < adjMatrix[0].length; j++) {
			double maxJaccard = 0;
			for (int i = 0; i < adjMatrix.length; i++) {
				// convert from f measure to jaccard
				double jaccard = fmeasureMatrix[i][j] / (2 - fmeasureMatrix[i][j]);
				maxJaccard = Math.max(maxJaccard, jaccard);
			}
			colJaccards.add(maxJaccard);
		}
	
		// apply Hungarian approximate match to the jaccard distances 
		final HungarianAlgorithm ha = new HungarianAlgorithm(jaccardDistance);
		// Result index is the row and the value is its assigned column, minimising total Jaccard
		// distance.
		return Arrays.stream(ha.execute()).boxed().collect(Collectors.toList());		
	}
	
	class CompareClustersTask extends Task<List<Integer>> {
		final boolean updateUI;
		public CompareClustersTask(boolean updateUI) { this.updateUI = updateUI; }
		@Override
		protected List<Integer> call() {
			return getClusterAssignments(updateUI);
		}
		
	}
	
	/**
	 * Called only on the FX thread.
	 */
	private void updateProgressBar(double step, AtomicReference<Double> progress) {
		final double v = progress.get();
		ControlPanelFX.progressBar.setProgress(v);			
		ControlPanelFX.progressIndicator.setProgress(v);
		progress.set(v+step);		
	}

	/**
	 * @return the frame
	 */
	protected FJFrame getFrame() {
		return frame;
	}
	
	protected CompareClustersPanelFX getComparePanel() {
		return comparePanel;
	}

	/**
	 * @return the jaccardDistance
	 */
	protected double[][] getJaccardDistance() {
		return jaccardDistance;
	}
}
