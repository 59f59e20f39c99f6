/**
 * Shows queued messages and ability choices as an overlay, driven by the mode held in state. Up to
 * five string ids wait in itemCodes. advance takes the next id, formats it for the mode, strips a
 * two-character prefix that picks a menu-bar part, and wraps the text to the box width. update
 * spends elapsed milliseconds and key presses to step, choose or close, and render draws the title
 * strip, the choice sprites and a bordered text box. init must run first, because it allocates the
 * sprites and the slot array that addItem and reset use.
 */
public final class MenuController
{
  static boolean active;
  static int selectedIndex;
  static String title;
  private static int state;
  /**
   * Five queued string ids, filled front to back; -1 marks a free slot.
   */
  private static int[] itemCodes;
  /**
   * Result of Font2.wrap: render passes row 0 and the per-line entries of rows 1 and 2 to drawRow,
   * and takes the line count from the length of row 1.
   */
  private static char[][] wrappedLines;
  private static Font2 bodyFont;
  private static Font2 titleFont;
  private static Sprite2 primaryMenu;
  private static Sprite2 secondaryMenu;
  /**
   * Slot of the item on screen; it is -1 before the first advance, which increments it before use.
   */
  private static int itemIndex;
  /**
   * Milliseconds since the last advance or timed mode change; modes 2 and 6 end at 2000.
   */
  private static int timer;
  private static int topOffset;
  private static int prefixType;
  private static int textOffset;
  private static Font2 currentFont;
  private static int textWidth;
  private static int leftX;
  private static int rightX;
  private static int topY;
  private static int bottomY;
  private static int menuHeight;

  public static void init()
  {
    // Sections 13 and 14 hold the parts later set on the menu-bar and choice sprites.
    MapData2.loadSection(13, 0);

    MapData2.loadSection(14, 0);
    if (primaryMenu == null)
      primaryMenu = new Sprite2();

    if (secondaryMenu == null) {
      secondaryMenu = new Sprite2();
    }

    if (itemCodes == null) {
      itemCodes = new int[5];
      for (int i = 0; i < itemCodes.length; i++) {
        itemCodes[i] = -1;
      }
    }

    titleFont = GameFlow.currentScreen;
    active = false;
    selectedIndex = 0;
    timer = 0;
    topOffset = 0;

    bodyFont = GameFlow.overlayScreen;

    primaryMenu.setPart(14, 0);
    primaryMenu.addPart(7);
    primaryMenu.layout();
    // Menu height is measured once, with the highlight part added, before the positions are
    // chosen.
    menuHeight = Sprite2.partSizes[4];

    // Tall menus get quarter-width spacing centred vertically, and others get thirds at two fifths
    // of the height; e.g. at 240×320 with height 60, x is 80 and 160 and y is 128.
    if (menuHeight > Screen.width / 3) {
      leftX = (Screen.width / 4);
      rightX = (Screen.width * 3 / 4);
      topY = (Screen.height / 2);
      bottomY = (Screen.height / 2);
    } else {
      leftX = (Screen.width / 3);
      rightX = (Screen.width << 1) / 3;
      topY = (Screen.height << 1) / 5;
      bottomY = (Screen.height << 1) / 5;
    }
    reset();
  }

  public static void showCode(int stringId)
  {
    setMode(5);
    addItem(stringId);
    advance();
  }

  public static void showStatus()
  {
    setMode(5);

    // Negative lives override the street kind, kinds 2 and 4 share one message, and any other kind
    // queues nothing, which leaves advance to its fallback branches.
    if (GameState.getLivesLeft() < 0) {
      addItem(570360171);
    }
    else switch (GameState.getStreetKind()) {
      case 0:
        addItem(570360165);
        break;
      case 1:
        if (GameState.isOutOfLives())
          addItem(570360167);
        else {
          addItem(570360168);
        }

        break;
      case 2:
        addItem(570360166);
        break;
      case 4:
        addItem(570360166);
        break;
      default:
        break;
    }

    advance();
  }

