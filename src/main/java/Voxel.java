/*
 * Renders a textured height-field terrain with a sky band into the Blitter's pixel buffer. The
 * constructor grabs an mw by mh color map and height map. xform places a flat quad the size of the
 * map and rotates it by two angles. It then projects the quad's corners and stores screen-space
 * plane gradients in da, db and dc. render reads those gradients and the sky given to setSky, and
 * fills the frame row by row from the bottom up.
 */
import java.awt.Image;
import java.awt.image.PixelGrabber;

public class Voxel
{
	Blitter blitter;

	public int width;
	public int height;
	private int mWidth;
	private int mHeight;

	public int[] texture;
	public int[] heights;
	/**
	 * Per screen column, the topmost row drawn so far this frame; render resets it to height-1 and
	 * only ever paints above it.
	 */
	private int[] heightSpan;

	public float zoomx = 250;
	public float zoomy = 250;
	public float dist = 250;
	private float scale = 3.0f;

	private Vertex3f[] vertex = new Vertex3f[4];
	private Vertex2f[] pvertex = new Vertex2f[4];
	private Vertex3f[] newvertex = new Vertex3f[4];
	private Vertex2f to = new Vertex2f();
	private Vertex2f tu = new Vertex2f();
	private Vertex2f tv = new Vertex2f();
	private Vertex3f da = new Vertex3f();
	private Vertex3f db = new Vertex3f();
	private Vertex3f dc = new Vertex3f();

	/**
	 * Tables hold 1024 steps per full turn, so entry i is the angle i*2π/1024; theta and tau index
	 * them directly and must stay within 0..1023.
	 */
	public float [] sin = new float[1024];
	public float [] cos = new float[1024];
	private int [] skymap;
	private int skyheight;
	public int pdispx, pdispy;

	public Voxel(Image ch, Image ct, int mw, int mh, Blitter blitter)
	{
		this.blitter = blitter;
		this.width = blitter.getWidth();
		this.height = blitter.getHeight();
		this.mWidth = mw;
		this.mHeight = mh;

		texture = new int[mWidth * mHeight];
		heights = new int[mWidth * mHeight];
		heightSpan = new int[width];

		if (ct != null) {
			PixelGrabber p = new PixelGrabber(ct, 0, 0, mWidth, mHeight, texture, 0, mWidth);

			try {
				p.grabPixels();
			} catch (Exception e) {}
		}

		if (ch != null) {
			PixelGrabber p = new PixelGrabber(ch, 0, 0, mWidth, mHeight, heights, 0, mWidth);

			try {
				p.grabPixels();
			} catch (Exception e) {}

		}

		for (int i = 0; i < mWidth * mHeight; i++) {
			// Keeps only the lowest byte of each grabbed ARGB height pixel, giving heights 0..255,
			// while texture pixels are forced fully opaque.
			heights[i] &= 0x000000ff;
			texture[i] |= 0xff000000;
		}
		initBoard();
	}

	private void initBoard()
	{
		for (int i = 0; i < 4; i++) {
			vertex[i] = new Vertex3f();
			pvertex[i] = new Vertex2f();
			newvertex[i] = new Vertex3f();
		}

		to.x = 0;
		to.y = 0;
		tu.x = mWidth;
		tu.y = 0;
		tv.x = 0;
		tv.y = mHeight;

		for (int i = 0; i < 1024; i++) {
			sin[i] = (float)Math.sin((i*Math.PI) / 512.0);
			cos[i] = (float)Math.cos((i*Math.PI) / 512.0);
		}
		zoomx = width * 0.8f;
		zoomy = zoomx;
		dist = 450.0f;
	}

	/**
	 * Fits a plane value = d.x*sx + d.y*sy + d.z through projected corners 0, 1 and 3, with each
	 * value divided by its depth so it interpolates linearly on screen. Returns false, leaving d
	 * unchanged, when the three points are collinear (d0 == 0).
	 */
	private boolean deriveGradient(float vc0, float vc1, float vc2, Vertex3f d)
	{
		float x0 = pvertex[0].x;
		float y0 = pvertex[0].y;
		float x1 = pvertex[1].x;
		float y1 = pvertex[1].y;
		float x2 = pvertex[3].x;
		float y2 = pvertex[3].y;
		float b0 = vc0 / newvertex[0].z;
		float b1 = vc1 / newvertex[1].z;
		float b2 = vc2 / newvertex[3].z;
		float d3 = (-((y0 * (b1 - b2 )) + (y1 * (b2 - b0)) + (y2 * (b0 - b1))));
		float d2 = (   (x0 * (b1 - b2)) + (x1 * (b2 - b0)) + (x2 * (b0 - b1)));
		float d1 = (   (x0 * (y1 * b2 - y2 * b1)) + (x1 * (y2 * b0 - y0 * b2)) + (x2 * (y0 * b1 - y1 * b0)));
		float d0 = ( x1*y2 - x2*y1 ) + ( x2*y0 - x0*y2 ) + ( x0*y1 - x1*y0 );
		if (d0 != 0) {
			d.x  = d3 / d0;
			d.y  = d2 / d0;
			d.z  = d1 / d0;
		} else  {
			return false;
		}
		return true;
	}

