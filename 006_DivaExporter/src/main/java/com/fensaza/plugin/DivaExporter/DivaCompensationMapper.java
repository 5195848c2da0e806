package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.application.compeditor.model.ChannelList;
import com.zaldaza.fensaza.application.compeditor.model.CompensationMatrix;
import com.zaldaza.fensaza.core.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves compensation between Diva parameter settings and FensaZa compensation matrices. Diva
 * compensates the area (-A) and the height (-H) fluorescence parameters separately; each
 * compensated parameter lists, in list order, the share of every compensated parameter of its
 * kind that its detector sees (see DivaParamSetting). FensaZa holds one matrix over both kinds.
 */
public class DivaCompensationMapper {

    /** Name of the matrices made from a Diva experiment. */
    public static final String MATRIX_NAME = "Diva compensation";

    /**
     * The spillover of the compensated parameters whose names end in aSuffix ("-A" or "-H"):
     * spillover[i][j] is coefficient i of parameter j. Missing coefficients count as 1 on the
     * diagonal and 0 elsewhere.
     */
    public static ChannelList getCompensationMatrixFromDivaParamNodes(DivaParamSettingList aParamList, String aSuffix) {
        List<Integer> indexes = aSuffix.equals("-H") ? aParamList.getCompensatableParamIndexesHeight()
                : aParamList.getCompensatableParamIndexesArea();
        List<String> names = aParamList.getParamNamesListByIndexes(indexes);
        int n = indexes.size();
        double[][] spillover = new double[n][n];
        for (int j = 0; j < n; j++) {
            List<Double> coefficients = aParamList.theList.get(indexes.get(j)).getCompensationCoefficients();
            for (int i = 0; i < n; i++) {
                spillover[i][j] = i < coefficients.size() ? coefficients.get(i) : (i == j ? 1 : 0);
            }
        }
        return new ChannelList(names, spillover);
    }

    /**
     * Sets one matrix made of both channel lists on the sample (its channels the sample lacks are
     * left out) and adds it to the workspace's matrices.
     */
    public static void setFJCompMatrixFromDiva(Sample aSample, ChannelList aAreaChannels, ChannelList aHeightChannels,
            DivaExporterErrorHandler aErrMessages) {
        List<String> names = new ArrayList<>();
        List<double[]> rows = new ArrayList<>();
        int n = aAreaChannels.size() + aHeightChannels.size();
        int offset = 0;
        for (ChannelList part : new ChannelList[] {aAreaChannels, aHeightChannels}) {
            for (int i = 0; i < part.size(); i++) {
                double[] row = new double[n];
                for (int j = 0; j < part.size(); j++) {
                    row[offset + j] = part.getSpillover()[i][j];
                }
                names.add(part.getChannelNames().get(i));
                rows.add(row);
            }
            offset += part.size();
        }
        // keep the channels the sample has
        List<Integer> present = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (aSample.getParameter(names.get(i)) != null) {
                present.add(i);
            }
        }
        if (present.isEmpty()) {
            aErrMessages.addMessage("The sample " + aSample.getName() + " has none of the compensated Diva parameters");
            return;
        }
        List<String> presentNames = new ArrayList<>();
        double[][] spillover = new double[present.size()][present.size()];
        for (int a = 0; a < present.size(); a++) {
            presentNames.add(names.get(present.get(a)));
            for (int b = 0; b < present.size(); b++) {
                spillover[a][b] = rows.get(present.get(a))[present.get(b)];
            }
        }
        CompensationMatrix matrix = new CompensationMatrix(MATRIX_NAME, new ChannelList(presentNames, spillover));
        try {
            aSample.setCompensationMatrix(matrix);
        } catch (RuntimeException e) {
            aErrMessages.addError("The Diva compensation could not be applied to " + aSample.getName() + ": " + e.getMessage());
            return;
        }
        if (aSample.getWorkspace() != null) {
            aSample.getWorkspace().getMatrices().add(matrix);
        }
    }

    /**
     * Writes the sample's compensation into the coefficients of the compensated parameters of the
     * list; without a matrix (or for channels it lacks) the coefficients are those of no
     * compensation.
     */
    public static void setDivaCompensationFromFJ(Sample aSample, DivaParamSettingList aParamList, DivaExporterErrorHandler aErrMessages) {
        CompensationMatrix matrix = aSample.getCompensationMatrix();
        List<String> matrixNames = matrix == null ? new ArrayList<>() : matrix.getChannelList().getChannelNames();
        for (List<Integer> indexes : List.of(aParamList.getCompensatableParamIndexesArea(), aParamList.getCompensatableParamIndexesHeight())) {
            List<String> names = aParamList.getParamNamesListByIndexes(indexes);
            for (int j = 0; j < indexes.size(); j++) {
                List<Double> coefficients = new ArrayList<>();
                int mj = matrixNames.indexOf(names.get(j));
                for (int i = 0; i < indexes.size(); i++) {
                    int mi = matrixNames.indexOf(names.get(i));
                    if (mi >= 0 && mj >= 0) {
                        coefficients.add(matrix.getChannelList().getSpillover()[mi][mj]);
                    } else {
                        coefficients.add(i == j ? 1.0 : 0.0);
                    }
                }
                aParamList.theList.get(indexes.get(j)).setCompensationCoefficients(coefficients);
            }
        }
        if (matrix == null) {
            aErrMessages.addMessage("The sample " + aSample.getName() + " is not compensated; the experiment gets no compensation");
        }
    }
}
