/**
 * Mutable triple of float coordinates x, y and z.
 */
class Vertex3f
{
    float x,y,z;
}
