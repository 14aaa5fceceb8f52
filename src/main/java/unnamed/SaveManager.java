package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// the save: each slot is a record of the record store
public final class SaveManager {
   private static SaveManager instance;
   public byte[][] slots = new byte[1][];

   public static SaveManager getInstance() {
      if(instance == null) {
         instance = new SaveManager();
      }

      return instance;
   }

   // throws when there is no save
   public void load() throws RecordStoreException {
      RecordStore store = RecordStore.openRecordStore(Strings.saveName, false);
      try {
         // Only record 1 is read, and the store is closed even when getRecord throws.
         this.slots[0] = store.getRecord(1);
      } finally {
         store.closeRecordStore();
      }
   }

   // a fresh save: no tile for the player yet
   public boolean recover(boolean fresh) {
      if(fresh) {
         // Two bytes of -1 mark the empty tile. A false argument leaves slots untouched and
         // returns false.
         this.slots[0] = new byte[]{-1, -1};
      }

      return fresh;
   }

   public void save(byte[] slot, String name) throws RecordStoreException {
      RecordStore store = RecordStore.openRecordStore(name, true);
      try {
         // The first save adds the record, which gets id 1 in a new store; later saves overwrite
         // record 1.
         if(store.getNumRecords() == 0) {
            store.addRecord(slot, 0, slot.length);
         } else {
            store.setRecord(1, slot, 0, slot.length);
         }
      } finally {
         store.closeRecordStore();
      }
   }
}
