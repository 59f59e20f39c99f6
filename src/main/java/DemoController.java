/**
 * Enforces demo limits read from application properties: a play count kept as one byte in storage
 * record 2, a play time in milliseconds, and a game count. stateTransition prepares the screen for
 * a requested state and returns the state to enter, chaining through itself for linked screens.
 * computeNextState runs each tick and returns the state to request next, or 0 for none.
 * loadSettings must run before syncPlaysLeft, because syncPlaysLeft falls back to playLimit when
 * no record exists.
 */
public final class DemoController
{
  private static String demoUrl;
  public static int gameLimit;
  private static int playLimit;
  private static int timeLimit;
  private static int playsLeft;
  private static int timeUsed;
  /**
   * Cleared by loadSettings; while it is set, the play-limit check in state 20 is skipped.
   */
  private static boolean playCounted = false;
  private static String infoText;
  /**
   * Holds the GameFlow state that was current when a message was raised; a value of 100 or more
   * changes the labels, the accepted key and the following state in state 42.
   */
  private static int progress = 0;
  private static String unavailableText;
  private static boolean upgradeAvailable = false;
  public static String timeExpiredPrompt;
  public static String playExpiredText;
  public static String upgradePrompt;
  /**
   * Message queued for state 43, which falls back to infoText when this is null.
   */
  private static String pendingMessage;
  public static String currentMessage;

  public static int stateTransition(int state)
  {
    int next = 0;
    switch (state)
    {
    case 20:
      if ((GameFlow.currentState != 23) && (GameFlow.currentState != 19)) {
        break;
      }
      boolean playsExhausted;
      // Play is blocked only when a positive limit is used up and this session has not yet been
      // charged; e.g. with limit 3 and 0 left, the expired text goes through state 43 and then
      // state 42.
      if ((playLimit > 0) && (playsLeft <= 0) && (!playCounted)) {
        pendingMessage = playExpiredText;
        playsExhausted = true;
      } else {
        playsExhausted = false;
      }
      if (playsExhausted) {
        pendingMessage = playExpiredText;
        next = stateTransition(43);
        break;
      }
      next = stateTransition(41);
      break;
    case 41:
      // Each '|' becomes a line break, and the placeholders receive plays left and the time limit
      // in whole seconds, e.g. 90000 ms gives 90.
      String text = TextUtil.replace(infoText, "|", "\n");
      text = TextUtil.format(text, new String[] { String.valueOf(playsLeft), String.valueOf(timeLimit / 1000) });
      String playsLine = "";
      String timeLine = "";
      String gamesLine = "";
      // With no limits configured, gameLimit is forced to 1 and only a games line is appended.
      if ((gameLimit == 0) && (playsLeft == 0) && (timeLimit == 0)) {
        gameLimit = 1;
        text = text + "\n" + gameLimit + Resources.getString(570360315);
      } else {
        if (timeLimit != 0) {
          timeLine = timeLimit / 1000 + Resources.getString(570360313);
        }
        if (playsLeft != 0) {
          playsLine = Resources.getString(570360314) + playsLeft;
        }
        if (gameLimit != 0) {
          gamesLine = gameLimit + Resources.getString(570360315);
        }
        // Empty entries are kept, so three lines always follow the info text.
        text = text + "\n" + playsLine + "\n" + timeLine + "\n" + gamesLine;
      }
      TextScroller.startScroll(text, null, GameFlow.currentScreen);
      KeyInput.updateLabels(3);
      next = 41;
      break;
    case 42:
      // When the demo flag is "1", the message and the demo URL property go to GameFlow and state
      // 40 is returned instead of showing the message here.
      upgradeAvailable = "1".equals(Screen.demoFlag);
      if (upgradeAvailable) {
        GameFlow.returnState = 47;
        GameFlow.stateNames[0] = currentMessage;
        // Fallback is 49 only for messages raised from state 100 or above while the current state
        // is not 18.
        if ((progress >= 100) && (GameFlow.currentState != 18))
          GameFlow.fallbackState = 49;
        else {
          GameFlow.fallbackState = 18;
        }
        GameFlow.pendingUserName = demoUrl;
        next = 40;
        break;
      }

      TextScroller.startScroll(currentMessage, null, GameFlow.currentScreen);
      if (progress >= 100)
        KeyInput.updateLabels(1);
      else
        KeyInput.updateLabels(2);
      next = 42;
      break;
    case 43:
      if (pendingMessage == null)
        pendingMessage = infoText;
      currentMessage = pendingMessage;
      // Records the source state before state 42 uses it to choose labels and keys.
      progress = GameFlow.currentState;
      next = stateTransition(42);
      break;
    case 44:
      TextScroller.startScroll(unavailableText, null, GameFlow.currentScreen);
      next = 44;
      KeyInput.updateLabels(2);
    }

    return next;
  }

