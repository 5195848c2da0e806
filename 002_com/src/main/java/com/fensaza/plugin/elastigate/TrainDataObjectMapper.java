/*
 * Reads and writes a TrainDataset as indented JSON in a file. It uses a Jackson mapper that
 * registers TrainDatasetModule, so the custom serializer and deserializer handle that type. Errors
 * are reported through return values instead of exceptions.
 */
package com.fensaza.plugin.elastigate;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Paths;

class TrainDataObjectMapper extends ObjectMapper {
    public TrainDataObjectMapper() {
        // Register module
        this.registerModule(new TrainDatasetModule());

        // Enable Pretty Printing
        this.enable(SerializationFeature.INDENT_OUTPUT);
    }

    /**
     * Any exception while building the path or writing the file is caught and printed. The method
     * then returns false, so callers must check the flag rather than rely on the declared
     * IOException.
     */
    public Boolean WriteTrainDataObject(
            TrainDataset aObject,
            String aFilePath
    )
            throws IOException
    {
        // Wrap
        try {
            // Init
            ObjectWriter writer = this.writer(new DefaultPrettyPrinter());
            // Write
            writer.writeValue(Paths.get(aFilePath).toFile(), aObject);
            // Return
            return true;
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A missing, unreadable or malformed file prints a stack trace and returns null. Callers must
     * test for null before using the result.
     */
    public TrainDataset ReadTrainDatasetObject(
            String aFilePath
    )
            throws IOException
    {
        // Wrap
        try {
            // Init
            TrainDataset result = this.readValue(Paths.get(aFilePath).toFile(), TrainDataset.class);
            // Return
            return result;
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
