/*
 * Draws single tiles from an evenly divided sheet by clipping to the tile and shifting the image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// an image cut into equal tiles, rows and columns counted from 1
public final class TileSprite {
	private Image image;
	public int tileWidth;
	public int tileHeight;

	public TileSprite(String png, int tileWidth, int tileHeight) throws Exception {
		image = Image.createImage(png);
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	public final void drawTile(Graphics g, int x, int y, int row, int col) {
		g.setClip(x, y, tileWidth, tileHeight);
		// Tile column 3 with tileWidth 16 shifts the image left by 32, bringing that tile under
		// the clip.
		g.drawImage(image, x - (col - 1) * tileWidth, y - (row - 1) * tileHeight, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}
