/*
 * Loads one image and a table of frames, then draws a chosen frame by clipping the image to that
 * frame's source rectangle. setFrame picks the frame that draw uses, and draw resets the clip to
 * the full screen when it is done.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// frames cut from one image; the .dat file holds the frame table
public final class Animation {
	private Image image;
	// per frame: source x, y, w, h and the offset of its top-left from the drawing point
	private short[][] frames;
	private int frame;
	int frameCount;

	public Animation(String dat, String png) throws Exception {
		image = Image.createImage(png);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dat));
		// The count is one signed byte, and six big-endian shorts follow for each frame.
		frameCount = in.readByte();
		frames = new short[frameCount][6];
		for (int i = 0; i < frameCount; i++) {
			for (int j = 0; j < 6; j++) {
				frames[i][j] = in.readShort();
			}
		}
		in.close();
	}

	public final void setFrame(int index) {
		frame = index;
	}

	public final void draw(Graphics g, int x, int y) {
		short[] f = frames[frame];
		int left = x + f[4];
		int top = y + f[5];
		g.setClip(left, top, f[2], f[3]);
		// Shifting the image back by the source x and y puts that region under the clip, so a
		// frame at source (16, 0) drawn at left 100 draws the image at 84.
		g.drawImage(image, left - f[0], top - f[1], 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}
}
