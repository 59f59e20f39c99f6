/*
 * Holds the whole state of a level and of saved progress in static fields: mode, level type,
 * score, lives, moves, the timer, per-segment delivery and subscription states, pickups, unlocked
 * abilities and a classic run that spans days. initSession reads the current street's line from
 * /streets.txt, places pickups and resets per-level counters. Gameplay then calls addScore,
 * markSegmentDelivered, spendMove, loseLife and update. onLevelComplete or onLevelFailed closes
 * the level, and getGameState turns the final state into an outcome code. saveData and loadData
 * write and read progress through Storage slot (1,1), and initArrays must run first because it
 * allocates every array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class GameData
{
  /**
   * Modes tested are 0, 1 and 2. Abilities and story unlocking work only in 0, mode 1 runs across
   * days, and in 2 onLevelComplete only stops the timer.
   */
  private static int mode;
  /**
   * 0 to 4, set by the three-letter word in the street line ("del" 0, "rac" 1, "dam" 2, "cla" 3,
   * "tra" 4) or forced to 4 by startTimedLevel.
   */
  private static int levelType;
  private static int targetCount;
  private static int targetScore;
  private static int moveCount;
  private static int deliveredCount;
  private static int initialTimeLeft;
  /**
   * Milliseconds: update subtracts elapsed increments and formatTimeLeft divides by 1000.
   * initialTimeLeft comes from the street's '!' value.
   */
  private static int timeLeft;
  public static boolean timerRunning;
  /**
   * Gate for enableTimer; set for level type 1 in initSession and by markPendingComplete.
   */
  private static boolean levelTypeSet;
  private static int lastLevelIndex;
  /**
   * While false and the level is not over, getGameState reports 0, meaning no result yet.
   */
  private static boolean levelDataSet;
  private static int score;
  /**
   * In mode 1 a life is granted each time score passes this plus 5000; reset to 0 at every
   * session.
   */
  private static int bonusThreshold;
  private static int classicTotalScore;
  private static int lives;
  private static int classicLivesLeft;
  private static boolean[] abilities;
  /**
   * Snapshot of levelCounters taken when a level completes; initSession copies it back, so
   * increments made during a failed level are dropped.
   */
  private static int[] savedLevelCounters;
  private static int[] levelCounters;
  private static int currentStreet;
  private static int currentClassicStreet;
  private static int currentClassicDay;
  private static int maxUnlockedStory;
  private static int flagCount = 7;
  private static boolean[] flags;
  public static boolean classicDayDone;
  public static int resultState = 0;
  /**
   * Segment ids of the current street; only the first segmentCount entries are filled, up to 50.
   */
  private static int[] streetSegments;
  private static int segmentCount;
  /**
   * Index of the segment marked with '=' in the street line, or -1 when none.
   */
  private static int specialSegment;
  /**
   * Per segment: 0 untouched, 1 delivered, 2 failed.
   */
  private static int[] segmentStates;
  /**
   * For the current level: 1 subscribed, -1 unsubscribed, 0 not marked.
   */
  private static int subscriptions[];
  private static boolean lifePickups[];
  private static boolean paperPickups[];
  /**
   * Classic-mode subscription states carried from day to day and saved; previousSubscribers holds
   * the day before, for spotting gains and losses.
   */
  private static int[] subscribers;
  private static int[] previousSubscribers;
  public static int getCurrentStreet()
  {
    return currentStreet;
  }
  
  public static int getCurrentClassicStreet()
  {
    return currentClassicStreet;
  }
  
  public static int getCurrentClassicDay()
  {
    return currentClassicDay;
  }
  
  public static int getMaxUnlockedStory()
  {
    // In debug mode every story street counts as unlocked.
    if (Game.debugMode) {
      return countStreets(0) - 1;
    }
    return maxUnlockedStory;
  }
  
  public static void setCurrentStreet(int curr)
  {
    currentStreet = curr;
  }
  public static void initSession()
  {
    if (mode == 1) {
      currentClassicStreet = currentStreet;
    }
    // subscriptions is cleared before loadStreetConfig because the parser writes only the '+' and
    // '-' entries and leaves the others as they were.
    levelDataSet = false;
    lastLevelIndex = 0;
    for (int i = 0; i < 50; i++)
    {
      segmentStates[i] = 0;
      subscriptions[i] = 0;
    }
    specialSegment = -1;
    initialTimeLeft=timeLeft=score= deliveredCount=targetScore=targetCount=0;
    levelTypeSet = false;
    // Order matters: populatePickups and the levelType switch both read what loadStreetConfig sets
    // (segmentCount, levelType, subscriptions).
    loadStreetConfig();
    populatePickups();
    if (mode == 1)
    {
      // On day 0 the street's own marks seed the classic subscribers and the previous-day copy. On
      // later days the carried subscribers overwrite the street's marks and lives resume from
      // classicLivesLeft.
      if (getCurrentClassicDay() > 0)
      {
        lives = classicLivesLeft;
        System.arraycopy(subscribers, 0, subscriptions, 0, subscribers.length);
      }
      else
      {
        lives = 3;
        System.arraycopy(subscriptions, 0, subscribers, 0, subscriptions.length);
        System.arraycopy(subscribers, 0, previousSubscribers, 0, subscribers.length);
      }
      bonusThreshold = 0;
    }
    else
    {
      lives = 3;
    }
    switch (levelType)
    {
    case 0: 
      break;
    case 1: 
      levelTypeSet = true;
      break;
    case 2: 
      break;
    case 3: 
      // Type 3 needs a delivery to every subscribed segment; for example, 12 '+' marks give
      // targetCount 12.
      targetCount = countSubscribers();
      targetScore = 0;
      break;
    case 4: 
      levelDataSet = true;
      stopTimer();
    }
    score = 0;
    deliveredCount = 0;
    resetMoves();
    for (int i = 0; i < flags.length; i++) {
      flags[i] = false;
    }
    // Restores counters from the last completed level, discarding increments from an abandoned
    // attempt.
    for (int i = 0; i < 5; i++) {
      levelCounters[i] = savedLevelCounters[i];
    }
    Debug.print("PB_GameData.initSession - done");
  }
  
  public static void populatePickups()
  {
    // With 20 segments and no ability 1 this gives 20*30/100 = 6 life pickups and 10 paper
    // pickups; with ability 1, 12 and 18.
    int num_lives = getNumberOfSegments() * (hasAbility(1) ? 60 : 30) / 100;
    int num_papers = getNumberOfSegments() * (hasAbility(1) ? 90 : 50) / 100;
    for (int i = 0; i < 50; i++)
    {
      lifePickups[i] = false;
      paperPickups[i] = false;
    }
    // Only indices 1 to count-2 get pickups; segms is how many of them are still free.
    int slenm1=getNumberOfSegments()-1;
    int segms = getNumberOfSegments() - 2;
    for (int i = 0; i < num_lives; i++)
    {
      // pick the num-th segment that has no pickup yet, skipping the first and the last
      int num = Util.randomRange(1, segms);
      // num counts down over the free interior segments, so the pickup lands on the num-th free
      // one, and segms shrinks to match.
      for (int j = 1; j < slenm1; j++)
      {
        if (!lifePickups[j]) { num--;
        }
        if (num <= 0)
        {
          lifePickups[j] = true;
          segms--;
          break;
        }
      }
    }
    // Paper placement restarts with every interior segment free, because papers and lives are
    // placed independently and may share a segment.
    segms = getNumberOfSegments() - 2;
    for (int i = 0; i < num_papers; i++)
    {
      int num = Util.randomRange(1, segms);
      for (int j = 1; j < slenm1; j++)
      {
        if (!paperPickups[j]) { num--;
        }
        if (num <= 0)
        {
          paperPickups[j] = true;
          segms--;
          break;
        }
      }
    }
    Debug.print("populated pickups: life - " + num_lives + "; papers - " + num_papers);
    if (Game.debugMode) {}
  }
  
  public static boolean hasLifePickup(int index)
  {
    // Indices outside 0..segmentCount-1 report no pickup instead of reading stale array entries.
    if ((index >= 0) && (index < getNumberOfSegments())) {
      return lifePickups[index];
    }
    return false;
  }
  
  public static boolean hasPaperPickup(int index)
  {
    if ((index >= 0) && (index < getNumberOfSegments())) {
      return paperPickups[index];
    }
    return false;
  }
  
  public static void resetMoves()
  {
    int mcount;
    // 30 moves with ability 2 in mode 0, otherwise 20; moveCount ends as mcount whichever branch
    // runs.
    if ((mode == 0) && (hasAbility(2))) {
      mcount = 30;
    } else {
      mcount = 20;
    }
    if ((mode == 0) && (moveCount < mcount)) {
      moveCount = mcount;
    } else
      moveCount = mcount;
    Hud.invalidate(2);
  }
  
  public static void addScore(int score_inc)
  {
    score += score_inc;
    // Score never goes below zero, and a clamped call does not refresh the score display.
    if (score < 0) {
      score = 0;
    } else {
      Hud.invalidate(1);
    }
    // One life per call: from threshold 0, a jump to 11000 gives one life and threshold 5000, and
    // the next addScore call gives another because 11000 is still at least 10000.
    if ((mode == 1) && (score >= bonusThreshold + 5000))
    {
      addLife();
      bonusThreshold += 5000;
    }
  }
  
  public static int getScore()
  {
    return score;
  }
  
  public static boolean hasAbility(int abilityType)
  {
    // Outside mode 0 every ability reads as absent, whatever is stored.
    if (mode != 0) {
      return false;
    }
    if ((abilityType >= 0) && (abilityType < 6)) {
      return abilities[abilityType];
    }
    return false;
  }
  
  public static boolean anyAbility()
  {
    // Unlike hasAbility, this ignores the mode.
    boolean hasAbiility = false;
    for (int i = 0; i < 6; i++) {
      if (abilities[i])
      {
        hasAbiility = true;
        break;
      }
    }
    return hasAbiility;
  }
  
  public static void activateAbility(int abilityType)
  {
    setAbility(abilityType, true);
  }
  
  public static void setAbility(int abilityType, boolean enabled)
  {
    if ((abilityType >= 0) && (abilityType < 6))
    {
      abilities[abilityType] = enabled;
      Debug.showMessage("ability " + abilityType + (enabled ? " ON" : " off"), 1500);
    }
  }
  
  public static int getAbilityIndexA()
  {
    // Streets 2, 5 and 8 each offer a pair of abilities: (4,5), (1,2) and (0,3); A is the first of
    // the pair and every other street gives -1.
    switch (currentStreet)
    {
    case 2: 
      return 4;
    case 5: 
      return 1;
    case 8: 
      return 0;
    default: 
      return -1;
    }
  }
  
  public static int getAbilityIndexB()
  {
    switch (currentStreet)
    {
    case 2: 
      return 5;
    case 5: 
      return 2;
    case 8: 
      return 3;
    default: 
      return -1;
    }
  }
  
  public static int getAbilityForSlot(int slot)
  {
    // Slots 1 to 3 map to the same pairs as streets 2, 5 and 8, with the first ability preferred;
    // 6 means none is owned, and it is also the result for slot 0 or any other slot.
    int ab = 6;
    switch (slot)
    {
    case 0: 
      break;
    case 1: 
      if (abilities[4] == true) {
        ab = 4;
      } else if (abilities[5] == true) {
        ab = 5;
      }
      break;
    case 2: 
      if (abilities[1] == true) {
        ab = 1;
      } else if (abilities[2] == true) {
        ab = 2;
      }
      break;
    case 3: 
      if (abilities[0] == true) {
        ab = 0;
      } else if (abilities[3] == true) {
        ab = 3;
      }
      break;
    }
    return ab;
  }
  
  public static boolean hasAbilityForStreet()
  {
    boolean has = false;
    switch (currentStreet)
    {
    case 2: 
      // True when either ability of the street's pair is already owned.
      has = (abilities[4] == true) || (abilities[5] == true);
      break;
    case 5: 
      has = (abilities[1] == true) || (abilities[2] == true);
      break;
    case 8: 
      has = (abilities[0] == true) || (abilities[3] == true);
      break;
    }
    return has;
  }
  
  public static void incrementLevelCounter(int index)
  {
    // Index 0 is never counted or read.
    if ((index > 0) && (index < levelCounters.length))
    {
      levelCounters[index] += 1;
      lastLevelIndex = index;
    }
  }
  
  public static int getLevelCounter(int index)
  {
    if ((index > 0) && (index < levelCounters.length)) {
      return levelCounters[index];
    }
    return 0;
  }
  
  public static int getLastLevelIndex()
  {
    return lastLevelIndex;
  }
  
  public static int getClassicTotalScore()
  {
    return classicTotalScore;
  }
  
  public static void addLife()
  {
    lives += 1;
    Hud.invalidate(0);
  }
  
  public static void addMove()
  {
    moveCount += 1;
    Hud.invalidate(2);
  }
  
  public static void loseLife()
  {
    if ((Game.debugMode) || ((mode == 1) && (levelType == 4))) {
      return;
    }
    lives -= 1;
    resetMoves();
    Hud.invalidate(0);
  }
  
  public static int getLives()
  {
    return lives;
  }
  
  public static int getClassicLivesLeft()
  {
    return classicLivesLeft;
  }
  
  public static int getTimeLeft()
  {
    return timeLeft;
  }
  
  public static String formatTimeLeft()
  {
    // For 83500 ms: minutes 1, seconds 23, result "01:23". The millisecond part is not shown.
    int minutes = getTimeLeft() / 60 / 1000;
    int seconds = getTimeLeft() / 1000 % 60;
    int seconds_thousandths = getTimeLeft() % 1000;
    String string_mins = minutes < 10 ? "0" : "";
    String string_secs = seconds < 10 ? ":0" : ":";
    String rv = string_mins + minutes + string_secs + seconds;
    return rv;
  }
  
  public static void markSegmentDelivered(int index)
  {
    deliveredCount += 1;
    segmentStates[index] = 1;
    Hud.invalidate(4);
    // In level type 1 each delivery adds 2 seconds to the clock.
    if (levelType == 1) {
      timeLeft += 2000;
    }
  }
  
  public static void unmarkSegmentDelivered(int index)
  {
    deliveredCount -= 1;
    // Undoing a delivery leaves the segment failed (2), not untouched.
    segmentStates[index] = 2;
  }
  
  public static int getDeliveredCount()
  {
    return deliveredCount;
  }
  
  public static int getTargetCount()
  {
    return targetCount;
  }
  
  public static void spendMove()
  {
    if (Game.debugMode) {
      return;
    }
    // Level type 1 costs no moves.
    if (levelType != 1) {
      moveCount -= 1;
    }
  }
  
  public static int getMoves()
  {
    return moveCount;
  }
  
  public static void enableTimer()
  {
    if (levelTypeSet) {
      timerRunning = true;
    }
  }
  
  public static void stopTimer()
  {
    timerRunning = false;
  }
  
  public static int getTargetScore()
  {
    return targetScore;
  }
  
  public static void update(int timeIncrement)
  {
    // Nothing advances while the game is in state 103 or 104, which also stops the end-of-level
    // path from firing twice.
    if ((Game.state == 103) || (Game.state == 104)) {
      return;
    }
    if (((levelType == 1) || (levelType == 4)) && (timerRunning)) {
      timeLeft -= timeIncrement;
    }
    // Only types 4 and 1 act on running out of time. finishLevel(false) adds no time bonus here
    // because timeLeft is not positive, and type 1 ends as completed.
    if (timeLeft <= 0) {
      if (getLevelType() == 4)
      {
        finishLevel(false);
        Game.setState(103);
      }
      else if (getLevelType() == 1)
      {
        onLevelComplete();
        Messages.clear();
        
        Game.setState(103);
      }
    }
  }
  
  public static void setMode(int mod)
  {
    mode = mod;
  }
  
  public static int getMode()
  {
    return mode;
  }
  
  public static int getLevelType()
  {
    return levelType;
  }
  
  public static boolean isLevelComplete()
  {
    // A level that is over never counts as complete. In mode 0, type 2 with targetScore 3000
    // completes at score 3000; in other modes being not over is enough.
    if (isLevelOver()) {
      return false;
    }
    boolean completed = false;
    if (mode == 0) {
      switch (levelType)
      {
      case 0: 
      case 3: 
        completed = deliveredCount >= targetCount;
        break;
      case 2: 
      case 4: 
        completed = score >= targetScore;
        break;
      case 1: 
        completed = timeLeft > 0;
      }
    } else {
      completed = !isLevelOver();
    }
    return completed;
  }
  
  public static void addClassicTotal()
  {
    classicTotalScore += score;
  }
  
  public static void onLevelComplete()
  {
    stopTimer();
    if (mode == 2) {
      return;
    }
    levelDataSet = true;
    if (mode == 0)
    {
      // Unlocks the next street only when it exists and is not below the current unlock; for
      // example, finishing street 3 of 10 with max 3 sets max 4.
      if ((isLevelComplete()) && (getCurrentStreet() + 1 < countStreets(0)) && (getCurrentStreet() + 1 >= getMaxUnlockedStory())) {
        maxUnlockedStory = (getCurrentStreet() + 1);
      }
    }
    else
    {
      // classicDayDone keeps a second call on the same day from adding the score to the total
      // twice, advancing the day again or changing the subscribers again.
      if (!classicDayDone) {
        addClassicTotal();
        classicLivesLeft = lives;
        currentClassicDay += 1;
        classicDayDone = true;
        setSubscribersForNextDay();
      }
    }
    for (int i = 0; i < 5; i++) {
      savedLevelCounters[i] = levelCounters[i];
    }
    // Progress is persisted only on completion; onLevelFailed does not save.
    saveData();
    Debug.print("PB_GameData.onLevelComplete - done");
    if (mode == 1) {
      Messages.show(570360169);
    } else {
      Messages.clear();
    }
    resultState = 1;
  }
  
  public static void onLevelFailed()
  {
    stopTimer();
    // A failed classic day still adds its score to the total once, but the day does not advance.
    if ((mode == 1) && (!classicDayDone))
    {
      addClassicTotal();
      classicDayDone = true;
    }
    if (getMode() == 1) {
      Messages.show(570360170);
    } else {
      Messages.clear();
    }
    resultState = 2;
  }
  
  public static void startTimedLevel()
  {
    if (levelType != 4)
    {
      // Switches to type 4 with 30 seconds. The timer stays stopped until markPendingComplete sets
      // levelTypeSet and enables it.
      levelType = 4;
      timeLeft = 30000;
      levelDataSet = true;
      stopTimer();
    }
  }
  
  public static void resetTimeLeft()
  {
    timeLeft = initialTimeLeft;
    levelDataSet = true;
    score = 0;
    stopTimer();
  }
  
  public static void markPendingComplete()
  {
    if ((levelType == 4) && (Game.state != 103))
    {
      levelTypeSet = true;
      enableTimer();
    }
  }
  
  public static void finishLevel(boolean ne)
  {
    // In mode 1 each whole second left is worth 50 points: 12750 ms gives 12*50 = 600. ne true, or
    // a day already done, skips the bonus.
    if ((!ne) && (mode == 1) && (timeLeft > 0) && (!classicDayDone)) {
      score += timeLeft / 1000 * 50;
    }
    onLevelComplete();
    Game.setState(103);
  }
  
  public static int getNextStreet()
  {
    if (mode == 0)
    {
      if (getCurrentStreet() + 1 < countStreets(0)) {
        return getCurrentStreet() + 1;
      }
      return -1;
    }
    // Classic mode replays the same street for days 0 to 6; once onLevelComplete has moved the day
    // to 7, there is no next street.
    if (getCurrentClassicDay() <= 6) {
      return getCurrentClassicStreet();
    }
    return -1;
  }
  
  public static boolean isLevelOver()
  {
    boolean rv = false;
    // Lives reaching 0 still lets play continue; only below zero ends the level, and in mode 1
    // that count is copied to classicLivesLeft.
    if (lives < 0)
    {
      rv = true;
      if (mode == 1) {
        classicLivesLeft = lives;
      }
    }
    // Running out of time ends only mode-0 timed levels; in classic mode update handles the
    // timeout.
    if ((mode == 0) && ((levelType == 1) || (levelType == 4)) && (timeLeft <= 0)) {
      rv = true;
    }
    return rv;
  }
  
  public static void saveData()
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream(1024);
    DataOutputStream das = new DataOutputStream(bas);
    // The write order must match loadData exactly: 5 ints, 50 + 50 subscriber ints, 6 booleans, 5
    // counter ints, 446 bytes in all.
    try
    {
      das.writeInt(maxUnlockedStory);
      das.writeInt(currentClassicStreet);
      das.writeInt(currentClassicDay);
      das.writeInt(classicLivesLeft);
      das.writeInt(classicTotalScore);
      for (int i = 0; i < subscribers.length; i++) {
        das.writeInt(subscribers[i]);
      }
      for (int i = 0; i < previousSubscribers.length; i++) {
        das.writeInt(previousSubscribers[i]);
      }
      for (int i = 0; i < abilities.length; i++) {
        das.writeBoolean(abilities[i]);
      }
      for (int i = 0; i < savedLevelCounters.length; i++) {
        das.writeInt(savedLevelCounters[i]);
      }
      bas.flush();
      Storage.save(1, 1, bas.toByteArray());
      bas.close();
      das.close();
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    if (Debug.enabled)
    {
      Debug.print("--------SAVED DATA:");
      Debug.print("max_unlocked_story_level = " + maxUnlockedStory);
      Debug.print("current_classic_street = " + currentClassicStreet);
      Debug.print("current_classic_day = " + currentClassicDay);
      Debug.print("classic_lives_left = " + classicLivesLeft);
      Debug.print("classic_mode_total_score = " + classicTotalScore);
      Debug.print("--------END OF SAVED DATA:");
    }
  }
  
  public static void initArrays()
  {
    streetSegments = new int[50];
    abilities = new boolean[6];
    flags = new boolean[flagCount];
    subscribers = new int[50];
    previousSubscribers = new int[50];
    segmentStates = new int[50];
    subscriptions = new int[50];
    lifePickups = new boolean[50];
    paperPickups = new boolean[50];
    
    savedLevelCounters = new int[5];
    levelCounters = new int[5];
    resetAll();
  }
  
  public static void loadData()
  {
    // With no stored data the fields keep the defaults that initArrays set through resetAll.
    byte[] data = Storage.load(1, 1);
    if (data != null)
    {
      ByteArrayInputStream bas = new ByteArrayInputStream(data);
      DataInputStream das = new DataInputStream(bas);
      try
      {
        maxUnlockedStory = das.readInt();
        currentClassicStreet = das.readInt();
        currentClassicDay = das.readInt();
        classicLivesLeft = das.readInt();
        classicTotalScore = das.readInt();
        for (int i = 0; i < subscribers.length; i++) {
          subscribers[i] = das.readInt();
        }
        for (int i = 0; i < previousSubscribers.length; i++) {
          previousSubscribers[i] = das.readInt();
        }
        for (int i = 0; i < abilities.length; i++) {
          abilities[i] = das.readBoolean();
        }
        for (int i = 0; i < savedLevelCounters.length; i++) {
          // Loaded counters fill both arrays so the next initSession restores the same values.
          levelCounters[i] = (savedLevelCounters[i] = das.readInt());
        }
        bas.close();
        das.close();
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    if (Debug.enabled)
    {
      Debug.print("--------LOADED DATA:");
      Debug.print("max_unlocked_story_level = " + maxUnlockedStory);
      Debug.print("current_classic_street = " + currentClassicStreet);
      Debug.print("current_classic_day = " + currentClassicDay);
      Debug.print("classic_lives_left = " + classicLivesLeft);
      Debug.print("classic_mode_total_score = " + classicTotalScore);
      Debug.print("--------END OF LOADED DATA:");
    }
  }
  
  public static void resetProgress()
  {
    // Story street index 1 starts unlocked, and all abilities are cleared.
    maxUnlockedStory = 1;
    for (int i = 0; i < abilities.length; i++) {
      abilities[i] = false;
    }
  }
  
  public static void resetAll()
  {
    resetProgress();
    resetClassic();
  }
  
  public static void resetClassic()
  {
    // previousSubscribers and abilities are left as they are.
    currentClassicStreet = 0;
    currentClassicDay = 0;
    classicLivesLeft = 3;
    classicTotalScore = 0;
    for (int i = 0; i < subscribers.length; i++) {
      subscribers[i] = 0;
    }
    for (int i = 0; i < savedLevelCounters.length; i++) {
      savedLevelCounters[i] = 0;
    }
  }
  
  public static boolean isFlagSet(int index)
  {
    return flags[index];
  }
  
  public static void setFlag(int index)
  {
    flags[index] = true;
  }
  
  public static void restoreTargets()
  {
    // Setting the counters to their targets satisfies isLevelComplete for types 0, 2, 3 and 4 in
    // mode 0, and levelDataSet lets getGameState report it.
    deliveredCount = targetCount;
    score = targetScore;
    levelDataSet = true;
  }
  
  public static void resetCounters()
  {
    score= deliveredCount = 0;
    timeLeft = 0;
    levelDataSet = true;
  }
  
  public static int getStreetSegment(int index)
  {
    return streetSegments[index];
  }
  
  public static int getNumberOfSegments()
  {
    return segmentCount;
  }
  
  private static void loadStreetConfig()
  {
    // Debug mode 2 builds a fixed 10-segment test street with alternating subscribed and
    // unsubscribed houses, all using id currentStreet+1.
    if ((Game.debugMode) && (mode == 2))
    {
      segmentCount = 10;
      levelType = 3;
      for (int i = 0; i < streetSegments.length; i++)
      {
        streetSegments[i] = (getCurrentStreet() + 1);
        subscriptions[i] = (i % 2 == 0 ? 1 : -1);
      }
      return;
    }
    for (int i = 0; i < streetSegments.length; i++) {
      streetSegments[i] = 0;
    }
    segmentCount = 0;
    Hashtable data = new Hashtable();
    Resources.loadTable(data, "/streets.txt");
    String name = null;
    if (mode == 0) {
      // Keys are "StoryStreet N" or "ClassicStreet N", with N = currentStreet+1.
      name = new StringBuffer("StoryStreet ").append(getCurrentStreet() + 1).toString();
    } else {
      name = new StringBuffer("ClassicStreet ").append(getCurrentStreet() + 1).toString();
    }
    String current_key = "";
    for (Enumeration keys = data.keys(); keys.hasMoreElements();)
    {
      current_key = (String)keys.nextElement();
      if (current_key.compareTo(name) == 0)
      {
        // Segment ids are separated by ' ', '+', '-' or '='; '$', '*' and '!' prefix the
        // target score, target count and time; a three-letter word sets the level type.
        char[] c = ((String)data.get(current_key)).toCharArray();
        
        int number = 0;
        
        int j = 0;
        // Example "del 12+7-9": "del" sets type 0, and '+' stores segment 12 subscribed. '-'
        // stores 7 unsubscribed, and the final digit stores 9, giving segmentCount 3. segmentCount
        // is set only when the last character is a digit, or a separator right after a segment id.
        for (int i = 0; i < c.length; i++)
        {
          String str;
          if (!Character.isDigit(c[i]))
          {
            if ((c[i] == '$') || (c[i] == '*') || (c[i] == '!'))
            {
              char type = c[i];
              int value = 0;
              // After a prefixed value, i points past its digits and the loop's own i++ then skips
              // that next character too.
              i++;
              while ((i < c.length) && (Character.isDigit(c[i])))
              {
                value = value * 10 + Character.digit(c[i], 10);
                i++;
              }
              switch (type)
              {
              case '$': 
                targetScore = value;
                break;
              case '!': 
                initialTimeLeft = value;
                timeLeft = initialTimeLeft;
                break;
              case '*': 
                targetCount = value;
              }
            }
            else if ((c[i] == ' ') || (c[i] == '+') || (c[i] == '-') || (c[i] == '='))
            {
              if (number != 0)
              {
                streetSegments[j] = number;
                if (c[i] == '+')
                {
                  Debug.print("subscription true");
                  subscriptions[j] = 1;
                }
                if (c[i] == '-')
                {
                  Debug.print("subscription false");
                  subscriptions[j] = -1;
                }
                if (c[i] == '=') {
                  specialSegment = j;
                }
                j++;
                number = 0;
                if (i == c.length - 1) {
                  segmentCount = j;
                }
              }
            }
            else
            {
              str = new String(c, i, 3);
              if (str.equals("dam")) {
                levelType = 2;
              } else if (str.equals("del")) {
                levelType = 0;
              } else if (str.equals("rac")) {
                levelType = 1;
              } else if (str.equals("cla")) {
                levelType = 3;
              } else if (str.equals("tra")) {
                levelType = 4;
              }
            }
          }
          else
          {
            number = number * 10 + Character.digit(c[i], 10);
            if (i == c.length - 1)
            {
              streetSegments[j] = number;
              j++;
              segmentCount = j;
            }
          }
        }
      }
    }
    Debug.print(">>prepareStreetComp: " + segmentCount + " segments read from street " + name);
  }
  
  /**
   * Each id goes into segments the first time the linear search misses it; the result is how many
   * were added.
   */
  public static int countDistinctSegments()
  {
    int number_of_segments = 0;
    int[] segments = new int[segmentCount];
    int segment_count = 0;
    for (int i = 0; i < segmentCount; i++)
    {
      boolean is_new = false;
      for (int j = 0; j < segments.length; j++) {
        if (segments[j] == streetSegments[i])
        {
          is_new = true;
          break;
        }
      }
      if (!is_new)
      {
        segments[segment_count] = streetSegments[i];
        segment_count++;
        number_of_segments++;
      }
    }
    return number_of_segments;
  }
  
  /**
   * Counts keys starting with "Cla" for type 1 and "Sto" for any other type; /streets.txt is
   * reloaded on every call.
   */
  public static int countStreets(int type)
  {
    Hashtable data = new Hashtable();
    Resources.loadTable(data, "/streets.txt");
    String key = null;
    int result = 0;
    String current_key = "";
    if (type == 1) {
      key = "Cla";
    } else {
      key = "Sto";
    }
    for (Enumeration keys = data.keys();keys.hasMoreElements();)
    {
      current_key = (String)keys.nextElement();
      if (current_key.startsWith(key)) {
        result++;
      }
    }
    return result;
  }
  
  public static boolean isSpecialSegment(int index)
  {
    return specialSegment == index;
  }
  
  public static boolean isSegmentFailed(int index)
  {
    return segmentStates[index] == 2;
  }
  
  public static boolean isSegmentDelivered(int index)
  {
    return segmentStates[index] == 1;
  }
  
  public static boolean isSubscriber(int index)
  {
    return subscriptions[index] == 1;
  }
  
  public static boolean isUnsubscribed(int index)
  {
    return subscriptions[index] == -1;
  }
  
  public static boolean isLostSubscriber(int index)
  {
    // True when the house was 1 on the previous day and is -1 now.
    return (previousSubscribers[index] == 1) && (subscribers[index] == -1);
  }
  
  public static boolean isGainedSubscriber(int index)
  {
    // True when the house was -1 on the previous day and is 1 now.
    return (previousSubscribers[index] == -1) && (subscribers[index] == 1);
  }
  
  public static boolean hasLostSubscriber()
  {
    boolean rv = false;
    for (int i = 0; i < subscribers.length; i++) {
      if (isLostSubscriber(i))
      {
        rv = true;
        break;
      }
    }
    return rv;
  }
  
  public static boolean hasGainedSubscriber()
  {
    boolean rv = false;
    for (int i = 0; i < subscribers.length; i++) {
      if (isGainedSubscriber(i))
      {
        rv = true;
        break;
      }
    }
    return rv;
  }
  
  public static void markSegmentFailed(int index)
  {
    segmentStates[index] = 2;
  }
  
  public static int countSubscribers()
  {
    int count = 0;
    // Scans all 50 entries; ones past segmentCount stay 0 after initSession clears them.
    for (int i = 0; i < subscriptions.length; i++) {
      if (subscriptions[i] == 1) {
        count++;
      }
    }
    return count;
  }
  
  public static int countMarkedSegments()
  {
    int count = 0;
    for (int i = 0; i < subscriptions.length; i++) {
      if (subscriptions[i] != 0) {
        count++;
      }
    }
    return count;
  }
  
  public static void setSubscribersForNextDay()
  {
    Debug.print("PB_GameData.setSubscribersForNextDay:");
    // The snapshot comes first so isLostSubscriber and isGainedSubscriber compare against the day
    // just played.
    System.arraycopy(subscribers, 0, previousSubscribers, 0, subscribers.length);
    int del = getDeliveredCount();
    int req = getTargetCount();
    if (del == req)
    {
      // every delivery made: one random unsubscribed house subscribes
      if (countMarkedSegments() != req)
      {
        // With 10 marked houses and 6 required, rand falls in 1..4, and the rand-th house whose
        // carried state is -1 becomes a subscriber.
        int rand = Util.randomRange(1, countMarkedSegments() - req);
        for (int i = 0; i < getNumberOfSegments(); i++)
        {
          Debug.print("houses =" + countMarkedSegments() + " req=" + req + " del=" + del + " num=" + rand);
          if (subscribers[i] == -1) {
            rand--;
          }
          if (rand == 0)
          {
            subscribers[i] = 1;
            Debug.print("added subscriber: " + i);
            return;
          }
        }
        return;
      }
    }
    else
    {
      // missed subscribers cancel, keeping at least five
      int subs = 0;
      // subs counts subscribed segments of the level that were not delivered; removal then walks
      // the carried subscribers with the same test.
      for (int i = 0; i < getNumberOfSegments(); i++) {
        if ((subscriptions[i] == 1) && (segmentStates[i] != 1)) {
          subs++;
        }
      }
      int dec = subs;
      // With 8 subscribers and 4 missed, 8-4 is below 5, so only 3 are removed; below 5
      // subscribers dec turns negative and nothing is removed.
      if (countSubscribers() - dec < 5) {
        dec = countSubscribers() - 5;
      }
      for (int i = 0; i < dec; i++)
      {
        int rand = Util.randomRange(1, subs);
        for (int j = 0; j < getNumberOfSegments(); j++)
        {
          if ((subscribers[j] == 1) && (segmentStates[j] != 1)) {
            rand--;
          }
          if (rand == 0)
          {
            subscribers[j] = -1;
            subs--;
            Debug.print("removed subscriber: " + j);
            break;
          }
        }
      }
    }
  }
  
  public static int getDayName()
  {
    return getDayNameKey(getCurrentClassicDay());
  }
  
  public static int getDayNameKey(int cdn)
  {
    // Days 0 to 5 map to consecutive string ids; any other value, including 6 and above or
    // negatives, gets the next id.
    switch (cdn)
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
  
  public static String localizeDayName(String dayName)
  {
    // Exact, case-sensitive matches against spellings in six languages, returning the name from
    // Strings; an unknown name gives an empty string.
    if ((dayName.compareTo("Monday") == 0) || (dayName.compareTo("Montag") == 0) || (dayName.compareTo("Lunes") == 0) || (dayName.compareTo("Lundi") == 0) || (dayName.compareTo("Lunedì") == 0) || (dayName.compareTo("Segunda") == 0)) {
      return Strings.getString(570360067);
    }
    if ((dayName.compareTo("Tuesday") == 0) || (dayName.compareTo("Dienstag") == 0) || (dayName.compareTo("Martes") == 0) || (dayName.compareTo("Mardi") == 0) || (dayName.compareTo("Martedì") == 0) || (dayName.compareTo("Terça") == 0)) {
      return Strings.getString(570360068);
    }
    if ((dayName.compareTo("Wednesday") == 0) || (dayName.compareTo("Mittwoch") == 0) || (dayName.compareTo("Miércoles") == 0) || (dayName.compareTo("Mercredi") == 0) || (dayName.compareTo("Mercoledì") == 0) || (dayName.compareTo("Quarta") == 0)) {
      return Strings.getString(570360069);
    }
    if ((dayName.compareTo("Thursday") == 0) || (dayName.compareTo("Donnerstag") == 0) || (dayName.compareTo("Jueves") == 0) || (dayName.compareTo("Jeudi") == 0) || (dayName.compareTo("Giovedì") == 0) || (dayName.compareTo("Quinta") == 0)) {
      return Strings.getString(570360070);
    }
    if ((dayName.compareTo("Friday") == 0) || (dayName.compareTo("Freitag") == 0) || (dayName.compareTo("Viernes") == 0) || (dayName.compareTo("Vendredi") == 0) || (dayName.compareTo("Venerdì") == 0) || (dayName.compareTo("Sexta") == 0)) {
      return Strings.getString(570360071);
    }
    if ((dayName.compareTo("Saturday") == 0) || (dayName.compareTo("Samstag") == 0) || (dayName.compareTo("Sábado") == 0) || (dayName.compareTo("Samedi") == 0) || (dayName.compareTo("Sabato") == 0) || (dayName.compareTo("Sábado") == 0)) {
      return Strings.getString(570360072);
    }
    if ((dayName.compareTo("Sunday") == 0) || (dayName.compareTo("Sonntag") == 0) || (dayName.compareTo("Domingo") == 0) || (dayName.compareTo("Dimanche") == 0) || (dayName.compareTo("Domenica") == 0) || (dayName.compareTo("Domingo") == 0)) {
      return Strings.getString(570360073);
    }
    return "";
  }
  
  public static int getTextId(int mode, int cd)
  {
    // The text id is the day offset added to one of two bases, chosen by mode.
    if (mode == 1) {
      return 570360084 + cd;
    }
    return 570360074 + cd;
  }
  
  public static int getGameState()
  {
    // 0 means no result yet. In mode 0 completion gives 1, or 11 when isExtraLifeAvailable, or 2
    // on the last street. Failures give 3 for lives, 4 for type-1 time, 5, 6 and 10 for missed
    // targets.
    if ((!isLevelOver()) && (!levelDataSet)) {
      return 0;
    }
    if (getMode() == 0)
    {
      if (isLevelComplete())
      {
        if (getNextStreet() != -1)
        {
          if (isExtraLifeAvailable()) {
            return 11;
          }
          return 1;
        }
        return 2;
      }
      if (lives < 0) {
        return 3;
      }
      if ((getLevelType() == 1) && (timeLeft <= 0)) {
        return 4;
      }
      if ((getLevelType() == 0) && (deliveredCount < targetCount)) {
        return 5;
      }
      if ((getLevelType() == 2) && (score < targetScore)) {
        return 6;
      }
      if ((getLevelType() == 4) && ((score < targetScore) || (timeLeft <= 0))) {
        return 10;
      }
      return 0;
    }
    else if (lives >= 0)
    {
      if (getNextStreet() != -1)
      {
        if (isExtraLifeAvailable()) {
          return 11;
        }
        return 7;
      }
      return 8;
    }
    return 9;
  }
  
  public static boolean isExtraLifeAvailable()
  {
    if (!Settings.flags[2]) {
      return false;
    }
    if (Trial.levelLimit == 0) {
      return false;
    }
    // With levelLimit 3, completing story street 3 gives next street 4 > 3, so true; in classic
    // mode it is true from day 3 on.
    if (mode == 0)
    {
      if (getNextStreet() > Trial.levelLimit) {
        return true;
      }
    }
    else if (currentClassicDay >= Trial.levelLimit) {
      return true;
    }
    return false;
  }
}
