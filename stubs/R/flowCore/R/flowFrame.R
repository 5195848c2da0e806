# Stand-in for the flowCore R package (not served here): the flowFrame class, the events of one
# FCS file. exprs is the events x channels matrix (column names are the $PnN names), parameters a
# data.frame with one row per channel (name, desc = $PnS, range = $PnR) and description the TEXT
# keywords.

setClass("flowFrame", representation(exprs = "matrix", parameters = "data.frame", description = "list"))

flowFrame <- function(exprs, parameters, description = list()) {
  if (!is.matrix(exprs)) stop("exprs must be a matrix")
  if (is.null(colnames(exprs))) colnames(exprs) <- paste0("P", seq_len(ncol(exprs)))
  if (missing(parameters)) {
    parameters <- data.frame(name = colnames(exprs), desc = NA_character_,
                             range = ceiling(apply(exprs, 2, function(v) max(c(v, 0), na.rm = TRUE))) + 1,
                             stringsAsFactors = FALSE)
  }
  rownames(parameters) <- paste0("$P", seq_len(nrow(parameters)))
  new("flowFrame", exprs = exprs, parameters = parameters, description = as.list(description))
}

setGeneric("exprs", function(object) standardGeneric("exprs"))
setMethod("exprs", "flowFrame", function(object) object@exprs)

setGeneric("exprs<-", function(object, value) standardGeneric("exprs<-"))
setReplaceMethod("exprs", "flowFrame", function(object, value) {
  if (!identical(dim(value), dim(object@exprs))) stop("the new exprs must keep the events and channels")
  colnames(value) <- colnames(object@exprs)
  object@exprs <- value
  object
})

# keyword(ff) gives every keyword, keyword(ff, c("$FIL", ...)) those asked for (a list by name).
setGeneric("keyword", function(object, keyword) standardGeneric("keyword"))
setMethod("keyword", signature("flowFrame", "missing"), function(object, keyword) object@description)
setMethod("keyword", signature("flowFrame", "character"), function(object, keyword) object@description[keyword])

setMethod("dim", "flowFrame", function(x) dim(x@exprs))
setMethod("dimnames", "flowFrame", function(x) list(NULL, colnames(x@exprs)))

# ff[events, channels]: the chosen events (logical or index) and channels.
setMethod("[", "flowFrame", function(x, i, j, ..., drop = FALSE) {
  if (missing(i)) i <- seq_len(nrow(x@exprs))
  if (missing(j)) j <- seq_len(ncol(x@exprs))
  if (is.character(j)) j <- match(j, colnames(x@exprs))
  if (is.logical(j)) j <- which(j)
  e <- x@exprs[i, j, drop = FALSE]
  p <- x@parameters[j, , drop = FALSE]
  d <- x@description
  d[["$TOT"]] <- as.character(nrow(e))
  new("flowFrame", exprs = e, parameters = p, description = d)
})

setMethod("show", "flowFrame", function(object) {
  cat("flowFrame object '", if (is.null(object@description[["$FIL"]])) "" else object@description[["$FIL"]],
      "' with ", nrow(object@exprs), " cells and ", ncol(object@exprs), " observables\n", sep = "")
  print(data.frame(name = object@parameters$name, desc = object@parameters$desc, row.names = rownames(object@parameters)))
  invisible(object)
})
