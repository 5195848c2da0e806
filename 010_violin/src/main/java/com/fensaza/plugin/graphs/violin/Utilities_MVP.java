package com.fensaza.plugin.graphs.violin;

import com.fensaza.lib.parameters.ParameterSet;
import com.fensaza.lib.parameters.ParameterSetCollection;
import com.zaldaza.fensaza.application.leditor.LEditor;
import com.zaldaza.fensaza.application.leditor.Layout;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.lib.FJPluginHelper;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.core.SeqGeqExternalAlgorithmResults;
import com.zaldaza.lib.xml.SElement;

import java.awt.Desktop;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

/**
 * Class that holds all reusable utilities
 *
 */
public class Utilities_MVP {


	 /**
	   * Returns a random string of upper-case letters and digits.
	   * 
	   * @param length number of characters to return
	   * @return the random string
	   */
	public static String getSaltString(int length) {
	        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890";
	        StringBuilder salt = new StringBuilder();
	        Random rnd = new Random();
	        // A length of zero or less skips the loop and returns an empty string.
	        while (salt.length() < length) { // length of the random string.
	            // nextFloat() is in [0, 1), so the index is always 0 to 35. For example, 0.5 * 36
	            // = 18 picks 'S'.
	            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
	            salt.append(SALTCHARS.charAt(index));
	        }
	        String saltStr = salt.toString();
	        return saltStr;

	    }
	
	
	
	/**
	 * convert a comma separated string into an arrayList/ collection 
	 * Also, trims each item and skips empty ones before adding them 
	 * 
	 */
	public static ArrayList<String> csvtoArrayList(String crunchifyCSV) {
		ArrayList<String> crunchifyResult = new ArrayList<String>();
	    // check for null string
	    if (crunchifyCSV != null) {
			// The pattern takes the spaces around each comma with it, so "a , b" splits into "a"
			// and "b". Trailing empty items are dropped by split, and a null input gives an empty
			// list.
			String[] splitData = crunchifyCSV.split("\\s*,\\s*");
			for (String splitItem : splitData) {
				// A leading comma or ",," produces empty items, which are skipped here.
				if (splitItem != null && splitItem.length() != 0) {
					crunchifyResult.add(splitItem.trim());
				}
			}
	    }
	    return crunchifyResult;
	}

	/**
	 * Adds one range gate per level to the result as Gating-ML.
	 * 
	 * @param fcmlQueryElement
	 * @param result
	 * @param clusters
	 * @param parameterName
	 * @param gateName 
	 */
	public static void addGatingML(SElement fcmlQueryElement, ExternalAlgorithmResults result, int clusters, String parameterName, String gateName) {

		System.out.println("Levels found: " + clusters);


		java.util.List<String> parameters = FJPluginHelper.getParameterNames(fcmlQueryElement);
		System.out.println("Parameters: " + parameters);

		// poor man's version
		SElement gate = new SElement("gating:Gating-ML");
		// The loop runs from 0 to clusters inclusive. Each gate spans its level ±0.4, so level 2
		// covers 1.6 to 2.4, and neighbouring gates leave a 0.2 gap between them.
		for (int i = 0; i <= clusters; i++){
			int val = i;
			SElement rangeGateElem = new SElement("gating:RectangleGate");
			rangeGateElem.setString("gating:id", gateName + i);
			gate.addContent(rangeGateElem);
			SElement dimElem = new SElement("gating:dimension");
			dimElem.setDouble("gating:min", val-.4);
			dimElem.setDouble("gating:max", val+.4);
			rangeGateElem.addContent(dimElem);
			SElement fcsDimElem = new SElement("data-type:fcs-dimension");
			fcsDimElem.setString("data-type:name", parameterName);
			dimElem.addContent(fcsDimElem);
		}

		System.out.println("Added gatingML to result, return to SeqGeq.");
		// add SGML to results - this tells SeqGeq to color the parameters
		result.setGatingML(gate.toString());


	}

	
	public static File checkFileExtension(File selectedFile, String fileExtension) {

		// getExtension returns "" when there is no dot, so "out" becomes "out.csv". The comparison
		// ignores case, so "out.CSV" is kept. Pass fileExtension without the dot.
		String extension = FilenameUtils.getExtension(selectedFile.getName());
		if (!extension.equalsIgnoreCase(fileExtension)) {
			selectedFile = new File(selectedFile.toString() + "." + fileExtension);
		}
		return selectedFile;
	}
	
	/**
	 * Adds the gene sets as a parameter set collection to the result.
	 * 
	 * @param fcmlQueryElement
	 * @param genesets
	 * @param result
	 * @param geneSets
	 * @param collectionName
	 * @param geneSetName
	 */
	public void addGeneSetsToResult(SElement fcmlQueryElement, int genesets, SeqGeqExternalAlgorithmResults result, Map<Integer, List<String>> geneSets, String collectionName, String geneSetName) {
		System.out.println("Started adding gene sets to SeqGeq.");
		// An empty map returns early, and no collection is added to the result.
		if (geneSets.keySet().size() < 1) {
			System.out.println("Gene set size is less than 1, skip adding gene sets.");
			return;
		}
		
		ParameterSetCollection psc = new ParameterSetCollection(collectionName);
		geneSets.keySet().forEach(i -> {
			System.out.println("Gene sets found: " + geneSets.keySet().size() + " Levels: " + genesets);
			// Each set is named with the prefix plus the map key, so "Set" with key 3 gives
			// "Set3".
			String n = geneSetName + i;
			//instantiate the parameter set & give it a name
			ParameterSet pSet = new ParameterSet(n, geneSets.get(i));
			if (pSet != null) {
				psc.addParameterSet(pSet);
			}
			System.out.println("Gene Set: " + i + " : " + pSet.getParameterNames());
		} );
		System.out.println("Done writing gene sets to SeqGeq.");

		result.addParameterSetCollection(psc);
	}

	
	public static void addImageToLE(List<File> imageFile, Sample sample,
			String windowName, int maxColumns, boolean showLayout, boolean addRows) throws MalformedURLException {
		Layout layout;
		LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
		layout = layoutEditor.doNewTemplate();
		layout.setName(windowName);
		layout.setShowPageBreaks(false);
		layout.setShowGrid(false);

		int y = 0, x  = 0;
		int yOffset = 0, xOffset = 0;
		for (int i = 0; i < imageFile.size(); i++) {
			if (imageFile.get(i).exists()) {
				// to deal with multiple lines
				xOffset = 500 * (x);
				yOffset = 525 * y;
				if (addRows) {
					if( x >= maxColumns - 1) {
						x = 0;
						y++;
					}
					else {
						x++;
					}
				}
				else{
					x++;
				}
				layoutEditor.addImageUrl(new Point(xOffset, yOffset), imageFile.get(i).getAbsoluteFile().toURL());
			}
			else {
				// A missing file leaves x and y unchanged, so the next image takes its place.
				System.out.println("Could not find image " + imageFile.get(i).getAbsolutePath());
			}
		}
		if (showLayout) {
			layoutEditor.show();
		}
	} // end AddImageLE


	public static void openFolder(File openFile) throws IOException {
		Desktop desktop = Desktop.getDesktop();
		File dirToOpen = null;
		try {
			dirToOpen = openFile;
			desktop.open(dirToOpen);
		} catch ( IllegalArgumentException iae) {
			System.out.println("File Not Found");
		}
	}

}
