/*
 * Renders a timed tunnel flight with a burst of particles into a Blitter's pixel buffer. The
 * constructor grabs four 256x256 textures and stores a 0..9 height from each block image in the
 * alpha byte of the matching mountain image. It also precomputes per-texel angle and distance
 * tables, per-distance depth factors and 1024 particle paths. effect() loops for about 30 seconds;
 * whenever its progress value changes it blends two colour maps into bufTunCMap/bufTunHMap through
 * mixCMaps. Each frame it then calls renderTunnel() and blitter.swap(). renderTunnel reads the
 * tidIEffekt value that effect() has just set, so effect() must update it first.
 */
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.PixelGrabber;

public class Tunnel
{
    Blitter blitter;
    private ImageConsumer ic;
    private ColorModel cm;
    public Image image;
    /**
     * Array returned by blitter.getBuffer(); every frame writes appWidth*appHeight pixels into it,
     * row by row, before blitter.swap().
     */
    private int[] bPixels;

    /**
     * Per texel, holds the angle around the map centre scaled to 0..255 and shifted into the high
     * byte, so adding a 0..255 depth gives a 16-bit index into the 65536-entry maps.
     */
    int[] Angl      = new int[65536];
    /**
     * Holds twice each texel's distance from the centre; the corner reaches about 2*180.3 = 360,
     * which stays inside the 512 rows of factors.
     */
    int[] Dist      = new int[65536];
    int[] bufTunCMap1 = new int[65536];
    int[] bufTunCMap2 = new int[65536];
    int[] bufTunCMap3 = new int[65536];
    /**
     * Raw block pixels; only their low byte is used, as height for the matching mountain map.
     */
    int[] bufTunHMap1 = new int[65536];
    int[] bufTunHMap2 = new int[65536];
    int[] bufTunHMap3 = new int[65536];
    /**
     * Outputs of mixCMaps: the colour and per-texel height that renderTunnel samples.
     */
    int[] bufTunCMap  = new int[65536];
    int[] bufTunHMap  = new int[65536];
    /**
     * factors[d][layer] = 0.4*(256+5*layer)/(d+1); e.g. d=0, layer 0 gives 102.4 and d=99, layer 0
     * gives 1.024, so depth changes fastest near the centre.
     */
    float[][] factors = new float[512][10];
    /**
     * Milliseconds since effect() began; renderTunnel derives camera, travel, fog and particle
     * positions from it.
     */
    long tidIEffekt;
    /**
     * Particle state: a start position, a velocity per millisecond and the time at which each
     * particle appears.
     */
    float[]        pax       = new float[1024];
    float[]        pay       = new float[1024];
    float[]        paz       = new float[1024];
    float[]        padx      = new float[1024];
    float[]        pady      = new float[1024];
    float[]        padz      = new float[1024];
    int[]          paTidStart= new int[1024];
    /**
     * 5x5 darkening mask, row by row, subtracted from each channel around a particle.
     */
    int[]          remover   = new int[25];

    /**
     * Defaults only; the constructor replaces them with the blitter's size.
     */
    int appWidth = 4*100;
    int appHeight = 4*50;


