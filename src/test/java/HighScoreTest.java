/*
 * Checks the high score table that the loading screen built: how a score ranks against ties, how
 * the table is read back by a new HighScoreScreen, and what happens when the store is missing or
 * holds a bad record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The high score table's rules, through the table that the loading screen builds. */
public class HighScoreTest {

    @Test
    public void aScoreRanksBelowItsTiesAndIsHighScoreAgreesWithSubmitScore() throws Exception {
        Phone.start();
        HighScoreScreen table = CavemanMidlet.instance.highScores;
        table.scores = new int[] {50, 40, 30, 20, 10, 5};
        // A score equal to the lowest entry is no high score, and submitScore leaves the table as
        // it was.
        assertFalse(table.isHighScore(5));
        table.submitScore(5, MenuScreen.mainMenu);
        assertArrayEquals(new int[] {50, 40, 30, 20, 10, 5}, table.scores);
        assertTrue(table.isHighScore(40));
        // A tie goes below the existing 40, at index 2, and the 5 drops off the end; editIndex
        // marks the row the name form fills.
        table.submitScore(40, MenuScreen.mainMenu);
        Phone.waitFor(Form.class);
        assertEquals(2, table.editIndex);
        assertArrayEquals(new int[] {50, 40, 40, 30, 20, 10}, table.scores);
    }

    @Test
    public void theTableIsReadBackAfterANewScreenAndABadStoreIsReset() throws Exception {
        Phone.start();
        HighScoreScreen table = CavemanMidlet.instance.highScores;
        table.submitScore(70, MenuScreen.mainMenu);
        Phone.waitFor(Form.class);
        // Confirming with no name typed stores a single space, which a new HighScoreScreen reads
        // back above five NEW rows of 0.
        table.commandAction((Command)Phone.field(table, "okCommand"), Phone.current());
        Phone.waitFor(table);

        HighScoreScreen read = new HighScoreScreen(CavemanMidlet.instance);
        assertEquals(" ", read.names[0]);
        assertEquals(70, read.scores[0]);
        assertEquals("NEW", read.names[1]);
        assertEquals(0, read.scores[5]);

        RecordStore store = RecordStore.openRecordStore(table.recordStoreName, false);
        // After a second record is added the next screen starts from NEW rows of 0, and the store
        // is left with a single record again.
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        read = new HighScoreScreen(CavemanMidlet.instance);
        assertEquals("NEW", read.names[0]);
        assertEquals(0, read.scores[0]);
        store = RecordStore.openRecordStore(table.recordStoreName, false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void aSaveOrReadThatFailsClosesTheStore() throws Exception {
        Phone.start();
        HighScoreScreen table = CavemanMidlet.instance.highScores;
        // With the store gone, the save makes an empty store, which has no record 1 to set.
        RecordStore.deleteRecordStore(table.recordStoreName);
        table.submitScore(70, MenuScreen.mainMenu);
        Phone.waitFor(Form.class);
        table.commandAction((Command)Phone.field(table, "okCommand"), Phone.current());
        Phone.waitFor(table);
        // This delete throws if the save left the store open.
        RecordStore.deleteRecordStore(table.recordStoreName);

        // A table record cut short fails the read.
        RecordStore store = RecordStore.openRecordStore(table.recordStoreName, true);
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        new HighScoreScreen(CavemanMidlet.instance);
        // Deleting again checks that the failed read closed the store.
        RecordStore.deleteRecordStore(table.recordStoreName);
    }
}
