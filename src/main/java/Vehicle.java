/**
 * A moving object whose states are used as follows: 0 inactive, 1 moving with speedX/speedY, 2
 * falling, 3 homing on the player.
 */
public final class Vehicle extends GameObject
{
	
	int state = 0;
	int tileX;
	int tileY;
	int layer;
	int speedX;
	int speedY;
	int lastTile = 0;
	int unusedM;
	
	
	public Vehicle()
	{
		super(1, 0, 8, 2, 512, -1, -1, -1);
	}
	
	public final int getFacing()
	{
		return (this.state == 2) ? 1 : 0;
	}
	
	public final boolean isVisible()
	{
		return true;
	}
	
	/**
	 * Launches the paper from (px, py, pz) at the given fixed-point angle, aiming at target
	 * (tx, ty, tz), where -1 means no target.
	 */
	public final void launch(int px, int py, int pz, int tx, int ty, int tz, int angle)
	{
		this.setPosition3(px, py, pz);
		this.tileX = tx;
		this.tileY = ty;
		this.layer = tz;
		this.health = angle;
		this.damage = 0;
		// The speed constant 71680 is 70 << 10, so each component is 70 times the trig result in
		// the same fixed point. cos takes the full fixed angle, and sinLookup takes the whole part
		// 55.
		this.speedX = 71680 * GameCore.cos(angle) >> 10;
		this.speedY = 71680 * GameCore.sinLookup(angle >> 10) >> 10;
		// A slot that is already in state 1 keeps its stage and frame; only the position, velocity
		// and markers restart.
		if (this.state != 1){
			this.state = 1;
			this.unusedM = 2;
			this.lastTile = -1;
		}
	}
	
	/** A paper in state 0 is idle: not flying, falling or homing. */
	public final boolean isHidden()
	{
		return this.state == 0;
	}
	
	public final void update(int elapsed)
	{
		if (this.state == 0){
			return;
		}
		
		if (this.tileX >= 0){
			int nextX = GameCore.worldToScreenX(this.tileX, this.tileY, this.layer);
			int nextY = GameCore.worldToScreenY(this.tileX, this.tileY, this.layer);
			this.tileX = nextX;
			this.tileY = nextY;
		}
		
		super.update(elapsed);
		// Leaving the screen deactivates the vehicle.
		if (!GameCore.isOnScreen(this.getScreenX(), this.getScreenY())){
			this.state = 0;
		} else {
			if (this.state != 3) {
				if (this.state != 2) {
					this.setPosition3(this.movement.x, this.movement.y, this.z);
				} else {
					this.setPosition3(this.movement.x, this.movement.y, this.movement.z);
				}
			}
			
			if (this.state == 1 && this.movement.type != 0){
				ShapeDataReader shape = GameCore.getSegment(this.movement.index);
				int mapped = shape.getMappedValue(this.movement.tileX, this.movement.tileY, 7);
				if (mapped > 0 && this.lastTile != this.movement.tileY){
					this.lastTile = this.movement.tileY;
					if (shape.getMappedValue(this.movement.tileX, this.movement.tileY, 0) != 4
							&& mapped != 3) {
						this.state = 2;
						this.unusedM = 0;
						// Hitting a mapped tile other than types 3 and 4 reverses the damage value
						// and scales it to 10%, e.g. 200 becomes -20.
						this.damage = -10 * this.damage / 100;
						this.tick = 0;
					}
				}
			}
			
			if (this.state == 1){
				// Speeds are given per second, while elapsed is in milliseconds.
				this.translate(this.speedX * elapsed / 1000, this.speedY * elapsed / 1000, 0);
			} else {
				if (this.state == 3){
					// The player is hit when the vehicle comes within 15360 units of the player on
					// both X and Y.
					if (this.x - GameCore.getPlayerX() < 15360 && this.x - GameCore.getPlayerX() > -15360
							&& this.y - GameCore.getPlayerY() < 15360 && this.y - GameCore.getPlayerY() > -15360)
					{
						this.state = 0;
						GameCore.addTime();
						GameCore.addEffect(1, this.getScreenX(), this.getScreenY(), 0);
						return;
					}
					
					// Closes half of the remaining distance each update and aims 15360 above the
					// player's height.
					this.translate((GameCore.getPlayerX() - this.x) / 2, (GameCore.getPlayerY() - this.y) / 2, (GameCore.getPlayerZ() + 15360 - this.z) / 10);
				}
			}
			
			// Touching the ground switches the vehicle to state 2 and scales damage to 70%.
			if (this.z <= 0){
				this.damage = 70 * this.damage / 100;
				this.tick = 0;
				this.state = 2;
				this.unusedM = 0;
			}
		}
	}
	
	public final void paint()
	{
		if (this.state == 0){
			return;
		}
		
		super.paint();
	}
}
