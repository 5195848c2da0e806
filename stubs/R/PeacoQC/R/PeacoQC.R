# Stand-in for the PeacoQC R package (not served here): PeacoQC() in plain form.
#
# The events are taken in order of acquisition (the time channel, when there is one) and cut into
# bins of events_per_bin events. Per bin and channel the median is taken (zeros left out when
# remove_zeros is set, as for mass cytometry). Two checks find bad bins:
#   IT:  an isolation tree on the bin medians. A node is split at the channel and value that lower
#        the standard deviation most; the split is made while the gain
#        (sd(node) - mean(sd(left), sd(right))) / sd(node) passes IT_limit. The largest leaf is
#        kept, the bins of the other leaves are removed. Run only with at least force_IT bins.
#   MAD: per channel, bins whose median lies more than MAD x mad() from the median of the bin
#        medians (of the bins IT kept) are removed.
# A stretch of fewer than consecutive_bins good bins between removed bins is removed too.

PeacoQC <- function(ff, channels, determine_good_cells = "all", plot = TRUE, save_fcs = TRUE,
                    output_directory = ".", name_directory = "PeacoQC_results", report = TRUE,
                    events_per_bin = NULL, min_cells = 150, max_bins = 500, MAD = 6, IT_limit = 0.6,
                    consecutive_bins = 5, remove_zeros = FALSE, suffix_fcs = "_QC", force_IT = 150,
                    time_channel_parameter = "Time", ...) {
  m <- exprs(ff)
  if (is.character(channels)) channels <- match(channels, colnames(m))
  n <- nrow(m)
  timeCol <- grep(time_channel_parameter, colnames(m), ignore.case = TRUE)
  ord <- if (length(timeCol) > 0) order(m[, timeCol[1]]) else seq_len(n)
  if (is.null(events_per_bin)) events_per_bin <- max(min_cells, ceiling(n / max_bins))
  bin <- integer(n)
  bin[ord] <- (seq_len(n) - 1) %/% events_per_bin + 1
  nBins <- max(c(bin, 0))

  medians <- matrix(NA_real_, nrow = nBins, ncol = length(channels), dimnames = list(NULL, colnames(m)[channels]))
  for (k in seq_along(channels)) {
    v <- m[, channels[k]]
    keep <- if (remove_zeros) v != 0 else rep(TRUE, n)
    med <- tapply(v[keep], factor(bin[keep], levels = seq_len(nBins)), median)
    medians[, k] <- as.numeric(med)
  }

  goodBins <- rep(TRUE, nBins)
  itBins <- rep(TRUE, nBins)
  if (determine_good_cells %in% c("all", "IT")) {
    if (nBins >= force_IT) {
      itBins <- isolation_tree_sd(medians, IT_limit)
    } else {
      message("There are not enough bins for a robust isolation tree (", nBins, " < ", force_IT, "); IT is skipped.")
    }
    goodBins <- goodBins & itBins
  }
  madBins <- rep(TRUE, nBins)
  if (determine_good_cells %in% c("all", "MAD")) {
    for (k in seq_along(channels)) {
      med <- medians[, k]
      ref <- med[itBins & !is.na(med)]
      spread <- if (length(ref) > 1) mad(ref) else 0
      if (is.finite(spread) && spread > 0) {
        out <- !is.na(med) & abs(med - median(ref)) > MAD * spread
        madBins <- madBins & !out
      }
    }
    goodBins <- goodBins & madBins
  }
  goodBins <- remove_short_stretches(goodBins, consecutive_bins)

  goodCells <- goodBins[bin]
  finalFF <- ff[goodCells, ]
  removed <- 100 * (1 - mean(goodCells))
  name <- sub("\\.fcs$", "", basename(if (is.null(keyword(ff)[["$FIL"]])) "sample.fcs" else keyword(ff)[["$FIL"]]), ignore.case = TRUE)
  message(name, ": ", round(removed, 2), "% of the events removed (", sum(!itBins), " bins by IT, ",
          sum(!madBins), " bins by MAD, of ", nBins, ")")
  if (save_fcs) {
    dir <- file.path(output_directory, name_directory, "fcs_files")
    dir.create(dir, recursive = TRUE, showWarnings = FALSE)
    write.FCS(finalFF, file.path(dir, paste0(name, suffix_fcs, ".fcs")))
  }
  if (plot || report) message("This stand-in draws no plots and writes no report.")
  list(FinalFF = finalFF, GoodCells = goodCells, IT = itBins, MAD = madBins,
       PercentageRemoved = removed, EventsPerBin = events_per_bin, Bins = bin)
}

# The bins (rows) in the largest leaf of the tree; see the top of this file.
isolation_tree_sd <- function(x, gain_limit, min_leaf = 3) {
  x[is.na(x)] <- 0
  open <- list(seq_len(nrow(x)))
  leaves <- list()
  while (length(open) > 0) {
    idx <- open[[1]]
    open <- open[-1]
    best <- list(gain = -Inf)
    nn <- length(idx)
    if (nn >= 2 * min_leaf) {
      for (j in seq_len(ncol(x))) {
        v <- sort(x[idx, j])
        sdAll <- sd(v)
        if (!is.finite(sdAll) || sdAll == 0) next
        k <- min_leaf:(nn - min_leaf)
        s1 <- cumsum(v); s2 <- cumsum(v^2)
        sdL <- sqrt(pmax(0, (s2[k] - s1[k]^2 / k) / (k - 1)))
        r1 <- s1[nn] - s1[k]; r2 <- s2[nn] - s2[k]; kr <- nn - k
        sdR <- sqrt(pmax(0, (r2 - r1^2 / kr) / (kr - 1)))
        gain <- (sdAll - (sdL + sdR) / 2) / sdAll
        b <- which.max(gain)
        if (gain[b] > best$gain) {
          cut <- v[k[b]]
          best <- list(gain = gain[b], left = idx[x[idx, j] <= cut], right = idx[x[idx, j] > cut])
        }
      }
    }
    if (is.finite(best$gain) && best$gain > gain_limit && length(best$left) > 0 && length(best$right) > 0) {
      open <- c(open, list(best$left, best$right))
    } else {
      leaves <- c(leaves, list(idx))
    }
  }
  good <- rep(FALSE, nrow(x))
  good[leaves[[which.max(lengths(leaves))]]] <- TRUE
  good
}

# Good stretches shorter than n between bad bins become bad.
remove_short_stretches <- function(good, n) {
  r <- rle(good)
  last <- length(r$values)
  for (i in seq_along(r$values)) {
    if (r$values[i] && r$lengths[i] < n && i > 1 && i < last) r$values[i] <- FALSE
  }
  inverse.rle(r)
}
