/*
 * Writes a TrainDataset as one JSON object with the fields trainDataHistograms, lims and
 * globalThresholds. Each value is left to the mapper's serializers. These field names must stay
 * identical to those TrainDatasetDeserializer looks up.
 */
package com.fensaza.plugin.elastigate;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

class TrainDatasetSerializer extends JsonSerializer<TrainDataset> {
    /**
     * A null field value is written as a JSON null, not skipped.
     */
    @Override
    public void serialize(
            TrainDataset aDataset,
            JsonGenerator jsonGenerator,
            SerializerProvider serializerProvider
    )
            throws IOException
    {
        // Start object
        jsonGenerator.writeStartObject();
        // trainDataHistograms
        jsonGenerator.writeObjectField("trainDataHistograms", aDataset.getTrainDataHistograms());
        // lims
        jsonGenerator.writeObjectField("lims", aDataset.getLims());
        // globalThresholds
        jsonGenerator.writeObjectField("globalThresholds", aDataset.getGlobalThresholds());
        // End object
        jsonGenerator.writeEndObject();
    }
}
