/*
 * Maps short message IDs to display strings for the game. Each ID constant takes the next value of
 * a shared counter at class initialisation, so IDs run from 0 upward in declaration order and
 * NUM_IDS equals their count. The constructor builds one English table indexed by those IDs,
 * composing the eight control-hint lines from key names the canvas reports, and getString looks
 * entries up with a bounds check.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Holds all the textual messages the game uses, looked up by string-id.
 * The control hints are built from the key names the canvas reports.
 */
class Dictionary {

    /**
     * Used to generate a sequential ID for each message.
     */
    static private short nextIndex = 0;
    /**
     * Static initialisers run in textual order, so TEXT_NONE gets 0, TEXT_LOCKED 1, and so on up
     * to I8 at 54. Inserting a constant shifts every later ID by one, and each new ID needs a
     * matching entry in stringsEnUS or getString returns null for it.
     */
    static final short TEXT_NONE = nextIndex++; 
    static final short TEXT_LOCKED = nextIndex++;
    static final short TEXT_INVENTORY_FULL = nextIndex++;
    static final short TEXT_STRANGE_NOISE = nextIndex++;
    static final short TEXT_DIZZY = nextIndex++;
    static final short TEXT_STRANGE_MARK = nextIndex++;
	static final short TEXT_SECRET_FOUND = nextIndex++;
	static final short TEXT_ATT = nextIndex++;
	static final short TEXT_DEF = nextIndex++;
	static final short TEXT_DEX = nextIndex++;
	static final short W_H1 = nextIndex++;
	static final short W_H2 = nextIndex++;
	static final short W_H3 = nextIndex++;
	static final short W_SW1 = nextIndex++;
	static final short W_SW2 = nextIndex++;
	static final short W_SW3 = nextIndex++;
	static final short W_SW4 = nextIndex++;
	static final short W_SH1 = nextIndex++;
	static final short W_SH2 = nextIndex++;
	static final short W_SH3 = nextIndex++;
	static final short W_A1 = nextIndex++;
	static final short W_A2 = nextIndex++;
	static final short W_A3 = nextIndex++;
	static final short W_R1 = nextIndex++;
	static final short W_R2 = nextIndex++;
	static final short W_R3 = nextIndex++;
	static final short W_R4 = nextIndex++;
	static final short W_F1 = nextIndex++;
	static final short W_F2 = nextIndex++;
	static final short W_C1 = nextIndex++;
	static final short W_B1 = nextIndex++;
	static final short W_B2 = nextIndex++;
	static final short W_S1 = nextIndex++;
	static final short W_S2 = nextIndex++;
	static final short W_S3 = nextIndex++;
	static final short W_S4 = nextIndex++;
	static final short W_S5 = nextIndex++;
	static final short W_S6 = nextIndex++;
	static final short W_S7 = nextIndex++;
	/**
	 * MENU_0 to MENU_4 are consecutive, so a menu entry's ID equals MENU_0 plus its position.
	 */
	static final short MENU_0 = nextIndex++;
	static final short MENU_1 = nextIndex++;
	static final short MENU_2 = nextIndex++;
	static final short MENU_3 = nextIndex++;
	static final short MENU_4 = nextIndex++;
	static final short LEVEL_COMPLETE = nextIndex++;
	static final short SECRETS_FOUND = nextIndex++;
	static final short OF = nextIndex++;
	/**
	 * I1 to I8 hold control hints whose text is only known once the canvas reports its key names.
	 */
	static final short I1 = nextIndex++;
	static final short I2 = nextIndex++;
	static final short I3 = nextIndex++;
	static final short I4 = nextIndex++;
	static final short I5 = nextIndex++;
	static final short I6 = nextIndex++;
	static final short I7 = nextIndex++;
	static final short I8 = nextIndex++;

    /**
     * Must be last ID.
     */
    static final short NUM_IDS = nextIndex;

// =======================================================

    private static Dictionary instance = null;

    /**
     * This table has one entry for every string-id provided above.
     */
    private String[] strings;

    /**
     * Within this class it is read only while the table is built, so the hint strings keep the key
     * names from construction time.
     */
    Canvas canvas;

    Dictionary(Canvas canvas, String locale, String encoding)
    {
        // Assigned before stringsEnUS runs because that method queries this canvas for key names;
        // swapping the two lines would dereference a null canvas.
        this.canvas = canvas;
        // locale and encoding are ignored; there is only one set of strings
        strings = stringsEnUS();
    }

