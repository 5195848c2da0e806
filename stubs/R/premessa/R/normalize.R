# Stand-in for the premessa R package (not served here): normalize_folder() in plain form.
#
# wd:              the folder of the FCS files.
# output.dir.name: the folder, inside wd, the normalized files are written to ("<name>_normalized.fcs").
# beads.gates:     one entry per file to normalize, named by the file name: a list of gates, one per
#                  channel, each c(low, high) on the asinh(x / 5) scale. An event inside every gate
#                  of its file is a bead.
# beads.type:      "Fluidigm" (beads of 140Ce, 151Eu, 153Eu, 165Ho, 175Lu) or "Beta" (139La, 141Pr,
#                  159Tb, 169Tm, 175Lu); the bead channels are the channels named with these masses.
# baseline:        NULL to normalize onto the folder (per bead channel, the mean over the files of the
#                  bead medians), or the bead intensities to normalize onto, named by channel.
#
# Per file the beads are taken in time order and each bead channel is smoothed by a running median
# (window of up to 51 beads). At each bead the slope that best maps the smoothed bead intensities
# onto the baseline (least squares through 0) is found; between beads it is interpolated over time.
# Every event's mass channels are multiplied by the slope at its time; time and the instrument's
# other non-mass channels are left as they are. Returns, per file, the beads found and the slopes.

beads_masses <- list(Fluidigm = c(140, 151, 153, 165, 175), Beta = c(139, 141, 159, 169, 175))

not_normalized <- "^(time|event_length|center|offset|width|residual|beaddist)$"

bead_channels <- function(channels, beads.type) {
  masses <- beads_masses[[beads.type]]
  if (is.null(masses)) stop("unknown beads.type ", beads.type)
  vapply(masses, function(m) {
    i <- grep(paste0("(^|[^0-9])", m, "([^0-9]|$)"), channels)
    if (length(i) == 0) stop("no channel for the bead mass ", m)
    channels[i[1]]
  }, character(1))
}

normalize_folder <- function(wd, output.dir.name, beads.gates, beads.type, baseline = NULL) {
  files <- names(beads.gates)
  frames <- lapply(files, function(f) read.FCS(file.path(wd, f), transformation = FALSE, truncate_max_range = FALSE))
  names(frames) <- files
  beadCh <- bead_channels(colnames(frames[[1]]), beads.type)

  beads <- lapply(files, function(f) {
    m <- exprs(frames[[f]])
    inside <- rep(TRUE, nrow(m))
    for (ch in names(beads.gates[[f]])) {
      g <- beads.gates[[f]][[ch]]
      v <- asinh(m[, ch] / 5)
      inside <- inside & v >= g[1] & v <= g[2]
    }
    if (sum(inside) < 3) stop("fewer than 3 beads in ", f)
    inside
  })
  names(beads) <- files

  if (is.null(baseline)) {
    medians <- t(vapply(files, function(f) apply(exprs(frames[[f]])[beads[[f]], beadCh, drop = FALSE], 2, median),
                        numeric(length(beadCh))))
    baseline <- colMeans(medians)
  }
  baseline <- baseline[beadCh]

  outDir <- file.path(wd, output.dir.name)
  dir.create(outDir, recursive = TRUE, showWarnings = FALSE)
  summary <- data.frame(file = files, beads = 0L, slope_min = NA_real_, slope_max = NA_real_,
                        normalized_file = NA_character_, stringsAsFactors = FALSE)
  for (k in seq_along(files)) {
    f <- files[k]
    m <- exprs(frames[[f]])
    timeCol <- grep("^time$", colnames(m), ignore.case = TRUE)
    time <- if (length(timeCol) > 0) m[, timeCol[1]] else seq_len(nrow(m))
    b <- which(beads[[f]])
    b <- b[order(time[b])]
    window <- min(51, length(b))
    if (window %% 2 == 0) window <- window - 1
    smoothed <- apply(m[b, beadCh, drop = FALSE], 2, function(v) runmed(v, window, endrule = "median"))
    smoothed <- matrix(smoothed, ncol = length(beadCh))
    slopes <- as.vector(smoothed %*% baseline) / rowSums(smoothed^2)
    slope <- if (length(unique(time[b])) > 1) approx(time[b], slopes, xout = time, rule = 2, ties = mean)$y
             else rep(median(slopes), nrow(m))
    mass <- !grepl(not_normalized, colnames(m), ignore.case = TRUE)
    m[, mass] <- m[, mass] * slope
    ff <- frames[[f]]
    exprs(ff) <- m
    outName <- sub("\\.fcs$", "_normalized.fcs", f, ignore.case = TRUE)
    write.FCS(ff, file.path(outDir, outName))
    summary$beads[k] <- length(b)
    summary$slope_min[k] <- min(slopes)
    summary$slope_max[k] <- max(slopes)
    summary$normalized_file[k] <- outName
  }
  invisible(summary)
}
