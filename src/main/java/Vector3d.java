/**
 * Mutable 3D point of float coordinates x, y and z.
 */
public class Vector3d
{
	float x,y,z;
}
