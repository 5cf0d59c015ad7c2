/*
 * Persists game state and two boolean flags in MIDP record stores through one static RecordStore
 * handle that each operation opens by name and closes again. storeGame serialises GameManager
 * fields and the View's doors, monsters, special walls, pads, items, scrolls, a bit-packed item
 * layer and secrets into one byte record, writes it as record 1 of the quick or manual save store,
 * then sets the matching flag in the settings store. getGame reads the same bytes in the same
 * order, so the two methods must change together. Failures in either surface as
 * IllegalArgumentException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Settings
{
	/**
	 * Starts at 1 because record IDs in a new store begin at 1; GM_CONT is record 1 and GM_LOAD
	 * record 2 of the settings store, matching the two records openRecordStore seeds.
	 */
	private static short nextValue = 1;
	static final short GM_CONT = nextValue++;
	static final short GM_LOAD = nextValue++;
	
	/**
	 * Offsets into bytes rather than boolean values: TRUE picks 'T' at index 0 and FALSE picks 'F'
	 * at index 1, each written as a one-byte record.
	 */
	private static final int TRUE = 0;
	private static final int FALSE = 1;
	private static final byte[] bytes = {(byte)'T', (byte)'F'};
	/**
	 * openRecordStore reuses this handle whenever it is non-null, whatever name is requested, so
	 * each operation must close it before another store is opened.
	 */
	private static RecordStore rs = null;
		
    private Settings()
    {		
    }
	
	private static void openRecordStore(StringBuffer recName) throws RecordStoreException
	{
		if (rs == null)
			rs = RecordStore.openRecordStore(recName.toString(), true);
	
		int numRecords = rs.getNumRecords();
		// A fresh store is seeded with two one-byte 'F' records so records 1 and 2 exist for
		// setRecord and getRecord; in the save stores only record 1 is later overwritten.
		if(numRecords == 0)
		{
			try
			{
				rs.addRecord(bytes, FALSE, 1);
				rs.addRecord(bytes, FALSE, 1);
				
			} catch (RecordStoreException ex) {
                throw new IllegalArgumentException("openRecordStore has failed: ");
			}
		}
	}
	
	private static void closeRecordStore() throws RecordStoreException
	{
			if (rs != null)
			{
				rs.closeRecordStore();
				rs = null;
			}
	}

	public static void setValue(int recordId,  boolean value, StringBuffer recName) 
			throws RecordStoreException 
	{
		openRecordStore(recName);
		if (value)
			rs.setRecord(recordId, bytes, TRUE, 1);
		else
			rs.setRecord(recordId, bytes, FALSE, 1);
		closeRecordStore();
	}
	
	public static boolean getValue(int recordId, StringBuffer recName) 
			throws RecordStoreException 
	{
		openRecordStore(recName);
		boolean value = false;
		byte[] currentRecord = rs.getRecord(recordId);
		
		// Any record not exactly one byte long, such as a save record, reads as false; otherwise
		// the result is true only for 'T'.
		if((currentRecord != null) && (currentRecord.length == 1))
		{
			value = currentRecord[0] == bytes[0];
		}
		closeRecordStore();
		return value;
	}
	
	
    static void storeGame(boolean saveSnapshot, GameManager gameM, View view)
    {
		StringBuffer recname_one = new StringBuffer("DUNSET");
		StringBuffer recname_two;
		
		if (saveSnapshot == true)
			recname_two = new StringBuffer("DUNQUIK");
		else
			recname_two = new StringBuffer("DUNSAVE");
		int x;
		int number;
		int size = 0;

     	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream write = new DataOutputStream(bos);

	byte[] bytes = null;
	
	try {

		// Open 
		openRecordStore(recname_two);

        // game status mode
        write.writeByte(gameM.status);
        // gamelevel
        write.writeByte(gameM.gameLevel);
		// hp
		write.writeByte(gameM.HP);
		// writeByte keeps only the low eight bits and readByte returns them signed, so a field
		// round-trips only within -128 to 127; 200, for instance, is saved as 0xC8 and loaded as
		// -56.
		write.writeByte(gameM.iDex);
  		// attack defense hit recovery
		write.writeByte(gameM.iAtt);
		write.writeByte(gameM.iDef);
		write.writeByte(gameM.iHit);
		write.writeByte(gameM.iRecovery);
		// compass direc
		write.writeByte(gameM.compassDirec);


		for(x = 0; x < GameManager.MAX_INV; x++)
		{
			write.writeByte(gameM.invItem[x]);
		}
			
      	// x y direc
		write.writeByte(gameM.xMap);
		write.writeByte(gameM.yMap);
		write.writeByte(gameM.direction);

		// door status
		for(x = 0; x < View.MAX_DOORS; x++)
		{
			write.writeByte(view.doorStatus[x]);
		}
			
			
		// monsters
      	for(x = 0; x < View.MAX_MONSTERS; x++)
        {
			write.writeByte(view.monsterDirec[x]);
			write.writeByte(view.monsterAction[x]);
			write.writeByte(view.monsterX[x]);
			write.writeByte(view.monsterY[x]);
			write.writeByte(view.monsterHP[x]);
			write.writeByte(view.monsterRec[x]);
		}	
		// secrets
      	for(x = 0; x < View.MAX_SPECIAL; x++)
        {
			write.writeByte(view.specType[x]);
			write.writeByte(view.specText[x]);
			// Specials whose specUnlock is 0 save bit 0 of their wall cell in mapOne, addressed
			// row-major as x + (y << MAP_WIDTH_SHIFT); the others write a 0 placeholder so every
			// special takes exactly one byte and the reader stays aligned.
			if(view.specUnlock[x] == 0)
			{
				// MASK and save open state
				number = view.mapOne[view.specWallX[x] + (view.specWallY[x] << View.MAP_WIDTH_SHIFT)] & 0x01;
				write.writeByte(number);
			}
			else
				write.writeByte(0);
		}

		// Pads
      	for(x = 0; x < View.MAX_PADS; x++)
        {
			// Same one-byte-per-pad scheme, storing the cell's bit 0 only for pad types 2, 3 and 5
			// or above.
			if(view.padType[x] >= 2 && view.padType[x] != 4)
			{
				// MASK and save open state
				number = view.mapOne[view.padX[x] + (view.padY[x] << View.MAP_WIDTH_SHIFT)] & 0x01;
				write.writeByte(number);
			}
			else
				write.writeByte(0);
		}

		// items
		for(x = 0; x < View.MAX_ITEMS; x++)
		{
			write.writeByte(view.itemType[x]);
		}
		for(x = 0; x < View.MAX_ITEMS; x++)
		{
			write.writeByte(view.itemX[x]);
		}		
		for(x = 0; x < View.MAX_ITEMS; x++)
		{
			write.writeByte(view.itemY[x]);
		}		
		
		// scrolls
		for(x = 0; x < view.scrolls.length; x++)
		{
			write.writeByte(view.scrolls[x]);
		}
	
		
		// Compress MAPITEM: bit 4 of eight cells packed into one byte
      	for(x = 0; x < View.MAP_WIDTH; x++)
      	{
			for(int z = 0; z < (View.MAP_WIDTH >> 3); z++)
			{
				// Packs the value-4 bit of eight consecutive first-index cells into one byte, cell
				// 0 in bit 7 down to cell 7 in bit 0; if cells 0 and 5 hold 4 and the rest 0, the
				// byte is 128 + 4 = 132. No other mapItem bits are saved.
				number = (view.mapItem[(z<<3)+0][x] & 4) << 5;
				number += (view.mapItem[(z<<3)+1][x] & 4) << 4;
				number += (view.mapItem[(z<<3)+2][x] & 4) << 3;
				number += (view.mapItem[(z<<3)+3][x] & 4) << 2;
				number += (view.mapItem[(z<<3)+4][x] & 4) << 1;
				number += view.mapItem[(z<<3)+5][x] & 4;
				number += (view.mapItem[(z<<3)+6][x] & 4) >> 1;
				number += (view.mapItem[(z<<3)+7][x] & 4) >> 2;
				write.writeByte(number);
			}
		}

		// secrets found
		for(x = 0; x < View.MAX_SECRET; x++)
		{
			write.writeByte(view.secretFound[x]);
		}

			bytes = bos.toByteArray();
			
			size = rs.getSizeAvailable();
			
			// Write
			rs.setRecord(1, bytes, 0, bytes.length);

			// Must close before setValue: with rs still open, setValue would reuse this save store
			// instead of opening DUNSET.
			closeRecordStore();
			
			// Close the streams
			write.close();
			bos.close();

			if (saveSnapshot == true)
			{
				setValue(GM_CONT, true, recname_one);
				// options[0] is set for a quick save and options[2] for a manual save, only after
				// the record write succeeded.
				gameM.options[0]= true;
			}
			else
			{
				setValue(GM_LOAD, true, recname_one);
				gameM.options[2]= true;
			}
		} 
			catch (Exception e) 
			{
			try
			{
				// On failure the flag for this save kind is reset to false, then an exception
				// reports the space available and the bytes needed, either being 0 if not yet
				// known.
				closeRecordStore();
				if (saveSnapshot == true)
					setValue(GM_CONT, false, recname_one);
				else
					setValue(GM_LOAD, false, recname_one);
			}
			catch(Exception exe) {}
                throw new IllegalArgumentException("Store Failed - mem avail "+size+" : req "+(bytes == null ? 0 : bytes.length));
			}
	}
	
	
	static void getGame(boolean quickLoad, GameManager gameM, View view, boolean restoreLevel)
	{
		int x;

			StringBuffer recname;
		
			if (quickLoad == true)
				recname = new StringBuffer("DUNQUIK");
			else
				recname = new StringBuffer("DUNSAVE");
		
	
		int number = 0;
		
	try
	{			
		openRecordStore(recname);
		
		// A store that was never saved holds only the seeded one-byte 'F' record, so the second
		// readByte runs out of data and the load fails below.
		byte[] bytes = rs.getRecord(1);
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bis);
		
		
		// GameMode
		gameM.status = dis.readByte();
		// GameLevel
		gameM.gameLevel = dis.readByte();
		// hp
		gameM.HP = dis.readByte();
		gameM.iDex = dis.readByte();
  		// attack defense hit recovery
		gameM.iAtt = dis.readByte();
		gameM.iDef = dis.readByte();
		gameM.iHit = dis.readByte();
		gameM.iRecovery = dis.readByte();
		// compass direc
		gameM.compassDirec = dis.readByte();
		// items
		for(x = 0; x < GameManager.MAX_INV; x++)
		{
			gameM.invItem[x] = dis.readByte();
		}		
			
		// With status GM_EOL, or when restoreLevel is false, only the header and inventory are
		// restored. The rest of the record is not read. GM_EOL also advances the level by one.
		if (gameM.status == GameManager.GM_EOL)
   		{
   			gameM.gameLevel++;
   		}	
   		else if (restoreLevel == true)
   		{
		      	// x y direc
				gameM.xMap = dis.readByte();
				gameM.yMap = dis.readByte();
				gameM.direction = dis.readByte();


			// door status
			for(x = 0; x < View.MAX_DOORS; x++)
			{
				view.doorStatus[x] = dis.readByte();
			}
			// monsters
	      	for(x = 0; x < View.MAX_MONSTERS; x++)
	        {
				view.monsterDirec[x] = dis.readByte();
				view.monsterAction[x] = dis.readByte();
				view.monsterX[x] = dis.readByte();
				view.monsterY[x] = dis.readByte();
				view.monsterHP[x] = dis.readByte();
				view.monsterRec[x] = dis.readByte();
			}

			// clear bit 0x40 on every map cell
			for(x = 0; x < view.mapOne.length; x++)
			{
				view.mapOne[x] &= 0xBF;
			}
	

			// secrets
	      	for(x = 0; x < View.MAX_SPECIAL; x++)
	        {
				view.specType[x] = dis.readByte();
				view.specText[x] = dis.readByte();
				if(view.specUnlock[x] == 0)
				{
					// & binds tighter than |, so bit 0 is cleared and replaced by the saved bit; a
					// cell of 0x43 with a saved 0 becomes 0x42.
					number = dis.readByte();
					// MERGE
					view.mapOne[view.specWallX[x] + (view.specWallY[x] << View.MAP_WIDTH_SHIFT)] =
					(byte)(view.mapOne[view.specWallX[x] + (view.specWallY[x] << View.MAP_WIDTH_SHIFT)] & 0xFE | number);
				}
				else
				{
					number = dis.readByte();
				}
			}

			// pads
	      	for(x = 0; x < View.MAX_PADS; x++)
	        {
				if(view.padType[x] >= 2 && view.padType[x] != 4)
				{
					number = dis.readByte();
					// MERGE
					view.mapOne[view.padX[x] + (view.padY[x] << View.MAP_WIDTH_SHIFT)] = 
						(byte)(view.mapOne[view.padX[x] + (view.padY[x] << View.MAP_WIDTH_SHIFT)] & 0xFE | number);
				}
				else
					number = dis.readByte();
			}
			
			// items
			for(x = 0; x < View.MAX_ITEMS; x++)
			{
				view.itemType[x] = dis.readByte();
			}
			for(x = 0; x < View.MAX_ITEMS; x++)
			{
				view.itemX[x] = dis.readByte();
			}
			for(x = 0; x < View.MAX_ITEMS; x++)
			{
				view.itemY[x] = dis.readByte();
			}	
			// scrolls
			for(x = 0; x < view.scrolls.length; x++)
			{
				view.scrolls[x] = dis.readByte();
			}

		
			// DUMP Compressed MAPITEM
	      	for(x = 0; x < View.MAP_WIDTH; x++)
	      	{
				for(int z = 0; z < (View.MAP_WIDTH >> 3); z++)
				{
					number = dis.readByte();
					// Reverses the packing in storeGame: each cell becomes 4 or 0 from its bit,
					// e.g. byte 132 sets cells 0 and 5 to 4; any other bits those cells held are
					// cleared.
					view.mapItem[(z<<3)+0][x] = (byte)((number & 0x80) >> 5);
					view.mapItem[(z<<3)+1][x] = (byte)((number & 0x40) >> 4);
					view.mapItem[(z<<3)+2][x] = (byte)((number & 0x20) >> 3);
					view.mapItem[(z<<3)+3][x] = (byte)((number & 0x10) >> 2);
					view.mapItem[(z<<3)+4][x] = (byte)((number & 0x08) >> 1);
					view.mapItem[(z<<3)+5][x] = (byte)((number & 0x04));
					view.mapItem[(z<<3)+6][x] = (byte)((number & 0x02) << 1);
					view.mapItem[(z<<3)+7][x] = (byte)((number & 0x01) << 2);
				}
			}

			// set monster map pointer
	      	for(x = 0; x < View.MAX_MONSTERS; x++)
	        {
				// mapMonster stores the monster index plus one so 0 can mean empty; a dead monster
				// whose position is not (0,0) instead gets the value-2 bit set in mapItem.
				if(view.monsterHP[x] > 0)
					view.mapMonster[view.monsterX[x]][view.monsterY[x]] = (byte)(x+1);
				else if (view.monsterX[x] != 0 || view.monsterY[x] != 0)
					view.mapItem[view.monsterX[x]][view.monsterY[x]] |= 2;
			}

			// secrets found
			for(x = 0; x < View.MAX_SECRET; x++)
			{
				view.secretFound[x] = dis.readByte();
			}	
		}

				closeRecordStore();

    			// Close the streams
				dis.close();
				bis.close();
    
    }
    catch (Exception e) 
    {
       	try
       	{
       		closeRecordStore();
       	}
       	catch(Exception exe) {}
       	throw new IllegalArgumentException("Load failed");
    }
	}

}
