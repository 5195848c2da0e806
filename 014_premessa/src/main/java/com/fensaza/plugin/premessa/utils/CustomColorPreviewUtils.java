/*
 * Looks up palette preview images on the classpath and merges two icons into one square image.
 * getAnIcon maps a palette display name and a background-or-radar choice to an image under
 * images/preview/. It loads that image through dasIcon, which falls back to an empty icon when the
 * resource is missing. combineIcons draws one icon over another and scales the result.
 */
package com.fensaza.plugin.premessa.utils;

import com.zaldaza.lib.gui.IconUtil;
import com.zaldaza.lib.gui.icons.FJImageIcon;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class CustomColorPreviewUtils {

	/**
	 * These are the display names getAnIcon compares against, exactly and case-sensitively;
	 * changing one here changes which name a caller must pass.
	 */
	private static String rainbow = "Rainbow";
	private static String darkTwo = "Dark 2";
	private static String plasma = "Plasma";
	private static String inferno = "Inferno";
	private static String viridis = "Viridis";
	private static String zissou = "Zissou 1";
	private static String sunsetDarkly = "SunsetDark";
	private static String spectral = "Spectral";
	private static String yellowOrangeRed = "YlOrRd";
	private static String blueTwo = "Blues 2";
	private static String blueRed = "Blue-Red";
	
	public CustomColorPreviewUtils() {}
	
	private enum technicolorRainbow {
		rainbow,
		darkTwo,
		plasma,
		inferno,
		viridis,
		zissou,
		sunsetDarkly,
		spectral,
		yellowOrangeRed,
		blueTwo,
		blueRed
	}
	
	public Icon dasIcon(String urlString) {
		// Create an ImageIcon from an image path
		Icon dieIcon = new ImageIcon();
		// The class loader resolves the path from the classpath root, so it takes no leading
		// slash; a missing resource leaves the empty ImageIcon.
		URL url = getClass().getClassLoader().getResource(urlString);
		if (url != null) dieIcon = new ImageIcon(url);
		return dieIcon;
	}

	public Icon getAnIcon(String paletteName, boolean background) {
		// Pick the preview image for the palette; unknown palettes get the generic image
		Icon anIcon = new ImageIcon();
		String imageURLprefix = "images/preview/";
		// The generic image is loaded first and kept when no name matches, so an unknown or
		// differently cased name such as "viridis" still returns an icon; a null name throws
		// NullPointerException on the first equals.
		anIcon = dasIcon(imageURLprefix + "generic.png");
		// Image names follow their own pattern, not the display name: "Dark 2" with background
		// true loads images/preview/bkgDarkTwo.png, and with false loads radarDarkTwo.png.
		if ( paletteName.equals(rainbow) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgRainbow.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarRainbow.png");
			}
		} else if ( paletteName.equals(darkTwo) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgDarkTwo.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarDarkTwo.png");
			}
		} else if ( paletteName.equals(plasma) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgPlasma.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarPlasma.png");
			}
		} else if ( paletteName.equals(inferno) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgInferno.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarInferno.png");
			}
		} else if ( paletteName.equals(viridis) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgViridis.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarViridis.png");
			}
		} else if ( paletteName.equals(zissou) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgZissou.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarZissou.png");
			}
		} else if ( paletteName.equals(sunsetDarkly) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgSunsetDarkly.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarSunsetDarkly.png");
			}
		} else if ( paletteName.equals(spectral) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgSpectral.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarSpectral.png");
			}
		} else if ( paletteName.equals(yellowOrangeRed) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgYlOrRd.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarYlOrRd.png");
			}
		} else if (paletteName.equals(blueTwo) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgBlueTwo.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarBlueTwo.png");
			}
		} else if (paletteName.equals(blueRed) ) {
			if (background) {
				anIcon = dasIcon(imageURLprefix + "bkgBlueRed.png");
			} else {
				anIcon = dasIcon(imageURLprefix + "radarBlueRed.png");
			}
		} 
		return anIcon;

	}
	
	public Image combineIcons(Icon iconOne, Icon iconTwo, int lengthNwidth) {


		    // Create a new BufferedImage with the size of the first icon
		    BufferedImage image = new BufferedImage(iconOne.getIconWidth(), iconOne.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		    // Get the Graphics2D object for the image
		    Graphics2D g2 = image.createGraphics();
		    // Draw both icons on the image
		    Image newImageOne = IconUtil.iconToImage(iconOne);
		    Image newImageTwo = IconUtil.iconToImage(iconTwo);
		    g2.drawImage(newImageOne, 0, 0, null);
		    // iconTwo is drawn second at the same origin, so its opaque pixels cover iconOne and
		    // any part beyond iconOne's size is cut off.
		    g2.drawImage(newImageTwo, 0, 0, null);
		    g2.setComposite(AlphaComposite.Clear);
		    // Dispose of the Graphics2D object
		    g2.dispose();
		    // The merged image is requested at lengthNwidth by lengthNwidth, e.g. 32 asks for a 32
		    // by 32 image.
		    Image iconOnePrime = IconUtil.resizableIconToImage(new FJImageIcon(image), lengthNwidth, lengthNwidth);
		    
		    return iconOnePrime;
		  
	}
}
