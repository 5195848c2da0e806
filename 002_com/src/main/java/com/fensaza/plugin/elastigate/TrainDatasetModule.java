/*
 * Jackson module that binds TrainDatasetSerializer and TrainDatasetDeserializer to TrainDataset.
 * Any mapper that registers it reads and writes that type through them.
 */
package com.fensaza.plugin.elastigate;

import com.fasterxml.jackson.core.util.VersionUtil;
import com.fasterxml.jackson.databind.module.SimpleModule;

class TrainDatasetModule extends SimpleModule {
    private static final String NAME = "TrainDatasetModule";
    /**
     * Anonymous instance whose version() supplies the version passed to the SimpleModule
     * constructor.
     */
    private static final VersionUtil VERSION_UTIL = new VersionUtil() {};

    public TrainDatasetModule() {
        super(NAME, VERSION_UTIL.version());
        this.addSerializer(TrainDataset.class, new TrainDatasetSerializer());
        this.addDeserializer(TrainDataset.class, new TrainDatasetDeserializer());
    }
}
