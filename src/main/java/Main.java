/*
 * Applet that sets up a 400x200 blitter and then, on its own thread, shows a loading bar and
 * builds four scenes from images next to the document. It plays the scenes in order: comet,
 * tunnel, volcano, extro. Music plays only when the music parameter is exactly on. After the last
 * scene the thread sleeps in a loop until stop ends it.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Image;
import java.awt.image.PixelGrabber;

public class Main extends Applet implements Runnable {
	Thread thread = new Thread(this);
	Blitter blitter;
	Comet comet;
	Tunnel tunnel;
	Volcano volcano;
	Extro extro;
	AudioClip song;
	/**
	 * Pixels of the 200x40 loading bar.
	 */
	int loading[] = new int[40*200];

	public void init() {
		setBackground(Color.black);

		blitter = new Blitter(400, 200);

        	add( blitter);


		// -- loading bar
       		PixelGrabber pg = new PixelGrabber( getImage(getDocumentBase(), "loading.jpg"), 0, 0, 200, 40, loading, 0, 200);

        	try {
                	pg.grabPixels();
        	} catch (InterruptedException e) {
                	System.out.println("ERROR loading images...");
                	System.exit(1);
        	}


		// --- om der skal spilles musik
		String s = getParameter("music");
		if( (s != null) && (s.compareTo("on") == 0 )) {
			song = getAudioClip( getDocumentBase(), "lava.au");
		} else {
			song = null;
		}


	}

	public void start() {
		// A stopped thread cannot be started again, so each start runs a new one.
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		// Holding the blitter keeps the thread from being stopped inside swap, where it would leave
		// the display locked.
		synchronized( blitter) {
			thread.stop();
		}
		if( song != null ) song.stop();
	}

	/**
	 * The bar goes to x 100, y 80, which centres it in the 400x200 frame.
	 */
	public void run() {
		// --- loading ----
		for( int y = 0; y < 40; y++ ) for( int x = 0; x < 200; x++ )
			blitter.buffer[100+x+(80+y)*400] = loading[x + y*200];
		blitter.swap();

		// Every scene is built and its images grabbed before any of them plays, so the loading bar
		// stays up the whole time.
		comet = new Comet(     getImage( getDocumentBase(), "yodelMedKlot.jpg"), 
				       getImage( getDocumentBase(), "LavaMedKlot.jpg"),
				       getImage( getDocumentBase(), "ocean2.jpg"), 
				       getImage( getDocumentBase(), "oceanlight.jpg"),
				       blitter);
		
		Image timage = getImage( getDocumentBase(), "tuncmap1.JPG");
        	Image mseffect1 = getImage( getDocumentBase(), "tuncmap2.JPG");
        	Image heightimg1 = getImage( getDocumentBase(), "tunhmap1.JPG");
        	Image heighteffect1 = getImage( getDocumentBase(), "tunhmap2.JPG");

        	tunnel = new Tunnel( timage, mseffect1, heightimg1, heighteffect1, blitter);


	                                              
		volcano = new Volcano( getImage( getDocumentBase(), "volcano_texture2.jpg"),
                                              getImage( getDocumentBase(), "volcano_heights.jpg"), blitter);

	
		extro = new Extro( 
					getImage( getDocumentBase(), "asfet.jpg"),
					getImage( getDocumentBase(), "asfetfx.jpg"),
					getImage( getDocumentBase(), "asfet2.jpg"),
					getImage( getDocumentBase(), "asfet2fx.jpg"),
					getImage( getDocumentBase(), "asfet3.jpg"),
					getImage( getDocumentBase(), "asfet3fx.jpg"),
					blitter 
				);


		// Each effect returns only when its own timeline ends, so the scenes play one after
		// another in this order.
		if( song != null ) song.play();
		comet.effect();

		tunnel.effect();
                                              
		volcano.effect();

		extro.effect();

		// Keeps the thread alive and swallows interrupts, so only stop ends it.
		while(true) {
			try {	
				while(true) thread.sleep( 500 );
			} catch (InterruptedException e) {
			}
		}
	}
}
