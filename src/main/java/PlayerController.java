/**
 * Runs one player object frame by frame through numbered states, each with timed animation phases.
 * update eases damage and health from GameCore input flags at per-second rates scaled by delta in
 * milliseconds, applies handleCollision, whose surface lookup can switch states, and then advances
 * the current state's phase sequence. getFacing, isVisible and getSpeedFactor turn phase and
 * values into frames and factors, and paint projects the 3D position to the screen through the
 * shared static outputBuffer.
 */
public final class PlayerController extends GameObject {
    /**
     * Per-second rates with 1024 as one unit; at delta 40, turnAccel adds 1024 per update.
     */
    private int turnAccel = 25600;
    private int turnDecel = 51200;
    private int steerAccel = 102400;
    private int steerDecel = 204800;
    private static int[] outputBuffer = { -1, -1, -1, -1 };
    private int state;
    private int stateTime;
    private int savedSpeed;
    private int targetSpeed;
    private int targetPower;
    private int steerFlag = 0;
    private int displayAngle;
    private int phase = 0;
    private static final int[][] speedTable = { { -50, 18 }, { -47, 17 }, { -25, 16 }, { -15, 15 }, { -10, 14 }, { -5, 13 }, { 0, 0 }, { 3, 3 }, { 6, 4 }, { 10, 5 }, { 14, 6 }, { 18, 7 }, { 23, 8 }, { 28, 9 }, { 33, 10 }, { 38, 11 }, { 43, 12 }, { 48, 12 }, { 50, 12 } };
    private boolean collided;

    public PlayerController() {
		super(0, 0, 19, 1, 1024, -1, -1, -1);
	
		// -1 matches no state, so setState(0) is not skipped by its same-state check.
		this.state = -1;
		setState(0);
    }

    private void setState(int state) {
		// Repeating the current state changes nothing, so phase and stateTime reset only on a real
		// transition.
		if (this.state == state) {
	    	return;
		}
	
		new StringBuffer().append("setState ").append(state).toString();
		this.state = state;
		this.stateTime = 0;
	
		switch (this.state)
	    {
	    case 0:
	    	this.phase = 0;
	    	break;
	    case 1:
	    	this.phase = 4;
	    	break;
	    case 2:
	    	this.savedSpeed = this.damage;
	    	// Damage 8192 gives targets 81920 and 153600; damage 35840 adds 20 and 100 units,
	    	// giving 102400 and 256000.
	    	this.targetSpeed = (81920 + (20 * (this.damage - 8192) / 27648 << 10));
	    	this.targetPower = (153600 + (100 * (this.damage - 8192) / 27648 << 10));
	    	this.damage += ((this.targetSpeed - this.savedSpeed) * 10 / 1000);
	    	this.tick += (this.targetPower * 10 / 1000);
	
			this.phase = 8;
	    	break;
	    case 3:
	    	this.health = 92160;
	    	if (GameCore.getStreetType() == 1) {
			GameCore.clearRetry();
	    }
	    
	    // Still inside case 3, the last case: phase 2 and the zeroing apply only to this state.
	    this.phase = 2;
	
	    this.damage = 0;
	    this.tick = 0;
	    }
    }

