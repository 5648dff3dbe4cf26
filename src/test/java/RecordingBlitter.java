import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A Blitter shown in a Frame, as Main shows its own, that copies arrays at the first swap after
 * given times, counted from the first swap.
 */
class RecordingBlitter extends Blitter {
	/**
	 * Each entry holds the time in ms, the source array and the copy to fill.
	 */
	ArrayList<Object[]> wanted = new ArrayList<Object[]>();
	long t0;

	RecordingBlitter() {
		super( 400, 200);
		Frame frame = new Frame();
		frame.add( this);
		frame.pack();
		frame.setVisible( true);
	}

	/** The returned array is filled with source at the first swap at or after ms. */
	int[] at( long ms, int[] source) {
		int[] copy = new int[source.length];
		wanted.add( new Object[] { ms, source, copy });
		return copy;
	}

	int[] at( long ms) {
		return at( ms, buffer);
	}

	public void swap() {
		// The copy is taken after the real swap, so it holds the frame just shown.
		super.swap();
		long now = System.currentTimeMillis();
		if( t0 == 0 ) t0 = now;
		// Walking backwards lets remove(i) drop entries without skipping the next one.
		for( int i = wanted.size()-1; i >= 0; i-- ) {
			Object[] w = wanted.get(i);
			if( now-t0 >= (Long)w[0] ) {
				System.arraycopy( w[1], 0, w[2], 0, ((int[])w[1]).length);
				wanted.remove(i);
			}
		}
	}

	static BufferedImage picture( int width, int height, int rgb) {
		BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB);
		for( int y = 0; y < height; y++ ) for( int x = 0; x < width; x++ ) image.setRGB( x, y, rgb);
		return image;
	}
}
