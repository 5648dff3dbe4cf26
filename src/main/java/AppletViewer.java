/*
 * Hosts Main as an applet in a desktop window. The constructor turns name=value arguments into
 * parameters and registers itself as Main's stub and context. It then calls init, lays out and
 * shows the frame, and only then calls start. Closing the window calls stop and destroy before the
 * process exits.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stands in for a browser's applet host, which no longer runs on Java 17: it shows Main in a
 * 400x200 frame, answers its parameters from name=value arguments and serves its media from where
 * Main.class was loaded. Start it with, for example, java -cp target/classes AppletViewer music=on
 */
public class AppletViewer extends Frame implements AppletStub, AppletContext {
	Main main = new Main();
	HashMap<String, String> parameters = new HashMap<String, String>();
	/**
	 * Serves as both document and code base, so relative names such as lava.au resolve next to
	 * Main.class, for example under target/classes.
	 */
	URL base = Main.class.getProtectionDomain().getCodeSource().getLocation();

	public AppletViewer( String[] args) {
		super("Main");
		for( String arg : args ) {
			// Only the first '=' splits, so a=b=c maps a to b=c. Arguments with no name before '='
			// are skipped, and a repeated name keeps its last value.
			int i = arg.indexOf('=');
			if( i > 0 ) parameters.put( arg.substring(0, i), arg.substring(i+1));
		}
		main.setStub( this);
		main.setPreferredSize( new Dimension( 400, 200));
		add( main);
		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e) {
				main.stop();
				main.destroy();
				System.exit(0);
			}
		});

		main.init();
		pack();
		setVisible( true);
		main.start();
	}

	public static void main( String[] args) {
		new AppletViewer( args);
	}

	// --- AppletStub
	public boolean isActive() { return true; }

	public URL getDocumentBase() { return base; }

	public URL getCodeBase() { return base; }

	/**
	 * Names never passed come back as null.
	 */
	public String getParameter( String name) { return parameters.get( name); }

	public AppletContext getAppletContext() { return this; }

	public void appletResize( int width, int height) { }

	// --- AppletContext
	public AudioClip getAudioClip( URL url) { return Applet.newAudioClip( url); }

	public Image getImage( URL url) { return Toolkit.getDefaultToolkit().getImage( url); }

	public Applet getApplet( String name) { return null; }

	/**
	 * Main is the only applet listed, though getApplet finds none by name.
	 */
	public Enumeration<Applet> getApplets() { return Collections.enumeration( Collections.singletonList( (Applet)main)); }

	public void showDocument( URL url) { }

	public void showDocument( URL url, String target) { }

	public void showStatus( String status) { }

	public void setStream( String key, InputStream stream) { }

	public InputStream getStream( String key) { return null; }

	public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