    public final void update(int delta) {
		// This check runs on every frame of state 2, so holding the input keeps forcing phase 4.
		if (this.state == 2) {
	    	if ((GameCore.isInputSet(16)) && (GameCore.getTimer() > 0)) {
			this.phase = 4;
	    }
		}
	
		if (this.state == 0)
	    {
		if (GameCore.isFlagSet(256)) {
			this.damage += this.turnAccel * delta / 1000;
		} else if (this.damage > 35840) {
			this.damage -= this.turnDecel * delta / 1000;
		if (this.damage < 35840) {
			this.damage = 35840;
	    }
	    }
	
		if (GameCore.isFlagSet(128)) {
			this.damage -= this.turnDecel * delta / 1000;
		if (this.damage < 0) {
			this.damage = 0;
	    }
		} else if (this.damage < 15360) {
			this.damage += this.turnAccel * delta / 1000;
		if (this.damage > 15360) {
			this.damage = 15360;
	    }
	    }
	
		this.steerFlag = 0;
		// Blocked while the previous handleCollision set collided. Moving back toward zero uses
		// steerDecel, twice steerAccel, and health stays within ±51200.
		if ((GameCore.isFlagSet(32)) && (!this.collided))
		{
	    	this.steerFlag = 32;
            if (this.health > -51200) {
                if (this.health > 0) {
                    this.health -= this.steerDecel * delta / 1000;
                } else {
                    this.health -= this.steerAccel * delta / 1000;
                }
            }
	    	if (this.health < -51200) {
			this.health = -51200;
	    }
	    }
	
		// Checked after flag 32, so with both flags held both adjustments apply and steerFlag ends
		// as 64.
		if ((GameCore.isFlagSet(64)) && (!this.collided))
		{
	    	this.steerFlag = 64;
            if (this.health < 51200) {
                if (this.health < 0) {
                    this.health += this.steerDecel * delta / 1000;
                } else {
                    this.health += this.steerAccel * delta / 1000;
                }
            }
            if (this.health > 51200) {
                this.health = 51200;
            }
	    }
	
	
		// Without steering input, health recentres at steerDecel only at z 0 with non-negative
		// damage, clamped so it cannot overshoot zero.
		if (this.steerFlag == 0)
	    {
	    	this.steerFlag = 0;
	    	if (this.health > 0) {
			if ((this.z == 0) && (this.damage >= 0)) {
				this.health -= this.steerDecel * delta / 1000;
	    }
			if (this.health < 0) {
				this.health = 0;
	    }
		} else {
			if ((this.z == 0) && (this.damage >= 0)) {
				this.health += this.steerDecel * delta / 1000;
	    }
			if (this.health > 0) {
				this.health = 0;
	    }
	    }
	    }
	
		if ((GameCore.isInputSet(16)) && (GameCore.getTimer() > 0)) {
			setState(1);
	    }
	
		if (this.z <= 0)
	    {
			if (this.damage < 8192) {
				this.damage = 8192;
	    }
			if (this.damage > 51200) {
				this.damage = 51200;
	    }
	    }
	    }
	
		// Outside street type 4, a sample above 35 cancels negative health and one below -58
		// cancels positive health; type 4 widens these to 70 and -220.
		int height = GameCore.interpolateX(getScreenX(), getScreenY());
		if (GameCore.getStreetType() != 4)
		{
	    	if ((height > 35) && (this.health < 0)) {
				this.health = 0;
	    }
	    	if ((height < -58) && (this.health > 0)) {
				this.health = 0;
	    	}
    	}
		else
		{
	    	if ((height > 70) && (this.health < 0)) {
			this.health = 0;
	    }
	    	if ((height < -220) && (this.health > 0)) {
			this.health = 0;
		}
		}
	
		super.update(delta);
		this.stateTime += delta;
	
		switch (this.state)
	    {
	    case 0:
	    	handleCollision();
	
		if (this.phase == 10)
		{
			if (this.sprite.isFinished()) {
				this.phase = 0;
	    }
		
			if ((this.health < -5120) || (this.health > 5120)) {
				this.phase = 0;
			}
		}
	    break;
	case 1:
	    	handleCollision();
	
		// Phase 4 waits 250 ms, spawns at z plus 17408 and restarts the timer; phase 5 returns to
		// state 0 after another 250 ms.
		if (this.phase == 4)
		{
			if (this.stateTime > 250)
			{
				GameCore.tickTimer();
				GameCore.spawnProjectile(this.x, this.y, this.z + 17408);
				this.phase = 5;
				this.stateTime = 0;
		}
	    }
	
	
		else if ((this.phase == 5) && (this.stateTime > 250)) {
			setState(0);
	    }
	    break;
	case 2:
	    	handleCollision();
	
		if (this.phase == 8)
		{
			if (this.sprite.isFinished()) {
				this.phase = 9;
	    }
	    }
	
		else if (this.phase == 4)
		{
			// stateTime is not reset when phase 4 starts in this state, so the spawn fires at once
			// if state 2 has already lasted over 250 ms.
			if (this.stateTime > 250)
			{
				GameCore.tickTimer();
				GameCore.spawnProjectile(this.x + 20480, this.y, this.z + 17408);
				this.phase = 5;
		}
	    }
	
	
		else if ((this.phase == 5) && 
	               (this.sprite.isFinished())) {
			this.phase = 10;
	    }
	
	
		// phase 10 must be set after setState(0), which resets phase to 0; damage gets back the
		// value saved on entering state 2.
		if (this.z <= 0)
	    	{
	    	this.damage = this.savedSpeed;
	    	setState(0);
	    	this.phase = 10;
	    	}
	    break;
	case 3:
	    	// Once the animation ends a life is taken. Game over ends the level, mode 1 on street
	    	// type 4 ends the day, and otherwise the player respawns through initialize.
	    	if ((this.sprite.isFinished()) && (GameCore.getLives() >= 0))
	    	{
			GameCore.loseLife();
	
			if (!GameCore.isGameOver())
			{
				if ((GameCore.getMode() == 1) && (GameCore.getStreetType() == 4))
				{
					GameCore.endDay(true);
					break;
				}
		int choice = GameCore.findSegment(getScreenY());
		
		if ((GameCore.getMode() == 0) && (GameCore.getStreetType() == 4)) {
			choice = GameCore.findSegment(1);
	}
		
	    			GameCore.allowRetry();
		
	    			initialize(choice);
		
	    			GameCore.updateDynamicObjects();
		
	    			if (GameCore.getStreetType() == 4) {
		    			GameCore.resetStreetTimer();
	    }
					
	    			break;
	    }
	
			GameCore.endLevelLost();
	    }
	    
	    break;
	case 4:
	    	// Halved on each call regardless of delta; below 1024 phase 6 starts, and phase 7
	    	// holds once its animation ends.
	    	this.damage /= 2;
	
		if ((this.phase == 6) || (this.phase == 7))
		{
			if (this.sprite.isFinished()) {
				this.phase = 7;
	    }
			break;
	    }
	
		if (this.damage < 1024) {
			this.phase = 6;
	    }
	    }
	
		// The subtraction binds before the shift, so displayAngle closes two thirds of the gap to
		// health per update: from 0 toward 30720 it goes to 20480, then 27306.
		this.displayAngle += (this.health - this.displayAngle << 1) / 3;
    }