    /**
     * Builds a fresh table of NUM_IDS entries and fills every ID; all entries except I1 to I8 are
     * literals, while those eight prefix a key name taken from the canvas.
     */
    private String[] stringsEnUS()
    {
        String[] table = new String[NUM_IDS];
        table[TEXT_NONE] = "";
        table[TEXT_LOCKED] =  "LOCKED";
        table[TEXT_INVENTORY_FULL] =  "INVENTORY FULL";
        table[TEXT_STRANGE_NOISE] = "STRANGE NOISE";
        table[TEXT_DIZZY] = "I FEEL DIZZY";
        table[TEXT_STRANGE_MARK] = "STRANGE MARK";
		table[TEXT_SECRET_FOUND] = "SECRET FOUND";
		table[TEXT_ATT] = "ATT";
		table[TEXT_DEF] = "DEF";
		table[TEXT_DEX] = "DEX";
		table[W_H1] = "HELMET";
		table[W_H2] = "STEEL HELMET";
		table[W_H3] = "HELMET OF FIRE";
		table[W_SW1] = "SWORD";
		table[W_SW2] = "LONG SWORD";
		table[W_SW3] = "SWORD OF FIRE";
		table[W_SW4] = "SWORD OF LIGHT";
		table[W_SH1] = "SHIELD";
		table[W_SH2] = "STEEL SHIELD";
		table[W_SH3] = "SHIELD OF FIRE";
		table[W_A1] = "ARMOUR";
		table[W_A2] = "STEEL ARMOUR";
		table[W_A3] = "ARMOUR OF FIRE";
		table[W_R1] = "RING OF POWER";
		table[W_R2] = "RING OF ATTACK";
		table[W_R3] = "RING OF DEFENSE";
		table[W_R4] = "RING OF SPEED";
		table[W_F1] = "RATIONS";
		table[W_F2] = "EXTRA RATIONS";
		table[W_C1] = "CRYSTAL KEY";
		table[W_B1] = "BOOTS";
		table[W_B2] = "LIGHTENING BOOTS";
		table[W_S1] = "HEALTH SCROLL";
		table[W_S2] = "ATTACK SCROLL";
		table[W_S3] = "DEFENSE SCROLL";
		table[W_S4] = "FREEZE MINIONS";
		table[W_S5] = "VAMPIRE";
		table[W_S6] = "INVUNRIBILE";
		table[W_S7] = "SLOW MINIONS";
		table[MENU_0] = "CONTINUE";
		table[MENU_1] = "NEW GAME";
		table[MENU_2] = "LOAD GAME";
		table[MENU_3] = "SAVE GAME";
		table[MENU_4] = "CONTROLS";
		table[LEVEL_COMPLETE] = "LEVEL COMPLETE";
		table[SECRETS_FOUND] = "SECRETS FOUND";
		table[OF] = " OF ";
		// getKeyCode maps a game action to the device key code and getKeyName turns that code into
		// the device's label, so the hints follow the handset's own key layout.
		String upKey = canvas.getKeyName( canvas.getKeyCode(Canvas.UP) );
		String downKey = canvas.getKeyName( canvas.getKeyCode(Canvas.DOWN) );
		String leftKey = canvas.getKeyName( canvas.getKeyCode(Canvas.LEFT) );
		String rightKey = canvas.getKeyName( canvas.getKeyCode(Canvas.RIGHT) );
		String fireKey = canvas.getKeyName( canvas.getKeyCode(Canvas.FIRE) );
		String gameAKey = canvas.getKeyName( canvas.getKeyCode(Canvas.GAME_A) );
		String gameBKey = canvas.getKeyName( canvas.getKeyCode(Canvas.GAME_B) );
		String gameCKey = canvas.getKeyName( canvas.getKeyCode(Canvas.GAME_C) );
		// Each hint is the key label followed by the action; a label of 2, for example, gives "2
		// Forward".
		table[I1] = upKey + " Forward";
		table[I2] = downKey + " Back";
		table[I3] = leftKey + " Turn Left";
		table[I4] = rightKey + " Turn Right";
		table[I5] = gameAKey + " Side Left";
		table[I6] = gameBKey + " Side Right";
		table[I7] = fireKey + " Action";
		table[I8] = gameCKey + " Inv/Map ";
        return table;
    }


    /**
     * Get the string for a given string-id code.
     */
    String getString(int id)
    {
        // Rejects IDs outside the table, e.g. getString(55) with 55 entries throws with message
        // id=55 max=55; an ID in range always yields a string because stringsEnUS fills every
        // slot.
        if (id < 0 || id >= strings.length)
            throw new IllegalArgumentException("id="+id+" max="+strings.length);
        return strings[id];
    }
}
