/**
 * Keeps five countdown slots. start arms a one-shot timer and startRepeating also stores a period.
 * tick subtracts delta and reports whether the slot fired; a one-shot then goes inactive, while a
 * repeating slot adds the period back. For example, remaining 30 with delta 50 and period 100
 * becomes 80.
 */
public class TimerBank {
	private static boolean[] timerActive = new boolean[5];
	private static int[] timerRemaining = new int[5];
	private static int[] timerPeriod = new int[5];
	
	public static boolean isActive(int slot) {
		return timerActive[slot];
	}
	
	public static void start(int slot, int duration) {
		timerPeriod[slot] = 0;
		timerRemaining[slot] = duration;
		timerActive[slot] = true;
	}
	
	
	public static void startRepeating(int slot, int interval) {
		start(slot, interval);
		timerPeriod[slot] = interval;
	}
	
	
	public static boolean tick(int slot, int delta) {
		boolean fired = false;
		if(timerActive[slot]) {
			timerRemaining[slot] -= delta;
			if(timerRemaining[slot] <= 0) {
				if(timerPeriod[slot] > 0) {
					// carry the overshoot into the next period to keep the firing rate
					timerRemaining[slot] += timerPeriod[slot];
				} else {
					timerActive[slot] = false;
				}
				fired = true;
			}
		}
		return fired;
	}
	
	
	
}