    public Tunnel(Image mountain, Image mountain2,Image block,Image block2, Blitter blitter)
    {
	this.blitter = blitter;
	bPixels = blitter.getBuffer();
	appWidth = blitter.getWidth();
	appHeight = blitter.getHeight();

	float ym, kw;
	int x, y, i, step, end;

	// Hämta de 4 texturerna
	PixelGrabber pg1 = new PixelGrabber(mountain,  0, 0, 256, 256, bufTunCMap1, 0, 256);
	PixelGrabber pg2 = new PixelGrabber(mountain2, 0, 0, 256, 256, bufTunCMap2, 0, 256);
	PixelGrabber pg3 = new PixelGrabber(block,  0, 0, 256, 256, bufTunHMap1, 0, 256);
	PixelGrabber pg4 = new PixelGrabber(block2, 0, 0, 256, 256, bufTunHMap2, 0, 256);

	// grabPixels blocks until the pixels arrive; if interrupted, a message is printed and
	// construction goes on with whatever the arrays hold.
	try
	{
	    pg1.grabPixels();
	    pg2.grabPixels();
	    pg3.grabPixels();
	    pg4.grabPixels();
	}
	catch (InterruptedException e)
	{
	    System.out.println("AJ Sm\u00e4rta! Snyft va trist!");
	}

	// Fixa Hålmasken till damm :-)
	remover[0]=0;remover[1]=8;remover[2]=16;remover[3]=8;remover[4]=0;
	remover[5]=4;remover[6]=20;remover[7]=48;remover[8]=20;remover[9]=4;
	remover[10]=16;remover[11]=48;remover[12]=64;remover[13]=48;remover[14]=16;
	remover[15]=4;remover[16]=20;remover[17]=48;remover[18]=20;remover[19]=4;
	remover[20]=0;remover[21]=8;remover[22]=16;remover[23]=8;remover[24]=0;

	// Scales the mask from 0..64 down to 0..16, so the centre pixel loses at most 16 per channel.
	for(i=0;i<25;i++) remover[i] = remover[i] >> 2;

	// 1K Partiklar
	for (i = 0; i < 1024; i++)
	{
	    // Var dom kommer starta
	    pax[i] = (float) Math.sin(i * 3.14159f / 512) * 50;
	    pay[i] = (float) Math.cos(i * 3.14159f / 512) * 50;
	    paz[i] = 450 + (float) Math.sin(i * 3.14159f / 32) * 20;

	    // Start tid......
	    float tidStart = 13000 + i * 17.0f;

	    // Hur dom rör sig....
	    padx[i] = 0.008f*((float)Math.random()-0.5f) + 0.001f;
	    pady[i] = 0.008f*((float)Math.random()-0.5f) + -0.02f;
	    padz[i] = 0.008f*((float)Math.random()-0.5f) + 0f;
	    // Divides the velocities by 10; e.g. padx ranges from -0.0003 to 0.0005 units per ms.
	    padx[i] = padx[i]/10.0f;
	    pady[i] = pady[i]/10.0f;
	    padz[i] = padz[i]/10.0f;

	    // Particles appear from 13000 ms on, one every 17 ms in index order.
	    paTidStart[i] = (int) tidStart;

	    // Slumpar de olika partiklarna inom ett litet område
	    pax[i] = -38 + ((float)Math.random()-0.5f)*4 - padx[i]*tidStart;
	    pay[i] = 38 + ((float)Math.random()-0.5f)*4 - pady[i]*tidStart;
	    paz[i] = 449 + ((float)Math.random()-0.5f)*4 - padz[i]*tidStart;
	}

	// Gör så att 32-bitars spöken nu har riktiga alpha-värden
	for(i=0;i<65536;i++)
	{
	    // Height byte / 25.6 gives 0..9 (255 gives 9), matching the ten layer columns of factors;
	    // it is stored in the top byte.
	    bufTunCMap1[i] = (bufTunCMap1[i] & 0xFFFFFF) + ((int)((bufTunHMap1[i] & 255) / 25.6f) << 24);
	    bufTunCMap2[i] = (bufTunCMap2[i] & 0xFFFFFF) + ((int)((bufTunHMap2[i] & 255) / 25.6f) << 24);
	    // Pure white with alpha 0, so the white map has height 0 everywhere.
	    bufTunCMap3[i] = 0xFFFFFF;
	}

	i=0;
	ym=3.14159f;
	for(y=-128; y<128; y++)
	{
	    for(x=-128; x<128; x++)
	    {
		kw = (float)Math.atan2(x+0.5f, y+0.5f);
		// atan2 gives kw in -pi..pi, so 128*(pi-kw)/pi runs 0..256 and &255 wraps 256 back to 0.
		// The index runs row-major with y as the row, matching how renderTunnel builds n.
		Angl[i++] = (((int)(128*(ym-kw)/ym) & 255) << 8);
	    }
	}

	i=0;
	for(y=-128; y<128; y++)
	{
	    for(x=-128; x<128; x++)
	    {
		Dist[i] = (int)(Math.sqrt((x+0.5f)*(x+0.5f) + (y+0.5f)*(y+0.5f)) * 2);
		i += 1;
	    }
	}


	// Fills all 512 distances for each of the 10 layers; a higher layer uses a larger numerator,
	// so it samples deeper into the texture.
	for(step=0; step<10; step++)
	{
	    for(i=0, end=512; i<end; i++)
	    {
		factors[i][step] = 0.4f * (256+5*step) / (i+1.0f);
	    }
	}
    }

