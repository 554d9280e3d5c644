// Stand-in for the Nokia UI API (served by no registry): only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
