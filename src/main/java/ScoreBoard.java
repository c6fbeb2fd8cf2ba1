/*
 * Holds up to ten names and scores in descending order. They are read from and written to a record
 * store as a count followed by UTF name and int pairs. qualifies finds the rank a score would
 * take. add shifts the entries below that rank down one and inserts the new one there. flush
 * serialises the table for Screen.writeRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The ten best scores, highest first, kept in the record store "scores". */
public final class ScoreBoard {
    String[] names = new String[10];
    int[] points = new int[10];
    int count;

    public ScoreBoard() {
        byte[] data = Screen.readRecord("scores");
        if (data == null)
            return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                points[i] = in.readInt();
            }
        } catch (IOException e) {
            // A truncated record leaves an empty table rather than part of one.
            count = 0;
        }
    }

    // the rank the score would take, or 0 when it is not among the ten best
    public int qualifies(int score) {
        int rank = 1;
        // Ties stay ahead of the newcomer. With points 50, 40 and a score of 40, rank passes both
        // entries and ends at 3.
        while (rank <= count && points[rank - 1] >= score)
            rank++;
        return rank <= 10 ? rank : 0;
    }

    public void add(String name, int score) {
        int rank = qualifies(score);
        if (rank == 0)
            return;
        // With a full table the loop starts at 9, which drops the tenth entry. Each step copies
        // the row above, down to the row at rank.
        for (int i = Math.min(count, 9); i >= rank; i--) {
            names[i] = names[i - 1];
            points[i] = points[i - 1];
        }
        names[rank - 1] = name;
        points[rank - 1] = score;
        if (count < 10)
            count++;
    }

    public void flush() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(names[i]);
                out.writeInt(points[i]);
            }
        } catch (IOException e) {
        }
        Screen.writeRecord("scores", bytes.toByteArray());
    }
}
