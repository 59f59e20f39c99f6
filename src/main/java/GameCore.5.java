/*
 * Holds one game session as static state. It builds each street from the /streets.txt table, then
 * tracks lives, the countdown, the clock, deliveries and subscribers while the street is played.
 * It also decides how a street or day ends and hands saved progress to writeStore under id 1.
 * allocateArrays must run before loadState or initStreet; after play, finishDay or endLevelLost
 * closes the street and sets endState. Classic mode carries subscriberNow, heightTable,
 * classicLives and classicScore from day to day, and saveState and loadState must use the same
 * field order. The last methods map world points to screen points and back with fixed-point axis
 * values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Command;

public final class GameCore {
    private static int playerY;
    private static int[] streetBounds = { 0, 0, DeviceInfo.screenWidth, DeviceInfo.screenHeight };
    private static int playerHealth;
    private static ShapeDataReader[] hudItems;
    private static int[] entryOffsets;
    private static int[] streetHistogram;
    private static int frameCounter;
    private static int lastEventTime;
    private static int keyMask = 0xDc00;
    private static int[][] cheatCodes;
    private static int sessionTime;
    private static int hudCounter;
    private static String footerText;
    private static int gameLimit;
    private static String helpText;
    private static String infoText;
    private static String lastMessage;
    private static String titleText;
    private static int pickupTotal;
    private static int[] columnHeights;
    private static int[] activeTargets;
    private static int deliveryCount;
    public static int keyHoldCount;
    private static boolean facingLeft;
    private static Command leftCommand;
    private static char[] textChars;
    private static int bestScore;
    private static int gameState;
    public static int bonusThreshold;
    private static int pickupState;
    private static int playerDir;
    private static boolean advanceFlag;
    private static int fadeAlpha;
    private static boolean firstFrame;
    private static int exitCountdown;
    private static boolean isBackgroundShown;
    private static BitmapFont bonusRecord;
    private static int hintTimer;
    private static int mainMenuX;
    private static int[] levelStartDist;
    private static int mainMenuY;
    private static String statusText;
    private static BitmapFont activeRenderer;
    private static int[] collisionBox;
    private static int[] buttonTimers;
    private static BitmapFont hintRenderer;
    /**
     * Mode selector read throughout: 0 looks up StoryStreet records, 1 looks up ClassicStreet
     * records and carries subscribers between days, and 2 with hasFocus set builds a fixed
     * ten-house street instead.
     */
    private static int gameMode2;
    /**
     * Street type, set by a three-letter tag in the street record (dam 2, del 0, rac 1, cla 3, tra
     * 4) or forced to 3 in mode 2; it picks the win rule in isLevelComplete and the reason code in
     * getEndReason.
     */
    private static int difficulty;
    private static int lastKey;
    private static int lastValue;
    /**
     * Countdown set to 20 at street start and after each lost life; tickTimer lowers it except on
     * type 1 streets, and addTime raises it.
     */
    private static int animTicks;
    private static int comboCount;
    private static int bonusValue;
    /**
     * Street clock in milliseconds, started from the record's '!' value; formatTime shows it and
     * each delivery on a type 1 street adds 2000.
     */
    private static int activeCount;
    private static boolean isTimerActive;
    private static boolean hasRetry;
    private static int streetProgress;
    private static boolean isBusinessDrone;
    private static int dragX;
    private static int classicScoreBase;
    private static int classicScore;
    /**
     * Lives left; the game is over only when this drops below zero, so 0 still allows play.
     */
    private static int animationPhase;
    private static int classicLives;
    private static boolean[] keyPressedFlags;
    private static int[] keyCodes;
    private static int[] currentQuota;
    private static int currentSequence;
    private static int currentClassicStreet;
    private static int classicDayCount;
    private static int maxUnlockedStory;
    private static int musicIndex;
    private static boolean[] enemyAlive;
    private static boolean classicDayBegun;
    private static int endState;
    /**
     * Per-house values parsed from the street record; at most 50 houses.
     */
    private static int[] streetSegments;
    private static int columnCount;
    /**
     * Index of the house marked with '=' in the record, or -1 when none is marked, since house
     * indices start at 0.
     */
    private static int columnStride;
    /**
     * Per-house state: 0 untouched, 1 delivered (isHit), 2 smashed (isSmashed).
     */
    private static int[] cursorPositions;
    /**
     * Per-house subscription: 1 subscriber, -1 non-subscriber, 0 no house; countSubscribers and
     * countActive scan it.
     */
    private static int[] colOffsets;
    private static boolean[] lifePickupSlots;
    private static boolean[] paperPickupSlots;
    /**
     * Classic-mode subscription map carried from day to day; heightTable holds the previous day's
     * copy so isNewSubscriber and isLostSubscriber can compare the two.
     */
    private static int[] subscriberNow;
    private static int[] heightTable;
    /**
     * Projection coefficients: computeScreenX/Y multiply them by world coordinates and shift the
     * sum right by 20 bits.
     */
    private static int axisXx;
    private static int axisXy;
    private static int axisYx;
    private static int axisYy;
    private static int cosHalf;
    private static int cosRight;
    /**
     * Divisor of the inverse mapping in screenToWorldX/Y; a zero value there would throw
     * ArithmeticException.
     */
    private static int determinant;
    private static int originX;
    private static int originY;
    /**
     * When the pivot equals the origin, worldToScreenX/Y return their inputs unchanged.
     */
    private static int pivotX;
    private static int pivotY;
    private static int[] menuItemOrder;
    public static boolean hasFocus;
    private static final int[] difficultyMult;
    private static int[] spawnOffsets;
    private static int[] layerOrder;

    /**
     * Resets per-street state and builds the house list for currentSequence, either generated
     * (mode 2 with focus) or parsed from /streets.txt. It then places pickups, sets lives, applies
     * the street type's rule and copies the quotas. The 50-entry arrays from allocateArrays must
     * already exist.
     */
    private static void initStreet() {
        // Remembers the current classic street so nextStreetIndex can return it for the next day.
        if (gameMode2 == 1) {
            currentClassicStreet = currentSequence;
        }
        isBusinessDrone = false;
        streetProgress = 0;
        for (int i = 0; i < 50; i++) {
            cursorPositions[i] = 0;
            colOffsets[i] = 0;
        }
        columnStride = -1;
        bonusValue = 0;
        activeCount = 0;
        dragX = 0;
        comboCount = 0;
        lastValue = 0;
        lastKey = 0;
        hasRetry = false;
        // Generated street: ten houses, type 3, every value currentSequence + 1, with even indices
        // subscribers and odd ones non-subscribers.
        if (hasFocus && gameMode2 == 2) {
            columnCount = 10;

            difficulty = 3;
            for (int i = 0; i < streetSegments.length; i++) {
                streetSegments[i] = currentSequence + 1;
                if (i % 2 == 0) {
                    colOffsets[i] = 1;
                } else {
                    colOffsets[i] = -1;
                }
            }
        } else {
            for (int i = 0; i < streetSegments.length; i++) {
                streetSegments[i] = 0;
            }
            columnCount = 0;
            // The table is reread on every call; the key is "StoryStreet N" or "ClassicStreet N"
            // with N = currentSequence + 1, so sequence 0 reads record 1.
            Hashtable streetsDb = new Hashtable();
            loadProperties(streetsDb, "/streets.txt");

            StringBuffer key = (gameMode2 == 0) ? new StringBuffer("StoryStreet ")
                    : new StringBuffer("ClassicStreet ");
            key.append(currentSequence + 1);

            // Every key is compared, and only the exact match is parsed.
            Enumeration keys = streetsDb.keys();
            while (keys.hasMoreElements()) {
                String record = (String) keys.nextElement();
                if (record.compareTo(key.toString()) == 0) {
                    int j = 0;
                    String data = (String) streetsDb.get(record);
                    char[] array = data.toCharArray();
                    int num = 0;
                    // digits form segment values, '$' '*' '!' prefix settings, three letters name the street type
                    for (int i2 = 0; i2 < array.length; i2++) {
                        // Digits build num. For "12 7+": the space stores 12 as house 0; the '+'
                        // stores 7 as house 1, marks it a subscriber and, being last, sets
                        // columnCount to 2. A number that ends the string is stored at once, since
                        // no separator follows it.
                        if (Character.isDigit(array[i2])) {
                            num = num * 10 + Character.digit(array[i2], 10);
                            if (i2 == array.length - 1) {
                                streetSegments[j] = num;
                                j++;
                                columnCount = j;
                            }
                        } else if (array[i2] == '$' || array[i2] == '*' || array[i2] == '!') {
                            char mark = array[i2];
                            int val = 0;
                            i2++;
                            while (i2 < array.length && Character.isDigit(array[i2])) {
                                val = val * 10 + Character.digit(array[i2], 10);
                                i2++;
                            }
                            // '!' sets both the stored start time and the running clock, '$' sets
                            // the score target lastValue, and '*' sets the delivery target
                            // lastKey.
                            switch (mark) {
                                case '!':
                                    bonusValue = val;
                                    activeCount = val;
                                    break;
                                case '$':
                                    lastValue = val;
                                    break;
                                case '*':
                                    lastKey = val;
                                    break;
                            }
                        } else if (array[i2] == ' ' || array[i2] == '+' || array[i2] == '-' || array[i2] == '=') {
                            // A separator closes a pending number. A zero num is skipped, so
                            // repeated separators add no house. '+' and '-' set the subscription
                            // and '=' records the house in columnStride.
                            if (num != 0) {
                                streetSegments[j] = num;
                                if (array[i2] == '+') {
                                    colOffsets[j] = 1;
                                }
                                if (array[i2] == '-') {
                                    colOffsets[j] = -1;
                                }
                                if (array[i2] == '=') {
                                    columnStride = j;
                                }
                                j++;
                                num = 0;
                                if (i2 == array.length - 1) {
                                    columnCount = j;
                                }
                            }
                        } else
                            if ((new String(array, i2, 3)).equals("dam")) {
                            difficulty = 2;
                        } else if ((new String(array, i2, 3)).equals("del")) {
                            difficulty = 0;
                        } else if ((new String(array, i2, 3)).equals("rac")) {
                            difficulty = 1;
                        } else if ((new String(array, i2, 3)).equals("cla")) {
                            difficulty = 3;
                        } else
                            if ((new String(array, i2, 3)).equals("tra")) {
                            difficulty = 4;
                        }
                    }
                }
            }
            new StringBuffer().append(">>prepareStreetComp: ").append(columnCount).append(" segments read from street ")
                    .append(key).toString();
        }
        // Pickups depend on columnCount, so they are placed only after parsing.
        populatePickups();
        // On a later classic day, lives and the carried subscriber map replace the record's map.
        // On day 0 there are 3 lives, and the record's map seeds both subscriberNow and
        // heightTable, so no house counts as new or lost.
        if (gameMode2 == 1) {
            if (classicDayCount > 0) {
                animationPhase = classicLives;
                System.arraycopy(subscriberNow, 0, colOffsets, 0, subscriberNow.length);
            } else {
                animationPhase = 3;
                System.arraycopy(colOffsets, 0, subscriberNow, 0, colOffsets.length);
                System.arraycopy(subscriberNow, 0, heightTable, 0, subscriberNow.length);
            }
            classicScoreBase = 0;
        } else {
            animationPhase = 3;
        }
        // Type 1 enables retry; type 3 sets the delivery target to every subscriber and clears the
        // score target; type 4 sets isBusinessDrone, which getEndReason treats as an ended street,
        // and turns the timer off.
        switch (difficulty) {
            case 1:
                hasRetry = true;
                break;
            case 3:
                lastKey = countSubscribers();

                lastValue = 0;
                break;
            case 4:
                isBusinessDrone = true;
                isTimerActive = false;
                break;
        }
        dragX = 0;
        comboCount = 0;
        animTicks = 20;
        // Marks from isMarked/setMarked start cleared on each street.
        for (int i = 0; i < enemyAlive.length; i++) {
            enemyAlive[i] = false;
        }
        // currentQuota starts from the saved keyCodes; finishDay copies it back before saving.
        for (int i = 0; i < 5; i++) {
            currentQuota[i] = keyCodes[i];
        }
    }

    /**
     * Marks about 30% of the inner houses for life pickups and 50% for paper pickups, never the
     * first or last house. Each pick takes num from randomRange(1, free count) and walks houses
     * 1..columnCount-2, counting down on free slots, so it lands on the num-th free slot. For
     * example, columnCount 10 gives 3 life and 5 paper slots among houses 1..8, and the free count
     * drops after each pick.
     */
    private static void populatePickups() {
        int lifeCount = columnCount * 30 / 100;

        int paperCount = columnCount * 50 / 100;

        // All 50 slots are cleared so marks from a longer previous street do not remain.
        for (int i = 0; i < 50; i++) {
            lifePickupSlots[i] = false;
            paperPickupSlots[i] = false;
        }

        int m = columnCount - 2;
        for (int i = 0; i < lifeCount; i++) {
            int num = randomRange(1, m);
            for (int j = 1; j < columnCount - 1; j++) {
                if (!lifePickupSlots[j]) {
                    num--;
                }
                if (num <= 0) {
                    lifePickupSlots[j] = true;
                    m--;
                    break;
                }
            }
        }

        int k = columnCount - 2;
        for (int i = 0; i < paperCount; i++) {
            int num = randomRange(1, k);
            for (int j = 1; j < columnCount - 1; j++) {
                if (!paperPickupSlots[j]) {
                    num--;
                }
                if (num <= 0) {
                    paperPickupSlots[j] = true;
                    k--;
                    break;
                }
            }
        }
        new StringBuffer().append("populated pickups: life - ").append(lifeCount).append("; papers - ").append(paperCount)
                .toString();
    }

    private static int getQuota(int index) {
        // Index 0 and out-of-range indices read as 0, so only entries 1 to 4 return stored values.
        if (index <= 0 || index >= currentQuota.length) {
            return 0;
        }
        return currentQuota[index];
    }

    private static int getClassicScore() {
        return classicScore;
    }

    private static void addLife() {
        animationPhase++;
    }

    public static void addTime() {
        animTicks++;
    }

    public static void loseLife() {
        // No life is lost with focus set or on a classic type 4 street; a lost life also restarts
        // the countdown at 20.
        if (!hasFocus && (gameMode2 != 1 || difficulty != 4)) {
            animationPhase--;
            animTicks = 20;
        }
    }

    public static int getLives() {
        return animationPhase;
    }

    private static int getClassicLives() {
        return classicLives;
    }

    private static String formatTime() {
        // Renders the clock as MM:SS with zero padding; 125000 ms gives 2 minutes and 5 seconds,
        // shown as "02:05".
        int minutes = activeCount / 60 / 1000;
        int seconds = activeCount / 1000 % 60;
        String m = (minutes < 10) ? "0" : "";

        String s = (seconds < 10) ? ":0" : ":";
        return (new StringBuffer()).append(m).append(minutes).append(s).append(seconds).toString();
    }

    private static void markDelivered(int index) {
        // Counts the delivery toward lastKey and marks the house as hit; type 1 streets also add
        // two seconds to the clock.
        comboCount++;
        cursorPositions[index] = 1;
        if (difficulty == 1) {
            activeCount += 2000;
        }
    }

    public static void tickTimer() {
        if (hasFocus) {
            return;
        }
        // The countdown is frozen on type 1 streets, which run on the millisecond clock instead.
        if (difficulty != 1) {
            animTicks--;
        }
    }

    public static int getTimer() {
        return animTicks;
    }

    public static void allowRetry() {
        // isTimerActive can only become true when initStreet set hasRetry, which only a type 1
        // street does.
        if (hasRetry) {
            isTimerActive = true;
        }
    }

    public static void clearRetry() {
        isTimerActive = false;
    }

    private static void setMode(int mode) {
        gameMode2 = mode;
    }

    public static int getMode() {
        return gameMode2;
    }

    public static int getStreetType() {
        return difficulty;
    }

    private static boolean isLevelComplete() {
        // A game-over state always returns false first. Story streets win by type: 0 and 3 need
        // lastKey deliveries, 1 needs clock time left, and 2 and 4 need dragX of at least
        // lastValue. Other modes count as complete whenever the game is not over.
        if (isGameOver()) {
            return false;
        }
        boolean b = false;
        if (gameMode2 == 0) {
            switch (difficulty) {
                case 0:
                case 3:
                    if (comboCount >= lastKey) {
                        b = true;
                    }
                    break;
                case 1:
                    if (activeCount > 0) {
                        b = true;
                    }
                    break;
                case 2:
                case 4:
                    if (dragX >= lastValue) {
                        b = true;
                    }
                    break;
            }
        } else {
            b = !isGameOver();
        }
        return b;
    }

    private static void addClassicScore() {
        // dragX holds the street's score; the callers use classicDayBegun so it is added to the
        // classic total once per day.
        classicScore += dragX;
    }

    /**
     * Closes a street that was not lost. It marks the street ended, unlocks the next story street
     * or reshuffles classic subscribers, saves, opens the end screen and sets endState to 1. Mode
     * 2 only stops the timer and returns.
     */
    private static void finishDay() {
        isTimerActive = false;
        if (gameMode2 == 2) {
            return;
        }
        isBusinessDrone = true;
        if (gameMode2 == 0) {
            if (isLevelComplete()) {
                // Unlocking only moves forward: the next index must exist and be at least what
                // getMaxItems returns.
                if (currentSequence + 1 < countStreets(0) && currentSequence + 1 >= getMaxItems()) {
                    maxUnlockedStory = currentSequence + 1;
                }
            }
        } else {
            int j2;
            int i2;
            // classicDayBegun stops a second call on the same day from adding the score or
            // counting the day twice.
            if (!classicDayBegun) {
                addClassicScore();
                classicLives = animationPhase;

                classicDayCount++;
                classicDayBegun = true;
            }
            // The previous day's map is kept before today's changes, for the new and lost
            // subscriber checks.
            System.arraycopy(subscriberNow, 0, heightTable, 0, subscriberNow.length);
            // When deliveries exactly equal lastKey, one non-subscriber becomes a subscriber: a
            // random k picks the k-th house whose entry is -1. Nothing changes when countActive()
            // equals lastKey.
            if (comboCount == lastKey) {
                if (countActive() != lastKey) {

                    i2 = randomRange(1, countActive() - lastKey);
                    for (j2 = 0; j2 < columnCount; j2++) {
                        new StringBuffer().append("houses =").append(countActive()).append(" req=").append(lastKey)
                                .append(" del=").append(comboCount).append(" num=").append(i2).toString();

                        if (subscriberNow[j2] == -1) {
                            i2--;
                        }
                        if (i2 == 0) {
                            subscriberNow[j2] = 1;
                            new StringBuffer().append("added subscriber: ").append(j2).toString();
                            break;
                        }
                    }
                }
            } else {
                // Otherwise every subscriber house left undelivered is a loss candidate. i2 counts
                // them, and i3 is capped so at least 5 subscribers remain. For example, 8
                // subscribers with 4 missed gives 8 - 4 = 4 < 5, so i3 becomes 3. With 5 or fewer
                // subscribers, none are removed.
                i2 = 0;
                for (j2 = 0; j2 < columnCount; j2++) {
                    if (colOffsets[j2] == 1 && cursorPositions[j2] != 1) {
                        i2++;
                    }
                }
                int i3 = i2;
                if (countSubscribers() - i3 < 5) {
                    i3 = countSubscribers() - 5;
                }
                for (; i3 > 0; i3--) {
                    int i4;
                    // Each removal sets the i4-th undelivered subscriber to -1, and i2 shrinks so
                    // later draws stay within the remaining candidates.
                    for (i4 = randomRange(1, i2), j2 = 0; j2 < columnCount; j2++) {
                        if (subscriberNow[j2] == 1) {
                            if (cursorPositions[j2] != 1) {
                                i4--;
                            }
                        }
                        if (i4 == 0) {
                            subscriberNow[j2] = -1;
                            i2--;
                            new StringBuffer().append("removed subscriber: ").append(j2).toString();
                            break;
                        }
                    }
                }
            }
        }
        // currentQuota is copied into keyCodes because saveState writes keyCodes.
        for (int i = 0; i < 5; i++) {
            keyCodes[i] = currentQuota[i];
        }
        saveState();
        if (gameMode2 == 1) {
            pushMenuItem(570360250);
        } else {
            showPauseMenu();
        }
        endState = 1;
    }

    /**
     * Loss path: in classic mode it still adds the day's score once, but it leaves
     * classicDayCount, the subscribers and the saved data unchanged, and it sets endState to 2.
     */
    public static void endLevelLost() {
        isTimerActive = false;
        if (gameMode2 == 1 && !classicDayBegun) {
            addClassicScore();
            classicDayBegun = true;
        }
        if (gameMode2 == 1) {
            pushMenuItem(570360251);
        } else {
            showPauseMenu();
        }
        endState = 2;
    }

    public static void resetStreetTimer() {
        // Restores the clock to the street's starting '!' value, zeroes the score, and marks the
        // street ended with the timer off.
        activeCount = bonusValue;
        isBusinessDrone = true;
        dragX = 0;
        isTimerActive = false;
    }

    public static void endDay(boolean b) {
        // With b false on a classic day not yet scored, unused time becomes score before finishDay
        // adds it: 50 per whole second, so 12500 ms left adds 600.
        if (!b && gameMode2 == 1 && activeCount > 0 && !classicDayBegun) {
            dragX += activeCount / 1000 * 50;
        }
        finishDay();
        runScreen(103);
    }

    private static int nextStreetIndex() {
        // Returns -1 when nothing follows. In story mode that happens after the last StoryStreet
        // record; in classic mode it happens once classicDayCount passes 6, so the seventh
        // finished day ends the run. Otherwise classic mode repeats the same street.
        if (gameMode2 == 0) {
            return (currentSequence + 1 < countStreets(0)) ? currentSequence + 1 : -1;
        }
        return (classicDayCount > 6) ? -1 : currentClassicStreet;
    }

    public static boolean isGameOver() {
        // Lives below zero end any mode, and in classic mode the negative count is copied into
        // classicLives, so this check can change saved state. Story type 1 and 4 streets also end
        // when the clock reaches zero.
        boolean b = false;
        if (animationPhase < 0) {
            b = true;
            if (gameMode2 == 1) {
                classicLives = animationPhase;
            }
        }
        if (gameMode2 == 0) {
            if (difficulty == 1 || difficulty == 4) {
                if (activeCount <= 0) {
                    b = true;
                }
            }
        }
        return b;
    }

    private static void saveState() {
        // Writes a fixed layout: five ints, 50 + 50 ints, 6 booleans and 5 ints, 446 bytes in
        // total. loadState reads the same sequence, so both must change together. An IOException
        // is only printed, and nothing is stored.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
        DataOutputStream dos = new DataOutputStream(buf);
        try {
            dos.writeInt(maxUnlockedStory);
            dos.writeInt(currentClassicStreet);
            dos.writeInt(classicDayCount);
            dos.writeInt(classicLives);

            dos.writeInt(classicScore);

            for (int i = 0; i < subscriberNow.length; i++) {
                dos.writeInt(subscriberNow[i]);
            }
            for (int i = 0; i < heightTable.length; i++) {
                dos.writeInt(heightTable[i]);
            }
            for (int i = 0; i < keyPressedFlags.length; i++) {
                dos.writeBoolean(keyPressedFlags[i]);
            }
            for (int i = 0; i < keyCodes.length; i++) {
                dos.writeInt(keyCodes[i]);
            }
            buf.flush();
            byte[] bytes = buf.toByteArray();
            writeStore(1, bytes);
            buf.close();
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (firstFrame) {
            new StringBuffer().append("max_unlocked_story_level = ").append(maxUnlockedStory).toString();
            new StringBuffer().append("current_classic_street = ").append(currentClassicStreet).toString();
            new StringBuffer().append("current_classic_day = ").append(classicDayCount).toString();
            new StringBuffer().append("classic_lives_left = ").append(classicLives).toString();
            new StringBuffer().append("classic_mode_total_score = ").append(classicScore).toString();
        }
    }

    /**
     * Sizes the arrays at 50 houses, 6 flags and 5 codes, and sizes enemyAlive from musicIndex's
     * current value. It then resets story progress and the classic run, so it must come before
     * loadState and initStreet.
     */
    private static void allocateArrays() {
        streetSegments = new int[50];
        keyPressedFlags = new boolean[6];
        enemyAlive = new boolean[musicIndex];
        subscriberNow = new int[50];
        heightTable = new int[50];
        cursorPositions = new int[50];
        colOffsets = new int[50];
        lifePickupSlots = new boolean[50];
        paperPickupSlots = new boolean[50];
        keyCodes = new int[5];
        currentQuota = new int[5];

        resetProgress();
        resetClassicState();
    }

    /**
     * When readStore returns null, the defaults from allocateArrays stay. A short record stops at
     * the IOException, and fields read before that point keep their new values. currentQuota is
     * kept equal to the loaded keyCodes.
     */
    private static void loadState() {
        byte[] bytes;
        if ((bytes = readStore(1)) != null) {
            ByteArrayInputStream buf = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(buf);
            try {
                maxUnlockedStory = dis.readInt();
                currentClassicStreet = dis.readInt();
                classicDayCount = dis.readInt();
                classicLives = dis.readInt();
                classicScore = dis.readInt();
                for (int i = 0; i < subscriberNow.length; i++) {
                    subscriberNow[i] = dis.readInt();
                }
                for (int i = 0; i < heightTable.length; i++) {
                    heightTable[i] = dis.readInt();
                }
                for (int i = 0; i < keyPressedFlags.length; i++) {
                    keyPressedFlags[i] = dis.readBoolean();
                }
                for (int i = 0; i < keyCodes.length; i++) {
                    keyCodes[i] = dis.readInt();
                    currentQuota[i] = keyCodes[i];
                }
                buf.close();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (firstFrame) {
            new StringBuffer().append("max_unlocked_story_level = ").append(maxUnlockedStory).toString();
            new StringBuffer().append("current_classic_street = ").append(currentClassicStreet).toString();
            new StringBuffer().append("current_classic_day = ").append(classicDayCount).toString();
            new StringBuffer().append("classic_lives_left = ").append(classicLives).toString();
            new StringBuffer().append("classic_mode_total_score = ").append(classicScore).toString();
        }
    }

    private static void resetProgress() {
        // Story progress restarts with index 1 as the highest unlocked street.
        maxUnlockedStory = 1;
        for (int i = 0; i < keyPressedFlags.length; i++) {
            keyPressedFlags[i] = false;
        }
    }

    /**
     * Starts a classic run at day 0 with 3 lives and no score. heightTable is not cleared here;
     * initStreet overwrites it on day 0.
     */
    private static void resetClassicState() {
        currentClassicStreet = 0;
        classicDayCount = 0;
        classicLives = 3;
        classicScore = 0;
        for (int i = 0; i < subscriberNow.length; i++) {
            subscriberNow[i] = 0;
        }
        for (int i = 0; i < keyCodes.length; i++) {
            keyCodes[i] = 0;
        }
    }

    public static boolean isMarked(int index) {
        // Marks are cleared by initStreet on every street.
        return enemyAlive[index];
    }

    public static void setMarked(int index) {
        enemyAlive[index] = true;
    }

    /**
     * Counts records whose key starts with "Cla" for mode 1 or "Sto" for any other mode, rereading
     * the file on each call.
     */
    private static int countStreets(int mode) {
        Hashtable streetsDb = new Hashtable();
        loadProperties(streetsDb, "/streets.txt");
        int count = 0;
        String prefix = (mode == 1) ? "Cla" : "Sto";
        Enumeration e = streetsDb.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isSelectedStreet(int index) {
        // columnStride is -1 when no house was marked, so no valid index matches.
        if (columnStride == index) {
            return true;
        }
        return false;
    }

    public static boolean isSmashed(int index) {
        if (cursorPositions[index] == 2) {
            return true;
        }
        return false;
    }

    public static boolean isHit(int index) {
        if (cursorPositions[index] == 1) {
            return true;
        }
        return false;
    }

    public static boolean hasPaperRoute(int index) {
        if (colOffsets[index] == 1) {
            return true;
        }
        return false;
    }

    private static boolean isNewSubscriber(int index) {
        // True when the house was -1 on the previous day and is 1 now; isLostSubscriber is the
        // reverse, and 0 entries never match either check.
        if (heightTable[index] == -1 && subscriberNow[index] == 1) {
            return true;
        }
        return false;
    }

    private static boolean isLostSubscriber(int index) {
        if (heightTable[index] == 1 && subscriberNow[index] == -1) {
            return true;
        }
        return false;
    }

    /**
     * Scans all 50 entries; unused ones are 0 and are not counted.
     */
    private static int countSubscribers() {
        int count = 0;
        for (int i = 0; i < colOffsets.length; ++i) {
            if (colOffsets[i] == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts houses with any subscription status, so subscribers plus non-subscribers.
     */
    private static int countActive() {
        int count = 0;
        for (int i = 0; i < colOffsets.length; ++i) {
            if (colOffsets[i] != 0) {
                count++;
            }
        }
        return count;
    }

    private static int getMessageId(int levelId) {
        // Levels 0 to 6 map to consecutive ids, and any other value reuses the id for 6.
        switch (levelId) {
            case 0:
                return 570360149;
            case 1:
                return 570360150;
            case 2:
                return 570360151;
            case 3:
                return 570360152;
            case 4:
                return 570360153;
            case 5:
                return 570360154;
            case 6:
                return 570360155;
            default:
                return 570360155;
        }
    }

    private static int getMessageOffset(int mode, int levelId) {
        // Mode 1 and the other modes use separate blocks of consecutive ids, offset by levelId.
        if (mode == 1) {
            return levelId + 570360166;
        } else {
            return levelId + 570360156;
        }
    }

    /**
     * Returns 0 while the street is still running; the first matching check wins. Story: 1 next
     * street, 11 next street with bonus ready, 2 last street done, 3 out of lives, 4 type 1 clock
     * out, 5 type 0 too few deliveries, 6 type 2 score short, 10 type 4 short or out of time.
     * Classic: 9 out of lives, 7 next day, 11 next day with bonus, 8 run over.
     */
    private static int getEndReason() {
        if (!isGameOver() && !isBusinessDrone) {
            return 0;
        }
        int order;
        if (gameMode2 == 0) {
            if (isLevelComplete()) {
                if (nextStreetIndex() != -1) {
                    if (isBonusReady()) {
                        order = 11;
                    } else {
                        order = 1;
                    }
                } else {
                    order = 2;
                }
            } else if (animationPhase < 0) {
                order = 3;
            } else if (difficulty == 1 && activeCount <= 0) {
                order = 4;
            } else if (difficulty == 0 && comboCount < lastKey) {
                order = 5;
            } else if (difficulty == 2 && dragX < lastValue) {
                order = 6;
            } else if (difficulty == 4 && (dragX < lastValue || activeCount <= 0)) {
                order = 10;
            } else {
                order = 0;
            }
        } else if (animationPhase < 0) {
            order = 9;
        } else if (nextStreetIndex() != -1) {
            if (isBonusReady()) {
                order = 11;
            } else {
                order = 7;
            }
        } else {
            order = 8;
        }
        return order;
    }

    private static boolean isBonusReady() {
        // Needs feature flag 2 and a nonzero gameLimit. Story mode then checks whether the next
        // street index passes gameLimit; classic mode checks whether the finished days have
        // reached it.
        if (DeviceInfo.featureFlags[2]) {
            if (gameLimit != 0) {
                if (gameMode2 == 0) {
                    if (nextStreetIndex() > gameLimit) {
                        return true;
                    }
                } else if (classicDayCount >= gameLimit) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int computeScreenX(int x, int y, int z) {
        // The shift applies to the whole sum, since + binds tighter than >>. If axisXx is 1 << 20
        // and the other X coefficients are 0, the result is originX + x. Each product must stay
        // within int range.
        return originX + (axisXx * x + axisXy * y + cosHalf * z >> 20);
    }

    public static int computeScreenY(int x, int y, int z) {
        return originY + (axisYx * x + axisYy * y + cosRight * z >> 20);
    }

    public static int screenToWorldX(int screenX, int screenY, int elevation) {
        // Removes the origin at a 10-bit scale, then subtracts the elevation's screen
        // contribution. Next it solves the 2x2 axis system by Cramer's rule, dividing by
        // determinant; screenToWorldY uses the other pair of cross products.
        screenX = screenX - originX << 10;
        screenY = screenY - originY << 10;
        screenX -= elevation * cosHalf >> 10;
        screenY -= elevation * cosRight >> 10;
        return (screenX * axisYy - screenY * axisXy) / determinant;
    }

    public static int screenToWorldY(int screenX, int screenY, int elevation) {
        screenX = screenX - originX << 10;
        screenY = screenY - originY << 10;
        screenX -= elevation * cosHalf >> 10;
        screenY -= elevation * cosRight >> 10;
        return (-screenX * axisYx + screenY * axisXx) / determinant;
    }

    public static int worldToScreenX(int x, int y, int z) {
        // Projects the point through the pivot instead of the origin, then maps it back through
        // the origin. The result is a world X, not a screen X; with pivot equal to origin the
        // round trip changes nothing, so x is returned at once.
        if (pivotX == originX && pivotY == originY) {
            return x;
        }
        int screenX = pivotX + (axisXx * x + axisXy * y + cosHalf * z >> 20);
        int screenY = pivotY + (axisYx * x + axisYy * y + cosRight * z >> 20);
        return screenToWorldX(screenX, screenY, z);
    }

    public static int worldToScreenY(int x, int y, int z) {
        if (pivotX == originX && pivotY == originY) {
            return y;
        }
        int screenX = pivotX + (axisXx * x + axisXy * y + cosHalf * z >> 20);
        int screenY = pivotY + (axisYx * x + axisYy * y + cosRight * z >> 20);
        return screenToWorldY(screenX, screenY, z);
    }
}
