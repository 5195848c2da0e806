# Stand-in for the R package FlowSOM, which is not served here: only the functions the FlowSOM
# plug-in's R code (FJpipe_methods.R) calls, doing the real work. The self-organising map is built
# by kohonen; its codes are cut into meta clusters by hierarchical clustering (average linkage on
# Euclidean distances); the minimal spanning tree of the codes is laid out by classical scaling of
# its hop distances. Input is a numeric matrix (or data frame) with column names.

ReadInput <- function(input) {
  if (is.data.frame(input)) input <- as.matrix(input)
  if (!is.matrix(input) || !is.numeric(input)) {
    stop("FlowSOM: the input must be a numeric matrix or data frame")
  }
  if (is.null(colnames(input))) colnames(input) <- paste0("V", seq_len(ncol(input)))
  input
}

ColumnNames <- function(data, cols) {
  if (is.null(cols)) return(colnames(data))
  if (is.numeric(cols)) return(colnames(data)[cols])
  missing <- setdiff(cols, colnames(data))
  if (length(missing) > 0) {
    stop("FlowSOM: the data have no column ", paste(missing, collapse = ", "))
  }
  cols
}

# Builds the SOM on the columns colsToUse (names or indices), its minimal spanning tree and nClus
# meta clusters. xdim x ydim nodes; rlen passes over the data. With scale, the columns are centred
# and scaled first, and NewData scales new data the same way.
FlowSOM <- function(input, colsToUse = NULL, scale = FALSE, nClus = 10, seed = NULL,
                    silent = TRUE, xdim = 10, ydim = 10, rlen = 10) {
  if (!is.null(seed)) set.seed(seed)
  data <- ReadInput(input)
  cols <- ColumnNames(data, colsToUse)
  X <- data[, cols, drop = FALSE]
  center <- NULL
  scl <- NULL
  if (scale) {
    X <- base::scale(X)
    center <- attr(X, "scaled:center")
    scl <- attr(X, "scaled:scale")
    X <- matrix(X, nrow(X), dimnames = list(NULL, cols))
  }
  if (!silent) message("Building a ", xdim, " x ", ydim, " SOM on ", nrow(X), " cells")
  sm <- kohonen::som(X, grid = kohonen::somgrid(xdim, ydim, "rectangular"), rlen = rlen)
  codes <- sm$codes[[1]]
  colnames(codes) <- cols
  fsom <- list(
    data = data,
    map = list(som = sm, codes = codes, grid = sm$grid$pts, xdim = xdim, ydim = ydim,
               nNodes = nrow(codes), colsUsed = cols),
    scaled.center = center,
    scaled.scale = scl)
  fsom <- MapCells(fsom, X)
  if (!silent) message("Building the minimal spanning tree")
  fsom$MST <- BuildMST(codes)
  if (!silent) message("Meta-clustering the codes into ", nClus, " clusters")
  fsom$metaclustering <- MetaClustering(codes, nClus)
  class(fsom) <- "FlowSOM"
  fsom
}

# Maps the cells (X: the used columns, scaled like the codes) to their nearest node and keeps the
# per-node share of cells and median values.
MapCells <- function(fsom, X) {
  m <- kohonen::map(fsom$map$som, newdata = X)
  n <- fsom$map$nNodes
  fsom$map$mapping <- cbind(m$unit.classif, m$distances)
  counts <- tabulate(m$unit.classif, nbins = n)
  fsom$map$pctgs <- counts / max(1, sum(counts))
  med <- matrix(NA_real_, n, ncol(fsom$data), dimnames = list(NULL, colnames(fsom$data)))
  for (i in which(counts > 0)) {
    med[i, ] <- apply(fsom$data[m$unit.classif == i, , drop = FALSE], 2, stats::median)
  }
  fsom$map$medianValues <- med
  fsom
}

# Maps new cells onto the nodes of an existing FlowSOM object: same codes, tree and meta clusters,
# new mapping, node sizes and median values.
NewData <- function(fsom, input) {
  data <- ReadInput(input)
  cols <- fsom$map$colsUsed
  missing <- setdiff(cols, colnames(data))
  if (length(missing) > 0) {
    stop("FlowSOM: the new data lack the map's column(s) ", paste(missing, collapse = ", "))
  }
  X <- data[, cols, drop = FALSE]
  if (!is.null(fsom$scaled.center)) {
    X <- matrix(base::scale(X, fsom$scaled.center, fsom$scaled.scale), nrow(X),
                dimnames = list(NULL, cols))
  }
  fsom$data <- data
  MapCells(fsom, X)
}

