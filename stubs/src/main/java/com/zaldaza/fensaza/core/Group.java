package com.zaldaza.fensaza.core;

import com.zaldaza.fensaza.application.workspace.Workspace;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host program FensaZa: a named group of samples. */
public class Group {

    private final String name;
    private final Workspace workspace;
    private final List<Sample> samples = new ArrayList<>();

    public Group(String name, Workspace workspace) {
        this.name = name;
        this.workspace = workspace;
    }

    public String getName() {
        return name;
    }

    public void addSample(Sample s) {
        if (s != null && !samples.contains(s)) {
            samples.add(s);
            workspace.inval();
        }
    }

    public List<Sample> getSamples() {
        return new ArrayList<>(samples);
    }

    public List<String> getSampleIDList() {
        List<String> ids = new ArrayList<>();
        samples.forEach(s -> ids.add(s.getSampleID()));
        return ids;
    }
}
