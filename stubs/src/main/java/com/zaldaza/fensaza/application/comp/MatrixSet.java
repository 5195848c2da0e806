package com.zaldaza.fensaza.application.comp;

import com.zaldaza.fensaza.application.compeditor.model.CompensationMatrix;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the host program FensaZa: the compensation matrices of a workspace. */
public class MatrixSet {

    private final List<CompensationMatrix> matrices = new CopyOnWriteArrayList<>();

    public void add(CompensationMatrix matrix) {
        matrices.add(matrix);
    }

    public List<CompensationMatrix> getMatrices() {
        return new ArrayList<>(matrices);
    }

    /** Removes the matrix with that ID. */
    public void remove(int id) {
        matrices.removeIf(m -> m.getID() == id);
    }
}
