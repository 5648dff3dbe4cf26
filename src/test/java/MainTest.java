import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.util.Arrays;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;

class MainTest {

	@Test
	void hostedMainShowsTheLoadingBarAgainAfterAStopAndLoadsTheMusicOnlyWhenAsked() throws Exception {
		// music=on makes Main load its song. Without it song stays null, as the last check shows.
		AppletViewer viewer = new AppletViewer( new String[] { "music=on" });
		Main main = viewer.main;
		assertTrue( main.blitter.width == 400 && main.blitter.height == 200 && main.blitter.isShowing());
		assertNotNull( main.song);
		AudioSystem.getAudioInputStream( new URL( main.getDocumentBase(), "lava.au")).close();

		// the bar from loading.jpg, alone in the middle, until the first effect fills the screen
		assertEquals( 0xff, main.loading[0]>>>24);
		int[] buffer = main.blitter.buffer, seen = null;
		for( long end = System.currentTimeMillis()+10000; seen == null && System.currentTimeMillis() < end; Thread.sleep(1) )
			if( buffer[299+119*400] == main.loading[199+39*200] && buffer[0] == 0xff000000 ) seen = buffer.clone();
		assertNotNull( seen);
		for( int y = 0; y < 200; y++ ) for( int x = 0; x < 400; x++ ) {
			boolean bar = x >= 100 && x < 300 && y >= 80 && y < 120;
			assertEquals( bar ? main.loading[x-100+(y-80)*200] : 0xff000000, seen[x+y*400]);
		}

		// a browser stops the applet when the page is left and starts it again on a return
		main.stop();
		// The old thread has ended before the buffer is cleared, so it cannot draw into it
		// afterwards.
		main.thread.join();
		// Cleared so the bar must be drawn again by the restarted thread.
		Arrays.fill( buffer, 0);
		main.start();
		for( long end = System.currentTimeMillis()+10000; buffer[299+119*400] != main.loading[199+39*200] && System.currentTimeMillis() < end; Thread.sleep(1) );
		assertEquals( main.loading[199+39*200], buffer[299+119*400]);

		assertNull( new AppletViewer( new String[0]).main.song);
	}
}
