/*
 * Plays three slides in turn, each from an effect image and a text image of 400x200. For each
 * slide, effect fades the effect image up from black, cross-fades it into the text image, holds,
 * then fades the effect image down, presenting through the blitter on every loop pass. fadeUp and
 * fadeOver write whole frames into the blitter buffer.
 */
import java.awt.Image;
import java.awt.image.PixelGrabber;

public class Extro {
	Blitter blitter;
	int width, height;
	int[][] effectBuffer;
	int[][] textBuffer;

	/**
	 * The grabs use a 400-pixel stride into buffers sized from the blitter, so the blitter must be
	 * 400x200.
	 */
	public Extro( Image ti, Image ei, Image ti2, Image ei2, Image ti3, Image ei3, Blitter b) {

		effectBuffer = new int[3][];
		textBuffer = new int[3][];
		blitter = b;
		width = blitter.getWidth();
		height = blitter.getHeight();
                                              
		for( int i = 0; i < 3; i++ ) {
			effectBuffer[i] = new int[width*height];
			textBuffer[i]   = new int[width*height];
		}
		PixelGrabber 
			pg0 = new PixelGrabber( ei, 0, 0, 400, 200, effectBuffer[0], 0, 400),
			pg1 = new PixelGrabber( ti, 0, 0, 400, 200, textBuffer[0], 0, 400),

			pg2 = new PixelGrabber( ei2, 0, 0, 400, 200, effectBuffer[1], 0, 400),
			pg3 = new PixelGrabber( ti2, 0, 0, 400, 200, textBuffer[1], 0, 400),

			pg4 = new PixelGrabber( ei3, 0, 0, 400, 200, effectBuffer[2], 0, 400),
			pg5 = new PixelGrabber( ti3, 0, 0, 400, 200, textBuffer[2], 0, 400);
                                              
		try {
			pg0.grabPixels();
			pg1.grabPixels();
			pg2.grabPixels();
			pg3.grabPixels();
			pg4.grabPixels();
			pg5.grabPixels();
        	} catch (InterruptedException e) {
        		System.out.println("ERROR loading images..");
        		System.exit(1);
		}
	}

	/**
	 * Scales each channel by percent/256. percent must stay in 0..255 so each product stays in its
	 * own byte lane; for example, red 200 at 128 gives 100.
	 */
	public void fadeUp( int[] b2, int[] b, int percent) {
		for( int i = 0; i < width*height; ++i ) b[i]=0xff000000+((((b2[i]>>8)&0xff00)*(percent))&0xff0000)+
			(((b2[i]>>8)&0xff)*(percent)&0xff00)+
			(((b2[i]&0xff)*(percent))>>8);
	}
                                                                                       
	/**
	 * Blends b2 with weight percent and b3 with 255-percent, channel by channel.
	 */
	public void fadeOver( int[] b2, int[] b3, int[] b, int percent) {
		int percent_inv = 255-percent;
                                              
		for( int i = 0; i < width*height; ++i ) b[i]=0xff000000+((((b2[i]>>8)&0xff00)*(percent)+((b3[i]>>8)&0xff00)*(percent_inv))&0xff0000)+
			((((b2[i]>>8)&0xff)*(percent)+((b3[i]>>8)&0xff)*(percent_inv))&0xff00)+
			(((b2[i]&0xff)*(percent)+((b3[i]&0xff)*(percent_inv)))>>8);

	}

	public void effect() {
		int[] buffer = blitter.getBuffer();

		for( int i = 0; i < width*height; ++i ) 
			buffer[i] = 0xff000000;
                                               
		blitter.swap();
		
		try {
			//vent 3 sek
			Thread.sleep(3000);
		} catch (InterruptedException e) {}

		for( int j = 0; j < 3; j++ ) {
                                              
                                              
			// animation bliver 7050 millisekunder
                                              
			long t0 = System.currentTimeMillis();

			long t = 0;
			int offset=0;

			// Per slide: fade-up over 0-1275 ms (percent t/5), then cross-fade to text until 3775
			// ms (percent up to 250), then hold until 5775 ms, then the effect image fades down
			// until 7050 ms.
			while( t < 7050+offset ) {
				t = System.currentTimeMillis()-t0;
                                              
				// billede fades up
				if( t<(255*5)+offset )
					fadeUp(effectBuffer[j],buffer, (int)((t-offset)/5f));

				if( t>(255*5)+offset && t<1275+2500+offset ) 
					fadeOver(textBuffer[j], effectBuffer[j], buffer, (int)((t-1275-offset)/10f));

				if( t>1275+2500+2000+offset && t<7050+offset )
					fadeUp(effectBuffer[j],buffer, 255-(int)((t-1275-2500-2000-offset)/5f));
                                              
				blitter.swap();
			}
		offset+=7050;
		}
        }
}
