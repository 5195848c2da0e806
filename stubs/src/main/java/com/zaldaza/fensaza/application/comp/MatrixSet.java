package com.zaldaza.fensaza.application.comp;

import com.zaldaza.fensaza.application.compeditor.model.CompensationMatrix;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host program FensaZa: the compensation matrices of a workspace. */
public class MatrixSet {

    private final List<CompensationMatrix> matrices = new ArrayList<>();

    /** A copy: removing while iterating over it is safe. */
    public List<CompensationMatrix> getMatrices() {
        return new ArrayList<>(matrices);
    }

    public void add(CompensationMatrix matrix) {
        matrices.add(matrix);
    }

    public void remove(String id) {
        matrices.removeIf(m -> m.getID().equals(id));
    }
}