  public static void showNextScreen()
  {
    // setMode(6) queues the street or day name, which advance then shows.
    setMode(6);
    advance();
  }

  public static void addItem(int stringId)
  {
    // Only the first free slot is filled; once all five are used, the id is dropped.
    for (int i = 0; i < itemCodes.length; i++)
      if (itemCodes[i] == -1) {
        itemCodes[i] = stringId;

        break;
      }
  }

  public static void reset()
  {
    for (int i = 0; i < itemCodes.length; i++) {
      itemCodes[i] = -1;
    }
    itemIndex = -1;
    wrappedLines = null;

    setMode(0);

    if (GameState.getStreetKind() == 1)
      GameState.enableExit();
  }

  public static void advance()
  {
    // Exit stays disabled while any message other than the mode-6 banner is showing.
    if (state != 6) {
      GameState.disableExit();
    }
    else GameState.enableExit();

    itemIndex += 1;
    prefixType = 0;
    if ((state == 4) || (state == 5) || (state == 6))
      currentFont = GameFlow.overlayScreen;
    else if (state == 7) {
      currentFont = GameFlow.currentScreen;
    }
    else
      currentFont = GameFlow.rootScreen;

    if ((itemIndex < itemCodes.length) && (itemCodes[itemIndex] != -1))
    {
      String text = buildText(itemCodes[itemIndex]);
      // A two-character prefix selects the menu bar variant.
      if (text.startsWith(""))
      {
        prefixType = 0;
        text = text.substring(2);
      }
      else if (text.startsWith("")) {
        prefixType = 1;
        text = text.substring(2);
      }
      else if (text.startsWith("")) {
        prefixType = 2;
        text = text.substring(2);
      }
      else if (text.startsWith("")) {
        prefixType = 3;
        text = text.substring(2);
      }

      // Order matters: the bar part must be set and laid out before partSizes[4] gives its width,
      // and textWidth takes five sixths of the remaining width, e.g. (240 − 40) × 5 / 6 = 166.
      updateMenuBar();
      secondaryMenu.layout();
      topOffset = Sprite2.partSizes[4];
      textWidth = ((Screen.width - topOffset) * 5 / 6);

      // Two 'a' widths are kept as a margin so wrapped lines fit inside the box.
      int wrapWidth = textWidth - currentFont.measure(new char[] { 'a', 'a' });
      wrappedLines = currentFont.wrap(text, wrapWidth);

      // Left text inset used by render, measured from an empty char array.
      textOffset = currentFont.measure(new char[0]);

      active = true;
    }
    else if ((GameState.getMode() == 0) && (state == 0) && (GameState.getCurrentStreet() != 0))
    {
      // Reached when the queue empties in mode 0 during a mode-0 game on a street: a street intro
      // is queued in mode 4, and the recursive call cannot come back here because state is no
      // longer 0.
      reset();
      setMode(4);

      switch (GameState.getStreetKind()) {
      case 0:
        addItem(570360161); break;
      case 1:
        addItem(570360162); break;
      case 2:
        addItem(570360163); break;
      case 4:
        addItem(570360164); break;
      default:
        break;
      }
      advance();
    }
    else {
      active = false;
      reset();
    }

    timer = 0;
    if ((state == 0) || (state == 1)) {
      updateMenuBar();
    }
    // In GameFlow state 40 the index steps back, so the next advance shows the same item again.
    if (GameFlow.currentState == 40)
      itemIndex -= 1;
  }

