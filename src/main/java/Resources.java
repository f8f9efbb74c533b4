import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Records and shared pictures: the program keeps each record as record 1 of a record store of
 * the same name.
 */
final class Resources {
    /**
     * Pictures a text line may name as <name>, filled by Game at start.
     */
    static Hashtable images = new Hashtable();

    /**
     * Returns the record's bytes, or null when there is none.
     */
    static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Point of a circle of the radius at the angle in degrees, 0 to the right, 90 straight up.
     */
    static int orbitX(int radius, int angle) {
        return (int) (radius * Math.cos(Math.toRadians(angle)));
    }

    static int orbitY(int radius, int angle) {
        return (int) (-radius * Math.sin(Math.toRadians(angle)));
    }
}
