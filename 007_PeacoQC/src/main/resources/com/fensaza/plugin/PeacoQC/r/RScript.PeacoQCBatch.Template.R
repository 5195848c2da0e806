# PeacoQC batch: quality control of every FCS file of a folder.
# PeacoQCBatchRFlowCalc fills in the settings below; Rscript runs the script in the output folder.
# Each file is read, PeacoQC removes the events of the bins that are unstable over time (MAD and
# isolation tree limits), and the cleaned file goes into <output folder>/QC. A table of the run,
# <output folder>/fin.tsv, is written last: the plug-in takes it as the sign that the run ended.

suppressPackageStartupMessages({
  library(flowCore)
  library(PeacoQC)
})

isWindows <- IS_WINDOWS
dataFolder <- "FJ_DATA_FILE_PATH"
outputFolder <- "FJ_OUPUT_FILE"
sampleName <- "FJ_SAMPLE_NAME"
controlIDs <- "FJ_HASH"
applyOn <- "FJ_APPLY_ON"
madLimit <- INPUT_MAD
itLimit <- INPUT_IT
isCytof <- FJ_PAR_Cytof
controlList <- c(FJ_FLIP_GRAPH)
batchList <- c(FJ_TRIM)
runStamp <- "FJ_OVERLAY_PLOTS"

if (isWindows) {
  dataFolder <- gsub("\\\\", "/", dataFolder)
  outputFolder <- gsub("\\\\", "/", outputFolder)
}

qcFolder <- file.path(outputFolder, "QC")
dir.create(qcFolder, showWarnings = FALSE, recursive = TRUE)

# Channels that are not measurements: time and event counters, and for mass cytometry the
# instrument's Gaussian parameters.
notMeasured <- "^(time|event.*|original_id|sampleid.*|eventnumberdp)$"
if (isCytof) {
  notMeasured <- "^(time|event.*|original_id|sampleid.*|eventnumberdp|center|offset|width|residual|beaddist)$"
}

fcsFiles <- list.files(dataFolder, pattern = "\\.fcs$", ignore.case = TRUE, full.names = TRUE)
cat("PeacoQC on", length(fcsFiles), "files, MAD", madLimit, "IT limit", itLimit, "Cytof", isCytof, "\n")

runTable <- data.frame(file = character(0), events = integer(0), kept = integer(0),
                       removed_percent = numeric(0), cleaned_file = character(0), run = character(0),
                       stringsAsFactors = FALSE)
for (fcsFile in fcsFiles) {
  ff <- read.FCS(fcsFile, transformation = FALSE, truncate_max_range = FALSE)
  channels <- which(!grepl(notMeasured, colnames(ff), ignore.case = TRUE))
  result <- PeacoQC(ff, channels, determine_good_cells = "all", plot = FALSE, save_fcs = FALSE,
                    report = FALSE, MAD = madLimit, IT_limit = itLimit, remove_zeros = isCytof)
  cleanedName <- sub("\\.fcs$", "_QC.fcs", basename(fcsFile), ignore.case = TRUE)
  write.FCS(result$FinalFF, file.path(qcFolder, cleanedName))
  runTable[nrow(runTable) + 1, ] <- list(basename(fcsFile), nrow(ff), nrow(result$FinalFF),
                                         round(result$PercentageRemoved, 3), cleanedName, runStamp)
}

write.table(runTable, file.path(outputFolder, "fin.tsv"), sep = "\t", quote = FALSE, row.names = FALSE)
cat("PeacoQC finished\n")
