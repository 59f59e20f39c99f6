/**
 * Holds one collision outcome: hit kind and angle, track cell, target position.
 */
public final class CollisionResult {

    int hitType;
    int hitFlag;
    int hitAngle;
    int trackId;
    int cellX;
    int cellY;
    int targetX;
    int targetY;
    int targetZ;
}