  private static String buildText(int stringId)
  {
    String text = "";

    // Unused placeholders become a single space; mode 4 fills in goals and mode 5 shows progress
    // against the goal, e.g. kind 0 in mode 5 with 7 delivered of 10 gives {"7","10"," "}.
    if ((state == 4) || (state == 5)) {
      String[] args = new String[3];
      for (int j = 0; j < args.length; j++) {
        args[j] = " ";
      }

      // Game mode 1 ignores the street kind, and negative lives show only the saved lives.
      if (GameState.getMode() == 1) {
        if (GameState.getLivesLeft() < 0)
          args[0] = ("" + GameState.getSavedLives());
        else {
          args[0] = ("" + GameState.getDelivered());
          args[1] = ("" + GameState.getScore());
          args[2] = ("" + GameState.getSavedLives());
        }
      } else
        switch (GameState.getStreetKind()) {
        case 0:
          if (state == 4)
            args[0] = ("" + GameState.getDeliveryGoal());
          else {
            args[0] = ("" + GameState.getDelivered());
            args[1] = ("" + GameState.getDeliveryGoal());
          }

          break;
        case 1:
          if (state == 4)
            args[0] = GameState.formatTime();
          break;
        case 2:
          if (state == 4)
            args[0] = ("" + GameState.getScoreGoal());
          else {
            args[0] = ("" + GameState.getScore());
            args[1] = ("" + GameState.getScoreGoal());
          }

          break;
        case 4:
          if (state == 4) {
            args[0] = ("" + GameState.formatTime());
            args[1] = ("" + GameState.getScoreGoal());
          }
          else {
            args[0] = ("" + GameState.getScore());
            args[1] = ("" + GameState.getScoreGoal());
          }

          break;
        default:
          break;
        }

      text = TextUtil.format(Resources.getString(stringId), args);
    } else {
      text = Resources.getString(stringId);
    }
    return text;
  }

  static void setMode(int mode)
  {
    state = mode;
    title = null;
    // Mode 1 rebuilds the text and returns without resetting timer, while mode 2 does reset it;
    // any mode other than 1, 2 and 6 only changes state and clears title.
    if (state == 1) {
      refresh();
      title = Resources.getString(570360149);
      return;
    } else if (state == 2) {
      refresh();
      title = Resources.getString(570360150);
    } else if (state == 6) {
      // Street names are consecutive string ids from 570360074, indexed by the current street.
      if (GameState.getMode() == 0)
        addItem(570360074 + GameState.getCurrentStreet());
      else
        addItem(GameState.getDayNameId());
    }
    else {
      return;
    }
    timer = 0;
  }

  public static void update(int elapsed)
  {
    if (active) {
      // Timer accrues in every mode, but only modes 2 and 6 act on it.
      timer += elapsed;
      if ((state == 0) || (state == 1)) {
        secondaryMenu.scrollBy(elapsed);
      }

      // Modes 1, 2, 4 and 6 have their own handling; the rest advance on select, except modes 3
      // and 7, which never respond to keys here.
      if (state == 1) {
        if ((KeyInput.isPressed(64)) || (KeyInput.isPressed(32)))
        {
          // Toggles between two choices; itemIndex is set one below so that advance's increment
          // lands on slot 0 or 1, e.g. choosing 1 sets it to 0 and shows itemCodes[1].
          selectedIndex = (selectedIndex == 0 ? 1 : 0);
          itemIndex = (selectedIndex - 1);
          advance();
        }
        else if (KeyInput.isPressed(16)) {
          // Select applies the highlighted ability as the current street, then mode 2 takes over.
          if (selectedIndex == 0)
            GameState.setCurrentStreet(GameState.getPrimaryAbility());
          else {
            GameState.setCurrentStreet(GameState.getSecondaryAbility());
          }
          setMode(2);
        }
      } else if (state == 2) {
        if ((timer >= 2000) || (KeyInput.isPressed(16))) {
          active = false;
          setMode(0);
          itemIndex = 1;
          advance();
        }
      } else if (state == 4) {
        if (KeyInput.isPressed(16))
          showNextScreen();
      }
      else if (state == 6) {
        if (timer >= 2000) {
          active = false;
          reset();
        }
      }
      else if ((KeyInput.isPressed(16)) && (state != 3) && (state != 7))
        advance();

      if ((state == 6) && (timer >= 2000)) {
        active = false;
        reset();
      }
    }
  }