    public void effect()
    {
        // -1 never equals a clamped progress, so the first frame always mixes.
        float lastprogress = -1;

        long tid = System.currentTimeMillis();
	do
	{
	    tidIEffekt = System.currentTimeMillis()-tid;
	    float progress;
	    // During the first 5 s, progress 0 gives pure white (bufTunCMap3) and 1 gives bufTunCMap2,
	    // so the tunnel fades in from white over 2 s.
	    if (tidIEffekt < 5000)
	    {
		progress = (tidIEffekt) / (2000.0f);
		if (progress < 0) progress = 0;
		if (progress > 1) progress = 1;
		// Skips the 65536-entry mix when progress has not changed, as between 2 and 5 s and after
		// 15 s.
		if (progress != lastprogress)
		mixCMaps(bufTunCMap2,bufTunCMap3,bufTunCMap,bufTunHMap,progress);
	    }
	    else
	    {
		// After 5 s progress is 0 until 10 s, so the output stays at bufTunCMap2 with no jump at 5
		// s; it then blends to bufTunCMap1 by 15 s.
		progress = (tidIEffekt - 10000) / 5000.0f;
		if (progress < 0) progress = 0;
		if (progress > 1) progress = 1;
		if (progress != lastprogress)
		mixCMaps(bufTunCMap1,bufTunCMap2,bufTunCMap,bufTunHMap,progress);
	    }
	    lastprogress = progress;

	    renderTunnel();
	    blitter.swap();

	} while (tidIEffekt < 30000);
   }

   public void mixCMaps(int[] cmap1,int[] cmap2,int[] cmapout,int[] hmapout,float progress)
   {
       // comp weights cmap1 and acomp weights cmap2; they sum to 255 and the sums are shifted by
       // 8, so a full 255 channel comes out as 254.
       int comp = (int)(progress * 255.0), acomp = (255-comp);
       int cval1, cval2, a1, r1, g1, b1, a2, r2, g2, b2, i;

       for(i=0; i<65536; i++)
       {
	   cval1 = cmap1[i];
	   a1 = cval1 >> 24;
	   // Shifts red into bits 8..15 and green into 0..7, so after multiplying by up to 255, red
	   // lands in 16..23 and green in 8..15, the masks used below.
	   r1 = (cval1 >> 8) & 0xFF00;
	   g1 = (cval1 >> 8) & 0x00FF;
	   b1 = cval1 & 0xFF;

	   cval2 = cmap2[i];
	   a2 = cval2 >> 24;
	   r2 = (cval2 >> 8) & 0xFF00;
	   g2 = (cval2 >> 8) & 0x00FF;
	   b2 = cval2 & 0xFF;

	   cmapout[i] =
	   (((r1*comp + r2*acomp) & 0xFF0000) + ((g1*comp + g2*acomp) & 0xFF00) + ((b1*comp + b2*acomp)>>8))
	   +0xFF000000;

	   // Blended height; with alpha 9 at comp 255 this gives 2295>>8 = 8, so the layer loop in
	   // renderTunnel stays within factors' 10 columns.
	   hmapout[i] = (a1*comp + a2*acomp)>>8;
       }
   }


