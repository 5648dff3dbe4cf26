/*
 * Plays an intro that cross-fades between two 400x200 stills, then a 20-second voxel scene over an
 * ocean texture with a flying fire comet, an explosion and a ring wave. The constructor grabs the
 * images, precomputes sixteen fire frames, a radial distance map and a wave profile, and sets up
 * the Voxel renderer. effect then runs against the wall clock. Each pass reshapes voxel.texture
 * and voxel.heights, transforms and renders, blends fire sprites into the blitter buffer and calls
 * voxel.swap.
 */
import java.awt.Image;
import java.awt.image.PixelGrabber;

public class Comet {
	Blitter blitter;
	Voxel voxel;
	int explsize;
	/**
	 * Sixteen fire frames (explsize/8) of explsize*explsize ARGB pixels; higher indices are
	 * brighter, since generateExpl darkens the low ones.
	 */
	int[][] expl;
	int[] ocean, oceanlight;
	int[] intro1, intro2;
	int wsize;
	int[] wavetab, sintab;
	/**
	 * For each pixel of an msize*msize grid, its distance from the grid centre scaled to 0..127,
	 * used as an index into sintab.
	 */
	byte sinmap[]; 
	int msize; 

	public Comet( Image intro1, Image intro2, Image ocean, Image oceanlight, Blitter blitter) {
		this.blitter = blitter;

		explsize = 128;
		expl = new int[explsize/8][explsize*explsize];
		this.ocean = new int[65536];
		this.oceanlight = new int[65536];
		this.intro1 = new int[80000];
		this.intro2 = new int[80000];

		msize = 256; 
		sinmap = new byte[msize*msize];
		sintab = new int[128];
		
		wsize = 20;
		wavetab = new int[wsize];

		voxel = new Voxel(null, null, 256, 256, blitter);
		voxel.setScale(5);
		voxel.setDisp(0, -40);

		PixelGrabber 
			pg0 = new PixelGrabber( ocean, 0, 0, 256, 256, this.ocean, 0, 256),
			pg1 = new PixelGrabber( oceanlight, 0, 0, 256, 256, this.oceanlight, 0, 256),
			pg2 = new PixelGrabber( intro1, 0, 0, 400, 200, this.intro1, 0, 400),
			pg3 = new PixelGrabber( intro2, 0, 0, 400, 200, this.intro2, 0, 400);

		try { 
			pg0.grabPixels();
			pg1.grabPixels();
			pg2.grabPixels();
			pg3.grabPixels();
		} catch (InterruptedException e) { }

		// Sky gradient of 100 colours with c = ((100-i)/100)^4: i = 0 gives red 40, green 141,
		// blue 146, fading to blue 24 near i = 99.
		int[] tmp = new int[100];
                                              
		for( int i = 0; i < 100; i++ ) {
			float c = (float)(((100-i)*(100-i)))/10000;
			c*=c;
			tmp[i] = ((int)(c*40)<<16) + ((int)(c*141)<<8) + ((int)((c+0.2f)*122.4f));
		}
                                              
		voxel.setSky( 100, tmp);

		for( int i = 0; i < 256*256; i++ ) {
			voxel.texture[i] = this.ocean[i];
			voxel.heights[i] = 0;
		}
                                              
		generateExpl( expl, explsize);
                                              
		// Centre-to-corner distance, about 181 for msize 256, so a corner maps to 127.
		float max = (float)Math.sqrt((msize/2)*(msize/2)+(msize/2)*(msize/2)); 

		for( int y = 0; y < msize; y++ ) for( int x = 0; x < msize; x++ ) {
			float c = ((float)Math.sqrt((x-msize/2)*(x-msize/2)+(y-msize/2)*(y-msize/2)))/max;
			c *= 127;
			sinmap[x+y*msize] = (byte)c;
					}

		// Half a sine period over 20 samples, peaking at 200 at i = 10; this is the ring wave's
		// profile.
		for( int i = 0; i < wsize; i++ ) wavetab[i] = (int)(200*Math.sin(i*Math.PI/wsize));

	}

