package bunwarpj;

/**
 * Replacement for bUnwarpJ's Param (a modified fork of the ImageJ elastic registration plug-in that is
 * served nowhere): the settings of one registration. Scales are powers of two: a deformation scale
 * s is a cubic B-spline grid of 2^s intervals per side, an image scale s is the image blurred by
 * 2^s pixels (min_scale_image the coarsest, max_scale_image the finest).
 */
public class Param {

    public int min_scale_image;
    public int max_scale_image;
    public int min_scale_deformation;
    public int max_scale_deformation;
    /** Weight of the squared divergence of the deformation. */
    public double divWeight;
    /** Weight of the squared curl of the deformation. */
    public double curlWeight;
    /** Weight of the image difference. */
    public double imageWeight;
    /** Relative decrease of the energy below which a level stops. */
    public double stopThreshold;
    // The landmark, consistency (of a direct and an inverse deformation) and saturation weights
    // of the original are kept only for copies: this stand-in registers one way, without
    // landmarks.
    private final double landmarkWeight;
    private final double consistencyWeight;
    private final double saturateWeight;

    public Param(int min_scale_image, int max_scale_image, int min_scale_deformation, int max_scale_deformation,
            double divWeight, double curlWeight, double landmarkWeight, double imageWeight, double consistencyWeight,
            double stopThreshold, double saturateWeight) {
        this.min_scale_image = min_scale_image;
        this.max_scale_image = max_scale_image;
        this.min_scale_deformation = min_scale_deformation;
        this.max_scale_deformation = max_scale_deformation;
        this.divWeight = divWeight;
        this.curlWeight = curlWeight;
        this.landmarkWeight = landmarkWeight;
        this.imageWeight = imageWeight;
        this.consistencyWeight = consistencyWeight;
        this.stopThreshold = stopThreshold;
        this.saturateWeight = saturateWeight;
    }

    public Param(Param other) {
        this(other.min_scale_image, other.max_scale_image, other.min_scale_deformation, other.max_scale_deformation,
                other.divWeight, other.curlWeight, other.landmarkWeight, other.imageWeight, other.consistencyWeight,
                other.stopThreshold, other.saturateWeight);
    }
}