	public void setSky(int sh, int [] sp)
	{
		skyheight = sh;
		skymap = sp;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setDisp(int x, int y)
	{
		pdispx = x;
		pdispy = y;
	}

	public void setPerspective(float zoomx, float zoomy, float dist)
	{
		this.zoomx = zoomx;
		this.zoomy = zoomy;
		this.dist = dist;
	}

	public void xform(int tau, int theta, int ox, int oy, int oz)
	{
		// Corners of a quad centred on (ox, oz), lying flat at height oy, spanning the map size
		// times scale.
		vertex[0].x = (-mWidth * scale * 0.5f) + ox;
		vertex[0].y = oy;
		vertex[0].z = (-mHeight * scale * 0.5f)+ oz;

		vertex[1].x = (-mWidth * scale * 0.5f) + ox;
		vertex[1].y = oy;
		vertex[1].z = (mHeight * scale * 0.5f) + oz;

		vertex[2].x = (mWidth * scale * 0.5f) + ox;
		vertex[2].y = oy;
		vertex[2].z = (mHeight * scale * 0.5f) + oz;

		vertex[3].x = (mWidth * scale * 0.5f) + ox;
		vertex[3].y = oy;
		vertex[3].z = (-mHeight * scale * 0.5f) + oz;

		for (int k = 0; k < 4; k++) {
			// Rotates about the vertical axis by theta, then tilts by tau, then pushes the quad
			// dist units away from the eye.
			float x = (cos[theta] * vertex[k].x) + (sin[theta] * vertex[k].z);
			float y = vertex[k].y;
			float z = (cos[theta] * vertex[k].z) - (sin[theta] * vertex[k].x);

			newvertex[k].x = x;
			newvertex[k].y = (cos[tau] * y) + (sin[tau] * z);
			newvertex[k].z = (cos[tau] * z) - (sin[tau] * y) + dist;

			pvertex[k].x = pdispx + (width / 2) + (newvertex[k].x * zoomx / newvertex[k].z) ;
			pvertex[k].y = pdispy + (height / 2 ) + (-newvertex[k].y * zoomy / newvertex[k].z) ;
		}

		// Texture u is 0, mWidth and 0 at corners 0, 1 and 3, and v is 0, 0 and mHeight; the third
		// call gradients 1/z. An early return keeps the previous frame's gradients.
		if ( ! deriveGradient( to.x,
		                       to.x + tu.x,
		                       to.x + tv.x, da)) return;
		if ( ! deriveGradient( to.y,
		                       to.y + tu.y,
		                       to.y + tv.y, db) ) return;
		if ( ! deriveGradient( 1, 1, 1, dc ) ) return;
	}

	public void render()
	{
		int buffer[] = blitter.getBuffer();

		float pos1 = da.z + da.y * (height-1);
		float pos2 = db.z + db.y * (height-1);
		float pos3 = dc.z + dc.y * (height-1);
		// Horizon row where the 1/z plane reaches zero; for dc.z = 2 and dc.y = -0.01 it is row
		// 200. Rows from there up to 0 get sky, indexed from the horizon and clamped to
		// skyheight-1.
		int horiz = (int)(-dc.z / dc.y);

		for (int i = horiz; i >= 0; i--) {
			int offs = i * width;
			int si = horiz-i;
			if (si > skyheight - 1) si = skyheight - 1;
			int color = skymap[si] | 0xff000000;
			for (int x = 0; x < width; x++)
				buffer[offs + x] = color;
		}

		for (int x = 0; x < width; x++) {
			heightSpan[x] = height-1;
		}

		for (int i = height-1; i >= 0; i--) {
			if (pos3 > 0) {
				// Dividing by 1/z recovers the true u and v, scaled by 65536 into 16.16 fixed
				// point, along with per-pixel steps.
				float invPos = 65536.0f/ pos3;
				int u = (int)(pos1 * invPos);
				int v = (int)(pos2 * invPos);
				int du = (int)(da.x * invPos);
				int dv = (int)(db.x * invPos);

				for (int x = 0; x < width; x++) {
					// Wraps u and v to 0..255 and indexes the map as 256 wide; u = 300<<16 reads
					// column 44.
					int ofs = ((v >> 16) & 0xff)*256  + ((u >> 16) & 0xff);
					int height = heights[ofs]; // 0..255
					int color = texture[ofs];
					// Lifts terrain by height/4 rows; height 200 rises 50 rows above i.
					int heightOnScreen = i-(height>>2);

					if ((heightOnScreen < this.height)) {
						if (heightOnScreen < 0)
							heightOnScreen = 0;
						if (heightOnScreen < heightSpan[x]) {
							// Rows go near to far, so painting only above the column's span hides
							// farther terrain behind nearer terrain.
							for (int j = heightOnScreen; (j < heightSpan[x]) && (j <= i); j++) {
								buffer[j*width+x] = color;
							}
							heightSpan[x] = heightOnScreen;
						}
					}
					u+=du;
					v+=dv;
				}
			}
			pos1 -= da.y;
			pos2 -= db.y;
			pos3 -= dc.y;
		}
	}

	public void swap()
	{
		blitter.swap();
	}
}
