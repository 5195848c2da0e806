package com.zaldaza.fensaza.core.nodes;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.lib.i18n.StatKey;

/**
 * Stand-in for the host program FensaZa: a statistic node under a population (the kind of
 * statistic, its parameter, percentile and the ancestor population it is relative to).
 */
public class StatisticNode extends AppNode {

    private final Stat stat;
    private final PopNode population;

    public StatisticNode(StatKey key, String parameter, double percentile, String ancestor, Workspace workspace,
            PopNode population) {
        super(key.name() + (parameter == null || parameter.isEmpty() ? "" : " : " + parameter));
        this.stat = new Stat(key, parameter, percentile, ancestor);
        this.population = population;
    }

    @Override
    public Sample getSample() {
        return population == null ? null : population.getSample();
    }

    public StatKey getStatKey() {
        return stat.key;
    }

    public Stat getStat() {
        return stat;
    }

    public String getParm() {
        return stat.parameter;
    }

    public double getPercentile() {
        return stat.percentile;
    }

    /** What the statistic is: key, parameter, percentile and ancestor population. */
    public static class Stat {
        private final StatKey key;
        private final String parameter;
        private final double percentile;
        private final String ancestor;

        Stat(StatKey key, String parameter, double percentile, String ancestor) {
            this.key = key;
            this.parameter = parameter;
            this.percentile = percentile;
            this.ancestor = ancestor;
        }

        public String getAncestor() {
            return ancestor;
        }
    }
}
