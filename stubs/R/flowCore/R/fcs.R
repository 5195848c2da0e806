# Stand-in for the flowCore R package (not served here): reading and writing FCS files.

fcs_offset <- function(header, from) {
  s <- trimws(rawToChar(header[from:(from + 7)]))
  if (s == "") 0 else as.numeric(s)
}

# The keyword/value pairs of a TEXT segment: the first byte is the delimiter, a doubled delimiter
# stands for the character itself. Keywords are kept upper case.
fcs_parse_text <- function(bytes) {
  txt <- rawToChar(bytes[bytes != as.raw(0)])
  Encoding(txt) <- "UTF-8"
  delim <- substr(txt, 1, 1)
  body <- substring(txt, 2)
  body <- gsub(paste0(delim, delim), "\001", body, fixed = TRUE)
  tokens <- strsplit(body, delim, fixed = TRUE)[[1]]
  tokens <- gsub("\001", delim, tokens, fixed = TRUE)
  n <- length(tokens) %/% 2
  keys <- as.list(tokens[seq_len(n) * 2])
  names(keys) <- toupper(trimws(tokens[seq_len(n) * 2 - 1]))
  keys
}

read.FCS <- function(filename, transformation = "linearize", which.lines = NULL, truncate_max_range = TRUE, ...) {
  con <- file(filename, "rb")
  on.exit(close(con))
  size <- file.info(filename)$size
  bytes <- readBin(con, "raw", n = size)
  if (length(bytes) < 58 || rawToChar(bytes[1:3]) != "FCS") stop("not an FCS file: ", filename)
  textStart <- fcs_offset(bytes, 11)
  textEnd <- fcs_offset(bytes, 19)
  keys <- fcs_parse_text(bytes[(textStart + 1):(textEnd + 1)])
  num <- function(k, missing = NA) if (is.null(keys[[k]]) || trimws(keys[[k]]) == "") missing else as.numeric(keys[[k]])
  if (!is.na(num("$BEGINSTEXT", NA)) && num("$BEGINSTEXT") > 0) {
    keys <- c(keys, fcs_parse_text(bytes[(num("$BEGINSTEXT") + 1):(num("$ENDSTEXT") + 1)]))
  }
  dataStart <- fcs_offset(bytes, 27)
  dataEnd <- fcs_offset(bytes, 35)
  if (dataStart == 0 && dataEnd == 0) {
    dataStart <- num("$BEGINDATA")
    dataEnd <- num("$ENDDATA")
  }
  mode <- if (is.null(keys[["$MODE"]])) "L" else toupper(trimws(keys[["$MODE"]]))
  if (mode != "L") stop("only list mode FCS files are read ($MODE ", mode, ")")
  nPar <- num("$PAR")
  nEv <- num("$TOT")
  type <- if (is.null(keys[["$DATATYPE"]])) "F" else toupper(trimws(keys[["$DATATYPE"]]))
  byteord <- gsub(" ", "", if (is.null(keys[["$BYTEORD"]])) "1,2,3,4" else keys[["$BYTEORD"]])
  endian <- if (substr(byteord, 1, 1) == "1") "little" else "big"
  bits <- switch(type,
                 F = rep(32, nPar),
                 D = rep(64, nPar),
                 I = vapply(seq_len(nPar), function(p) num(paste0("$P", p, "B")), numeric(1)),
                 stop("$DATATYPE ", type, " is not read"))
  rowBytes <- sum(bits) / 8
  data <- bytes[(dataStart + 1):(dataStart + rowBytes * nEv)]
  if (type %in% c("F", "D") || length(unique(bits)) == 1) {
    sz <- bits[1] / 8
    what <- if (type == "I") "integer" else "double"
    v <- readBin(data, what, n = nPar * nEv, size = sz, endian = endian, signed = !(type == "I" && sz < 4))
    if (type == "I" && sz == 4) v <- ifelse(v < 0, v + 2^32, v)
    m <- matrix(as.numeric(v), nrow = nEv, ncol = nPar, byrow = TRUE)
  } else {
    raws <- matrix(data, nrow = rowBytes)
    m <- matrix(0, nrow = nEv, ncol = nPar)
    first <- c(0, cumsum(bits / 8))
    for (p in seq_len(nPar)) {
      sz <- bits[p] / 8
      col <- as.vector(raws[(first[p] + 1):(first[p] + sz), , drop = FALSE])
      v <- readBin(col, "integer", n = nEv, size = sz, endian = endian, signed = sz >= 4)
      if (sz == 4) v <- ifelse(v < 0, v + 2^32, v)
      m[, p] <- as.numeric(v)
    }
  }
  range <- vapply(seq_len(nPar), function(p) num(paste0("$P", p, "R"), Inf), numeric(1))
  if (type == "I") {
    for (p in seq_len(nPar)) {
      r <- range[p]
      if (is.finite(r) && log2(r) == round(log2(r))) m[, p] <- m[, p] %% r
      amp <- keys[[paste0("$P", p, "E")]]
      if (!isFALSE(transformation) && !is.null(amp)) {
        f <- as.numeric(strsplit(amp, ",")[[1]])
        if (length(f) == 2 && f[1] > 0) m[, p] <- (if (f[2] == 0) 1 else f[2]) * 10^(f[1] * m[, p] / r)
      }
    }
  }
  if (isTRUE(truncate_max_range)) {
    for (p in seq_len(nPar)) if (is.finite(range[p])) m[, p] <- pmin(m[, p], range[p])
  }
  if (!is.null(which.lines)) m <- m[which.lines, , drop = FALSE]
  name <- vapply(seq_len(nPar), function(p) {
    n <- keys[[paste0("$P", p, "N")]]
    if (is.null(n)) paste0("P", p) else trimws(n)
  }, character(1))
  desc <- vapply(seq_len(nPar), function(p) {
    s <- keys[[paste0("$P", p, "S")]]
    if (is.null(s)) NA_character_ else trimws(s)
  }, character(1))
  colnames(m) <- name
  keys[["FILENAME"]] <- normalizePath(filename)
  params <- data.frame(name = name, desc = desc, range = range, stringsAsFactors = FALSE)
  flowFrame(m, params, keys)
}