    public final void initialize(int index) {
		GameCore.getSegmentPoint(index, outputBuffer);
		setPosition(outputBuffer[0], outputBuffer[1]);
	
		this.health = 0;
		this.displayAngle = 0;
	
		this.damage = 0;
		this.tick = 0;
	
		setState(0);
    }

    public final void startFinish() {
		if (this.state != 4)
	    {
			setState(4);
	    }
    }

    /**
     * Returns the frame of the nearer threshold around displayAngle>>10, with ties going to the
     * higher row: 7 gives frame 4 and 8 gives 5. Outside ±50 the end row is chosen by the sign of
     * health.
     */
    private int getTableValue() {
		if ((this.phase == 2) || (this.phase == 3)) {
			return 0;
	    }
	
		int angle = this.displayAngle >> 10;
		
		for (int row = 0; row < speedTable.length - 1; row++)
		{
			int lower = angle - speedTable[row][0];
			int upper = speedTable[(row + 1)][0] - angle;
		
			if ((lower >= 0) && (upper >= 0)) {
				if (lower < upper) {
					return speedTable[row][1];
				}
				return speedTable[(row + 1)][1];
			}
		}
	
		return speedTable[(this.health > 0 ? speedTable.length - 1 : 0)][1];
    }

    public final int getFacing() {
		switch (this.phase)
	    {
	    case 0:
	    	return getTableValue();
	    case 2:
	    case 3:
	    	return 23;
	    case 4:
	    	return ((this.health > 4096) || (this.health < -4096) ? getTableValue() : 1);
	    case 5:
	    	return ((this.health > 4096) || (this.health < -4096) ? getTableValue() : 2);
	    case 6:
	    	return 19;
	    case 7:
	    	return getTableValue();
	    case 8:
	    	return 20;
	    case 9:
	    	return 21;
	    case 10:
			return 22;
	    }
	
		return 0;
    }

