// Stand-in for the Nokia UI API (served by no registry): fills polygons with an alpha colour
// through MIDP's Graphics.drawRGB, one scan line at a time, inside the clip of the Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				int minY = Integer.MAX_VALUE;
				int maxY = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++) {
					minY = Math.min(minY, yPoints[yOffset + i]);
					maxY = Math.max(maxY, yPoints[yOffset + i]);
				}
				int clipX = g.getClipX();
				int clipRight = clipX + g.getClipWidth();
				minY = Math.max(minY, g.getClipY());
				maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
				double[] cuts = new double[nPoints];
				int[] row = new int[0];
				for (int y = minY; y < maxY; y++) {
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
						int from = Math.max(clipX, (int)Math.ceil(cuts[i] - 0.5));
						int to = Math.min(clipRight, (int)Math.ceil(cuts[i + 1] - 0.5));
						if (to <= from) {
							continue;
						}
						if (row.length < to - from) {
							row = new int[to - from];
						}
						for (int x = 0; x < to - from; x++) {
							row[x] = argbColor;
						}
						g.drawRGB(row, 0, to - from, from, y, to - from, 1, true);
					}
				}
			}
		};
	}
}
