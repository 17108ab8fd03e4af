/*
 * Runs the record store under Robolectric against a real activity. The first test checks that each
 * record is copied from its given offset and length, that ids run 1 and 2 in order of adding, and
 * that contents survive close and reopen. The second test checks that a setRecord whose file
 * cannot be written throws RecordStoreException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The record store that the game's save and the pay screen's counts are written through.
 */
@RunWith(AppTestRunner.class)
public class RecordStoreTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // A fresh activity is handed to App before each test, and the second test expects the
        // store's data at this activity's rms_save.dat.
        App.init(activity);
    }

    @Test
    public void recordsAreStoredFromTheirOffsetAndSizedByTheirId() throws Exception {
        // as on Android 7 and later, which refuse world-readable files
        activity.getApplicationInfo().targetSdkVersion = 24;
        RecordStore store = RecordStore.openStore("save", true);
        store.addRecord(new byte[] {9, 1, 2}, 1, 2);
        store.addRecord(new byte[] {9, 9, 3, 4, 5}, 2, 3);
        // This copies {6, 7} from offset 1 of the array and replaces record 1's earlier {1, 2}.
        store.setRecord(1, new byte[] {9, 6, 7}, 1, 2);
        // Record 2 took three bytes from offset 2 of {9, 9, 3, 4, 5}, which gives {3, 4, 5}.
        assertEquals(3, store.getRecordSize(2));
        store.close();
        store = RecordStore.openStore("save", true);
        assertArrayEquals(new byte[] {6, 7}, store.getRecord(1));
        assertArrayEquals(new byte[] {3, 4, 5}, store.getRecord(2));
        store.close();
    }

    @Test
    public void aSetRecordThatCannotBeWrittenFails() throws Exception {
        RecordStore store = RecordStore.openStore("save", true);
        store.addRecord(new byte[] {1}, 0, 1);
        File file = activity.getFileStreamPath("rms_save.dat");
        file.delete();
        // A directory now stands where the data file was, so the next write cannot open it.
        file.mkdir();
        try {
            store.setRecord(1, new byte[] {2}, 0, 1);
            fail("the failed write was taken as saved");
        } catch (RecordStoreException expected) {
        }
    }
}