    public final boolean isVisible() {
		switch (this.phase)
	    {
	    case 0:
	    case 7:
	    case 9:
	    	return true;
	    case 2:
	    case 3:
	    case 4:
	    case 5:
	    case 6:
	    case 8:
	    case 10:
			return false;
	    }
	
		return true;
    }

    public final int getSpeedFactor() {
		// Damage 51200 gives 150, 35840 gives 105 and 8192 gives 24; other phases or negative
		// damage report 100.
		if (((this.phase != 0) && (this.phase != 7)) || (this.damage < 0)) {
			return 100;
	    }
	
		return 150 * this.damage / 51200;
    }

    public final void paint() {
	int[] o = outputBuffer;
	int px = this.x;
	int py = this.y;
	o[0] = GameCore.toScreenX(GameCore.computeScreenX(px, py, this.z));
	o[1] = GameCore.toScreenY(GameCore.computeScreenY(px, py, this.z));
	super.paintAt(outputBuffer[0], outputBuffer[1]);
}

private void handleCollision() {
	// Reset on each call, so steering input is locked only in the update after a type-2 hit.
	this.collided = false;
	setPosition3(movement.x, movement.y, movement.z);
	
	if (movement.type == 0) {
		return;
	}

	int limit = 63488;

	// the surface kind decides how the collision is handled
	switch (GameCore.getSegment(movement.index).getMappedValue(movement.tileX, movement.tileY, 9)) {
	case 1:
		break;
	case 2:
		limit = 15360;
		break;
		case 3:
			if (this.z != 0) {
				return;
			}
		
			setState(3);
			return;
		case 4:
			// Acts only in mode 0 with GameCore state 0; the mark makes each index (the key-25
			// value minus 1) add its extraCodes entries just once.
			if ((GameCore.getMode() != 0) || (GameCore.getState() != 0)) {
				return;
			}
			int index;
			if (!GameCore.isMarked(index = GameCore.getSegment(movement.index).getMappedValue(movement.tileX, movement.tileY, 25) - 1))
			{
			 
				for (int j = 0; j < GameCore.extraCodes[index].length; j++) {
					GameCore.addMenuEntry(GameCore.extraCodes[index][j]);
			}
			GameCore.advanceMenu();
			GameCore.setMarked(index);
			}
			return;
		case 5:
	
			// setState ignores repeats, so stateTime keeps growing on this surface and z becomes
			// stateTime*1024/100, for example 5120 after 500 ms; tick and damage close a third of
			// their gap to the targets.
			setState(2);
		this.tick += (this.targetPower - this.tick) / 3;
		this.damage += (this.targetSpeed - this.damage) / 3;
	
	    	this.health = 0;
		setPosition3(this.x, this.y, 0 + (this.stateTime << 10) / 100);
		return;
		default:
			return;
	}

	// Only kinds 1 and 2 reach this point. Above ground, state 3 follows only when movement.angle
	// and its gap to health both lie within ±limit; at z 0 any type-2 hit enters state 3.
	if (movement.type == 2) {
		this.collided = true;

		new StringBuffer().append("collision_result 1: ").append(movement.index).append(", ").append(movement.tileX).append(", ").append(movement.tileY).toString();

		new StringBuffer().append("new angle ").append(movement.angle >> 10).append(" angle ").append(health >> 10).toString();

		if (movement.angle - health >= -limit && movement.angle - health <= limit && movement.angle >= -limit && movement.angle <= limit)
        {
        
            setState(3);
            return;
        }
        if (this.z == 0)
        {
            setState(3);
			return;
		}
	}
    }
}
