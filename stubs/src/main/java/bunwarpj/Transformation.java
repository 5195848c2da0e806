package bunwarpj;

/**
 * Replacement for bUnwarpJ's Transformation (a modified fork of the ImageJ elastic registration
 * plug-in that is served nowhere): an elastic registration of a source gray-level image onto a
 * target image of the same size, in plain form.
 * <p>
 * The deformation is a displacement field v given by cubic B-splines on a grid of 2^s intervals per
 * side. It is fitted from the coarsest to the finest deformation scale of the Param by gradient
 * descent on
 * <pre>
 *   imageWeight * mean over source pixels x of mask(x) * (T(x + v(x)) - S(x))^2
 *   + divWeight * mean (div v)^2 + curlWeight * mean (curl v)^2
 * </pre>
 * with both images blurred (strongly at the coarse scales, down to 2^max_scale_image pixels at the
 * last one) and reduced in size where the blur allows. A point x of the source image then lies at
 * x + v(x) in the target image. An image one pixel high is registered along x only; it has no
 * curl, so its curl weight adds to the divergence weight.
 */
public class Transformation {

    /** Which ends of the range of deformation scales an automatic choice of resolution may move. */
    public enum AutoresolutionDirection {
        both, end
    }

    private static final int MAX_ITERATIONS = 400;
    /** Smallest step (in pixels of largest coefficient change) before a level stops. */
    private static final double MIN_STEP = 0.002;

    private final double[] source;
    private final double[] target;
    private final double[] mask;
    private final int width;
    private final int height;
    private final Param param;

    /** Intervals per side of the current grid. */
    private int intervals;
    /** B-spline coefficients of the x and y displacement, [row][column], (intervals + 4) per side. */
    private double[][] cx;
    private double[][] cy;
    private double imageError = Double.NaN;

    /**
     * @param sourceImage gray levels of the source image, row by row (width * height values)
     * @param targetImage gray levels of the target image, same size
     * @param mask        weight of each source pixel in the image difference (0 ignores it), or null
     *                    for all 1
     */
    public Transformation(double[] sourceImage, double[] targetImage, double[] mask, int width, int height,
            Param param) {
        if (sourceImage.length != width * height || targetImage.length != width * height
                || (mask != null && mask.length != width * height)) {
            throw new IllegalArgumentException("The images must both have " + width + " x " + height + " pixels");
        }
        this.source = sourceImage;
        this.target = targetImage;
        this.mask = mask;
        this.width = width;
        this.height = height;
        this.param = new Param(param);
    }

    private boolean is1D() {
        return height == 1;
    }

    /**
     * Fits the deformation. Returns false when it could not be fitted (no image content, or the
     * energy stopped being a number).
     */
    public boolean doRegistration() {
        int minScale = Math.max(0, Math.min(param.min_scale_deformation, param.max_scale_deformation));
        int maxScale = Math.max(minScale, param.max_scale_deformation);
        intervals = 1 << minScale;
        cx = new double[intervals + 4][intervals + 4];
        cy = new double[intervals + 4][intervals + 4];
        double energy = Double.NaN;
        for (int s = minScale; s <= maxScale; s++) {
            if (s > minScale) {
                refine();
            }
            energy = fitLevel(coarseSigma(s));
        }
        // a last pass on the finest image scale
        energy = fitLevel(Math.pow(2, Math.max(0, param.max_scale_image)));
        Level fine = new Level(Math.pow(2, Math.max(0, param.max_scale_image)));
        imageError = fine.imageDifference();
        return !Double.isNaN(energy) && !Double.isNaN(imageError);
    }

    /** Blur of the images for deformation scale s: about an eighth of a grid interval. */
    private double coarseSigma(int s) {
        double imageSigma = Math.pow(2, Math.max(param.min_scale_image, param.max_scale_image));
        return Math.max(imageSigma, width / (8.0 * (1 << s)));
    }

    /**
     * Where the point (x, y) of the source image (in pixels, x along a row) lies in the target
     * image.
     */
    public double[] transform(double x, double y) {
        double[] v = displacement(x, y);
        return new double[] {x + v[0], is1D() ? y : y + v[1]};
    }

    /** Mean square difference of the target, pulled back onto the source, and the source (at the finest scale). */
    public double getImageError() {
        return imageError;
    }

