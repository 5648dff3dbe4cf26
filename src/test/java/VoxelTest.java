import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class VoxelTest {

	static int lastSkyRow( int[] buffer) {
		int row = 0;
		while( buffer[row*400+200] != 0xffc00000 ) row++;
		return row-1;
	}

	@Test
	void renderPutsTheSkyAboveTheHorizonOfThePitchAndLiftsTexelsByTheirHeight() {
		Blitter blitter = new Blitter( 400, 200);
		Voxel voxel = new Voxel( null, null, 256, 256, blitter);
		int[] sky = new int[50];
		// Entries 1 to 50, so each sky pixel shows its distance from the horizon plus one.
		for( int i = 0; i < 50; i++ ) sky[i] = i+1;
		voxel.setSky( 50, sky);
		Arrays.fill( voxel.texture, 0xffc00000);

		voxel.xform( 10, 0, 0, -10, 0);
		voxel.render();
		int horizon = lastSkyRow( blitter.buffer);
		// the sky strip counts up from the horizon and its last entry fills the rows beyond
		assertTrue( horizon > 10 && horizon < 190);
		assertEquals( 0xff000001, blitter.buffer[horizon*400]);
		// buffer[399] is the top-right pixel. The index is capped at 49, the last sky entry.
		assertEquals( 0xff000000 + Math.min( horizon, 49) + 1, blitter.buffer[399]);
		// The bottom row is not checked.
		for( int i = (horizon+1)*400; i < 199*400; i++ ) assertEquals( 0xffc00000, blitter.buffer[i]);

		// looking further down raises the horizon
		voxel.xform( 30, 0, 0, -10, 0);
		voxel.render();
		assertTrue( lastSkyRow( blitter.buffer) < horizon);

		// a height of 100 lifts every texel by 100>>2 rows
		Arrays.fill( voxel.heights, 100);
		voxel.xform( 10, 0, 0, -10, 0);
		voxel.render();
		// A height of 100 lifts by 100>>2 = 25 rows.
		assertEquals( horizon-25, lastSkyRow( blitter.buffer));
	}
}