# Prim's algorithm on the distances between codes; the layout places the tree by classical
# scaling of the number of edges between nodes.
BuildMST <- function(codes) {
  d <- as.matrix(stats::dist(codes))
  n <- nrow(d)
  inTree <- c(TRUE, rep(FALSE, n - 1))
  best <- d[1, ]
  from <- rep(1L, n)
  edges <- matrix(0L, n - 1, 2)
  for (s in seq_len(n - 1)) {
    cand <- which(!inTree)
    j <- cand[which.min(best[cand])]
    edges[s, ] <- c(from[j], j)
    inTree[j] <- TRUE
    upd <- !inTree & d[j, ] < best
    best[upd] <- d[j, upd]
    from[upd] <- j
  }
  adj <- lapply(seq_len(n), function(i) c(edges[edges[, 1] == i, 2], edges[edges[, 2] == i, 1]))
  hops <- matrix(0, n, n)
  queue <- integer(n)
  for (i in seq_len(n)) {
    h <- rep(NA_real_, n)
    h[i] <- 0
    queue[1] <- i
    head <- 1
    tail <- 1
    while (head <= tail) {
      v <- queue[head]
      head <- head + 1
      for (w in adj[[v]]) {
        if (is.na(h[w])) {
          h[w] <- h[v] + 1
          tail <- tail + 1
          queue[tail] <- w
        }
      }
    }
    hops[i, ] <- h
  }
  l <- if (n > 2) stats::cmdscale(hops, k = 2) else cbind(seq_len(n), 0)
  list(edges = edges, l = unname(l))
}

# Cuts the codes into k meta clusters (numbered by the first node of each).
MetaClustering <- function(codes, k) {
  k <- max(1, min(k, nrow(codes)))
  if (nrow(codes) < 2 || k == 1) return(factor(rep(1, nrow(codes)), levels = seq_len(k)))
  cl <- stats::cutree(stats::hclust(stats::dist(codes), method = "average"), k = k)
  factor(cl, levels = seq_len(k))
}

# The node of each cell.
GetClusters <- function(fsom) {
  fsom$map$mapping[, 1]
}

# The meta cluster of each cell.
GetMetaclusters <- function(fsom, meta = fsom$metaclustering) {
  meta[GetClusters(fsom)]
}

# Median values of each meta cluster's cells (rows: meta clusters; columns: all columns of the
# data, or only those the map was built on).
GetMetaclusterMFIs <- function(fsom, colsUsed = FALSE) {
  mc <- GetMetaclusters(fsom)
  cols <- if (colsUsed) fsom$map$colsUsed else colnames(fsom$data)
  rows <- lapply(levels(mc), function(l) {
    cells <- which(mc == l)
    if (length(cells) == 0) return(rep(NA_real_, length(cols)))
    apply(fsom$data[cells, cols, drop = FALSE], 2, stats::median)
  })
  matrix(unlist(rows), nrow = length(rows), byrow = TRUE, dimnames = list(levels(mc), cols))
}

NodeLayout <- function(fsom, view) {
  if (identical(view, "grid")) fsom$map$grid else fsom$MST$l
}

# Node radii in layout units: the largest is 0.45 of the typical distance between neighbours;
# unless equal, the area follows the node's share of cells.
NodeRadii <- function(fsom, l, view, equalNodeSize, maxNodeSize) {
  e <- fsom$MST$edges
  unit <- if (identical(view, "grid")) 1 else
    stats::median(sqrt((l[e[, 1], 1] - l[e[, 2], 1])^2 + (l[e[, 1], 2] - l[e[, 2], 2])^2))
  r <- 0.45 * unit * maxNodeSize
  if (equalNodeSize) return(rep(r, nrow(l)))
  p <- fsom$map$pctgs
  pmax(r * sqrt(p / max(p, 1e-12)), r * 0.1)
}

# Opens the plot, draws the tree's edges and the nodes' background colours.
PlotBase <- function(fsom, l, radii, view, backgroundValues, backgroundColors, title) {
  graphics::plot.new()
  pad <- max(radii) * 1.6
  graphics::plot.window(range(l[, 1]) + c(-pad, pad), range(l[, 2]) + c(-pad, pad), asp = 1)
  if (!identical(view, "grid")) {
    e <- fsom$MST$edges
    graphics::segments(l[e[, 1], 1], l[e[, 1], 2], l[e[, 2], 1], l[e[, 2], 2], col = "grey60")
  }
  if (!is.null(backgroundValues)) {
    bv <- as.factor(backgroundValues)
    cols <- grDevices::adjustcolor(backgroundColors(nlevels(bv)), alpha.f = 0.45)
    graphics::symbols(l[, 1], l[, 2], circles = rep(max(radii) * 1.45, nrow(l)), inches = FALSE,
                      add = TRUE, bg = cols[as.integer(bv)], fg = NA)
    graphics::legend("bottomleft", legend = levels(bv), fill = cols, bty = "n", cex = 0.7,
                     title = "Meta cluster")
  }
  if (!is.null(title)) graphics::title(main = title)
}