    /**
     * The largest condition number of the Jacobian of x -> x + v(x) over the image; infinite where
     * the deformation folds the image over itself.
     */
    public double getMaxConditionNumber() {
        double worst = 1;
        int step = Math.max(1, width / 64);
        for (int j = 0; j < height; j += is1D() ? 1 : step) {
            for (int i = 0; i < width; i += step) {
                double[] d = derivatives(i, j);
                double a = 1 + d[0], b = d[1], c = d[2], e = 1 + d[3];
                double det = a * e - b * c;
                if (det <= 0) {
                    return Double.POSITIVE_INFINITY;
                }
                double sumSq = a * a + b * b + c * c + e * e;
                double disc = Math.sqrt(Math.max(0, sumSq * sumSq / 4 - det * det));
                double s1 = Math.sqrt(sumSq / 2 + disc);
                double s2 = Math.sqrt(Math.max(0, sumSq / 2 - disc));
                worst = Math.max(worst, s2 == 0 ? Double.POSITIVE_INFINITY : s1 / s2);
            }
        }
        return worst;
    }

    /**
     * The source image moved onto the target: for every target pixel y, the source at the point x
     * with x + v(x) = y (found by fixed-point iteration).
     */
    public double[] getWarpedSourceImage() {
        double[] result = new double[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                double x = i, y = j;
                for (int it = 0; it < 20; it++) {
                    double[] v = displacement(x, y);
                    x = i - v[0];
                    y = is1D() ? 0 : j - v[1];
                }
                result[j * width + i] = bilinear(source, width, height, x, y);
            }
        }
        return result;
    }

    /* B-splines */

    private static double bspline(double t) {
        double a = Math.abs(t);
        if (a < 1) {
            return 2.0 / 3.0 - a * a + a * a * a / 2;
        }
        if (a < 2) {
            double b = 2 - a;
            return b * b * b / 6;
        }
        return 0;
    }

    private static double bsplineDerivative(double t) {
        double a = Math.abs(t);
        if (a < 1) {
            return -2 * t + 1.5 * t * a;
        }
        if (a < 2) {
            double b = 2 - a;
            return -Math.signum(t) * b * b / 2;
        }
        return 0;
    }

    private double spacingX() {
        return Math.max(1, width - 1) / (double) intervals;
    }

    private double spacingY() {
        return Math.max(1, height - 1) / (double) intervals;
    }

    /** First of the four grid indexes (into the coefficient arrays) that weigh on grid position u. */
    private int firstIndex(double u) {
        int k = (int) Math.floor(u) - 1;
        return Math.max(-1, Math.min(intervals - 1, k));
    }

    private double[] displacement(double x, double y) {
        double u = Math.max(0, Math.min(intervals, x / spacingX()));
        int kx = firstIndex(u);
        double vx = 0, vy = 0;
        if (is1D()) {
            for (int a = 0; a < 4; a++) {
                vx += cx[1][kx + a + 1] * bspline(u - (kx + a));
            }
            return new double[] {vx, 0};
        }
        double w = Math.max(0, Math.min(intervals, y / spacingY()));
        int ky = firstIndex(w);
        for (int b = 0; b < 4; b++) {
            double by = bspline(w - (ky + b));
            for (int a = 0; a < 4; a++) {
                double wgt = by * bspline(u - (kx + a));
                vx += cx[ky + b + 1][kx + a + 1] * wgt;
                vy += cy[ky + b + 1][kx + a + 1] * wgt;
            }
        }
        return new double[] {vx, vy};
    }

    /** {dvx/dx, dvx/dy, dvy/dx, dvy/dy} at (x, y). */
    private double[] derivatives(double x, double y) {
        double hx = spacingX(), hy = spacingY();
        double u = Math.max(0, Math.min(intervals, x / hx));
        int kx = firstIndex(u);
        double[] d = new double[4];
        if (is1D()) {
            for (int a = 0; a < 4; a++) {
                d[0] += cx[1][kx + a + 1] * bsplineDerivative(u - (kx + a)) / hx;
            }
            return d;
        }
        double w = Math.max(0, Math.min(intervals, y / hy));
        int ky = firstIndex(w);
        for (int b = 0; b < 4; b++) {
            double by = bspline(w - (ky + b));
            double dby = bsplineDerivative(w - (ky + b)) / hy;
            for (int a = 0; a < 4; a++) {
                double bx = bspline(u - (kx + a));
                double dbx = bsplineDerivative(u - (kx + a)) / hx;
                double ccx = cx[ky + b + 1][kx + a + 1], ccy = cy[ky + b + 1][kx + a + 1];
                d[0] += ccx * dbx * by;
                d[1] += ccx * bx * dby;
                d[2] += ccy * dbx * by;
                d[3] += ccy * bx * dby;
            }
        }
        return d;
    }

    /** Doubles the grid: the new coefficients are fitted to the current field at the new grid points. */
    private void refine() {
        int n = intervals * 2;
        double[][] nx = new double[n + 4][n + 4];
        double[][] ny = new double[n + 4][n + 4];
        double hx = Math.max(1, width - 1) / (double) n, hy = Math.max(1, height - 1) / (double) n;
        int rows = is1D() ? 1 : n + 3;
        for (int l = 0; l < rows; l++) {
            for (int k = 0; k < n + 3; k++) {
                double x = Math.max(0, Math.min(width - 1, (k - 1) * hx));
                double y = is1D() ? 0 : Math.max(0, Math.min(height - 1, (l - 1) * hy));
                double[] v = displacement(x, y);
                nx[is1D() ? 1 : l][k] = v[0];
                ny[is1D() ? 1 : l][k] = v[1];
            }
        }
        intervals = n;
        cx = nx;
        cy = ny;
    }

    /* Fitting */

    /**
     * Gradient descent with an adaptive step on one image scale and the current grid; returns the
     * final energy.
     */
    private double fitLevel(double sigma) {
        Level level = new Level(sigma);
        double[][] gx = new double[intervals + 4][intervals + 4];
        double[][] gy = new double[intervals + 4][intervals + 4];
        double energy = level.energy(gx, gy);
        if (Double.isNaN(energy)) {
            return energy;
        }
        double step = Math.max(1, sigma / 2);
        double[] history = new double[10];
        int accepted = 0;
        for (int it = 0; it < MAX_ITERATIONS && step > MIN_STEP; it++) {
            double gmax = 0;
            for (int l = 0; l < gx.length; l++) {
                for (int k = 0; k < gx.length; k++) {
                    gmax = Math.max(gmax, Math.max(Math.abs(gx[l][k]), Math.abs(gy[l][k])));
                }
            }
            if (gmax == 0) {
                break;
            }
            double[][] oldX = copy(cx), oldY = copy(cy);
            for (int l = 0; l < gx.length; l++) {
                for (int k = 0; k < gx.length; k++) {
                    cx[l][k] -= step * gx[l][k] / gmax;
                    cy[l][k] -= step * gy[l][k] / gmax;
                }
            }
            double[][] ngx = new double[gx.length][gx.length];
            double[][] ngy = new double[gx.length][gx.length];
            double e = level.energy(ngx, ngy);
            if (e < energy) {
                energy = e;
                gx = ngx;
                gy = ngy;
                step *= 1.3;
                double before = history[accepted % history.length];
                history[accepted % history.length] = energy;
                accepted++;
                if (accepted > history.length && (before - energy) < param.stopThreshold * before) {
                    break;
                }
            } else {
                cx = oldX;
                cy = oldY;
                step *= 0.5;
            }
        }
        return energy;
    }

    private static double[][] copy(double[][] a) {
        double[][] c = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i].clone();
        }
        return c;
    }

    /** Bilinear value of an image at (x, y), clamped to its border. */
    private static double bilinear(double[] img, int w, int h, double x, double y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int i = Math.min(w - 2, (int) x), j = Math.min(h - 2, (int) y);
        if (w == 1) {
            i = 0;
        }
        if (h == 1) {
            double fx = x - i;
            return w == 1 ? img[0] : img[i] * (1 - fx) + img[i + 1] * fx;
        }
        double fx = x - i, fy = y - j;
        return (img[j * w + i] * (1 - fx) + img[j * w + i + 1] * fx) * (1 - fy)
                + (img[(j + 1) * w + i] * (1 - fx) + img[(j + 1) * w + i + 1] * fx) * fy;
    }

    /** Gaussian blur (separable), only along x for an image one pixel high. */
    private static double[] blur(double[] img, int w, int h, double sigma) {
        if (sigma <= 0.3) {
            return img.clone();
        }
        int r = (int) Math.ceil(3 * sigma);
        double[] k = new double[2 * r + 1];
        double sum = 0;
        for (int i = -r; i <= r; i++) {
            k[i + r] = Math.exp(-i * i / (2 * sigma * sigma));
            sum += k[i + r];
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        double[] tmp = new double[img.length];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                double v = 0;
                for (int t = -r; t <= r; t++) {
                    int ii = Math.max(0, Math.min(w - 1, i + t));
                    v += k[t + r] * img[j * w + ii];
                }
                tmp[j * w + i] = v;
            }
        }
        if (h == 1) {
            return tmp;
        }
        double[] out = new double[img.length];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                double v = 0;
                for (int t = -r; t <= r; t++) {
                    int jj = Math.max(0, Math.min(h - 1, j + t));
                    v += k[t + r] * tmp[jj * w + i];
                }
                out[j * w + i] = v;
            }
        }
        return out;
    }

    /** Block averages of an image reduced by an integer factor (only along x when one pixel high). */
    private static double[] reduce(double[] img, int w, int h, int f, int rw, int rh) {
        double[] out = new double[rw * rh];
        int fy = h == 1 ? 1 : f;
        for (int j = 0; j < rh; j++) {
            for (int i = 0; i < rw; i++) {
                double v = 0;
                int n = 0;
                for (int b = 0; b < fy; b++) {
                    for (int a = 0; a < f; a++) {
                        int x = i * f + a, y = j * fy + b;
                        if (x < w && y < h) {
                            v += img[y * w + x];
                            n++;
                        }
                    }
                }
                out[j * rw + i] = n == 0 ? 0 : v / n;
            }
        }
        return out;
    }

    /** Both images at one scale: blurred, and reduced by a factor the blur allows. */
    private final class Level {
        final int factor;
        final int w;
        final int h;
        final double[] src;
        final double[] tgt;
        final double[] weight;
        final double[] tgtGradX;
        final double[] tgtGradY;

        Level(double sigma) {
            int f = 1;
            while (f * 2 <= sigma / 2 && width / (f * 2) >= 16) {
                f *= 2;
            }
            factor = f;
            w = (width + f - 1) / f;
            h = is1D() ? 1 : (height + f - 1) / f;
            src = reduce(blur(source, width, height, sigma), width, height, f, w, h);
            tgt = reduce(blur(target, width, height, sigma), width, height, f, w, h);
            weight = mask == null ? null : reduce(mask, width, height, f, w, h);
            tgtGradX = new double[w * h];
            tgtGradY = new double[w * h];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int i0 = Math.max(0, i - 1), i1 = Math.min(w - 1, i + 1);
                    tgtGradX[j * w + i] = i1 == i0 ? 0 : (tgt[j * w + i1] - tgt[j * w + i0]) / ((i1 - i0) * (double) factor);
                    if (h > 1) {
                        int j0 = Math.max(0, j - 1), j1 = Math.min(h - 1, j + 1);
                        tgtGradY[j * w + i] = (tgt[j1 * w + i] - tgt[j0 * w + i]) / ((j1 - j0) * (double) factor);
                    }
                }
            }
        }

        /** Mean square difference between the pulled-back target and the source. */
        double imageDifference() {
            double sum = 0, n = 0;
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    double wt = weight == null ? 1 : weight[j * w + i];
                    double[] p = transform(i * (double) factor, j * (double) factor);
                    double r = bilinear(tgt, w, h, p[0] / factor, p[1] / factor) - src[j * w + i];
                    sum += wt * r * r;
                    n += wt;
                }
            }
            return n == 0 ? Double.NaN : sum / n;
        }

        /** The energy, and its gradient with respect to the coefficients added into gx, gy. */
        double energy(double[][] gx, double[][] gy) {
            double hx = spacingX(), hy = spacingY();
            double sum = 0, n = 0;
            int size = intervals + 4;
            double[][] ax = new double[size][size];
            double[][] ay = new double[size][size];
            for (int j = 0; j < h; j++) {
                double yy = j * (double) factor;
                double wv = is1D() ? 0 : Math.max(0, Math.min(intervals, yy / hy));
                int ky = is1D() ? 0 : firstIndex(wv);
                double[] by = new double[4];
                for (int b = 0; b < 4; b++) {
                    by[b] = is1D() ? (b == 0 ? 1 : 0) : bspline(wv - (ky + b));
                }
                for (int i = 0; i < w; i++) {
                    double wt = weight == null ? 1 : weight[j * w + i];
                    if (wt == 0) {
                        continue;
                    }
                    double xx = i * (double) factor;
                    double u = Math.max(0, Math.min(intervals, xx / hx));
                    int kx = firstIndex(u);
                    double[] bx = new double[4];
                    for (int a = 0; a < 4; a++) {
                        bx[a] = bspline(u - (kx + a));
                    }
                    double vx = 0, vy = 0;
                    for (int b = 0; b < (is1D() ? 1 : 4); b++) {
                        int row = is1D() ? 1 : ky + b + 1;
                        for (int a = 0; a < 4; a++) {
                            double wgt = bx[a] * by[b];
                            vx += cx[row][kx + a + 1] * wgt;
                            vy += cy[row][kx + a + 1] * wgt;
                        }
                    }
                    double px = (xx + vx) / factor, py = is1D() ? 0 : (yy + vy) / factor;
                    double r = bilinear(tgt, w, h, px, py) - src[j * w + i];
                    double dtx = bilinear(tgtGradX, w, h, px, py);
                    double dty = is1D() ? 0 : bilinear(tgtGradY, w, h, px, py);
                    sum += wt * r * r;
                    n += wt;
                    for (int b = 0; b < (is1D() ? 1 : 4); b++) {
                        int row = is1D() ? 1 : ky + b + 1;
                        for (int a = 0; a < 4; a++) {
                            double wgt = 2 * wt * r * bx[a] * by[b];
                            ax[row][kx + a + 1] += wgt * dtx;
                            ay[row][kx + a + 1] += wgt * dty;
                        }
                    }
                }
            }
            if (n == 0) {
                return Double.NaN;
            }
            double energy = param.imageWeight * sum / n;
            for (int l = 0; l < size; l++) {
                for (int k = 0; k < size; k++) {
                    gx[l][k] += param.imageWeight * ax[l][k] / n;
                    gy[l][k] += param.imageWeight * ay[l][k] / n;
                }
            }
            return energy + regularization(gx, gy);
        }
    }

    /**
     * Divergence and curl of the coefficient grid by central differences, their weighted mean
     * squares; the gradient is added into gx, gy.
     */
    private double regularization(double[][] gx, double[][] gy) {
        double hx = spacingX(), hy = spacingY();
        double divW = param.divWeight, curlW = param.curlWeight;
        double total = 0;
        if (is1D()) {
            double wgt = divW + curlW;
            int count = intervals + 1;
            for (int k = 1; k <= intervals + 1; k++) {
                double div = (cx[1][k + 1] - cx[1][k - 1]) / (2 * hx);
                total += wgt * div * div / count;
                double g = wgt * 2 * div / (2 * hx) / count;
                gx[1][k + 1] += g;
                gx[1][k - 1] -= g;
            }
            return total;
        }
        int count = (intervals + 1) * (intervals + 1);
        for (int l = 1; l <= intervals + 1; l++) {
            for (int k = 1; k <= intervals + 1; k++) {
                double dxdx = (cx[l][k + 1] - cx[l][k - 1]) / (2 * hx);
                double dydy = (cy[l + 1][k] - cy[l - 1][k]) / (2 * hy);
                double dydx = (cy[l][k + 1] - cy[l][k - 1]) / (2 * hx);
                double dxdy = (cx[l + 1][k] - cx[l - 1][k]) / (2 * hy);
                double div = dxdx + dydy;
                double curl = dydx - dxdy;
                total += (divW * div * div + curlW * curl * curl) / count;
                double gd = 2 * divW * div / count;
                double gc = 2 * curlW * curl / count;
                gx[l][k + 1] += gd / (2 * hx);
                gx[l][k - 1] -= gd / (2 * hx);
                gy[l + 1][k] += gd / (2 * hy);
                gy[l - 1][k] -= gd / (2 * hy);
                gy[l][k + 1] += gc / (2 * hx);
                gy[l][k - 1] -= gc / (2 * hx);
                gx[l + 1][k] -= gc / (2 * hy);
                gx[l - 1][k] += gc / (2 * hy);
            }
        }
        return total;
    }
}