  public static void render()
  {
    if (active) {
      if (title != null) {
        // The title strip spans the title's width, centred horizontally and one fifth of the way
        // down.
        int titleWidth = titleFont.measure(title);
        int titleY = Screen.height / 5;
        int stripLeft = Screen.width / 2 - titleWidth / 2;

        int stripRight = Screen.width / 2 + titleWidth / 2;
        int stripStart = stripLeft;

        MenuRenderer.backgroundSprite.setPart(6, 0);
        MenuRenderer.drawTiledStrip(stripStart, stripRight, titleY);

        titleFont.drawString(title, Screen.width / 2 - titleWidth / 2, titleY, 20);
      }

      if (state == 1) {
        primaryMenu.setPart(14, 0);
        // Part 7 is added before the selected choice's icon, and each choice sits at leftX or
        // rightX on topY.
        if (selectedIndex == 0) {
          primaryMenu.addPart(7);
          primaryMenu.moveTo(leftX, topY);
        }
        primaryMenu.addPart(GameState.getPrimaryAbility());
        primaryMenu.moveTo(leftX, topY);
        if (selectedIndex == 1) {
          primaryMenu.addPart(7);
          primaryMenu.moveTo(rightX, topY);
        }
        primaryMenu.addPart(GameState.getSecondaryAbility());
        primaryMenu.moveTo(rightX, topY);
      } else if (state == 2) {
        int firstX = Screen.width / 4;
        primaryMenu.setPart(14, 0);
        primaryMenu.addPart(GameState.enableAbility(1));
        primaryMenu.moveTo(firstX, bottomY);

        int secondX = Screen.width / 2;
        primaryMenu.addPart(GameState.enableAbility(2));
        primaryMenu.moveTo(secondX, bottomY);

        int thirdX = Screen.width * 3 / 4;
        primaryMenu.addPart(GameState.enableAbility(3));
        primaryMenu.moveTo(thirdX, bottomY);
      }

      if (state != 2) {
        if (state == 6) {
          int x = Screen.width / 2;
          int y = Screen.height / 2;
          for (int line = 0; line < wrappedLines[1].length; line++) {
            currentFont.drawRow(wrappedLines[0], wrappedLines[1][line], wrappedLines[2][line], x, y, 0, 0, Screen.width, Screen.height, 33);

            y += currentFont.getHeight();
          }
        }
        else {
          int boxX;
          int y;
          if ((state == 3) || (state == 4) || (state == 5)) {
            boxX = Screen.width / 2 - textWidth / 2;
            if (state == 3)
              y = 10;
            else
              y = Screen.height / 3;
          } else if (state == 7) {
            boxX = Screen.width / 2 - textWidth / 2;
            y = Screen.height * 3 / 8;
          } else {
            // Menu-bar modes centre the box in the width to the right of the bar and stack it
            // above the HUD bar with half a bar of gap, e.g. 320 − 20 − 10 − 3 × 16 = 242.
            boxX = topOffset + (Screen.width - topOffset) / 2 - textWidth / 2;

            y = Screen.height - Hud.getBarHeight() - Hud.getBarHeight() / 2 - wrappedLines[1].length * currentFont.getHeight();
          }

          int boxHeight = wrappedLines[1].length * currentFont.getHeight();
          Draw.setColor(16777215);
          // A fill is followed by three outlines, each one pixel wider than the last; mode 7
          // changes only the outermost colour.
          Draw.fillRoundRect(boxX, y, textWidth, boxHeight);

          Draw.setColor(0);
          Draw.drawRoundRect(boxX, y, textWidth, boxHeight);

          Draw.setColor(10263708);
          Draw.drawRoundRect(boxX - 1, y - 1, textWidth + 2, boxHeight + 2);

          if (state == 7)
            Draw.setColor(8947848);
          else {
            Draw.setColor(20179);
          }
          Draw.drawRoundRect(boxX - 2, y - 2, textWidth + 4, boxHeight + 4);

          int textX;
          int anchor;
          int clipX;
          // Menu-bar modes left-align text at textOffset, while modes 3, 4, 5 and 7 centre it on
          // the screen.
          if ((state != 3) && (state != 4) && (state != 5) && (state != 7))
          {
            anchor = 20;
            clipX = boxX + textOffset;
            textX = boxX + textOffset;
          } else {
            textX = Screen.width / 2;
            anchor = 17;
            clipX = textX - textWidth / 2;
          }

          for (int line = 0; line < wrappedLines[1].length; line++) {
            currentFont.drawRow(wrappedLines[0], wrappedLines[1][line], wrappedLines[2][line], textX, y, clipX, y, textWidth, boxHeight, anchor);

            y += currentFont.getHeight();
          }

          if ((state != 3) && (state != 4) && (state != 5) && (state != 7)) {
            secondaryMenu.moveTo(0, Screen.height);
          }
        }
      }
      // Modes 0, 4 and 5 also show a prompt string centred at the top, at the HUD icon width down.
      if ((state == 0) || (state == 4) || (state == 5)) {
        bodyFont.drawString(Resources.getString(570360317), Screen.width / 2, Hud.getIconWidth(), 17);
      }
    }
  }

