/*
 * Rebuilds a TrainDataset from the JSON object that TrainDatasetSerializer writes, looking up the
 * fields trainDataHistograms, lims and globalThresholds by name. The whole input is first read
 * into a tree, and then each field is converted on its own through the parser's codec. Histograms
 * become a list of lists of PlotModel that keeps the JSON nesting. Each lims entry is read as a
 * list of numbers and cut down to a two-element double array. Thresholds are read as a plain
 * name-to-number map.
 */
package com.fensaza.plugin.elastigate;

import com.selnolia.auto_adjust_gates.PlotModel;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TrainDatasetDeserializer extends JsonDeserializer<TrainDataset> {
    /**
     * Only the first two values of each lims list are kept, in order. For example, a list [0.5,
     * 250.0, 9.0] becomes the array {0.5, 250.0}.
     */
    @Override
    public TrainDataset deserialize(
            JsonParser parser,
            DeserializationContext deserializer
    )
            throws IOException
    {
        // Get codec
        ObjectCodec codec = parser.getCodec();
        // Get root node
        JsonNode node = codec.readTree(parser);

        // trainDataHistograms
        // Init
        List<List<PlotModel>> trainDataHistograms = new ArrayList<>();
        // Get arrayNode
        ArrayNode tmpArrayNode = (ArrayNode) node.get("trainDataHistograms");
        // Loop over each list of histograms
        for (int i = 0; i < tmpArrayNode.size(); i++) {
            // One inner JSON array gives one list here, so histogram groups keep their size and
            // order.
            List<PlotModel> curList = new ArrayList<>();
            for (int j = 0; j < tmpArrayNode.get(i).size(); j++) {
                // Each element goes through the codec, so PlotModel is bound by the mapper's
                // normal rules and not by this class.
                PlotModel curHist = codec.treeToValue(tmpArrayNode.get(i).get(j), PlotModel.class);
                curList.add(curHist);
            }
            trainDataHistograms.add(curList);
        }

        // lims
        // Init
        HashMap<String, HashMap<String, double[]>> lims = new HashMap<>();
        // Teach what variable is
        HashMap<String, HashMap<String, List<Double>>> tmpLims = new HashMap<>();
        // Get jsonNode
        JsonNode curNode = node.get("lims");
        // Convert
        tmpLims = codec.treeToValue(curNode, tmpLims.getClass());
        // Loop over each histLimsSet
        for (Map.Entry<String, HashMap<String, List<Double>>> curHistLims : tmpLims.entrySet()) {
            // Init
            HashMap<String, double[]> curLimsSet = new HashMap<>();
            // Loop over each param lims
            for (String pName : curHistLims.getValue().keySet()) {
                // Get list
                List<Double> tmpList = curHistLims.getValue().get(pName);
                // Convert list to array
                double[] listAsArray = {tmpList.get(0), tmpList.get(1)};
                // Add curLims to curLimsSet
                curLimsSet.put(pName, listAsArray);
            }
            // Add curLimsSet
            lims.put(curHistLims.getKey(), curLimsSet);
        }

        // globalThresholds
        // Init
        HashMap<String, Double> globalThresholds = new HashMap<>();
        // Get node
        JsonNode tmpNode = node.get("globalThresholds");
        // Read
        globalThresholds = codec.treeToValue(tmpNode, globalThresholds.getClass());

        // Create TrainDataset object using above data
        return new TrainDataset(
                trainDataHistograms,
                lims,
                globalThresholds
        );
    }
}
