# Premessa: bead normalization of every FCS file of a folder.
# PremessaRFlowCalc fills in the settings below and copies app.R into the output folder; Rscript
# runs the script there. The normalized files go into <output folder>/QC; a table of the run,
# <output folder>/fin.tsv, is written last: the plug-in takes it as the sign that the run ended.

isWindows <- IS_WINDOWS
dataFolder <- "FJ_DATA_FILE_PATH"
outputPath <- "FJ_CSV_OUPUT_FILE"
sampleName <- "FJ_SAMPLE_NAME"
controlIDs <- "FJ_HASH"
applyOn <- "FJ_APPLY_ON"
outsFolder <- "FJ_OUTS_FOLDER"
controlList <- c(FJ_FLIP_GRAPH)
batchList <- c(FJ_TRIM)
runStamp <- "FJ_OVERLAY_PLOTS"

if (isWindows) {
  dataFolder <- gsub("\\\\", "/", dataFolder)
  outsFolder <- gsub("\\\\", "/", outsFolder)
  outputPath <- gsub("\\\\", "/", outputPath)
}

source(file.path(outsFolder, "app.R"))

runTable <- runPremessa(dataFolder, outsFolder, file.path(outputPath, "temp"))
runTable$run <- runStamp
write.table(runTable, file.path(outsFolder, "fin.tsv"), sep = "\t", quote = FALSE, row.names = FALSE)
cat("Premessa finished\n")
