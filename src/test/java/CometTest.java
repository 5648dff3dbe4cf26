import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CometTest {

	/**
	 * Counts neighbouring pixels that differ, across row ends too. Larger texels on screen give
	 * fewer changes.
	 */
	static int changes( int[] frame) {
		int n = 0;
		for( int i = 1; i < frame.length; i++ ) if( frame[i] != frame[i-1] ) n++;
		return n;
	}

	@Test
	void effectCrossFadesTheIntroThenShowsTheOceanWithExplosionWaveAndZoomOut() {
		RecordingBlitter blitter = new RecordingBlitter();
		BufferedImage oceanlight = RecordingBlitter.picture( 256, 256, 0x406080);
		// Alternate pixels get a second shade, so this picture is not flat like the others.
		for( int y = 0; y < 256; y++ ) for( int x = y&1; x < 256; x += 2 ) oceanlight.setRGB( x, y, 0x80a0c0);
		Comet comet = new Comet( RecordingBlitter.picture( 400, 200, 0xc00000), RecordingBlitter.picture( 400, 200, 0x0000c0),
				RecordingBlitter.picture( 256, 256, 0x204060), oceanlight, blitter);
		// Times are counted from the first swap. Each array is filled during effect(), not here.
		int[] first = blitter.at( 1000), fading = blitter.at( 6000), second = blitter.at( 13000), ocean = blitter.at( 17000);
		// These copy the voxel's texture and height arrays rather than the screen.
		int[] exploded = blitter.at( 21000, comet.voxel.texture), waved = blitter.at( 23500, comet.voxel.heights);
		int[] near = blitter.at( 28000), far = blitter.at( 31800);

		comet.effect();

		assertTrue( Arrays.stream( first).allMatch( p -> p == 0xffc00000));
		// halfway through the cross-fade both pictures show
		assertTrue( (fading[0]>>16&0xff) > 0x40 && (fading[0]>>16&0xff) < 0x80 && (fading[0]&0xff) > 0x40 && (fading[0]&0xff) < 0x80);
		// Pixel (10,100) of the 400-wide screen.
		assertEquals( 0xff0000c0, second[10+100*400]);
		// the voxel ocean under a sky that darkens upwards from the horizon
		assertEquals( 0xff204060, ocean[100*400]);
		// The top row is bluer than it is red, and less blue than row 30.
		assertTrue( (ocean[0]&0xff) > (ocean[0]>>16&0xff) && (ocean[0]&0xff) < (ocean[30*400]&0xff));
		// the explosion is added into the middle of the texture only
		assertTrue( (exploded[128+128*256]>>16&0xff) > 0x20);
		// The texture's corner keeps the original colour.
		assertEquals( 0xff204060, exploded[0]);
		// the wave ring has left the centre and not yet reached the edge
		assertTrue( waved[128+128*256] == 0 && waved[128+53+128*256] > 0 && waved[255+128*256] == 0);
		// scaling the board up leaves fewer texel edges on screen
		assertTrue( changes( near) > 3*changes( far)/2);
	}

	@Test
	void explosionFramesGlowFromTheCentreAndBrightenFromFirstToLast() {
		Comet comet = new Comet( RecordingBlitter.picture( 400, 200, 0), RecordingBlitter.picture( 400, 200, 0),
				RecordingBlitter.picture( 256, 256, 0), RecordingBlitter.picture( 256, 256, 0), new Blitter( 400, 200));
		// 16 frames of 128x128, matching the size passed to generateExpl.
		int[][] frames = new int[16][128*128];
		comet.generateExpl( frames, 128);

		int lastCentre = -1;
		for( int[] frame : frames ) {
			// red, then green, then blue: a ramp from red to white
			for( int p : frame )
				assertTrue( p>>>24 == 0xff && (p>>16&0xff) >= (p>>8&0xff) && (p>>8&0xff) >= (p&0xff));
			// Red of the centre pixel (64,64).
			int centre = frame[64+64*128]>>16&0xff;
			// The centre never dims from one frame to the next, and the corner stays almost black.
			assertTrue( centre >= lastCentre && (frame[0]>>16&0xff) < 0x10);
			lastCentre = centre;
		}
		assertTrue( (frames[0][64+64*128]>>16&0xff) < 0x40 && (frames[15][64+64*128]&0xff) > 0xc0);
	}
}
