import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameCore
{
    private static String demoUrl;
    private static String cachedLabel;

    private static int runState(int state) {
        int next = 0;
        switch (state) {
            case 41: {
                String info = replaceAll(infoText, "|", "\n");
                String[] fillArgs = {String.valueOf(cursorX), String.valueOf(frameCount / 1000)};
                info = formatMessage(info, fillArgs);
                String t_time = "";
                String t_left = "";
                String t_games = "";
                String msg;
                if (gameLimit == 0 && cursorX == 0 && frameCount == 0) {
                    gameLimit = 1;
                    t_games = gameLimit + getString(570360145);
                    msg = info + "\n" + t_games;
                } else {
                    if (frameCount != 0) {
                        t_time = frameCount / 1000 + getString(570360143);
                    }
                    if (cursorX != 0) {
                        t_left = getString(570360144) + cursorX;
                    }
                    if (gameLimit != 0) {
                        t_games = gameLimit + getString(570360145);
                    }
                    msg = info + "\n" + t_left + "\n" + t_time + "\n" + t_games;
                }
                showMessage(msg, null, activeFont);
                setSoftKeyLabels(3);
                next = 41;
                break;
            }
            case 20: {
                if (currentState2 != 23 && currentState2 != 19) {
                    break;
                }
                // all demo plays used up: show the expiry text
                if (bonusCount > 0 && cursorX <= 0 && !isPaused) {
                    cachedLabel = labelBack;
                    next = runState(43);
                } else {
                    next = runState(41);
                }
                break;
            }
            case 43: {
                if (cachedLabel == null) {
                    cachedLabel = infoText;
                }
                statusText = cachedLabel;
                menuIndex = currentState2;
                next = runState(42);
                break;
            }
            case 42: {
                hasFocus2 = "1".equals(GameController.wapType);
                if (hasFocus2) {
                    if (GameController.featureFlags[1]) {
                        debugTimer = 52;
                    } else {
                        debugTimer = 47;
                    }
                    menuItems1[0] = statusText;
                    if (menuIndex >= 100 && currentState2 != 18) {
                        badNextState = 49;
                    } else {
                        badNextState = 18;
                    }
                    debugText = demoUrl;
                    next = 40;
                } else {
                    showMessage(statusText, null, activeFont);
                    if (menuIndex >= 100) {
                        setSoftKeyLabels(1);
                    } else {
                        setSoftKeyLabels(2);
                    }
                    next = 42;
                }
                break;
            }
            case 44: {
                showMessage(labelScores, null, activeFont);
                setSoftKeyLabels(2);
                next = 44;
                break;
            }
            case 52: {
                isPaused2 = true;
                String msg = replaceAll(footerText, "|", "\n");
                String[] np = {demoUrl};
                msg = formatMessage(msg, np);
                showMessage(msg + "\n\n" + formatPhoneNumber(), null, activeFont);
                setSoftKeyLabels(3);
                next = 52;
                break;
            }
            case 53: {
                String msg = musicOn ? infoText2 : phoneNumberFail;
                showMessage(msg, null, activeFont);
                setSoftKeyLabels(1);
                next = 53;
                break;
            }
            case 54: {
                showMessage(helpText, null, activeFont);
                setSoftKeyLabels(2);
                next = 54;
                break;
            }
        }
        return next;
    }

    public static void loadConfig()
    {
        isPaused = false;
        demoUrl = GameController.getProperty("Glu-Demo-URL", (String) null);
        menuItems1[3] = GameController.getProperty("Glu-Demo-Menu", getString(570360336));
        String playLimit = GameController.getProperty("Glu-Demo-Play-Limit", "0");
        bonusCount = Integer.parseInt(playLimit);
        String gameTimeLimit = GameController.getProperty("Glu-Demo-Time-Limit", "0");
        frameCount = Integer.parseInt(gameTimeLimit);
        String playLimit2 = GameController.getProperty("Glu-Demo-Game-Limit", "0");
        gameLimit = Integer.parseInt(playLimit2);
        String text = GameController.getProperty("Glu-Demo-Info-Text", getString(570360296));
        infoText = text;
        String playExp = GameController.getProperty("Glu-Demo-Play-Exp", getString(570360328));
        labelBack = playExp;
        String timeExpPrompt = GameController.getProperty("Glu-Demo-Time-Exp-Prompt", getString(570360333));
        expectedTitle = timeExpPrompt;
        String upgradePrompt = GameController.getProperty("Glu-Demo-Upgrade-Prompt", getString(570360326));
        labelOptions = upgradePrompt;
        String unavailableText = GameController.getProperty("Glu-Demo-Unavailable-Txt", getString(570360324));
        labelScores = unavailableText;
        GameController.getProperty("Glu-AP-Subscribe", (String) null);
        GameController.getProperty("Glu-AP-Unlimited", (String) null);
        String apUrl = GameController.getProperty("Glu-AP-URL", (String) null);
        hintText = apUrl;
        String phoneText = GameController.getProperty("Glu-AP-Phone-Number-Text", (String) null);
        footerText = phoneText;
        String phoneError = GameController.getProperty("Glu-AP-Phone-Number-Error", (String) null);
        helpText = phoneError;
        String phoneSucceed = GameController.getProperty("Glu-AP-Phone-Number-Succeed", (String) null);
        infoText2 = phoneSucceed;
        String phoneFail = GameController.getProperty("Glu-AP-Phone-Number-Fail", (String) null);
        phoneNumberFail = phoneFail;
        String pricePoint = GameController.getProperty("Glu-Price-Point", "0");
        coinCount = Integer.parseInt(pricePoint);
    }

    public static void restorePlaysLeft()
    {
        if (hasStore(2)) {
            byte[] record = readStore(2);
            cursorX = record[0];
        } else {
            cursorX = bonusCount;
        }
    }

    private static int stepState(int delta) {
        boolean keyB = isInputSet(8388608) || isInputSet(2097152);
        boolean keyA = isInputSet(16) || isInputSet(4194304);
        int next = 0;
        if (currentState2 >= 100 && currentState == 101 && frameCount > 0) {
            idleTicks += delta;
            boolean timeUp = false;
            if (GameController.busyCount == 0 && idleTicks > frameCount) {
                timeUp = true;
            }
            boolean popupDone = false;
            if (timeUp) {
                cachedLabel = expectedTitle;
                popupDone = true;
            }
            if (popupDone) {
                cachedLabel = expectedTitle;
                next = 43;
            }
            return next;
        }
        switch (currentState2) {
            case 41:
                if (keyA) {
                    debugCounter = 0;
                    elapsedTicks2 = 0;
                    AbstractSound.stopAll();
                    if (!isPaused && cursorX > 0) { --cursorX; byte[] one = { (byte) cursorX }; writeStore(2, one); isPaused = true; }
                    next = 20;
                }
                break;
            case 42:
                if ((menuIndex >= 100) ? keyA : keyB) {
                    boolean skipUpgrade = !hasFocus2 && menuIndex >= 100;
                    next = skipUpgrade ? 49 : 18;
                }
                break;
            case 43:
                if (keyA) {
                    if (!GameController.featureFlags[1]) next = 42;
                    else next = 52;
                }
                break;
            case 53:
                if (keyA) next = 49;
                break;
            case 54:
                if (keyB) next = 52;
                break;
            case 52:
                if (keyA) {
                    if (new String(GameController.charBuffer).trim().length() == 10) {
                        String phone = new String(GameController.charBuffer);
                        String cfgCheckUrl = hintText + "type=" + "non_mrc" + "&" + "gid" + "=" + String.valueOf(GameController.mrcGameId)
                            + (coinCount != 0 ? "&" + "did" + "=" + coinCount : "");
                        if (phone != "") cfgCheckUrl = cfgCheckUrl + "&" + "phNo" + "=" + phone;
                        if (!GameController.wapType.equals("1")) cfgCheckUrl = cfgCheckUrl + "&" + "placeHolder" + "=" + null;
                        musicOn = queryFlag(cfgCheckUrl);
                        next = 53;
                    } else {
                        next = 54;
                    }
                } else if (keyB) {
                    next = 18;
                } else {
                    // phone number entry; fadeAlpha is the cursor into the ten-digit buffer
                    char digit = ' ';
                    if (isInputSet(512)) {
                        if (fadeAlpha != 9 && fadeAlpha > 0 || fadeAlpha == 9 && GameController.charBuffer[fadeAlpha] == ' ') fadeAlpha--;
                        GameController.charBuffer[fadeAlpha] = ' ';
                    } else {
                        if      (isInputSet(1048576)) digit = '0';
                        else if (isInputSet(524288))  digit = '1';
                        else if (isInputSet(262144))  digit = '2';
                        else if (isInputSet(131072))  digit = '3';
                        else if (isInputSet(65536))   digit = '4';
                        else if (isInputSet(32768))   digit = '5';
                        else if (isInputSet(16384))   digit = '6';
                        else if (isInputSet(8192))    digit = '7';
                        else if (isInputSet(4096))    digit = '8';
                        else if (isInputSet(2048))    digit = '9';
                        if (digit != ' ') {
                            GameController.charBuffer[fadeAlpha++] = digit;
                            if (fadeAlpha > 9) fadeAlpha = 9;
                        }
                    }
                    next = 52;
                }
                break;
        }
        return next;
    }

    // Tries the request up to three times; a reply starting with '0' means success, '1' failure.
    private static boolean queryFlag(String cfgCheckUrl) {
        DataInputStream urlCfgInput = null;
        int retryCount = 0;
        while (true) {
            try {
                String[][] headers = {
                    { "User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0" },
                    { "Content-Type", "application/octet-stream" },
                    { "Connection", "close" }
                };
                urlCfgInput = openHttpStream(cfgCheckUrl, headers);
                if (urlCfgInput == null) {
                    retryCount++;
                    if (retryCount > 2) {
                        return false;
                    }
                } else {
                    byte[] buffer = new byte[6];
                    urlCfgInput.read(buffer);
                    switch (buffer[0]) {
                    case 48:
                        return true;
                    case 49:
                        return false;
                    }
                    retryCount++;
                    if (retryCount <= 2) continue;
                    return false;
                }

            } catch (Exception e) {
                retryCount++;
                if (retryCount > 2) {
                    return false;
                }
            } finally {
                try {
                    if (urlCfgInput != null) {
                        urlCfgInput.close();
                    }
                } catch (Exception e) { return false; }
            }
        }
    }

    private static String formatPhoneNumber() {
        String msg = "1 - (";
        try {
            for (int i = 0; i < 3; i++) msg = msg + GameController.charBuffer[i];
            msg = msg + ") ";
            for (int i = 3; i < 6; i++) msg = msg + GameController.charBuffer[i];
            msg = msg + " - ";
            for (int i = 6; i < 10; i++) msg = msg + GameController.charBuffer[i];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return msg;
    }

    public static Graphics graphics;
    public static Image backBuffer;
    public static Graphics offscreenGraphics;

    public static void setGraphics(Graphics pixelBuffer) { GameCore.graphics = pixelBuffer; }

    public static void createBackBuffer(int width, int height)
    {
        backBuffer = null;
        backBuffer = Image.createImage(width, height);
        offscreenGraphics = backBuffer.getGraphics();
    }

    public static int getColor()
    {
        return graphics.getColor();
    }

    public static void setColor(int color)
    {
        graphics.setColor(color);
    }

    public static void setFont(Font font)
    {
        graphics.setFont(font);
    }

    public static int getClipX()
    {
        return graphics.getClipX();
    }

    public static int getClipY()
    {
        return graphics.getClipY();
    }

    public static int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public static int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    private static void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    private static void drawRoundRect(int x, int y, int w, int h)
    {
        graphics.drawRoundRect(x, y, w, h, 20, 20);
    }

    public static void drawChars(char[] data, int offset, int length, int x, int y)
    {
        graphics.drawChars(data, offset, length, x, y, 20);
    }

    public static void drawImage(Image img, int x, int y, int anchor)
    {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void drawRegion(Image img, int x_src, int width, int height, int transform, int x_dest, int y_dest)
    {
        graphics.drawRegion(img, x_src, 0, width, height, transform, x_dest, y_dest, 20);
    }

    private static DataInputStream openHttpStream(String url, String[][] headers)
    {
        DataInputStream stream = null;

        try
        {
            HttpConnection connection =
                (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");

            for (int i = 0; i < headers.length; i++)
            {
                if (headers[i] != null)
                {
                    connection.setRequestProperty(headers[i][0], headers[i][1]);
                }
            }

            int status = connection.getResponseCode();

            if (status == HttpConnection.HTTP_OK)
            {
                InputConnection avatarConnection = (InputConnection) connection;
                DataInputStream tempStream = avatarConnection.openDataInputStream();
                ByteArrayOutputStream bublBuffer = new ByteArrayOutputStream();
                int ch;

                while ((ch = tempStream.read()) != -1)
                {
                    bublBuffer.write(ch);
                }

                byte[] data = bublBuffer.toByteArray();
                bublBuffer.close();
                tempStream.close();

                ByteArrayInputStream bublBuffStream = new ByteArrayInputStream(data);
                stream = new DataInputStream(bublBuffStream);
            }

            if (connection != null)
            {
                connection.close();
            }
        }
        catch (Exception e)
        {
        }

        return stream;
    }

    public static DataInputStream openUrl(String url, String[][] headers)
    {
        return openHttpStream(url, headers);
    }

    private static byte[] readBytes(DataInputStream stream, int size) throws IOException
    {
        byte[] data = new byte[size];
        stream.readFully(data);
        return data;
    }

    private static short writeShort(byte[] to, int offset, short value)
    {
        to[offset]     = (byte)(value >> 8);
        to[offset + 1] = (byte) value;
        return value;
    }

    // reads "key:value" lines from a resource into the table
    private static void loadProperties(Hashtable properties, String path)
    {
        InputStream stream = properties.getClass().getResourceAsStream(path);

        if (stream == null)
        {
            return;
        }

        InputStreamReader reader = new InputStreamReader(stream);
        StringBuffer lineBuffer = new StringBuffer();
        int ch;

        while (true)
        {
            try
            {
                if ((ch = reader.read()) == -1)
                {
                    return;
                }

                if (ch == 10)
                {
                    String line = lineBuffer.toString().trim();
                    int index = line.indexOf(58);
                    properties.put(line.substring(0, index), line.substring(index + 1));
                    lineBuffer.setLength(0);
                }
                else
                {
                    lineBuffer.append((char) ch);
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    public static byte[] loadResource(int reference)
    {
        if ((reference & 0x1F000000) == 0x06000000)
        {
            int referenceLow15 = reference & 0x7FFF;
            if ((reference & 0xFF0000) == 0)
            {
                // composite resource: a base resource with a patch copied in at offset 41
                int baseId = indexIds[referenceLow15];
                int patchId = indexIds[referenceLow15 + 2];
                byte[] baseRes = loadResource(baseId);
                byte[] patchRes = loadBytes(patchId);

                if (patchRes == null)
                {
                    return baseRes;
                }

                byte[] mergedRes = new byte[baseRes.length];
                System.arraycopy(baseRes, 0, mergedRes, 0, baseRes.length);
                System.arraycopy(patchRes, 0, mergedRes, 41, patchRes.length);

                return mergedRes;
            }
        }

        return loadBytes(reference);
    }

    /* sine of an angle in degrees, scaled so that 1.0 is 1024
     * (table values range from 0 to 256, shifted left by 2)
     */
    private static int sinLookup(int i)
    {
        boolean negative = false;
        boolean bigone = false;
        if (i < 0)
        {
            negative = true;
            i = -i;
        }

        // fold i into 0..90
        while (i >= 360)
            i -= 360;

        if (i > 180)
        {
            bigone = true;
            i = 360 - i;
        }

        if (i > 90 && i <= 180)
        {
            i = 180 - i;
        }

        int result;

        i = (i * 90)/90;

        if (i < 90)
        {
            if (sinx == null)
            {
                sinx = new byte[91];
                sinx[0] = 0;
                sinx[1] = 4;
                sinx[2] = 8;
                sinx[3] = 13;
                sinx[4] = 17;
                sinx[5] = 22;
                sinx[6] = 26;
                sinx[7] = 31;
                sinx[8] = 35;
                sinx[9] = 40;
                sinx[10] = 44;
                sinx[11] = 48;
                sinx[12] = 53;
                sinx[13] = 57;
                sinx[14] = 61;
                sinx[15] = 66;
                sinx[16] = 70;
                sinx[17] = 74;
                sinx[18] = 79;
                sinx[19] = 83;
                sinx[20] = 87;
                sinx[21] = 91;
                sinx[22] = 95;
                sinx[23] = 100;
                sinx[24] = 104;
                sinx[25] = 108;
                sinx[26] = 112;
                sinx[27] = 116;
                sinx[28] = 120;
                sinx[29] = 124;
                sinx[30] = -128;
                sinx[31] = -125;
                sinx[32] = -121;
                sinx[33] = -117;
                sinx[34] = -113;
                sinx[35] = -110;
                sinx[36] = -106;
                sinx[37] = -102;
                sinx[38] = -99;
                sinx[39] = -95;
                sinx[40] = -92;
                sinx[41] = -89;
                sinx[42] = -85;
                sinx[43] = -82;
                sinx[44] = -79;
                sinx[45] = -75;
                sinx[46] = -72;
                sinx[47] = -69;
                sinx[48] = -66;
                sinx[49] = -63;
                sinx[50] = -60;
                sinx[51] = -58;
                sinx[52] = -55;
                sinx[53] = -52;
                sinx[54] = -49;
                sinx[55] = -47;
                sinx[56] = -44;
                sinx[57] = -42;
                sinx[58] = -39;
                sinx[59] = -37;
                sinx[60] = -35;
                sinx[61] = -33;
                sinx[62] = -30;
                sinx[63] = -28;
                sinx[64] = -26;
                sinx[65] = -24;
                sinx[66] = -23;
                sinx[67] = -21;
                sinx[68] = -19;
                sinx[69] = -18;
                sinx[70] = -16;
                sinx[71] = -14;
                sinx[72] = -13;
                sinx[73] = -12;
                sinx[74] = -10;
                sinx[75] = -9;
                sinx[76] = -8;
                sinx[77] = -7;
                sinx[78] = -6;
                sinx[79] = -5;
                sinx[80] = -4;
                sinx[81] = -4;
                sinx[82] = -3;
                sinx[83] = -2;
                sinx[84] = -2;
                sinx[85] = -1;
                sinx[86] = -1;
                sinx[87] = -1;
                sinx[88] = -1;
                sinx[89] = -1;
                sinx[90] = -1;
            }

            // table bytes are unsigned
            result = sinx[i];
            result = (result < 0 ? result + 256 : result);
        }
        else
        {
            result = 256;
        }

        if (bigone)
            result = -result;

        if (negative)
            result = -result;

        return result << 2;
    }

    public static final int sin(int fp_i)
    {
        int i = fp_i >> 10;

        return sinLookup(i);
    }

    public static final int cos(int fp_i)
    {
        int i = fp_i + 90*1024;
        i = i >> 10;

        return sinLookup(i);
    }

    private static int randomRange(int i, int j)
    {
        if (i == j)
            return i;

        return (i + (Math.abs(random.nextInt())/(Integer.MAX_VALUE/(j-i)+1)));
    }

    public static int binarySearch(int[] valArray, int val, int maxhalf)
    {
        // a negative maxhalf searches the whole array
        if (maxhalf < 0)
        {
            maxhalf = valArray.length - 1;
        }

	    int ihalf = 0;

	    while (ihalf <= maxhalf)
        {
	        int inext = (ihalf + maxhalf) >> 1;

		    int test = valArray[inext];

		    if (val < test)
            {
                maxhalf = inext - 1;
            }
            else if (val > test)
            {
                ihalf = inext + 1;
            }
            else
            {
                return (int)inext;
            }
        }

	    return -1;
    }

    public static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
            GameController.game_thread = null;
        }
    }

    private static String storeName(int id)
    {
        return new StringBuffer().append(String.valueOf("paperboy")).append("_").append(String.valueOf(id)).toString();
    }

    public static void deleteStore(int id)
    {
        try
        {
            RecordStore.deleteRecordStore(storeName(id));
        }
        catch (Exception e)
        {
        }
    }

    public static boolean hasStore(int id)
    {
        RecordStore recordstore = null;
        int records = 0;
        try
        {
            recordstore = RecordStore.openRecordStore(storeName(id), false);
            records = recordstore.getNumRecords();
        }
        catch (Exception e)
        {
        }
        closeStore(recordstore);
        return (records != 0);
    }

    public static byte[] readStore(int id)
    {
        RecordStore recordstore = null;
        byte[] bytes = null;
        try
        {
            recordstore = RecordStore.openRecordStore(storeName(id), false);
            bytes = recordstore.getRecord(1);
        }
        catch (Exception e)
        {
        }
        closeStore(recordstore);
        return bytes;
    }

    public static boolean writeStore(int id, byte[] data)
    {
        boolean result = false;
        RecordStore recordstore = null;
        String name = storeName(id);

        try
        {
            try
            {
                try
                {
                    recordstore = RecordStore.openRecordStore(name, false);
                }
                catch (Exception e)
                {
                    closeStore(null);
                    recordstore = RecordStore.openRecordStore(name, true);
                }
                recordstore.setRecord(1, data, 0, data.length);
                result = true;
            }
            catch (InvalidRecordIDException e)
            {
                // first save: the record does not exist yet
                recordstore.addRecord(data, 0, data.length);
                result = true;
            }
        }
        catch (Exception e)
        {
        }

        closeStore(recordstore);
        return result;
    }

    private static void closeStore(RecordStore recordstore)
    {
        if (recordstore != null)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    // replaces %0s, %1s, ... with the arguments, then "%s" with "s"
    private static String formatMessage(String formatString, String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            formatString = replaceAll(formatString, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
        }

        formatString = replaceAll(formatString, "%s", "s");

        return formatString;
    }

    private static int debugTimer;
    private static int idleTicks;
    private static int frameCount;
    private static int bonusCount;
    private static int gameLimit;
    private static int cursorX;
    private static int coinCount;
    private static String footerText;
    private static String hintText;
    private static String expectedTitle;
    private static String debugText;
    private static int badNextState;
    private static boolean hasFocus2;
    private static int menuIndex;
    private static String statusText;
    private static int[][] cellTable;
    private static char[] charsB;
    private static String infoText;
    private static String helpText;
    private static boolean musicOn;
    private static String infoText2;
    private static boolean[] buttonHeld;
    private static char[] keyChars;
    private static String phoneNumberFail;
    private static boolean isPaused;
    private static String labelScores;
    private static String labelOptions;
    private static String labelBack;
    private static byte[] sinx;
    private static int[] ghostMarks;
    public static int camX;
    private static int elapsedTicks2;
    private static boolean isPaused2;
    public static int[] colorTable;
    private static String[] menuItems1;
    private static int fadeAlpha;
    private static int[][] cheatCodes;
    private static BitmapFont activeRenderer;
    private static int activeLevelCount;
    private static int[] levelStartDist;
    private static int[] indexIds;
    public static int currentState2;
    private static BitmapFont activeFont;
    private static int frameTime;
    private static Command okCommand;
    private static int debugCounter;
    private static Random random;
    private static ShapeDataReader[] hudItems;
    private static int ammoCount;
    private static int currentState;
    public static int imageIdOffset;
    public static int activeMode;
}
