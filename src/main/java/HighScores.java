/*
 * Keeps a five-entry high-score table of names and scores ordered from highest down, read and
 * written as a counter followed by five UTF name and int score pairs. insert expects a score that
 * passes qualifies; any score that fits no lower slot is placed at the top.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScores {
    public static int[] scores = new int[5];
    public static String[] names = new String[5];
    private static int count = 0;

    public static void load(DataInputStream stream) throws IOException {
        count = stream.readInt();

        int i;
        for(i = 0; i < 5; ++i) {
            names[i] = stream.readUTF();
            scores[i] = stream.readInt();
        }

        for(i = 0; i < names.length; ++i) {
            names[i] = GameState.localizeDay(names[i]);
        }

    }

    public static void save(DataOutputStream stream) throws IOException {
        stream.writeInt(count);

        for(int i = 0; i < 5; ++i) {
            stream.writeUTF(names[i]);
            stream.writeInt(scores[i]);
        }

    }

    public static void reset() {
        for(int i = 0; i < 5; ++i) {
            scores[i] = 0;
            names[i] = Resources.getString(570360067);
        }

    }

    public static boolean qualifies(int score) {
        return score > scores[4];
    }

    public static void insert(int score, String name) {
        int pos = 0;
        int i = 4;

        // Scans upward for the slot whose upper neighbour is at least the score, so ties go below
        // existing equal scores. E.g. 35 into 50, 40, 30, 20, 10 stops at i = 2, giving 50, 40,
        // 35, 30, 20.
        while(i > 0) {
            if (score > scores[i] && score <= scores[i - 1]) {
                pos = i;
                break;
            }

            --i;
        }

        for(i = 4; i > pos; --i) {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }

        scores[pos] = score;
        names[pos] = name;
    }
}