	/**
	 * Builds the fire frames in two passes. First it makes a random volume of size/8 slices, with
	 * each value scaled by (1-r)^2, where r is the normalised distance from a centre point. Each
	 * output pixel is then a weighted 5x5x5 average of that volume, wrapped with bit masks, which
	 * needs size and size/8 to be powers of two. A radial glow is added and capped at 254, and the
	 * colour becomes red c, green c^3, blue c^5 on a 0..1 scale.
	 */
	public void generateExpl( int[][] out, int size) {
		int[][] in = new int[size/8][size*size];
		float c = 0, r;
		int s = size/2;
		int rs = size/8;

		float m = 1/(float)Math.sqrt(rs*rs+2*s*s);

		for( int y = -rs; y < 0; y++ ) {
			int[] g = in[y+rs];
			for( int x = -s; x < s; x++ ) {
				int e = (x+s)*size;
				int k = y*y+x*x;
				for( int z = 0; z < size; z++ ) {
					r = (float)Math.sqrt(k+(z-s)*(z-s))*m;
					g[e+z] = ((int)(Math.random()*255*(1-r)*(1-r)))&0xff;
				}
			}
		}

		int noisedim = 5;
		// noisesize is 3.5, so kernel offsets run -2.5..1.5 before the byte casts truncate them to
		// -2, -1, 0, 0, 1.
		float noisesize = noisedim/(float)2+1; 
		float bigdist;
		float f2 = 1/(float)Math.sqrt(3*(noisesize-1)*(noisesize-1));

		byte[] dx = new byte[noisedim*noisedim*noisedim];
		byte[] dy = new byte[noisedim*noisedim*noisedim];
		byte[] dz = new byte[noisedim*noisedim*noisedim];
		float[] d = new float[noisedim*noisedim*noisedim];

		float sum = 0;

		for( int z = 0; z < noisedim; z++ ) {
			int q = z*noisedim*noisedim;
			for( int y = 0; y < noisedim; y++ ) {
				int g = y*noisedim + q;
				for( int x = 0; x < noisedim; x++ ) {
					d[x+g] = 1-(float)Math.sqrt(	(z-noisesize+1)*(z-noisesize+1)+
									(y-noisesize+1)*(y-noisesize+1)+
									(x-noisesize+1)*(x-noisesize+1))*f2;
					dx[x+g] = (byte)(x-noisesize+1);
					dy[x+g] = (byte)(y-noisesize+1);
					dz[x+g] = (byte)(z-noisesize+1);
					sum += d[x+g];
				}
			}
		}

		int i, x, y; 
		float maxdist = 1/(float)Math.sqrt(rs*rs+2*s*s);

		for( int h = 0; h < rs; h++ ) {
			int[] g = out[h];
			for( y = 0; y < size; y++ ) {
				int a = y*size;
				int f = (h-rs)*(h-rs)+(y-s)*(y-s);
				for( x = 0; x < size; x++ ) { 
					c = 0;
					for( i = 0; i < noisedim*noisedim*noisedim; i++ ) {
						int ex = x-dx[i];
						int ey = y-dy[i];
						int ez = h-dz[i];
						ex &= size-1; 
						ey &= size-1;
						ez &= rs-1; 
						c += (in[ez][ex+ey*size]&0xff)*d[i];
					}
					c /= sum;

					bigdist = 1-(float)Math.sqrt(f+(x-s)*(x-s))*maxdist;
					bigdist *=bigdist*bigdist*bigdist*bigdist;
					c += bigdist*255;
					if( c > 254 ) c = 254;
					c/=255;

					// Frames 0 to 6 lose 1-(h+1)/8, e.g. 0.875 for frame 0; from frame 7 on r is
					// at most 0 and nothing is subtracted.
					r = 1-(h+1)*0.125f; 
					if( r > 0 ) {
						c -= r;
						if( c < 0 ) c = 0;
					}

					g[x+a] = 0xff000000 + (((int)(c*255)&0xff)<<16) + (((int)((c*c*c)*255)&0xff)<<8) + ((int)((c*c*c*c*c)*255)&0xff);
					}
			}
		}
	}

	/**
	 * Rotates a world point by yaw about the vertical axis, then by pitch, and pushes it
	 * voxel.dist forward. It then projects the point to screen x and y using the Voxel's zoom,
	 * centre and display offset.
	 */
	public void rotateVec( Vector3d xyz, Vector3d result, int pitch, int yaw) {
		float x2 = voxel.cos[yaw]*xyz.x + voxel.sin[yaw]*xyz.z;
		float y2 = xyz.y;
		float z2 = voxel.cos[yaw]*xyz.z - voxel.sin[yaw]*xyz.x;
		float y3 = voxel.cos[pitch]*y2 + voxel.sin[pitch]*z2;
		float z3 = voxel.cos[pitch]*z2 - voxel.sin[pitch]*y2 + voxel.dist;
		result.x = voxel.pdispx + voxel.width/2 + x2*voxel.zoomx/z3;
		result.y = voxel.pdispy + voxel.height/2 + -y3*voxel.zoomy/z3;
		result.z = 0;
	}

