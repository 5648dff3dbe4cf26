/*
 * Keeps a width-by-height array of opaque ARGB pixels that other code writes into. It also acts as
 * the ImageProducer behind the one Image it creates, so swap can push the array to the image
 * consumer and paint that Image onto this canvas. The consumer is recorded only in
 * startProduction, and until that has happened swap draws nothing.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class Blitter extends Canvas implements ImageProducer {

	public int width, height;
	private int mWidth, mHeight;
	private ImageConsumer ic;
	private ColorModel colorModel;
	private Image image;
	public int[] buffer;

	public Blitter( int width, int height )  {
		this.width = width;
		this.height = height;
                                              
		buffer = new int[ this.width * this.height];
                                              
		for( int i = 0; i < this.width * this.height; i++ ) buffer[i] = 0xff000000;
                                              
		colorModel = ColorModel.getRGBdefault();
                                              
		image = createImage( this);
		prepareImage( image, null);
                                              
	}

	/**
	 * Synchronized, so a caller holding this object's lock, as Main.stop does, waits until a whole
	 * frame is done. Hints 0x0e combine top-down-left-right, complete scanlines and single pass.
	 * Status 2 is SINGLEFRAMEDONE, which keeps the consumer open for later frames.
	 */
	public synchronized void swap() {

		if( ic != null) {
			ic.setHints(0x0e);
			ic.setPixels(0, 0, width, height, colorModel, buffer, 0, width);
			ic.imageComplete(2);
			Graphics g = getGraphics();
			g.drawImage( image, 0, 0, null);
			g.dispose();
		}
	}

	public int[] getBuffer() {
		return buffer;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void addConsumer(ImageConsumer ic) { }

	public void removeConsumer(ImageConsumer ic) { }

	public boolean isConsumer(ImageConsumer ic) { return false; }

	public void requestTopDownLeftRightResend(ImageConsumer ic) {}

	/**
	 * Keeps the consumer that every later swap feeds, and gives it the frame size and the default
	 * RGB model.
	 */
	public void startProduction(ImageConsumer ic) {
		this.ic = ic;
		ic.setDimensions(width, height);
		ic.setColorModel(colorModel);
	}
	public Dimension preferredSize() {
		return new Dimension( width, height);
	}
}