# Writes the flowFrame as FCS 3.1: $DATATYPE F, big-endian ($BYTEORD 4,3,2,1), one TEXT segment.
# The frame's other keywords are kept; the layout keywords are written anew.
write.FCS <- function(x, filename, delimiter = "|", ...) {
  m <- exprs(x)
  nPar <- ncol(m)
  nEv <- nrow(m)
  layout <- c("$BEGINANALYSIS", "$ENDANALYSIS", "$BEGINSTEXT", "$ENDSTEXT", "$BEGINDATA", "$ENDDATA",
              "$BYTEORD", "$DATATYPE", "$MODE", "$NEXTDATA", "$PAR", "$TOT", "FILENAME")
  keys <- x@description
  keys <- keys[!(names(keys) %in% layout) & !grepl("^\\$P[0-9]+[BENRSG]$", names(keys))]
  keys[["$FIL"]] <- basename(filename)
  for (p in seq_len(nPar)) {
    keys[[paste0("$P", p, "N")]] <- colnames(m)[p]
    d <- x@parameters$desc[p]
    if (!is.null(d) && !is.na(d) && nzchar(trimws(d))) keys[[paste0("$P", p, "S")]] <- d
    r <- x@parameters$range[p]
    mx <- suppressWarnings(max(c(m[, p], 0), na.rm = TRUE))
    keys[[paste0("$P", p, "R")]] <- format(max(if (is.null(r) || !is.finite(r)) 0 else r, ceiling(mx)), scientific = FALSE)
    keys[[paste0("$P", p, "B")]] <- "32"
    keys[[paste0("$P", p, "E")]] <- "0,0"
  }
  keys[["$BYTEORD"]] <- "4,3,2,1"
  keys[["$DATATYPE"]] <- "F"
  keys[["$MODE"]] <- "L"
  keys[["$NEXTDATA"]] <- "0"
  keys[["$PAR"]] <- as.character(nPar)
  keys[["$TOT"]] <- as.character(nEv)
  keys[["$BEGINANALYSIS"]] <- "0"
  keys[["$ENDANALYSIS"]] <- "0"
  keys[["$BEGINSTEXT"]] <- "0"
  keys[["$ENDSTEXT"]] <- "0"
  keys <- keys[!is.na(unlist(keys)) & nzchar(trimws(unlist(keys)))]
  esc <- function(s) gsub(delimiter, paste0(delimiter, delimiter), s, fixed = TRUE)
  data <- writeBin(as.numeric(t(m)), raw(), size = 4, endian = "big")
  textStart <- 58
  dataStart <- 0
  repeat {
    keys[["$BEGINDATA"]] <- format(dataStart, scientific = FALSE)
    keys[["$ENDDATA"]] <- format(dataStart + max(length(data), 1) - 1, scientific = FALSE)
    text <- paste0(delimiter, paste0(esc(names(keys)), delimiter, esc(unlist(keys)), delimiter, collapse = ""))
    textBytes <- charToRaw(enc2utf8(text))
    newStart <- textStart + length(textBytes)
    if (newStart == dataStart) break
    dataStart <- newStart
  }
  dataEnd <- dataStart + max(length(data), 1) - 1
  field <- function(v) formatC(if (v > 99999999) 0 else v, width = 8, format = "d", flag = " ")
  header <- paste0("FCS3.1    ", field(textStart), field(textStart + length(textBytes) - 1),
                   field(dataStart), field(dataEnd), field(0), field(0))
  con <- file(filename, "wb")
  on.exit(close(con))
  writeBin(charToRaw(header), con)
  writeBin(textBytes, con)
  writeBin(data, con)
  invisible(filename)
}