# A star per node: one segment per marker, its length the node's code scaled to the marker's
# range over all nodes.
PlotStars <- function(fsom, markers = fsom$map$colsUsed, colorPalette = grDevices::rainbow,
                      backgroundValues = NULL, backgroundColors = grDevices::rainbow,
                      equalNodeSize = FALSE, maxNodeSize = 1, view = "MST", title = NULL) {
  l <- NodeLayout(fsom, view)
  radii <- NodeRadii(fsom, l, view, equalNodeSize, maxNodeSize)
  PlotBase(fsom, l, radii, view, backgroundValues, backgroundColors, title)
  codes <- fsom$map$codes[, markers, drop = FALSE]
  low <- apply(codes, 2, min)
  span <- pmax(apply(codes, 2, max) - low, 1e-12)
  m <- sweep(sweep(codes, 2, low), 2, span, "/") * radii
  if (ncol(m) == 1) m <- cbind(m, m)
  segCols <- colorPalette(length(markers))
  graphics::stars(m, locations = l, scale = FALSE, len = 1, draw.segments = TRUE,
                  col.segments = rep(segCols, length.out = ncol(m)), labels = NULL, add = TRUE)
  graphics::legend("topright", legend = markers, fill = segCols, bty = "n", cex = 0.7)
  invisible(NULL)
}

# Nodes coloured by one marker's value (the node's code for a marker the map was built on, else
# the median of the node's cells).
PlotMarker <- function(fsom, marker, colorPalette = function(n) grDevices::hcl.colors(n, "Viridis"),
                       backgroundValues = NULL, backgroundColors = grDevices::rainbow,
                       equalNodeSize = FALSE, maxNodeSize = 1, view = "MST", title = marker) {
  values <- if (marker %in% fsom$map$colsUsed) fsom$map$codes[, marker] else
    fsom$map$medianValues[, marker]
  l <- NodeLayout(fsom, view)
  radii <- NodeRadii(fsom, l, view, equalNodeSize, maxNodeSize)
  PlotBase(fsom, l, radii, view, backgroundValues, backgroundColors, title)
  pal <- colorPalette(100)
  rng <- range(values, na.rm = TRUE)
  idx <- 1 + floor(99 * (values - rng[1]) / max(rng[2] - rng[1], 1e-12))
  graphics::symbols(l[, 1], l[, 2], circles = radii, inches = FALSE, add = TRUE,
                    bg = ifelse(is.na(idx), "white", pal[pmin(pmax(idx, 1), 100)]), fg = "grey30")
  graphics::legend("topright", legend = signif(c(rng[1], mean(rng), rng[2]), 3),
                   fill = pal[c(1, 50, 100)], bty = "n", cex = 0.7, title = marker)
  invisible(NULL)
}

# A PDF summary: stars on the tree and the grid with the meta clusters behind them, the meta
# cluster numbers, their shares of cells, their median values and each marker on the tree.
FlowSOMmary <- function(fsom, plotFile = "FlowSOMmary.pdf") {
  grDevices::pdf(plotFile, width = 10, height = 8)
  on.exit(grDevices::dev.off())
  mc <- fsom$metaclustering
  PlotStars(fsom, backgroundValues = mc, title = "Stars on the minimal spanning tree")
  PlotStars(fsom, backgroundValues = mc, view = "grid", title = "Stars on the grid")
  l <- NodeLayout(fsom, "MST")
  PlotBase(fsom, l, NodeRadii(fsom, l, "MST", TRUE, 1), "MST", mc, grDevices::rainbow,
           "Meta cluster of each node")
  graphics::text(l[, 1], l[, 2], labels = as.character(mc), cex = 0.7)
  cells <- GetMetaclusters(fsom)
  graphics::barplot(100 * table(cells) / max(1, length(cells)), xlab = "Meta cluster",
                    ylab = "% of cells", main = "Cells per meta cluster")
  mfi <- GetMetaclusterMFIs(fsom, colsUsed = TRUE)
  mfi <- mfi[stats::complete.cases(mfi), , drop = FALSE]
  if (nrow(mfi) >= 2 && ncol(mfi) >= 2) {
    stats::heatmap(mfi, scale = "column", margins = c(8, 5), cexRow = 1, cexCol = 1,
                  main = "Median values per meta cluster")
  }
  for (marker in fsom$map$colsUsed) PlotMarker(fsom, marker)
  invisible(plotFile)
}
