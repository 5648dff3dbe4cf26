/**
 * Mutable pair of float coordinates x and y.
 */
class Vertex2f 
{
    float x,y;
}
