# Premessa plug-in: the bead normalization of a folder with premessa, its bead gates found here.
# PremessaRFlowCalc copies this file into the run's output folder; the run script sources it.
# premessa's normalizer takes the bead gates a user would draw; here they are set per file from the
# data: a bead is bright in every bead channel and dim in DNA.

suppressPackageStartupMessages({
  library(flowCore)
  library(premessa)
})

beadMasses <- list(Fluidigm = c(140, 151, 153, 165, 175), Beta = c(139, 141, 159, 169, 175))
dnaMasses <- c(191, 193)

# The first channel named with each mass (e.g. "Ce140Di" for 140), NA where there is none.
channelsForMasses <- function(channels, masses) {
  vapply(masses, function(m) {
    i <- grep(paste0("(^|[^0-9])", m, "([^0-9]|$)"), channels)
    if (length(i) == 0) NA_character_ else channels[i[1]]
  }, character(1))
}

# The bead type whose bead channels are all in the file.
findBeadsType <- function(channels) {
  for (type in names(beadMasses)) {
    if (!anyNA(channelsForMasses(channels, beadMasses[[type]]))) return(type)
  }
  stop("No bead channels (Fluidigm: 140, 151, 153, 165, 175; Beta: 139, 141, 159, 169, 175) in the files")
}

# The threshold between the dim and the bright events of a channel (iterative intersection of means).
splitThreshold <- function(v) {
  t <- mean(range(v))
  repeat {
    low <- v[v <= t]
    high <- v[v > t]
    if (length(low) == 0 || length(high) == 0) return(t)
    nt <- (mean(low) + mean(high)) / 2
    if (abs(nt - t) < 1e-6) return(nt)
    t <- nt
  }
}

# The bead gates of one file, on the asinh(x / 5) scale premessa gates on.
findBeadGates <- function(ff, beadsType) {
  m <- asinh(exprs(ff) / 5)
  gates <- list()
  for (ch in channelsForMasses(colnames(m), beadMasses[[beadsType]])) {
    gates[[ch]] <- c(splitThreshold(m[, ch]), max(m[, ch]))
  }
  for (ch in na.omit(channelsForMasses(colnames(m), dnaMasses))) {
    gates[[ch]] <- c(min(m[, ch]), splitThreshold(m[, ch]))
  }
  gates
}

# Normalizes every FCS file of dataFolder into <outsFolder>/QC; the gates used go into workFolder.
# outsFolder lies in dataFolder, as premessa writes into a folder of the data folder.
runPremessa <- function(dataFolder, outsFolder, workFolder) {
  fcsFiles <- list.files(dataFolder, pattern = "\\.fcs$", ignore.case = TRUE)
  if (length(fcsFiles) == 0) stop("No FCS files in ", dataFolder)
  frames <- lapply(file.path(dataFolder, fcsFiles), read.FCS, transformation = FALSE, truncate_max_range = FALSE)
  beadsType <- findBeadsType(colnames(frames[[1]]))
  gates <- lapply(frames, findBeadGates, beadsType = beadsType)
  names(gates) <- fcsFiles
  dir.create(workFolder, showWarnings = FALSE, recursive = TRUE)
  gateTable <- do.call(rbind, lapply(fcsFiles, function(f) data.frame(file = f, channel = names(gates[[f]]),
      low = vapply(gates[[f]], `[`, numeric(1), 1), high = vapply(gates[[f]], `[`, numeric(1), 2))))
  write.table(gateTable, file.path(workFolder, "bead_gates.tsv"), sep = "\t", quote = FALSE, row.names = FALSE)
  cat("Premessa:", length(fcsFiles), "files,", beadsType, "beads\n")
  normalize_folder(dataFolder, file.path(basename(outsFolder), "QC"), gates, beadsType)
}
