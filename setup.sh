#!/usr/bin/env bash
# Installs what a new machine lacks to build, test and run the plug-ins: Xvfb and the GTK/GL
# libraries JavaFX needs under it, R with ggplot2 and kohonen, and the small R packages in stubs/R.
set -euo pipefail
cd "$(dirname "$0")"

need=()
for p in xvfb xauth libgtk-3-0 libgl1 r-base-core r-cran-ggplot2 r-cran-kohonen; do
    dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi

if [ -d stubs/R ]; then
    # flowCore first: the other stand-ins import it.
    for pkg in stubs/R/flowCore/ $(ls -d stubs/R/*/ | grep -v '^stubs/R/flowCore/$'); do
        if [ -f "$pkg/DESCRIPTION" ]; then
            R CMD INSTALL --no-test-load "$pkg" >/dev/null
        fi
    done
fi
