/*
 * Checks Extro's timeline by sampling frames through a RecordingBlitter, then checks its fade
 * helpers on filled arrays.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ExtroTest {

	static Extro extro( Blitter blitter) {
		return new Extro( RecordingBlitter.picture( 400, 200, 0x00c000), RecordingBlitter.picture( 400, 200, 0xc00000),
				RecordingBlitter.picture( 400, 200, 0xc0c000), RecordingBlitter.picture( 400, 200, 0x0000c0),
				RecordingBlitter.picture( 400, 200, 0xc000c0), RecordingBlitter.picture( 400, 200, 0x00c0c0), blitter);
	}

	@Test
	void effectFadesEachPairInTurnAfterThreeSecondsOfBlack() {
		RecordingBlitter blitter = new RecordingBlitter();
		Extro extro = extro( blitter);
		int[] black = blitter.at( 1500);
		int[][] frames = new int[12][];
		// each pair: effect faded up, text faded over it, text held, effect faded out
		long[] phase = { 640, 2500, 4800, 6400 };
		// Pairs start 7050 ms apart after 3000 ms; frame 5, for example, is pair 1 in phase 1,
		// taken at 3000+7050+2500 = 12550 ms.
		for( int i = 0; i < 12; i++ ) frames[i] = blitter.at( 3000 + i/4*7050 + phase[i%4]);

		extro.effect();

		assertTrue( Arrays.stream( black).allMatch( p -> p == 0xff000000));
		int[] effects = { 0xc00000, 0x0000c0, 0x00c0c0 }, texts = { 0x00c000, 0xc0c000, 0xc000c0 };
		float[] effectWeight = { 0.5f, 0.5f, 0.03f, 0.5f }, textWeight = { 0, 0.5f, 0.97f, 0 };
		for( int i = 0; i < 12; i++ ) for( int shift = 0; shift < 24; shift += 8 ) {
			float expected = (effects[i/4]>>shift&0xff)*effectWeight[i%4] + (texts[i/4]>>shift&0xff)*textWeight[i%4];
			// Each frame is checked at a different pixel, i*6000, within 0x18 per channel.
			assertEquals( expected, frames[i][i*6000]>>shift&0xff, 0x18, "frame " + i);
		}
	}

	@Test
	void fadesScaleEachChannelAlone() {
		Extro extro = extro( new Blitter( 400, 200));
		int[] picture = new int[80000], other = new int[80000], out = new int[80000];
		Arrays.fill( picture, 0xffc86432);
		Arrays.fill( other, 0xff0000ff);

		extro.fadeUp( picture, out, 128);
		// Weight 128 halves each channel on its own: 0xc8, 0x64, 0x32 become 0x64, 0x32, 0x19.
		assertEquals( 0xff643219, out[0]);
		extro.fadeOver( picture, other, out, 128);
		// Red and green come only from picture, since other has none, so they halve as in fadeUp;
		// blue also takes in other's 0xff.
		assertEquals( 0xff643297, out[79999]);
	}
}
