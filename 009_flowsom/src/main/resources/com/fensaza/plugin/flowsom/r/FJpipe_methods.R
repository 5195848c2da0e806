# FJpipe_methods.R: the R functions of the FlowSOM plug-in. (The plug-in drops this first line when it copies the file.)
# The plug-in copies this file into each run folder with the run ID filled in below; the run's
# script (written by FlowSOMRFlowCalc) sets the inputs and options, sources this file and calls
# fj_flowsom_run. Files written into the run folder:
#   the per-event cluster CSV (EventNumberDP and FlowSOM.<population>.<ID>),
#   FlowSOM_nClust_<run ID>.csv (the number of clusters, read back for the gates),
#   <population>_<run ID>.RDS (the FlowSOM map, offered later under "Apply on map"),
#   FlowSOM_MFIs_<run ID>.csv (median values per meta cluster),
#   FlowSOM_<population>_<run ID>.pdf and FlowSOMmary_<population>_<run ID>.pdf when asked.
# On failure the message goes to Error_Message_from_R.txt in the run folder and in its parent, the
# plug-in's folder: the plug-in looks in the latter on a node's first run and in the run folder when
# the node runs again (FlowSOMRFlowCalc deletes both copies before each run).

fj_run_id <- "FJ_RUNID"

# An option as a string; the default when it is missing or empty.
fj_opt <- function(options, key, default) {
  v <- options[[key]]
  if (is.null(v) || !nzchar(v)) default else v
}

fj_flag <- function(options, key) {
  tolower(fj_opt(options, key, "false")) %in% c("true", "1")
}

# The ID the derived parameter and its gates carry: when a map is applied, the earlier run's ID,
# read the way the plug-in reads it (the map path's last eight characters less ".RDS", once a
# "_FlowSOM_Rdata.RDS" suffix is shortened to ".RDS"); else this run's ID.
fj_map_run_id <- function(apply_on) {
  if (nchar(apply_on) > 5) {
    apply_on <- sub("_FlowSOM_Rdata.RDS", ".RDS", apply_on, fixed = TRUE)
    gsub(".RDS", "", substr(apply_on, nchar(apply_on) - 7, nchar(apply_on)), fixed = TRUE)
  } else {
    fj_run_id
  }
}

# A palette function for a palette name of the dialog: "Rainbow" is grDevices' rainbow, the others
# are grDevices' HCL palettes of that name.
fj_palette <- function(name) {
  if (name %in% grDevices::hcl.pals()) {
    function(n) grDevices::hcl.colors(n, name)
  } else {
    grDevices::rainbow
  }
}

# The exported events: a numeric matrix of every column but EventNumberDP.
fj_event_matrix <- function(events) {
  as.matrix(events[, setdiff(names(events), "EventNumberDP"), drop = FALSE])
}

fj_flowsom_run <- function(data_file, sample_name, parameters, options, cluster, output_folder,
                           result_file) {
  error_files <- file.path(c(output_folder, dirname(output_folder)), "Error_Message_from_R.txt")
  tryCatch(
    fj_flowsom(data_file, parameters, options, cluster, output_folder, result_file),
    error = function(e) {
      msg <- paste0("FlowSOM could not run on ", sample_name, ":\n", conditionMessage(e))
      for (f in error_files) writeLines(msg, f)
      message(msg)
    })
}