	public void effect() {
		int[] buffer = blitter.getBuffer();

		int maxlayers = 7; 

		int yaw = 0, startx = 0, startz = 0;
		long t0, t = 0, idletime; 
		
		Vector3d a, b;
		a = new Vector3d(); 
		b = new Vector3d(); 

		float expl1 = 1200;
		float expl2 = -1200; 
		float expl3 = -60;
		float expl4 = 50; 
		float expl5 = 1200; 
		float expl6 = -1200; 

		float samplesize = 0.02f;

		float fx, fy, fz;  // far-pos (marker den sent roterede)

		float phase = 0;

		int i, x, y;

		// First part: intro1 is shown and cross-faded into intro2 between 5 and 7 seconds, and the
		// loop keeps presenting until 12 seconds.
		for( i = 0; i < 80000; i++ ) buffer[i] = intro1[i];

		blitter.swap();

		t0 = System.currentTimeMillis();

		while( t < 12000 ) {
			t = System.currentTimeMillis()-t0; 

			if( t > 5000 && t < 7000 ) {
				// Weight of intro2 from 0 to 255; at t = 6000 it is 127, against 128 for intro1.
				int percent2 = (int)(((t-5000)/(float)2000)*255);
				int percent3 = 255-percent2;
 
				for( i = 0; i < 80000; i++ ) { 
					// Red is shifted into bits 8-15 so that its weighted sum lands in bits 16-23;
					// green likewise lands in bits 8-15. The masks drop the low bits spilled below
					// each channel.
					x = ((intro1[i]>>8)&0xff00)*percent3 + ((intro2[i]>>8)&0xff00)*percent2;
					x &= 0x00ff0000;
					y = ((intro1[i]>>8)&0x00ff)*percent3 + ((intro2[i]>>8)&0x00ff)*percent2;
					y &= 0x0000ff00;
					buffer[i] = 0xff000000+x+y+(((intro1[i]&0xff)*percent3+((intro2[i]&0x00ff)*percent2))>>8);
				} 
			}

			blitter.swap();
		} // while( enek intro) 


		t0 = System.currentTimeMillis();  
		t = 0; 

		int yawSteps = 0; 
		int pitch = 10; 

		while( t < 20000 ) {
			idletime = System.currentTimeMillis()-t0; 

			// ease in the timeline during the first 8 seconds
			if( idletime < 8000 ) t = (long)(idletime*(0.5f-0.5f*(float)Math.cos(Math.PI*idletime/8000.0)));
			else t = idletime;

			// Camera x and z follow a quarter sine from -1600 toward 0, reached at t = 10000, and
			// then stay put.
			if( t < 10000 ) {
				startx = (int)(-1600.0 + Math.sin(t/(float)10000*(Math.PI/2))*1600.0);
				startz = (int)(-1600.0 + Math.sin(t/(float)10000*(Math.PI/2))*1600.0);
			}

			if( t > 6500 && t < 20000 ) {
				// Yaw advances one step per 8 ms after t = 6500 and wraps at 1024; t = 14692 gives
				// step 1024, yaw 0.
				yawSteps = (int)(t-6500)>>3; 
				yaw = yawSteps&1023; 

				if( t < 8000 ) pitch = 10 + (int)((t-6500)*(40/(float)1500));

				if( t > 6500 && t < 10000 ) {
					// The explosion frame climbs from 0 to 15 over 2.5 seconds; the random term
					// can pick the next frame early, and the cap keeps the index inside expl.
					int exx = ((int)(Math.random()+(t-6500)/(float)2500*15));
					if( exx > 15 ) exx = 15;
					for( int yy = 0; yy < explsize; yy++ ) for( int xx = 0; xx < explsize; xx++ ) {

						// The frame is added onto the original ocean pixels of the 128x128 centre,
						// not the current texture, so frames never pile up; each channel saturates
						// at 255.
						x = ((ocean[64+xx+((yy+64)<<8)]>>16)&0xff) + ((expl[exx][xx+(yy<<7)]>>16)&0xff);
						if( x > 255 ) x = 255; 
						y = ((ocean[64+xx+((yy+64)<<8)]>>8)&0xff) + ((expl[exx][xx+(yy<<7)]>>8)&0xff);
						if( y > 255 ) y = 255; 
						int bl = (ocean[64+xx+((yy+64)<<8)]&0xff) + (expl[exx][xx+(yy<<7)]&0xff);
						if( bl > 255 ) bl = 255; 

						voxel.texture[64+xx+((yy+64)<<8)] = 0xff000000 + (x<<16) + (y<<8) + bl;
					}
				} 
			}

			if( t > 10000 && t < 13000 ) {

				// From t = 10000 the lit ocean replaces the texture and a ring wave runs outward.
				// A 20-entry window of wavetab slides along sintab one index per 40 ms, starting
				// at -10, and each height looks up sintab by that pixel's distance from the
				// centre.
				for( i = 0; i < 256*256; i++ ) voxel.texture[i] = 0xff000000|oceanlight[i];

				for( i = 0; i < 128; i++ ) sintab[i] = 0; 
				int start = (int)(-wsize/2 + (t-10000)/(float)40);
				int end = start + wsize;
				int wi;

				for( wi = start; wi < end; wi++ ) if( wi >= 0 && wi < 128 ) sintab[wi] = wavetab[wi-start];

				for( i = 0; i < 256*256; i++ ) voxel.heights[i] = sintab[sinmap[i]]&0xff;

			}

			if( t > 12000 && t < 16000) pitch = (int)(50+((t-12000)*0.05125f));

			if( t > 15000 && t < 20000) voxel.setScale(5+(t-15000)/(float)300);

			voxel.xform( pitch, yaw, startx, -10, startz);
			voxel.render();

			// These use idletime, not the eased t: intro2 covers the render for two seconds, then
			// fades into it over two more.
			if( idletime < 2000 ) {
				for( i = 0; i < 80000; i++ ) buffer[i] = intro2[i];
			} else if( idletime < 4000 ) {
				//enek outro
				int percent2 = (int)(((idletime-2000)/(float)2000)*255);
				int percent3 = 255-percent2;
 
				for( i = 0; i < 80000; i++ ) { 
					x = ((intro2[i]>>8)&0xff00)*percent3 + ((buffer[i]>>8)&0xff00)*percent2;
					x &= 0x00ff0000;
					y = ((intro2[i]>>8)&0x00ff)*percent3 + ((buffer[i]>>8)&0x00ff)*percent2;
					y &= 0x0000ff00;
					buffer[i] = 0xff000000+x+y+(((intro2[i]&0xff)*percent3+((buffer[i]&0x00ff)*percent2))>>8);
				} 
			}

			float zoomfactor = 0; 

			// zoomfactor reaches full size at t = 500 and is reset on every pass. From t = 10000
			// all sprites therefore use frame 0, while phase keeps its last value.
			if( t < 10000 ) {
				phase = t/(float)10000;
				zoomfactor = t/(float)500;
				if( zoomfactor > 1 ) zoomfactor = 1;
			}

			if( t < 10500 ) {

				// Seven sprites, 0.02 apart in phase, are placed relative to the camera and
				// projected by rotateVec. Layer L uses frame (15-2L)*zoomfactor, so the lead
				// sprite reaches frame 15 and the last reaches frame 3.
				for( int layers = 0; layers < maxlayers; layers++ ) {
					fx = (phase+layers*samplesize)*expl1 + expl2 - startx;
					fy = (phase+layers*samplesize)*expl3 + expl4 - (-10); 
					fz = (phase+layers*samplesize)*expl5 + expl6 - startz;

					a.x = fx; a.y = fy; a.z = fz;
					rotateVec( a, b, pitch, yaw);

					int xstart = (int)b.x-explsize/2;
					int ystart = (int)b.y-explsize/2;
					int rowstart;

					for( y = ystart; y < ystart + explsize; y++ ) {
						if( y < voxel.height && y > 0 ) {
							rowstart = y*voxel.width; 
							// Row offset into a 128-wide fire frame; the shift ties this to
							// explsize 128.
							int k = (y-ystart)<<7; 

							for( x = xstart; (x-xstart) < explsize && x < voxel.width; x++ ) {
								if( x < 0 ) x = 0; 

								if( (x-xstart) > explsize ) break;
	
								int r = ((blitter.buffer[x+rowstart]>>16)&0xff) + ((expl[(int)((15-(layers<<1))*zoomfactor)][x-xstart+k]>>16)&0xff);
								if( r > 255 ) r = 255;
								int g = ((blitter.buffer[x+rowstart]>>8)&0xff) + ((expl[(int)((15-(layers<<1))*zoomfactor)][x-xstart+k]>>8)&0xff);
								if( g > 255 ) g = 255;
								int bb = (blitter.buffer[x+rowstart]&0xff) + (expl[(int)((15-(layers<<1))*zoomfactor)][x-xstart+k]&0xff);
								if( bb > 255 ) bb = 255;
								buffer[x+rowstart] = 0xff000000 + (r<<16) + (g<<8) + bb;
							}
						}
					}

				}
			} // if exp

			voxel.swap();
		} // while t
	}
}