  public static boolean isActive()
  {
    if (state == 6) {
      return false;
    }
    return active;
  }

  private static void updateMenuBar()
  {
    secondaryMenu.setPart(13, 0);
    // Each prefix type shows one of parts 0 to 3 of section 13; any other value shows none of
    // them.
    switch (prefixType) {
    case 0:
      secondaryMenu.setPartVisible(0, true);
      break;
    case 1:
      secondaryMenu.setPartVisible(1, true);
      break;
    case 2:
      secondaryMenu.setPartVisible(2, true);
      break;
    case 3:
      secondaryMenu.setPartVisible(3, true);
      break;
    default:
      break;
    }
  }

  public static void refresh()
  {
    if (active) {
      // In GameFlow state 21 the index steps back one before rebuilding, so the item rebuilt is
      // the one before.
      if (GameFlow.currentState == 21) {
        itemIndex -= 1;
      }

      // Repeats advance's text build without moving the index, so the text and width follow the
      // current mode and screen size.
      if ((itemIndex >= 0) && (itemIndex < itemCodes.length) && (itemCodes[itemIndex] != -1))
      {
        String text = buildText(itemCodes[itemIndex]);
        if (text.startsWith("")) {
          prefixType = 0;
          text = text.substring(2);
        } else if (text.startsWith("")) {
          prefixType = 1;
          text = text.substring(2);
        } else if (text.startsWith("")) {
          prefixType = 2;
          text = text.substring(2);
        } else if (text.startsWith("")) {
          prefixType = 3;
          text = text.substring(2);
        }
        updateMenuBar();
        secondaryMenu.layout();
        topOffset = Sprite2.partSizes[4];
        textWidth = ((Screen.width - topOffset) * 5 / 6);

        int wrapWidth = textWidth - currentFont.measure(new char[] { 'a', 'a' });
        wrappedLines = currentFont.wrap(text, wrapWidth);

        textOffset = currentFont.measure(new char[0]);
      }
    }

    if (menuHeight > Screen.width / 3) {
      leftX = (Screen.width / 4);
      rightX = (Screen.width * 3 / 4);
      topY = (Screen.height / 2);
    } else {
      leftX = (Screen.width / 3);
      rightX = (Screen.width << 1) / 3;
      topY = (Screen.height << 1) / 5;
    }

    // Keep the items clear of the title strip.
    int titleY = Screen.height / 5;
    if (state == 1) {
      // E.g. a height of 320 gives titleY 64; with menuHeight 60 the limit is 124, so topY 128
      // stays put.
      if (topY < titleY + menuHeight)
        topY += menuHeight / 2;
    }
    else
      if (state == 2)
        if (bottomY < titleY + menuHeight)
          bottomY += menuHeight / 2;
  }
}
