/*
 * Renders a voxel landscape flight with drifting dark particles for about 27 seconds. The
 * constructor wraps the map and detail images in a Voxel and builds particle starts, velocities,
 * phases and a round 32x32 darkening mask. Each frame effect() sets the voxel angles and scale
 * from the elapsed time, calls xform and render, then projects each particle with the voxel's
 * sin/cos tables, dist and zoom. It darkens the buffer around each particle and finally calls
 * voxel.swap().
 */
import java.awt.Image;

public class Volcano
{
    Blitter blitter;
    Voxel voxel;
    int[] sky;
    /**
     * Angle indices into voxel.sin/cos; ay is masked to 0..1023.
     */
    int ax=256,ay=0;

    public Volcano(Image map,Image detail,Blitter blitter)
    {
	this.blitter=blitter;
	voxel=new Voxel(detail,map,256,256,blitter);

	voxel.setSky(0,sky);
	voxel.setDisp(0,-40);

	generateParts();
    }

    final int parts=500;
    Vector3d[] part=new Vector3d[parts];
    Vector3d[] dpart=new Vector3d[parts];
    int[] tpart=new int[parts];


    int ssize=32;
    int[] remover=new int[ssize*ssize];


    public void generateParts()
    {
	for(int i=0;i<parts;i++)
	{
	    part[i]=new Vector3d();
	    dpart[i]=new Vector3d();

	    //slumpa ut dem
	    part[i].x=(float)(Math.random()*80-40);
	    part[i].z=(float)(Math.random()*80-40);
	    part[i].y=(float)(50+(Math.random()*40-20));

	    //lite olika riktning
	    dpart[i].x=(float)-(Math.random()*0.6f);
	    dpart[i].z=(float)(Math.random());
	    dpart[i].y=(float)(Math.random()*0.25f);

	    // Phase offset 0..1023, so particles are spread along their repeating paths.
	    tpart[i]=(int)(Math.random()*1024);

	}



	int pos=0;
	// Radius 16 for ssize 32.
	float r=(float)Math.sqrt(ssize*ssize/4);
	for(int y=-ssize/2;y<ssize/2;y++)
	    for(int x=-ssize/2;x<ssize/2;x++)
	    {
		// Falls from 1 at the centre to 0 at radius 16, so the mask subtracts up to 128 at the
		// centre and nothing at the edge.
		float d=1.0f-(float)(Math.sqrt(x*x+y*y)/r);
		if (d<0) d=0;
		remover[pos]=(int)(128*d);
		pos++;
	    }

    }
    public void rotateVec(Vector3d in,Vector3d out,int ax,int ay)
    {

    }



    public void effect()
    {
	int[] buffer=blitter.getBuffer();

	voxel.setScale(20.0f);

	long now=System.currentTimeMillis();
	long time=System.currentTimeMillis()-now;



	while (time < 27000)
	{
	    time=System.currentTimeMillis()-now;


	    if (time<4000)
	    {
		float angle=time/4000.0f;
		// Tilts ax from 256 down to 70 over the first 4 s.
		ax=256-(int)(Math.sin(angle*(Math.PI/2.0))*186);
	    }
	    if (time>20000 && time <24000)
	    {
		double speed=(time-20000)/(4000.0f)*(Math.PI/2.0);
		// Between 20 and 24 s, ax rises from 70 to 190.
		ax=70+(int)(Math.sin(speed)*120.0);
	    }


	    if (time>23000)
	    {
		float speed=(time-23000.0f);
		// After 23 s, the scale grows from 2 toward 19.
		float scale=(float) (2+17*Math.sin(speed/(4000.0f)*(Math.PI/2.0)));
		voxel.setScale(scale);
	    }





	    // Spins a full 1024 steps every 10.24 s.
	    ay= (int) (time/10.0f-2*256.0f)&1023;

	    if (time<2000)
	    {
		// Zooms from 20 down to 3 over the first 2 s; the clamp stops it at 3 instead of 2.
		float zoom=(float)(20.0f-18*Math.sin(time/(2000.0f)*(Math.PI/2.0)));
		if (zoom < 3) zoom=3;
		voxel.setScale(zoom);
	    }


	    int offx=0;
	    int offy=0;



	    voxel.xform(ax,ay,offx,-20,offy);
	    voxel.render();

	    Vector3d point=new Vector3d();
	    //partiklar!

	    for(int pp=0;pp<parts;pp++)
	    {

		// Offset repeats every 1024 steps of time/50, so each particle loops about every 51 s.
		float x=part[pp].x+dpart[pp].x*((tpart[pp]+time/50)&1023)+offx;
		float y=part[pp].y+dpart[pp].y*((tpart[pp]+time/50)&1023)+offy;
		float z=part[pp].z+dpart[pp].z*((tpart[pp]+time/50)&1023);

		//rotera particle
		float newx=voxel.cos[ay]*x+voxel.sin[ay]*z;
		float newz=voxel.cos[ay]*z-voxel.sin[ay]*x;
		x=newx;
		z=newz;
		float newy=voxel.cos[ax]*y+voxel.sin[ax]*z;
		newz=voxel.cos[ax]*z-voxel.sin[ax]*y;
		y=newy;
		z=newz+voxel.dist;

		point.x=voxel.pdispx+voxel.width/2+x*voxel.zoomx/z;
		point.y=voxel.pdispy+voxel.height/2+-y*voxel.zoomy/z;

		point.z=0;


		//alpha-blenda i remover partiklen till buffern

		int ystart=(int)(point.y-ssize/2);
		int xstart=(int)(point.x-ssize/2);

		for(int i=ystart;i<ystart+ssize;i++)
		    if (i<voxel.height && i>=0)
		    {
			int rem=(i*voxel.width);
			int remi=ssize*(i-ystart);

			// Columns left of the screen are skipped by clamping j to 0 below.
			for(int j=xstart;(j-xstart)<ssize && j<voxel.width;j++)
			{
			    if (j<0) j=0;
			    if ((j-xstart)>=ssize) continue;

			    int r=	(buffer[j+rem]&0xff0000	)-(remover[(j-xstart)+remi]<<16);
			    if (r<0) r=0;
			    int g=	(buffer[j+rem]&0x00ff00	)-(remover[(j-xstart)+remi]<< 8);
			    if (g<0) g=0;
			    int b=	(buffer[j+rem]&0x0000ff	)-(remover[(j-xstart)+remi]    );
			    if (b<0) b=0;
			    buffer[j+rem]=0xff000000+(r+g+b);
			}
		    }
	    }

	    voxel.swap();


	}
    }




}
