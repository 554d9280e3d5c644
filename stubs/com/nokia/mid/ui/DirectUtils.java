// Stand-in for the Nokia UI API (served by no registry): fills polygons with an alpha colour.
// The polygon is scan-converted into an RGB image with alpha and drawn inside the clip of the
// Graphics, which blends it over what is drawn (MicroEmulator's drawRGB overwrites the pixels
// with the alpha colour instead of blending it).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
	private DirectUtils() {
	}

	/**
	 * Nokia's DirectUtils also has createImage methods for images with alpha, which this stub
	 * lacks; here only getDirectGraphics is given, and its object supports fillPolygon alone.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				int left = g.getClipX() + g.getClipWidth();
				int right = g.getClipX();
				int top = g.getClipY() + g.getClipHeight();
				int bottom = g.getClipY();
				for (int i = 0; i < nPoints; i++) {
					left = Math.min(left, xPoints[xOffset + i]);
					right = Math.max(right, xPoints[xOffset + i]);
					top = Math.min(top, yPoints[yOffset + i]);
					bottom = Math.max(bottom, yPoints[yOffset + i]);
				}
				left = Math.max(left, g.getClipX());
				right = Math.min(right, g.getClipX() + g.getClipWidth());
				top = Math.max(top, g.getClipY());
				bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
				int w = right - left;
				int h = bottom - top;
				if (w <= 0 || h <= 0) {
					return;
				}
				int[] pixels = new int[w * h];
				double[] cuts = new double[nPoints];
				for (int y = top; y < bottom; y++) {
					// the edges crossing the centre of this pixel row, sorted by x
					double centre = y + 0.5;
					int count = 0;
					for (int i = 0; i < nPoints; i++) {
						int j = (i + 1) % nPoints;
						double x1 = xPoints[xOffset + i];
						double y1 = yPoints[yOffset + i];
						double x2 = xPoints[xOffset + j];
						double y2 = yPoints[yOffset + j];
						if ((y1 <= centre && centre < y2) || (y2 <= centre && centre < y1)) {
							double x = x1 + (centre - y1) * (x2 - x1) / (y2 - y1);
							int k = count++;
							while (k > 0 && cuts[k - 1] > x) {
								cuts[k] = cuts[k - 1];
								k--;
							}
							cuts[k] = x;
						}
					}
					for (int i = 0; i + 1 < count; i += 2) {
						int from = Math.max(left, (int)Math.ceil(cuts[i] - 0.5));
						int to = Math.min(right, (int)Math.ceil(cuts[i + 1] - 0.5));
						for (int x = from; x < to; x++) {
							pixels[(y - top) * w + x - left] = argbColor;
						}
					}
				}
				g.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, 0);
			}
		};
	}
}