fj_flowsom <- function(data_file, parameters, options, cluster, output_folder, result_file) {
  if (!requireNamespace("FlowSOM", quietly = TRUE)) {
    stop("The R package FlowSOM is not installed for ", R.home(), ". Install it and run FlowSOM again.")
  }
  events <- utils::read.csv(data_file, check.names = FALSE)
  data <- fj_event_matrix(events)
  pop <- fj_opt(options, "popName", "Ungated")
  apply_on <- fj_opt(options, "applyOn", "None")

  if (nchar(apply_on) > 5) {
    if (!file.exists(apply_on)) stop("The map ", apply_on, " does not exist.")
    map <- readRDS(apply_on)
    if (!inherits(map, "FlowSOM")) stop(basename(apply_on), " holds no FlowSOM map.")
    message("Applying the map ", apply_on, " to ", nrow(data), " events")
    fsom <- FlowSOM::NewData(map, data)
  } else {
    used <- if (length(parameters) > 0) parameters else colnames(data)
    message("FlowSOM on ", nrow(data), " events, ", paste(used, collapse = ", "))
    fsom <- FlowSOM::FlowSOM(data, colsToUse = used,
                             nClus = as.integer(fj_opt(options, "fMetaCluster", "8")),
                             seed = as.integer(fj_opt(options, "seed", "3")),
                             xdim = as.integer(fj_opt(options, "xdim", "10")),
                             ydim = as.integer(fj_opt(options, "ydim", "10")),
                             silent = FALSE)
  }

  # The derived parameter: each event's meta cluster (1 to nClus), or its node without meta
  # clustering.
  if (cluster) {
    values <- as.integer(FlowSOM::GetMetaclusters(fsom))
    n_clust <- nlevels(fsom$metaclustering)
  } else {
    values <- FlowSOM::GetClusters(fsom)
    n_clust <- fsom$map$nNodes
  }
  result <- data.frame(values)
  names(result) <- paste("FlowSOM", pop, fj_map_run_id(apply_on), sep = ".")
  if ("EventNumberDP" %in% names(events)) {
    result <- cbind(EventNumberDP = events$EventNumberDP, result)
  }
  utils::write.csv(result, result_file, row.names = FALSE, quote = FALSE)
  writeLines(c("nClust", n_clust), file.path(output_folder, paste0("FlowSOM_nClust_", fj_run_id, ".csv")))
  saveRDS(fsom, file.path(output_folder, paste0(pop, "_", fj_run_id, ".RDS")))

  mfis <- FlowSOM::GetMetaclusterMFIs(fsom)
  utils::write.csv(data.frame(MetaCluster = rownames(mfis), mfis, check.names = FALSE),
                   file.path(output_folder, paste0("FlowSOM_MFIs_", fj_run_id, ".csv")), row.names = FALSE)

  if (fj_flag(options, "pdf")) {
    fj_plot_pdf(fsom, options, file.path(output_folder, paste0("FlowSOM_", pop, "_", fj_run_id, ".pdf")))
  }
  if (fj_flag(options, "sommary")) {
    FlowSOM::FlowSOMmary(fsom, plotFile = file.path(output_folder, paste0("FlowSOMmary_", pop, "_", fj_run_id, ".pdf")))
  }
  message("FlowSOM done: ", n_clust, " clusters")
  invisible(result)
}

# The run's figure: the map in the chosen view(s), as stars of all used channels or coloured by the
# plot channel when that is one of them, then the heat map of the meta clusters' medians.
fj_plot_pdf <- function(fsom, options, file) {
  view <- fj_opt(options, "view", "MST")
  views <- if (view == "all") c("MST", "grid") else view
  channel <- fj_opt(options, "plot", "All as piecharts")
  background <- if (fj_flag(options, "fBgMetaClusters")) fsom$metaclustering else NULL
  bg_palette <- fj_palette(fj_opt(options, "plotPalette", "Rainbow"))
  radar_palette <- fj_palette(fj_opt(options, "radarColor", "Rainbow"))
  equal <- fj_flag(options, "fixedNodeSize")
  size <- as.numeric(fj_opt(options, "nodeScale", "100")) / 100

  grDevices::pdf(file, width = 10, height = 8)
  on.exit(grDevices::dev.off())
  for (v in views) {
    if (channel %in% fsom$map$colsUsed) {
      FlowSOM::PlotMarker(fsom, channel, colorPalette = radar_palette, backgroundValues = background,
                          backgroundColors = bg_palette, equalNodeSize = equal, maxNodeSize = size,
                          view = v, title = paste0("FlowSOM (", v, "): ", channel))
    } else {
      FlowSOM::PlotStars(fsom, colorPalette = radar_palette, backgroundValues = background,
                         backgroundColors = bg_palette, equalNodeSize = equal, maxNodeSize = size,
                         view = v, title = paste0("FlowSOM (", v, ")"))
    }
  }
  fj_heatmap(fsom, fj_opt(options, "dendrogram", "Both"))
}

# Medians of the used channels per meta cluster, with dendrograms on rows, columns, both or none.
fj_heatmap <- function(fsom, dendrogram) {
  mfi <- FlowSOM::GetMetaclusterMFIs(fsom, colsUsed = TRUE)
  mfi <- mfi[stats::complete.cases(mfi), , drop = FALSE]
  if (nrow(mfi) < 2 || ncol(mfi) < 2) return(invisible(NULL))
  rows <- dendrogram %in% c("Both", "Rows")
  cols <- dendrogram %in% c("Both", "Columns")
  stats::heatmap(mfi, Rowv = if (rows) NULL else NA, Colv = if (cols) NULL else NA,
                 scale = "column", margins = c(8, 5), cexRow = 1, cexCol = 1, ylab = "Meta cluster",
                 main = "Median values per meta cluster")
}
