/**
 * A stored 3D position.
 */
public class AnchorPoint {
	private int anchorX;
	private int anchorY;
	private int anchorZ;

	/**
	 * Sets the anchor position.
	 */
	public void setAnchor(int x, int y, int z) {
		// Sets all three coordinates together; the shown class offers no partial update.
		anchorX = x;
		anchorY = y;
		anchorZ = z;
	}
}