  public static void loadSettings()
  {
    playCounted = false;

    demoUrl = Screen.getProperty("Glu-Demo-URL", null);

    GameFlow.stateNames[3] = Screen.getProperty("Glu-Demo-Menu", Resources.getString(570360350));

    // parseInt throws NumberFormatException for a non-decimal value; a missing property defaults
    // to 0, which turns off the play and time checks.
    playLimit = Integer.parseInt(Screen.getProperty("Glu-Demo-Play-Limit", "0"));
    timeLimit = Integer.parseInt(Screen.getProperty("Glu-Demo-Time-Limit", "0"));
    gameLimit = Integer.parseInt(Screen.getProperty("Glu-Demo-Game-Limit", "0"));

    infoText = Screen.getProperty("Glu-Demo-Info-Text", Resources.getString(570360355));
    playExpiredText = Screen.getProperty("Glu-Demo-Play-Exp", Resources.getString(570360367));
    timeExpiredPrompt = Screen.getProperty("Glu-Demo-Time-Exp-Prompt", Resources.getString(570360371));
    upgradePrompt = Screen.getProperty("Glu-Demo-Upgrade-Prompt", Resources.getString(570360366));
    unavailableText = Screen.getProperty("Glu-Demo-Unavailable-Txt", Resources.getString(570360364));
  }

  public static void syncPlaysLeft()
  {
    // A stored count takes precedence over the configured limit; its first byte is read as signed,
    // giving -128 to 127.
    if (Storage.hasRecord(2))
      playsLeft = Storage.readRecord(2)[0];
    else
      playsLeft = playLimit;
  }

  public static int computeNextState(int elapsed)
  {
    int next = 0;

    int softKeyPressed = (KeyInput.isPressed(8388608)) || (KeyInput.isPressed(2097152)) ? 1 : 0;
    int selectPressed = (KeyInput.isPressed(16)) || (KeyInput.isPressed(4194304)) ? 1 : 0;

    // Time accrues only in states 100 and above, with GameFlow2 in state 101 and a time limit set,
    // and elapsed is counted in the same milliseconds as timeLimit.
    if ((GameFlow.currentState >= 100) && (GameFlow2.state == 101) && (timeLimit > 0))
    {
      timeUsed += elapsed;
      boolean timeExpired;
      // Expires only when trialMode is 0 and the total strictly exceeds the limit; e.g. with a
      // limit of 60000 and 50 ms ticks, it expires at 60050.
      if ((Screen.trialMode == 0) && (timeUsed > timeLimit)) {
        pendingMessage = timeExpiredPrompt;
        timeExpired = true;
      } else {
        timeExpired = false;
      }
      if (!timeExpired) {
        return next;
      }
      pendingMessage = timeExpiredPrompt;
      next = 43;
    } else {
      switch (GameFlow.currentState) {
      case 41:
        if (selectPressed == 0) return next;
        GameFlow.lastLevelIndex = 0;
        KeyInput.keyMap = 0;
        Ui.reset();
        // A play is only counted once per session.
        if ((!playCounted) && (playsLeft > 0)) {
          playsLeft -= 1;
          // Persisted immediately to record 2, which syncPlaysLeft reads back.
          Storage.writeRecord(2, new byte[] { (byte)playsLeft });
          playCounted = true;
        }
        next = 20;
        break;
      case 42:
        if (((progress >= 100) ? selectPressed : softKeyPressed) == 0) return next;
        // State 49 is chosen only when no upgrade is offered and the message came from state 100
        // or above; otherwise the next state is 18.
        next = (!upgradeAvailable) && (progress >= 100) ? 49 : 18;
        break;
      case 43:
        if (selectPressed == 0) return next;
        next = 42;
        break;
      default:
        return next;
      }
    }

    return next;
  }
}