   public void renderTunnel()
    {
        float e,f,fc;
        float z,xl,yl,zl,xr,yr,zr,xd,yd,zd,xu,yu,zu,xdl,ydl,zdl,zs,zs2,znow;
        float px,py,pz;
        int xx,yy,xs,ys,xxs2,yys2,xnow,ynow,inow;

        float lx,ly;
        float rx,ry,rz;
        float ux=0.0f,uy=-1.0f,uz=0.0f;
        float fov=105.0f;
        float scale=50.0f;
        float aspectRatio=1f;
        float fogStart;

        int x,y;
        int n,dist,layer,cColor,fog,r,g,b,p,smaskidx;

        // Time since 15 s, clamped at 0; it drives the camera's vertical sway after the intro.
        long render_time = tidIEffekt-15000;
        if (render_time < 0) render_time=0;

        // How far the camera has travelled down the tunnel
        float travel = tidIEffekt / 50.0f;
        float progress;

        // Kameran ska "sväva" runt lite lätt i början.
        float kameraX=1.0f,kameraY=1.0f,kameraZ=1.0f;

        // Widen the field of view during the first second
        if (tidIEffekt < 1000)
        {
            // Widens the field of view from 50 to 105 degrees over the first second.
            progress = tidIEffekt / 1000.0f;
            fov = 105 * progress + 50 * (1-progress);
        }

        // Intro sväver lätt
        if (tidIEffekt < 12000)
        {
            progress = tidIEffekt / 12000.0f;
            // Intro camera path: at progress 0 it starts at (20, -24, travel); at progress 1 it
            // reaches (-170, 10, 450), which matches the post-intro formulas at 12 s.
            kameraX= -20 * progress + 20 * (1-progress)-(0.5f - 0.5f*(float)Math.cos(progress*3.14159f)) * 150f;
            kameraY= 10 * progress + -24 * (1-progress)-(0.5f - 0.5f*(float)Math.cos(progress*3.14159f*2)) * 130f;
            kameraZ=450 * progress + travel * (1-progress)-(0.5f - 0.5f*(float)Math.cos(progress*3.14159f*2)) * 30f;
        }
        else // Efter intro
        {
            if (tidIEffekt < 30000)
            {
                // Sväver i sidled stora steg.
                progress = 1.0f + ((tidIEffekt - 12000) / (12000*1.5f));
                // progress runs from 1 at 12 s to 2 at 30 s, so kameraX swings from -170 back to
                // -20.
                kameraX=-20-(0.5f - 0.5f*(float)Math.cos(progress*3.14159f)) * 150f;
                // Svischar upp och ner litegrann
                kameraY=10 + (0.5f - 0.5f*(float)Math.cos(3.14159f*render_time/7500.0f)) * 50f;
                kameraZ=450;
            }
        }

        // Beräkna frustrum.
        float ox=appWidth/(2.0f*(float)Math.tan(fov*3.14159f/360.0f));
        float oy=ox/aspectRatio;

        // Kameravektorer tas fram
        xl = kameraX; yl = kameraY; zl = kameraZ-travel;
        // The normalised camera offset, relative to travel along z, serves as the view direction
        // d.
        e = 1/(float)Math.sqrt(xl*xl+yl*yl+zl*zl); xd=xl*e; yd=yl*e; zd=zl*e;

        // Right = up x d, then up' = d x right, so the three axes are mutually perpendicular
        // before normalising.
        xl = uy*zd - uz*yd;
        yl = uz*xd - ux*zd;
        zl = ux*yd - uy*xd;
        xu = yd*zl - zd*yl;
        yu = zd*xl - xd*zl;
        zu = xd*yl - yd*xl;

        e = 1/(float)Math.sqrt(xl*xl+yl*yl+zl*zl);
        rx = xl*e;
        ry = yl*e;
        rz = zl*e;

        e = 1/(float)Math.sqrt(xu*xu+yu*yu+zu*zu);
        ux = xu*e;
        uy = yu*e;
        uz = zu*e;

        // Skärmens hörn: uppe till vänster, uppe till höger, nere till vänster
        e = (float)Math.tan(fov*3.14159f/360.0f); f=e*aspectRatio*appHeight/appWidth;
        // Corner rays d -/+ e*right +/- f*up, scaled by 50; f = e*height/width keeps pixels
        // square, e.g. 200/400 gives half of e.
        xl=scale*(xd-e*rx+f*ux); yl=scale*(yd-e*ry+f*uy); zl=scale*(zd-e*rz+f*uz);
        xr=scale*(xd+e*rx+f*ux); yr=scale*(yd+e*ry+f*uy); zr=scale*(zd+e*rz+f*uz);
        xdl=scale*(xd-e*rx-f*ux); ydl=scale*(yd-e*ry-f*uy); zdl=scale*(zd-e*rz-f*uz);

        // 16.16 fixed point texture coordinates and per pixel / per row steps
        xx = (int)((xl+128)*65536);
        yy = (int)((yl+128)*65536);
        z =  zl;

        // Steps per pixel across a row, in the same 16.16 format; the z step stays float.
        xs = (int)((xr-xl)/appWidth*65536);
        ys = (int)((yr-yl)/appWidth*65536);
        zs = (zr-zl)/appWidth;
        // Steps per row down the left edge, added to the row start after each scanline.
        xxs2= (int)((xdl-xl)/appHeight*65536);
        yys2= (int)((ydl-yl)/appHeight*65536);
        zs2 = (zdl-zl)/appHeight;

        // Before 20 s there is no fog, so the plain loop is used.
        if (tidIEffekt < 20000)
        {
            for(y=0,inow=0;y<appHeight;y++)
            {
                xnow = xx; ynow = yy; znow = z;
                for(x=0;x<appWidth;x++)
                {
                    // The integer part of y (bits 16..23) moves into the high byte and the integer
                    // part of x into the low byte, giving a row-major index into Angl and Dist.
                    n=((ynow>>8)&0xFF00)+(xnow>>16);
                    dist=Dist[n];
                    // Starts at layer 0 and climbs while the sampled height exceeds the layer;
                    // each layer samples a slightly deeper depth, which gives the relief effect.
                    layer=-1;
                    do // Step through the depth layers
                    {
                        layer++;

                        // Make sure we pick the highest coloured palette map which wasn't culled by the z-test
                        cColor = Angl[n]+((int)(travel + znow * factors[dist][layer])&255);
                    } while (bufTunHMap[cColor] > layer);
                    bPixels[inow++] = bufTunCMap[cColor];
                    xnow+=xs;
                    ynow+=ys;
                    znow+=zs;
                }
                xx += xxs2;
                yy += yys2;
                z  += zs2;
            }
        }
        else // tidIEffekt >= 20000
        {
            // Everything nearer than fogStart is darkened
            fogStart=(tidIEffekt - 20000)/5.0f - 1000;
            // Forces index 0 to black with height 0, so any sample landing there ends the layer
            // loop at once.
            bufTunHMap[0]=0;
            bufTunCMap[0]=0xFF000000;
            for(y=0,inow=0;y<appHeight;y++)
            {
                xnow = xx; ynow = yy; znow = z;
                for(x=0;x<appWidth;x++)
                {
                    n=((ynow>>8)&0xFF00)+(xnow>>16);
                    dist=Dist[n];
                    layer=-1;
                    do
                    {
                        layer++;

                        // Make sure we pick the highest coloured palette map which wasn't culled by the z-test
                        fc = travel + znow * factors[dist][layer];

                        cColor = Angl[n]+((int)fc&255);
                        // fogStart is -1000 at 20 s and rises by 200 per second; a sample at depth
                        // fc below it loses fogStart-fc per channel, capped at 255, e.g. fogStart
                        // 0 and fc -100 give fog 100.
                        if (fc > fogStart)
                        {
                            fog=0;
                        }
                        else
                        {
                            fog = (int)(fogStart - fc);
                            if (fog>255) fog=255;
                        }
                    } while (bufTunHMap[cColor] > layer);

                    // Subtracts fog from each channel in place and clamps each at 0, so channels
                    // never borrow from their neighbours.
                    r=(bufTunCMap[cColor] & 0xFF0000)-(fog << 16);
                    g=(bufTunCMap[cColor] & 0xFF00)-(fog << 8);
                    b=(bufTunCMap[cColor] & 255)-fog;
                    if (r < 0) r=0;
                    if (g < 0) g=0;
                    if (b < 0) b=0;
                    bPixels[inow++] = r+g+b+0xFF000000;
                    xnow+=xs;
                    ynow+=ys;
                    znow+=zs;
                }
                xx += xxs2;
                yy += yys2;
                z  += zs2;
            }
        }

        // Partiklar!
        for(p=0;p<1024;p++)
        {
            // Particles are skipped until their start time.
            if (paTidStart[p] <= tidIEffekt)
            {
                // Linear in absolute time, which cancels the back-extrapolation from the
                // constructor.
                px = pax[p] + padx[p]*(tidIEffekt);
                py = pay[p] + pady[p]*(tidIEffekt);
                pz = paz[p] + padz[p]*(tidIEffekt);

                smaskidx=0;

                // Projects onto the camera axes: fc is along right, e is minus up (screen y grows
                // downward) and f is depth along d.
                fc = rx*(px) + ry*(py) + rz*(pz-travel);
                e =-(ux*(px) + uy*(py) + uz*(pz-travel));
                f = ( xd*(px) + yd*(py) + zd*(pz-travel));

                // Skips points behind or almost on the camera plane, which would blow up the
                // divide.
                if (f > 0.5f)
                {
                 // Perspective projection; the -2 moves the 5x5 mask so that its centre falls on
                 // the point.
                 lx = fc*ox/f + appWidth/2.0f - 2;
                 ly = e*oy/f + appHeight/2.0f - 2;

                 // Clippa bort partiklar som inte syns.
                 if (lx>=0&lx<appWidth-5&ly>=0&ly<appHeight-5)
                 {
                      // Top-left pixel of the mask; the bounds check above keeps all 5x5 pixels on
                      // screen.
                      y = (int)ly*appWidth + (int)lx;
                      // Halve the brightness of the pixel at the particle's corner
                      bPixels[y]=((bPixels[y]>>1)&0x7F7F7F)+0xFF000000;

                      // Fixa den suddiga bollen.
                      for(yy=0;yy<5;yy++)
                        {
                         for(xx=0;xx<5;xx++)
                         {
                             // The same mask entry is subtracted from each channel, and each
                             // channel is then clamped at 0.
                             r=(bPixels[y]&0xFF0000)-(remover[smaskidx] << 16);
                             g=(bPixels[y]&0xFF00)-(remover[smaskidx] << 8);
                             b=(bPixels[y]&255)-remover[smaskidx];
                             smaskidx++;
                             if (r < 0) r=0;
                             if (g < 0) g=0;
                             if (b < 0) b=0;
                             bPixels[y++]=r+g+b+0xFF000000;
                         }
                        // After five pixels y has moved 5 to the right, so adding appWidth-5
                        // reaches the start of the next row.
                        y=y+(appWidth-5);
                        }
                 }
                }
            }
        }
    }
}
