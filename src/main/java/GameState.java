/*
 * Holds, in static fields only, the state of one street run plus the progress kept between runs:
 * segment layout, delivery results, score, lives, attempts, a millisecond timer, hit tallies,
 * subscribers and abilities. initArrays must run first, since it allocates every array the other
 * methods index. loadState then refills progress from save slot 1, and loadStreet rebuilds a
 * street from /streets.txt, keyed by mode and street number. Gameplay calls such as deliver,
 * addScore, damage, loseLife and tickTime change the run. finishDay, reached directly or through
 * endLevel, folds the results into progress, writes them with saveState and hands control to the
 * menu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class GameState
{

	/**
	 * Mode 0 reads "StoryStreet" entries and is the only mode where abilities count; any other
	 * mode reads "ClassicStreet" entries, mode 1 adds the day-by-day subscriber rules, and mode 2
	 * with GameFlow2.cycleDone gets a generated street.
	 */
	private static int mode;
	/**
	 * Set from the three-letter words in the street data (del 0, rac 1, dam 2, cla 3, tra 4); it
	 * picks the goals, the timer rules and the completion test.
	 */
	private static int streetKind;
	private static int deliveryGoal;
	private static int scoreGoal;
	/**
	 * Counter refilled to 20 or 30 by resetTimer and decremented by tickTime on every kind except
	 * 1.
	 */
	private static int attempts;
	private static int delivered;
	/**
	 * Starting timer value from the street's '!' entry; resetLife refills remainingMs from it.
	 */
	private static int maxLifeMs;
	/**
	 * Milliseconds left; damage drains it only on kinds 1 and 4 while active is true.
	 */
	private static int remainingMs;
	/**
	 * active gates the timer drain; exitReady gates whether enableExit may set active.
	 */
	private static boolean active;
	private static boolean exitReady;
	private static int lastHit;
	/**
	 * Marks a finished day or life; getGameOverReason returns 0 while this is false and lives
	 * remain.
	 */
	private static boolean dirty;
	private static int score;
	/**
	 * Score threshold base for the mode 1 extra life, advanced by 5000 each time one is granted.
	 */
	private static int nextBonus;
	private static int totalScore;
	private static int livesLeft;
	private static int savedLives;
	/**
	 * Six ability switches; getPrimaryAbility and getSecondaryAbility pair them per street.
	 */
	private static boolean[] abilities;
	/**
	 * Tallies per hit value; index 0 is never counted. savedTally is the copy kept across streets
	 * and saved, tally the working copy.
	 */
	private static int[] savedTally;
	private static int[] tally;
	/**
	 * currentStreet is the street being played; classicStreet and classicDay are the saved classic
	 * position, and maxStreet the highest unlocked story street.
	 */
	private static int currentStreet;
	private static int classicStreet;
	private static int classicDay;
	private static int maxStreet;
	private static int flagCount = 7;
	private static boolean[] flags;
	/**
	 * Guards finishDay and showDayEnd so a classic day adds to totalScore and advances classicDay
	 * once.
	 */
	public static boolean dayStarted;
	/**
	 * Set to 1 by finishDay and to 2 by showDayEnd.
	 */
	public static int screenState = 0;
	/**
	 * Up to 50 segment values parsed from the street data; segmentCount says how many are in use.
	 */
	private static int[] segments;
	private static int segmentCount;
	/**
	 * Segment marked by '=' in the street data, or -1.
	 */
	private static int targetIndex;
	/**
	 * Per segment: 0 untouched, 1 delivered, 2 skipped.
	 */
	private static int[] deliveryStatus;
	/**
	 * Per segment: 1 from '+', -1 from '-', 0 otherwise; in mode 1 it is overwritten by
	 * subscribers after the first day.
	 */
	private static int[] routeDirection;
	private static boolean[] lifeSpots;
	private static boolean[] paperSpots;
	/**
	 * Per segment subscriber state using the same 1 / -1 / 0 values; savedSubscribers is the
	 * snapshot taken before finishDay changes it, so additions and removals can be detected.
	 */
	private static int[] subscribers;
	private static int[] savedSubscribers;

	public static int getCurrentStreet()
	{
		return currentStreet;
	}

	public static int getClassicStreet()
	{
		return classicStreet;
	}

	public static int getClassicDay()
	{
		return classicDay;
	}

	public static int getMaxUnlockedStreet()
	{
		// After the cycle is done every story street counts as unlocked.
		if (GameFlow2.cycleDone)
			return countStreets(0) - 1;
		return maxStreet;
	}

	public static void setCurrentStreet(int streetIndex)
	{
		currentStreet = streetIndex;
	}

	public static void loadStreet()
	{
		// Clears every per-street counter before parsing, so goals read from the data replace the
		// previous street's values.
		if (mode == 1)
			classicStreet = currentStreet;
		int i = 0;
		dirty = false;
		lastHit = 0;
		for (i = 0; i < 50; ++i)
		{
			deliveryStatus[i] = 0;
			routeDirection[i] = 0;
		}
		targetIndex = -1;
		maxLifeMs = 0;
		remainingMs = 0;
		score = 0;
		delivered = 0;
		exitReady = false;
		scoreGoal = 0;
		deliveryGoal = 0;
		// Generated layout: ten segments in use, all 50 entries valued currentStreet + 1 and
		// alternating up and down, so countRouteUp gives 25.
		if (GameFlow2.cycleDone && mode == 2)
		{
			segmentCount = 10;
			streetKind = 3;
			for (i = 0; i < segments.length; ++i)
			{
				segments[i] = currentStreet + 1;
				routeDirection[i] = i % 2 == 0 ? 1 : -1;
			}
		}
		else
		{
			for (i = 0; i < segments.length; ++i)
				segments[i] = 0;
			segmentCount = 0;
			Hashtable properties = new Hashtable();
			StringBuffer key;
			// The file is reloaded and its keys scanned for an exact match on each call, so street
			// numbers in the file are 1-based.
			StreamUtil.loadProperties(properties, "/streets.txt");
			if (mode == 0)
			{
				key = new StringBuffer("StoryStreet ");
			}
			else
			{
				key = new StringBuffer("ClassicStreet ");
			}
			key.append(currentStreet + 1);
			String k = null;
			Enumeration propNames = properties.keys();
			while (propNames.hasMoreElements())
			{
				k = (String) propNames.nextElement();
				if (k.compareTo(key.toString()) == 0)
				{
					int segIdx = 0;
					int value = 0;
					// Example "del 12+ 7-": "del" sets kind 0, then 12 closes at '+' as segment 0
					// going up, 7 closes at '-' as segment 1 going down, and the final '-' sets
					// segmentCount to 2.
					char[] streetData = ((String) properties.get(k))
							.toCharArray();
					// Numbers are segments; ' ', '+', '-', '=' end a segment,
					// '$', '*', '!' prefix the goals, words set the street kind.
					for (int pos = 0; pos < streetData.length; pos++)
					{
						if (Character.isDigit(streetData[pos]))
						{
							value = value * 10
									+ Character.digit(streetData[pos], 10);
							// A number ending the data is stored with no direction; segmentCount
							// is only set here or at a separator that is the last character, so
							// data ending in a goal or word leaves segmentCount at 0.
							if (pos == streetData.length - 1)
							{
								segments[segIdx] = value;
								segIdx++;
								segmentCount = segIdx;
							}
							continue;
						}
						if (streetData[pos] == '$' || streetData[pos] == '*'
								|| streetData[pos] == '!')
						{
							int numValue = 0;
							char flag = streetData[pos];
							// The inner loop stops on the first non-digit, and the outer pos++
							// after continue then passes over that character, so it neither closes
							// a segment nor starts a goal.
							for (pos++; pos < streetData.length
									&& Character.isDigit(streetData[pos]); pos++)
								numValue = numValue * 10
										+ Character.digit(streetData[pos], 10);
							switch (flag)
							{
								case '$':
									scoreGoal = numValue;
									break;
								case '*':
									deliveryGoal = numValue;
									break;
								case '!':
									maxLifeMs = numValue;
									remainingMs = numValue;
									break;
							}
							continue;
						}
						if (streetData[pos] == ' ' || streetData[pos] == '+'
								|| streetData[pos] == '-'
								|| streetData[pos] == '=')
						{
							// A zero value, such as two separators in a row, adds no segment.
							if (value != 0)
							{
								segments[segIdx] = value;
								if (streetData[pos] == '+')
									routeDirection[segIdx] = 1;
								if (streetData[pos] == '-')
									routeDirection[segIdx] = -1;
								if (streetData[pos] == '=')
									targetIndex = segIdx;
								segIdx++;
								value = 0;
								if (pos == streetData.length - 1)
									segmentCount = segIdx;
							}
							continue;
						}
						// Any other character starts a three-letter word, whose other two letters
						// are skipped; a word that starts fewer than three characters before the
						// end makes this substring throw.
						k = new String(streetData, pos, 3);
						pos += 2;
						if (k.equals("dam"))
							streetKind = 2;
						else if (k.equals("del"))
							streetKind = 0;
						else if (k.equals("rac"))
							streetKind = 1;
						else if (k.equals("cla"))
							streetKind = 3;
						else if (k.equals("tra"))
							streetKind = 4;
					}
				}
			}
			new StringBuffer().append(">>prepareStreetComp: ").append(
					segmentCount).append(" segments read from street ").append(
					key).toString();
		}
		// Pickups are placed after parsing because their counts depend on segmentCount.
		placePickups();
		if (mode == 1)
		{
			// From the second classic day the subscriber list from earlier days replaces the
			// file's directions; on day 0 the file's directions seed both subscribers and the
			// snapshot.
			if (classicDay > 0)
			{
				livesLeft = savedLives;
				System
						.arraycopy(subscribers, 0, routeDirection, 0,
								subscribers.length);
			}
			else
			{
				livesLeft = 3;
				System
						.arraycopy(routeDirection, 0, subscribers, 0,
								routeDirection.length);
				System.arraycopy(subscribers, 0, savedSubscribers, 0,
						subscribers.length);
			}
			// nextBonus restarts at 0, so the first classic bonus comes at 5000 points on each
			// street.
			nextBonus = 0;
		}
		else
		{
			livesLeft = 3;
		}
		switch (streetKind)
		{
			case 0:
			default:
				break;
			// Timed streets may be left at once.
			case 1:
				exitReady = true;
				break;
			case 2:
				break;
			case 3:
				// On kind 3 the delivery goal is every upward route among all 50 entries, and the
				// score goal is dropped.
				deliveryGoal = countRouteUp();
				scoreGoal = 0;
				break;
			case 4:
				dirty = true;
				active = false;
				break;
		}
		score = 0;
		delivered = 0;
		resetTimer();
		for (i = 0; i < flags.length; i++)
			flags[i] = false;
		// The working tally resumes from the last saved tally.
		for (i = 0; i < 5; i++)
			tally[i] = savedTally[i];
	}

	/**
	 * Marks random interior segments for life and paper pickups; with ability 1 the shares are 60%
	 * and 90%, otherwise 30% and 50% of segmentCount, rounded down.
	 */
	private static void placePickups()
	{
		int lifePercent;
		int paperPercent;
		if (hasAbility(1))
		{
			lifePercent = 60;
			paperPercent = 90;
		}
		else
		{
			lifePercent = 30;
			paperPercent = 50;
		}
		final int lifeCount = (segmentCount * lifePercent) / 100;
		final int paperCount = (segmentCount * paperPercent) / 100;
		for (int i = 0; i < 50; ++i)
		{
			lifeSpots[i] = false;
			paperSpots[i] = false;
		}
		// Only segments 1 to segmentCount - 2 are candidates, so the first and last segments never
		// get a pickup. Example: 10 segments without ability 1 gives 3 lives and 5 papers among 8
		// candidates.
		int candidates = segmentCount - 2;
		for (int placed = 0; placed < lifeCount; ++placed)
		{
			// target picks the n-th still-free candidate: the walk counts only unmarked segments
			// and marks the one where target reaches 0, so no segment is marked twice.
			int target = MathUtil.randomInRange(1, candidates);
			for (int k = 1; k < segmentCount - 1; ++k)
			{
				if (!lifeSpots[k])
				{
					--target;
				}
				if (target <= 0)
				{
					lifeSpots[k] = true;
					--candidates;
					break;
				}
			}
		}
		candidates = segmentCount - 2;
		for (int placed = 0; placed < paperCount; ++placed)
		{
			int target = MathUtil.randomInRange(1, candidates);
			for (int k = 1; k < segmentCount - 1; ++k)
			{
				if (!paperSpots[k])
				{
					--target;
				}
				if (target <= 0)
				{
					paperSpots[k] = true;
					--candidates;
					break;
				}
			}
		}
		new StringBuffer().append("populated pickups: life - ").append(
				lifeCount).append("; papers - ").append(paperCount).toString();
	}

	/**
	 * Indices outside 0..segmentCount-1 report no pickup instead of throwing.
	 */
	public static boolean hasLifePickup(int segmentIdx)
	{
		if (segmentIdx >= 0 && segmentIdx < segmentCount)
			return lifeSpots[segmentIdx];
		return false;
	}

	public static boolean hasPaperPickup(int segmentIdx)
	{
		if (segmentIdx < 0 || segmentIdx >= segmentCount)
			return false;
		return paperSpots[segmentIdx];
	}

	public static void resetTimer()
	{
		int maxAttempts = 20;
		// hasAbility already requires mode 0, so 30 attempts apply only to story play with ability
		// 2.
		if (mode == 0 && hasAbility(2))
			maxAttempts = 30;
		attempts = maxAttempts;
		Hud.setPendingRefresh(2);
	}

	public static void addScore(int numPoints)
	{
		// Score never drops below zero; the HUD is refreshed either way.
		score += numPoints;
		if (score < 0)
		{
			score = 0;
		}
		Hud.setPendingRefresh(1);
		// At most one life per call: a jump from 0 to 12000 grants one life and moves nextBonus to
		// 5000, and the next call grants another since 12000 is still past 10000.
		if (mode == 1 && score >= nextBonus + 5000)
		{
			addLife();
			nextBonus += 5000;
		}
	}

	public static int getScore()
	{
		return score;
	}

	/**
	 * Abilities never apply outside mode 0, and unknown indices return false.
	 */
	public static boolean hasAbility(int idx)
	{
		if (mode != 0)
			return false;
		if (idx >= 0 && idx < 6)
			return abilities[idx];
		return false;
	}

	/**
	 * Unlike hasAbility, this ignores the mode.
	 */
	public static boolean anyAbilityOn()
	{
		boolean anyActive = false;
		for (int i = 0; i < 6; i++)
			if (abilities[i])
			{
				anyActive = true;
				break;
			}
		return anyActive;
	}

	public static void enableAbility(int idx)
	{
		setAbility(idx, true);
	}

	public static void setAbility(int idx, boolean value)
	{
		if (idx >= 0 && idx < 6)
		{
			abilities[idx] = value;
			new StringBuffer().append("ability ").append(idx).append(
					value ? " ON" : " off").toString();
		}
	}

	/**
	 * Streets 2, 5 and 8 each own a pair of abilities; every other street has none, giving -1.
	 */
	public static int getPrimaryAbility()
	{
		switch (currentStreet)
		{
			case 2:
				return 4;
			case 5:
				return 1;
			case 8:
				return 0;
		}
		return -1;
	}

	public static int getSecondaryAbility()
	{
		switch (currentStreet)
		{
			case 2:
				return 5;
			case 5:
				return 2;
			case 8:
				return 3;
		}
		return -1;
	}

	/**
	 * Returns 6 when neither ability of the side's pair is on; the first of each pair wins when
	 * both are.
	 */
	public static int getAbilityForSide(int side)
	{
		int abilityIdx = 6;
		switch (side)
		{
			case 3:
				if (abilities[0])
					abilityIdx = 0;
				else if (abilities[3])
					abilityIdx = 3;
				break;
			case 2:
				if (abilities[1])
					abilityIdx = 1;
				else if (abilities[2])
					abilityIdx = 2;
				break;
			case 1:
				if (abilities[4])
					abilityIdx = 4;
				else if (abilities[5])
					abilityIdx = 5;
				break;
		}
		return abilityIdx;
	}

	/**
	 * Uses the same street-to-pair mapping as getPrimaryAbility and getSecondaryAbility.
	 */
	public static boolean isSideAbilityOn()
	{
		boolean active = false;
		switch (currentStreet)
		{
			case 8:
				active = abilities[0] || abilities[3];
				break;
			case 5:
				active = abilities[1] || abilities[2];
				break;
			case 2:
				active = abilities[4] || abilities[5];
				break;
		}
		return active;
	}

	/**
	 * Values outside 1..4 are ignored and leave lastHit unchanged.
	 */
	public static void recordHit(int value)
	{
		if (value <= 0 || value >= tally.length)
			return;
		++tally[value];
		lastHit = value;
	}

	public static int getTally(int value)
	{
		if (value <= 0 || value >= tally.length)
			return 0;
		return tally[value];
	}

	public static int getLastHit()
	{
		return lastHit;
	}

	public static int getTotalScore()
	{
		return totalScore;
	}

	public static void addLife()
	{
		++livesLeft;
		Hud.setPendingRefresh(0);
	}

	public static void addTime()
	{
		++attempts;
		Hud.setPendingRefresh(2);
	}

	public static void loseLife()
	{
		// No life is lost once the cycle is done, nor on a classic tram street; a lost life also
		// refills the attempts.
		if (GameFlow2.cycleDone || mode == 1 && streetKind == 4)
			return;
		--livesLeft;
		resetTimer();
		Hud.setPendingRefresh(0);
	}

	public static int getLivesLeft()
	{
		return livesLeft;
	}

	public static int getSavedLives()
	{
		return savedLives;
	}

	public static int getTimeRemaining()
	{
		return remainingMs;
	}

	public static String formatTime()
	{
		// Example: 125000 ms gives 2 minutes and 5 seconds, formatted "02:05"; 100 minutes or more
		// shows all digits.
		final int minutes = remainingMs / 60 / 1000;
		final int seconds = (remainingMs / 1000) % 60;
		String mPrefix = minutes < 10 ? "0" : "";
		String sPrefix = seconds < 10 ? ":0" : ":";
		return new StringBuffer().append(mPrefix).append(minutes)
				.append(sPrefix).append(seconds).toString();
	}

	public static void deliver(int segmentIdx)
	{
		++delivered;
		deliveryStatus[segmentIdx] = 1;
		Hud.setPendingRefresh(4);
		// On race streets each delivery adds two seconds.
		if (streetKind == 1)
		{
			remainingMs += 2000;
		}
	}

	/**
	 * Reverses one delivery count and marks the segment skipped.
	 */
	public static void skip(int segmentIdx)
	{
		--delivered;
		deliveryStatus[segmentIdx] = 2;
	}

	public static int getDelivered()
	{
		return delivered;
	}

	public static int getDeliveryGoal()
	{
		return deliveryGoal;
	}

	public static void tickTime()
	{
		// Attempts never run down after the cycle is done or on race streets.
		if (GameFlow2.cycleDone)
			return;
		if (streetKind != 1)
			--attempts;
	}

	public static int getAttempts()
	{
		return attempts;
	}

	public static void enableExit()
	{
		if (exitReady)
			active = true;
	}

	public static void disableExit()
	{
		active = false;
	}

	public static int getScoreGoal()
	{
		return scoreGoal;
	}

	public static void damage(int amount)
	{
		// States 103 and 104 are end states, so the timeout below cannot fire a second time.
		if (GameFlow2.state == 103 || GameFlow2.state == 104)
			return;
		if ((streetKind == 1 || streetKind == 4) && active)
		{
			remainingMs -= amount;
		}
		// This check runs on every kind, but only kinds 4 and 1 act on an expired timer.
		if (remainingMs <= 0)
		{
			if (streetKind == 4)
			{
				endLevel(false);
				GameFlow2.runState(103);
				return;
			}
			if (streetKind == 1)
			{
				finishDay();
				MenuController.showStatus();
				GameFlow2.runState(103);
			}
		}
	}

	public static void setMode(int newMode)
	{
		mode = newMode;
	}

	public static int getMode()
	{
		return mode;
	}

	public static int getStreetKind()
	{
		return streetKind;
	}

	public static boolean isStreetComplete()
	{
		boolean complete = false;
		// Running out of lives or time rules out completion first.
		if (isOutOfLives())
			return false;
		if (mode == 0)
		{
			// Delivery streets compare deliveries, race streets need time left, and score streets
			// compare score with its goal.
			switch (streetKind)
			{
				case 0:
				case 3:
					if (delivered >= deliveryGoal)
						complete = true;
					break;
				case 1:
					if (remainingMs > 0)
						complete = true;
					break;
				case 2:
				case 4:
					if (score >= scoreGoal)
						complete = true;
					break;
			}
		}
		else
		{
			// Outside mode 0 any street counts as complete once the lives check above has passed.
			complete = !isOutOfLives();
		}
		return complete;
	}

	private static void addToTotalScore()
	{
		totalScore += score;
	}

	public static void finishDay()
	{
		active = false;
		// Mode 2 only stops the timer; nothing is unlocked or saved.
		if (mode == 2)
			return;
		dirty = true;
		if (mode == 0)
		{
			// Unlocks the next story street only when it exists and lies beyond the current
			// unlock, so maxStreet only moves up.
			if (isStreetComplete()
					&& currentStreet + 1 < countStreets(0)
					&& currentStreet + 1 >= getMaxUnlockedStreet())
				maxStreet = currentStreet + 1;
		}
		else
		{
			int req;
			if (!dayStarted)
			{
				addToTotalScore();
				savedLives = livesLeft;
				++classicDay;
				dayStarted = true;
			}
			// The snapshot is taken before the changes below so isSubscriptionAdded and
			// isSubscriptionRemoved can compare against it.
			System.arraycopy(subscribers, 0, savedSubscribers, 0,
					subscribers.length);
			// An exact delivery count gains one house: with 8 houses and 5 required, num falls in
			// 1..3 and the num-th non-subscriber (-1) becomes a subscriber.
			if (delivered == (req = deliveryGoal))
			{
				if (countRoutes() != req)
				{
					int num = MathUtil.randomInRange(1, countRoutes() - req);
					for (int i = 0; i < segmentCount; i++)
					{
						new StringBuffer().append("houses =").append(
								countRoutes()).append(" req=").append(req)
								.append(" del=").append(delivered).append(
										" num=").append(num).toString();
						if (subscribers[i] == -1)
							num--;
						if (num == 0)
						{
							subscribers[i] = 1;
							new StringBuffer().append("added subscriber: ")
									.append(i).toString();
							break;
						}
					}
				}
			}
			else
			{
				// A missed day loses the subscribers that went undelivered, but at least five
				// upward routes are kept: 7 up with 4 missed gives 7 - 4 = 3 < 5, so only 2 are
				// removed.
				int houses = 0;
				for (int idx = 0; idx < segmentCount; idx++)
				{
					if (routeDirection[idx] == 1
							&& deliveryStatus[idx] != 1)
						houses++;
				}
				int toRemove = houses;
				if (countRouteUp() - toRemove < 5)
					toRemove = countRouteUp() - 5;
				while (toRemove > 0)
				{
					// Each pass picks one of the remaining undelivered subscribers at random;
					// houses shrinks with each removal so the range stays valid.
					int num = MathUtil.randomInRange(1, houses);
					for (int i = 0; i < segmentCount; i++)
					{
						if (subscribers[i] == 1 && deliveryStatus[i] != 1)
							num--;
						if (num == 0)
						{
							subscribers[i] = -1;
							houses--;
							new StringBuffer().append("removed subscriber: ")
									.append(i).toString();
							break;
						}
					}
					--toRemove;
				}
			}
		}
		// The tally is saved only when a day ends, so loadStreet restarts from these values.
		for (int i = 0; i < 5; i++)
			savedTally[i] = tally[i];
		saveState();
		if (mode == 1)
		{
			MenuController.showCode(570360169);
		}
		else
			MenuController.showStatus();
		screenState = 1;
	}

	public static void showDayEnd()
	{
		active = false;
		// Adds the day's score once but, unlike finishDay, does not advance classicDay or save.
		if (mode == 1 && !dayStarted)
		{
			addToTotalScore();
			dayStarted = true;
		}
		if (mode == 1)
		{
			MenuController.showCode(570360170);
		}
		else
			MenuController.showStatus();
		screenState = 2;
	}

	public static void startTramRide()
	{
		// A second call while already on a tram ride changes nothing; otherwise the street becomes
		// kind 4 with 30 seconds.
		if (streetKind == 4)
			return;
		streetKind = 4;
		remainingMs = 30000;
		dirty = true;
		active = false;
		if (GameFlow.soundOn)
		{
			Sound.showMessage(184549906);
			Sound.setOption(184549926, true);
		}
	}

	/**
	 * Refills the timer to the street's starting value and clears the score for a retry.
	 */
	public static void resetLife()
	{
		remainingMs = maxLifeMs;
		dirty = true;
		score = 0;
		active = false;
	}

	public static void triggerExit()
	{
		// The exit opens only on a tram street that has not reached end state 103.
		if (streetKind == 4 && GameFlow2.state != 103)
		{
			exitReady = true;
			enableExit();
		}
	}

	public static void endLevel(boolean earlyClose)
	{
		// Classic time bonus of 50 points per whole second left, counted once per day: 12500 ms
		// gives 12 * 50 = 600. It is added before finishDay so it reaches totalScore.
		if (!earlyClose && mode == 1 && remainingMs > 0 && !dayStarted)
		{
			score += remainingMs / 1000 * 50;
		}
		finishDay();
		GameFlow2.runState(103);
	}

	public static int getNextStreet()
	{
		// Story play returns the next index or -1 after the last street; classic play stays on the
		// same street while classicDay is at most 6.
		if (mode == 0)
		{
			if (currentStreet + 1 < countStreets(0))
				return currentStreet + 1;
		}
		else if (classicDay <= 6)
			return classicStreet;
		return -1;
	}

	public static boolean isOutOfLives()
	{
		boolean outOfLives = false;
		// Checking lives in mode 1 also records the negative count in savedLives, so the saved
		// lives reflect a lost day.
		if (livesLeft < 0)
		{
			outOfLives = true;
			if (mode == 1)
				savedLives = livesLeft;
		}
		if (mode == 0 && (streetKind == 1 || streetKind == 4)
				&& remainingMs <= 0)
			outOfLives = true;
		return outOfLives;
	}

	public static void saveState()
	{
		// Record layout, which loadState must read in the same order: five ints, 50 + 50
		// subscriber ints, six booleans and five tally ints, 446 bytes with the array sizes from
		// initArrays; changing any size or order breaks records already saved.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		final DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			dos.writeInt(maxStreet);
			dos.writeInt(classicStreet);
			dos.writeInt(classicDay);
			dos.writeInt(savedLives);
			dos.writeInt(totalScore);
			for (int i = 0; i < subscribers.length; i++)
				dos.writeInt(subscribers[i]);
			for (int i = 0; i < savedSubscribers.length; i++)
				dos.writeInt(savedSubscribers[i]);
			for (int i = 0; i < abilities.length; i++)
				dos.writeBoolean(abilities[i]);
			for (int i = 0; i < savedTally.length; i++)
				dos.writeInt(savedTally[i]);
			bos.flush();
			SaveStore.write(1, bos.toByteArray());
			bos.close();
			dos.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		if (DebugLabels.enabled)
		{
			new StringBuffer().append("max_unlocked_story_level = ").append(
					maxStreet).toString();
			new StringBuffer().append("current_classic_street = ").append(
					classicStreet).toString();
			new StringBuffer().append("current_classic_day = ").append(
					classicDay).toString();
			new StringBuffer().append("classic_lives_left = ").append(
					savedLives).toString();
			new StringBuffer().append("classic_mode_total_score = ").append(
					totalScore).toString();
		}
	}

	/**
	 * Must run before any other method; it also clears progress and classic state, ready for
	 * loadState to overwrite them.
	 */
	public static void initArrays()
	{
		segments = new int[50];
		abilities = new boolean[6];
		flags = new boolean[flagCount];
		subscribers = new int[50];
		savedSubscribers = new int[50];
		deliveryStatus = new int[50];
		routeDirection = new int[50];
		lifeSpots = new boolean[50];
		paperSpots = new boolean[50];
		savedTally = new int[5];
		tally = new int[5];
		resetProgress();
		resetClassicState();
	}

	public static void loadState()
	{
		// With no saved record every field keeps its reset value.
		byte[] data = SaveStore.read(1);
		if (data != null)
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			try
			{
				maxStreet = dis.readInt();
				classicStreet = dis.readInt();
				classicDay = dis.readInt();
				savedLives = dis.readInt();
				totalScore = dis.readInt();
				for (int i = 0; i < subscribers.length; i++)
					subscribers[i] = dis.readInt();
				for (int i = 0; i < savedSubscribers.length; i++)
					savedSubscribers[i] = dis.readInt();
				for (int i = 0; i < abilities.length; i++)
					abilities[i] = dis.readBoolean();
				// The working tally also starts from the loaded values.
				for (int i = 0; i < savedTally.length; i++)
				{
					savedTally[i] = dis.readInt();
					tally[i] = savedTally[i];
				}
				bis.close();
				dis.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		if (DebugLabels.enabled)
		{
			new StringBuffer().append("max_unlocked_story_level = ").append(
					maxStreet).toString();
			new StringBuffer().append("current_classic_street = ").append(
					classicStreet).toString();
			new StringBuffer().append("current_classic_day = ").append(
					classicDay).toString();
			new StringBuffer().append("classic_lives_left = ").append(
					savedLives).toString();
			new StringBuffer().append("classic_mode_total_score = ").append(
					totalScore).toString();
		}
	}

	public static void resetProgress()
	{
		// Story play starts with street index 1 as the highest unlocked and no abilities.
		maxStreet = 1;
		for (int i = 0; i < abilities.length; i++)
			abilities[i] = false;
	}

	public static void resetClassicState()
	{
		classicStreet = 0;
		classicDay = 0;
		savedLives = 3;
		totalScore = 0;
		for (int i = 0; i < subscribers.length; i++)
			subscribers[i] = 0;
		for (int i = 0; i < savedTally.length; i++)
			savedTally[i] = 0;
	}

	public static boolean isFlagSet(int flagIdx)
	{
		return flags[flagIdx];
	}

	public static void setFlag(int flagIdx)
	{
		flags[flagIdx] = true;
	}

	/**
	 * Sets deliveries and score to their goals, so the goal checks pass.
	 */
	public static void resetCounts()
	{
		delivered = deliveryGoal;
		score = scoreGoal;
		dirty = true;
	}

	public static void resetScore()
	{
		delivered = 0;
		score = 0;
		remainingMs = 0;
		dirty = true;
	}

	public static int getSegment(int idx)
	{
		return segments[idx];
	}

	public static int getSegmentCount()
	{
		return segmentCount;
	}

	/**
	 * seen starts zero-filled, so a segment value of 0 is treated as already seen; segments [3, 5,
	 * 3] give 2.
	 */
	public static int countDistinctSegments()
	{
		int count = 0;
		int[] seen = new int[segmentCount];
		int seenCount = 0;
		for (int i = 0; i < segmentCount; ++i)
		{
			boolean found = false;
			for (int k = 0; k < seen.length; ++k)
			{
				if (seen[k] == segments[i])
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				seen[seenCount++] = segments[i];
				++count;
			}
		}
		return count;
	}

	/**
	 * The parameter shadows the mode field; mode 1 counts keys starting "Cla", any other value
	 * keys starting "Sto". The file is reloaded on each call.
	 */
	public static int countStreets(int mode)
	{
		final Hashtable table = new Hashtable();
		StreamUtil.loadProperties(table, "/streets.txt");
		int count = 0;
		String prefix;
		if (mode == 1)
		{
			prefix = "Cla";
		}
		else
		{
			prefix = "Sto";
		}
		String key = null;
		Enumeration keys = table.keys();
		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			if (key.startsWith(prefix))
				++count;
		}
		return count;
	}

	public static boolean isTarget(int segmentIdx)
	{
		if (targetIndex == segmentIdx)
			return true;
		return false;
	}

	public static boolean isSkipped(int segmentIdx)
	{
		if (deliveryStatus[segmentIdx] == 2)
			return true;
		return false;
	}

	public static boolean isDelivered(int segmentIdx)
	{
		if (deliveryStatus[segmentIdx] == 1)
			return true;
		return false;
	}

	public static boolean isRouteUp(int segmentIdx)
	{
		if (routeDirection[segmentIdx] == 1)
			return true;
		return false;
	}

	public static boolean isRouteDown(int segmentIdx)
	{
		if (routeDirection[segmentIdx] == -1)
			return true;
		return false;
	}

	/**
	 * Added means the segment was not a subscriber before the last finishDay and is one now;
	 * removed is the reverse.
	 */
	public static boolean isSubscriptionAdded(int segmentIdx)
	{
		if (savedSubscribers[segmentIdx] == -1
				&& subscribers[segmentIdx] == 1)
			return true;
		return false;
	}

	public static boolean isSubscriptionRemoved(int segmentIdx)
	{
		if (savedSubscribers[segmentIdx] == 1
				&& subscribers[segmentIdx] == -1)
			return true;
		return false;
	}

	public static boolean hasAddedSubscriber()
	{
		boolean found = false;
		for (int i = 0; i < subscribers.length; i++)
		{
			if (isSubscriptionAdded(i))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	public static boolean hasRemovedSubscriber()
	{
		boolean found = false;
		for (int i = 0; i < subscribers.length; i++)
		{
			if (isSubscriptionRemoved(i))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	public static void markSkipped(int segmentIdx)
	{
		deliveryStatus[segmentIdx] = 2;
	}

	/**
	 * Both counts scan all 50 entries, not just segmentCount.
	 */
	private static int countRouteUp()
	{
		int count = 0;
		for (int i = 0; i < routeDirection.length; i++)
			if (routeDirection[i] == 1)
				count++;
		return count;
	}

	private static int countRoutes()
	{
		int count = 0;
		for (int i = 0; i < routeDirection.length; i++)
			if (routeDirection[i] != 0)
				count++;
		return count;
	}

	public static int getDayNameId()
	{
		return dayNameIdFor(classicDay);
	}

	/**
	 * Day indices 0 to 5 each have their own text id; every other value shares the next one.
	 */
	public static int dayNameIdFor(int day)
	{
		switch (day)
		{
			case 0:
				return 570360067;
			case 1:
				return 570360068;
			case 2:
				return 570360069;
			case 3:
				return 570360070;
			case 4:
				return 570360071;
			case 5:
				return 570360072;
		}
		return 570360073;
	}

	/**
	 * Matches a weekday name in any of the listed languages to its text id and returns that text;
	 * unknown names give an empty string.
	 */
	public static String localizeDay(String key)
	{
		String s;
		if ((key.compareTo("Monday") == 0)
				|| (key.compareTo("Montag") == 0)
				|| (key.compareTo("Lunes") == 0)
				|| (key.compareTo("Lundi") == 0)
				|| (key.compareTo("Luned\u00ec") == 0)
				|| (key.compareTo("Segunda") == 0))
		{
			s = TextStore.getString(570360067);
		} else if ((key.compareTo("Tuesday") == 0)
				|| (key.compareTo("Dienstag") == 0)
				|| (key.compareTo("Martes") == 0)
				|| (key.compareTo("Mardi") == 0)
				|| (key.compareTo("Marted\u00ec") == 0)
				|| (key.compareTo("Ter\u00e7a") == 0))
		{
			s = TextStore.getString(570360068);
		} else if ((key.compareTo("Wednesday") == 0)
				|| (key.compareTo("Mittwoch") == 0)
				|| (key.compareTo("Mi\u00e9rcoles") == 0)
				|| (key.compareTo("Mercredi") == 0)
				|| (key.compareTo("Mercoled\u00ec") == 0)
				|| (key.compareTo("Quarta") == 0))
		{
			s = TextStore.getString(570360069);
		} else if ((key.compareTo("Thursday") == 0)
				|| (key.compareTo("Donnerstag") == 0)
				|| (key.compareTo("Jueves") == 0)
				|| (key.compareTo("Jeudi") == 0)
				|| (key.compareTo("Gioved\u00ec") == 0)
				|| (key.compareTo("Quinta") == 0))
		{
			s = TextStore.getString(570360070);
		} else if ((key.compareTo("Friday") == 0)
				|| (key.compareTo("Freitag") == 0)
				|| (key.compareTo("Viernes") == 0)
				|| (key.compareTo("Vendredi") == 0)
				|| (key.compareTo("Venerd\u00ec") == 0)
				|| (key.compareTo("Sexta") == 0))
		{
			s = TextStore.getString(570360071);
		} else if ((key.compareTo("Saturday") == 0)
				|| (key.compareTo("Samstag") == 0)
				|| (key.compareTo("S\u00e1bado") == 0)
				|| (key.compareTo("Samedi") == 0)
				|| (key.compareTo("Sabato") == 0)
				|| (key.compareTo("S\u00e1bado") == 0))
		{
			s = TextStore.getString(570360072);
		} else if ((key.compareTo("Sunday") == 0)
				|| (key.compareTo("Sonntag") == 0)
				|| (key.compareTo("Domingo") == 0)
				|| (key.compareTo("Dimanche") == 0)
				|| (key.compareTo("Domenica") == 0)
				|| (key.compareTo("Domingo") == 0))
		{
			s = TextStore.getString(570360073);
		} else
		{
			return "";
		}
		return s;
	}


	/**
	 * Mode 1 and every other mode use two different runs of consecutive ids, each offset by the
	 * day of the week.
	 */
	public static int weekdayIdOffset(int mode, int dayOfWeek)
	{
		if (mode == 1)
			return dayOfWeek + 570360084;
		return dayOfWeek + 570360074;
	}

	public static int getGameOverReason()
	{
		// 0 means play goes on: lives remain and no day has ended.
		if (!isOutOfLives() && !dirty)
			return 0;
		if (mode == 0)
		{
			// Story codes: 11 or 1 for a completed street with a next one, 2 for the last street,
			// then 3 to 6 and 10 for the failure that applies.
			if (isStreetComplete())
			{
				if (getNextStreet() != -1)
				{
					if (isBonusAvailable())
						return 11;
					return 1;
				}
				return 2;
			}
			if (livesLeft < 0)
				return 3;
			if (streetKind == 1 && remainingMs <= 0)
				return 4;
			if (streetKind == 0 && delivered < deliveryGoal)
				return 5;
			if (streetKind == 2 && score < scoreGoal)
				return 6;
			if (streetKind == 4
					&& (score < scoreGoal || remainingMs <= 0))
				return 10;
		}
		else
		{
			// Classic codes: 9 when lives ran out, 11 or 7 while days remain, 8 when the week is
			// over.
			if (livesLeft < 0)
				return 9;
			if (getNextStreet() != -1)
			{
				if (isBonusAvailable())
					return 11;
				return 7;
			}
			return 8;
		}
		return 0;
	}

	public static boolean isBonusAvailable()
	{
		// Needs Features.abilities[2] on and a non-zero Limits.gameLimit; story play compares the
		// next street with the limit, other modes compare the classic day.
		if (Features.abilities[2])
		{
			if (Limits.gameLimit == 0)
				return false;
			if (getGameType() == 0)
			{
				if (GameState.getNextStreet() > Limits.gameLimit)
					return true;
			}
			else if (GameState.getClassicDay() >= Limits.gameLimit)
				return true;
		}
		return false;
	}

	public static int getGameType()
	{
		return mode;
	}

}
