# Violin (or box) plots of the chosen parameters of one population, drawn together with the
# populations of earlier runs when an earlier run's data is handed in.
# ViolinCalc fills the placeholders below; the plug-in then reads <csv>.png (and <csv>.pdf when
# asked) and hands <csv>.viDF.RData to a later run on another population.

suppressPackageStartupMessages(library(ggplot2))

dataFilePath     <- "FJ_DATA_FILE_PATH"
csvOutputFile    <- "FJ_CSV_OUPUT_FILE"
outputDir        <- "FJ_OUTPUT_DIR"
sampleName       <- "FJ_SAMPLE_NAME"
applyOn          <- "FJ_APPLY_ON"
paramNames       <- c(FJ_PARAMS_LIST)
legendPosition   <- "FJ_LEGEND_POS"
flipGraph        <- FJ_FLIP_GRAPH
trimViolins      <- FJ_TRIM
addJitter        <- FJ_JITTER
boxPlot          <- FJ_BnW
makePdf          <- FJ_PDF
removeBackground <- FJ_REMOVE_BG
figureHeight     <- FJ_HEIGHT
violinWidth      <- FJ_WIDTH
legendWidth      <- FJ_WIDTH2
legendSize       <- FJ_LEGEND_SIZE
jitterSize       <- FJ_JIT_SIZE
jitterDispersion <- FJ_JIT_DISP
jitterDodge      <- FJ_JIT_DODGE
maxNameLength    <- FJ_MAX_SAMPLE_NAME_LEN
isFensaZa        <- APP_FENSAZA

setwd(outputDir)
pngFile   <- paste0(csvOutputFile, ".png")
pdfFile   <- paste0(csvOutputFile, ".pdf")
rDataFile <- paste0(csvOutputFile, ".viDF.RData")

paramNames <- paramNames[nchar(paramNames) > 0]
if (length(paramNames) == 0) {
    stop("No parameter was chosen to plot.")
}

# The exported population: one column per parameter (names as the host wrote them) and EventNumberDP.
data <- read.csv(dataFilePath, check.names = FALSE, stringsAsFactors = FALSE)
cat("Read", nrow(data), "events and", ncol(data), "columns from", dataFilePath, "\n")

# A chosen name matches its column, or a column named "<name> :: <stain>" / "<name> : <stain>".
findColumn <- function(p) {
    if (p %in% names(data)) return(p)
    hit <- names(data)[startsWith(names(data), paste0(p, " :"))]
    if (length(hit) > 0) return(hit[1])
    NA_character_
}
columns <- vapply(paramNames, findColumn, character(1))
if (any(is.na(columns))) {
    warning("Not in the data, left out: ", paste(paramNames[is.na(columns)], collapse = ", "))
}
paramNames <- paramNames[!is.na(columns)]
columns <- columns[!is.na(columns)]
if (length(columns) == 0) {
    stop("None of the chosen parameters is in ", dataFilePath)
}

# Population names longer than the maximum keep their right-most characters.
shortName <- function(n) {
    if (nchar(n) > maxNameLength) substr(n, nchar(n) - maxNameLength + 1, nchar(n)) else n
}
label <- shortName(sampleName)

viDF <- NULL
if (applyOn != "NONE") {
    if (file.exists(applyOn)) {
        load(applyOn)
        cat("Added the populations of", applyOn, ":", paste(unique(as.character(viDF$Sample)), collapse = ", "), "\n")
    } else {
        warning("Earlier data not found, plotting this population alone: ", applyOn)
    }
}
# A name already plotted gets a number, so both populations stay apart.
if (!is.null(viDF)) {
    taken <- unique(as.character(viDF$Sample))
    base <- label
    k <- 2
    while (label %in% taken) {
        label <- paste0(base, " #", k)
        k <- k + 1
    }
}

newDF <- do.call(rbind, lapply(seq_along(columns), function(i) {
    data.frame(Sample = label, Parameter = paramNames[i], Value = as.numeric(data[[columns[i]]]),
               stringsAsFactors = FALSE)
}))
viDF <- rbind(if (is.null(viDF)) NULL else data.frame(Sample = as.character(viDF$Sample),
                                                       Parameter = as.character(viDF$Parameter),
                                                       Value = viDF$Value, stringsAsFactors = FALSE),
              newDF)
viDF$Sample <- factor(viDF$Sample, levels = unique(viDF$Sample))
viDF$Parameter <- factor(viDF$Parameter, levels = unique(viDF$Parameter))
save(viDF, file = rDataFile)

nSamples <- nlevels(viDF$Sample)
nParams <- nlevels(viDF$Parameter)
cat("Plotting", nParams, "parameters of", nSamples, "populations as", if (boxPlot) "boxes" else "violins", "\n")

# One panel per parameter (own value range), the populations side by side in it.
g <- ggplot(viDF, aes(x = Parameter, y = Value, fill = Sample))
if (boxPlot) {
    g <- g + geom_boxplot(position = position_dodge(0.9), width = 0.8,
                          outlier.shape = if (addJitter) NA else 19)
} else {
    g <- g + geom_violin(position = position_dodge(0.9), trim = trimViolins, scale = "width", width = 0.9)
}
if (addJitter) {
    g <- g + geom_point(position = position_jitterdodge(jitter.width = jitterDispersion / 100,
                                                        dodge.width = jitterDodge / 100, seed = 1),
                        size = 0.5 * jitterSize / 100, alpha = 0.4, show.legend = FALSE)
}
g <- g + facet_wrap(~Parameter, scales = "free", nrow = if (flipGraph) nParams else 1)
g <- g + labs(x = NULL, y = if (isFensaZa) "Value" else "Expression", fill = NULL)
if (flipGraph) {
    g <- g + coord_flip()
}
if (removeBackground) {
    g <- g + theme_classic(base_size = 24 * legendSize / 100) +
        theme(axis.line = element_blank(), axis.ticks = element_blank(),
              strip.background = element_blank())
} else {
    g <- g + theme_gray(base_size = 24 * legendSize / 100)
}
# The panel titles name the parameters; the legend names the populations.
g <- g + theme(legend.position = legendPosition)
if (flipGraph) {
    g <- g + theme(axis.text.y = element_blank(), axis.ticks.y = element_blank())
} else {
    g <- g + theme(axis.text.x = element_blank(), axis.ticks.x = element_blank())
}

# The violins take their width each, the legend its width when it stands beside the plot; a
# flipped plot turns the figure on its side.
along <- violinWidth * nParams * nSamples
if (flipGraph) {
    width <- figureHeight + (if (legendPosition %in% c("left", "right")) legendWidth else 0)
    height <- along
} else {
    width <- along + (if (legendPosition %in% c("left", "right")) legendWidth else 0)
    height <- figureHeight
}
width <- max(width, 200)
height <- max(height, 200)

# At 72 pixels to the inch a text size of 24 points is 24 pixels high.
png(pngFile, width = width, height = height, units = "px", res = 72)
print(g)
invisible(dev.off())
cat("Wrote", pngFile, "\n")

if (makePdf) {
    pdf(pdfFile, width = width / 72, height = height / 72)
    print(g)
    invisible(dev.off())
    cat("Wrote", pdfFile, "\n")
}
