/*
 * Runs Volcano's effect on two flat pictures and checks a frame taken 12 s in.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class VolcanoTest {

	@Test
	void effectShowsTheLandscapeDarkenedByParticles() {
		RecordingBlitter blitter = new RecordingBlitter();
		Volcano volcano = new Volcano( RecordingBlitter.picture( 256, 256, 0xc08040), RecordingBlitter.picture( 256, 256, 0x202020), blitter);
		int[] frame = blitter.at( 12000);

		volcano.effect();

		// the texture fills the view; the particles only take from each channel
		assertTrue( Arrays.stream( frame).allMatch( p -> (p>>16&0xff) <= 0xc0 && (p>>8&0xff) <= 0x80 && (p&0xff) <= 0x40));
		long ground = Arrays.stream( frame).filter( p -> p == 0xffc08040).count();
		// Of the 80000 pixels, some but not all keep the bare ground colour, so particles are
		// drawn without covering the whole view.
		assertTrue( ground > 20000 && ground < 79000);
	}
}
