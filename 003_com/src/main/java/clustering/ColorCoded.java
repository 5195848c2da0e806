/*
 * Lets an implementing type report the AWT color that marks it.
 */
package clustering;

import java.awt.Color;

public interface ColorCoded {
    Color getColorCode();
}
