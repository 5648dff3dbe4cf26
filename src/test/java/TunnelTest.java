import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TunnelTest {

	static long withRedBelow( int[] frame, int red) {
		// Counts pixels whose red channel is below red.
		return Arrays.stream( frame).filter( p -> (p>>16&0xff) < red).count();
	}

	@Test
	void effectBlendsTheColourMapsThenAddsDustAndFog() {
		RecordingBlitter blitter = new RecordingBlitter();
		Tunnel tunnel = new Tunnel( RecordingBlitter.picture( 256, 256, 0xc00000), RecordingBlitter.picture( 256, 256, 0x0000c0),
				RecordingBlitter.picture( 256, 256, 0), RecordingBlitter.picture( 256, 256, 0), blitter);
		int[] whiteToBlue = blitter.at( 1000), blue = blitter.at( 8000), blueToRed = blitter.at( 12500), red = blitter.at( 19000), fog = blitter.at( 28000);

		tunnel.effect();

		// from white towards the second map in the first 2 s
		assertTrue( Arrays.stream( whiteToBlue).allMatch( p -> p == whiteToBlue[0]));
		assertTrue( (whiteToBlue[0]>>16&0xff) > 0x60 && (whiteToBlue[0]>>16&0xff) < 0xa0 && (whiteToBlue[0]&0xff) > 0xc0);
		// A full weight turns 0xc0 into 0xbf, just as mixCMaps turns 0xc8 into 0xc7 below.
		assertTrue( Arrays.stream( blue).allMatch( p -> p == 0xff0000bf));
		// towards the first map from 10 to 15 s, with no dust before 13 s
		assertTrue( Arrays.stream( blueToRed).allMatch( p -> p == blueToRed[0]));
		assertTrue( (blueToRed[0]>>16&0xff) > 0x40 && (blueToRed[0]>>16&0xff) < 0x80 && (blueToRed[0]&0xff) > 0x40 && (blueToRed[0]&0xff) < 0x80);
		// dust darkens a few pixels from 13 s; fog darkens them all after 20 s, the far ones to black
		assertTrue( red[0] == 0xffbf0000 && withRedBelow( red, 0xbf) > 50);
		// 80000 is every pixel of the 400x200 screen. Over 5000 of them have no red left.
		assertTrue( withRedBelow( fog, 0xbf) == 80000 && withRedBelow( fog, 1) > 5000);
	}

	@Test
	void mixCMapsWeighsEachChannelAndTheHeightByProgress() {
		Tunnel tunnel = new Tunnel( RecordingBlitter.picture( 256, 256, 0), RecordingBlitter.picture( 256, 256, 0),
				RecordingBlitter.picture( 256, 256, 0), RecordingBlitter.picture( 256, 256, 0), new Blitter( 400, 200));
		int[] cmap1 = new int[65536], cmap2 = new int[65536], cmap = new int[65536], hmap = new int[65536];
		// The top byte, 9, is the height that mixCMaps moves into hmap.
		Arrays.fill( cmap1, (9<<24) + 0xc86432);
		Arrays.fill( cmap2, 0x0000ff);

		tunnel.mixCMaps( cmap1, cmap2, cmap, hmap, 0.5f);
		// Each channel lands about halfway between the maps: c8 to 63, 64 to 31, 32 and ff to 98.
		assertEquals( 0xff633198, cmap[0]);
		// Half of 9 rounds down to 4.
		assertEquals( 4, hmap[0]);

		tunnel.mixCMaps( cmap1, cmap2, cmap, hmap, 1);
		assertEquals( 0xffc76331, cmap[65535]);
		// a full height of 9 comes out as 8, below the 10 layers that the render loop steps through
		assertEquals( 8, hmap[65535]);
	}
}
