/**
 * Behaviourless record of a type, angle, index, tile cell and 3D position.
 */
public final class BoundsBox
{
    int type;
    int angle;
    int index;
    int tileX;
    int tileY;
    int x;
    int y;
    int z;
}
