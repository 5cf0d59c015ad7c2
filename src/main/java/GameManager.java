/*
 * Runs the game's state machine and drawing on a MIDP canvas. A thread made by start loops in run,
 * calling tick about every MILLIS_PER_TICK ms while the game is unpaused and the canvas is shown,
 * then repainting so that paint draws the screen selected by status. While paused, keyPressed
 * moves the pause menu. Otherwise it appends GM_ codes to the gameAction ring buffer, which tick
 * reads at most one entry per tick, while GAME_C switches screens at once. A View holds the
 * level's map, items and rendering; setupView rebuilds it for each level, and Settings stores and
 * restores games.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

class GameManager implements Runnable {
        /**
         * run waits out the rest of this period after each tick and repaint. A pass that takes 100
         * ms or more only yields, so the game runs at most ten ticks a second and slows down
         * rather than skipping ticks.
         */
        static final int MILLIS_PER_TICK = 100;
        /**
         * Slots are laid out as two panels, each two columns by four rows: 0..7 in the first panel
         * and 8..15 the equipment slots. GM_INV cursor movement in tick depends on this numbering.
         */
        static final int MAX_INV = 16;
        static final int STAND_INV = 8;
        /**
         * Facing directions in clockwise order, so turning right adds one and turning left
         * subtracts one with wraparound, and manHit can take a relative side with (a - b) & 3.
         */
        static final int NORTH = 0;
        static final int EAST = 1;
        static final int SOUTH = 2;
        static final int WEST = 3;
        /**
         * Codes that keyPressed writes into gameAction and tick reads back. Each state reads them
         * its own way: GM_UP scrolls the story in GM_NEW_LEVEL, walks in GM_PLAY, moves the cursor
         * in GM_INV and scrolls the text in GM_CONT.
         */
        static final int GM_UP = 1;
        static final int GM_DOWN = 2;
        static final int GM_LEFT = 3;
        static final int GM_RIGHT = 4;
        static final int GM_FIRE = 5;
        static final int GM_LSIDE = 6;
        static final int GM_RSIDE = 7;
        private final OneMIDlet midlet;
        private final Dictionary dict;
        /**
         * Used to load images, to pause and resume along with the game, and for the lightsOn call
         * made on every unpaused tick.
         */
        public final GameEffects gameEffects;
        private final Canvas canvas;
        /**
         * Sprite sheet loaded in setupView and dropped in GM_MENU. Every draw from it first sets a
         * clip, then shifts the image so that only the wanted region falls inside the clip.
         */
        private Image invgfx;
        /**
         * Glyph strip read by drawSmallText, loaded by init before any small text can be drawn.
         */
        private Image textgfx;
        /**
         * Menu art, loaded by the first GM_MENU tick and released when a new game starts; paint
         * draws it only when it is present.
         */
        private Image menugfx;
        /**
         * Null from GM_MENU until setupView builds it, and nulled again on a new game or a level
         * change. paint reads it on the play, inventory, map, death and level-end screens, and the
         * pause overlay centres on the screen instead when it is null.
         */
        public View view;
        /**
         * Counter whose meaning depends on status: story scroll line in GM_NEW_LEVEL, frame count
         * in GM_DEAD, GM_EOL and GM_MAP, and a line offset of -5 to 0 (or 1) in GM_CONT. Status
         * changes that need a fresh count set it to 0.
         */
        private int ticks;
        public int status;
        /**
         * Status to return to when GM_CONT is left, saved when menu entry 4 opens that screen.
         */
        public int tempStatus;
        /**
         * Highlighted pause-menu entry, 0 to 4. The UP and DOWN handlers move it only onto entries
         * whose options flag is true.
         */
        private int option;
        /**
         * Enable flags for the five pause-menu entries, indexed like option: 0 continue or quick
         * load, 1 new game, 2 load, 3 save, 4 the GM_CONT screen. Entry 3 is on from level start
         * until level end, death or a new game, and the overlay's height follows the number of
         * true flags.
         */
        public boolean[] options;
        /**
         * Canvas size read once in the constructor; the layout choice and every full-screen clip
         * use these values.
         */
        private int gameWidth;
        private int gameHeight;
        /**
         * Request to redraw the screen frame. It is set by redrawAll, at level start on the full
         * layout and by any GM_CONT input, and cleared by drawBackground.
         */
        private boolean redrawBG;
        /**
         * False only on a 65-pixel-high canvas, which gets the compact layout: no drawn frame and
         * different fixed positions throughout the drawing code.
         */
        private boolean availBG;
        /**
         * Each slot holds 0 when empty or 1 plus an index into view.itemType, so an item's type is
         * view.itemType[invItem[slot] - 1]. From the level-end conversion in GM_PLAY until the
         * next level is built, it holds the item type itself, because the old view is discarded.
         */
        public byte[] invItem;
        /**
         * Top-left corner of each slot's 16-pixel square, filled by the constructor and read by
         * drawInv.
         */
        private int[][] invSquareXY;
        private int invSquareSize;
        private int[] invLineFromX;
        private int[] invLineFromY;
        private int[] invLineToX;
        private int[] invLineToY;
        /**
         * Position of the icon paint shows while an item lies on the player's cell.
         */
        private int itemX;
        private int itemY;
        /**
         * Inventory cursor slot, 0 to 15, reset to 0 each time the inventory is opened.
         */
        private int itemCurrent;
        /**
         * Slot picked by the first fire press, or -1 when none is picked. A later fire on another
         * slot swaps the two, if the swap is allowed.
         */
        private int itemSelect;
        /**
         * Set by pause and resume and read on every pass of run and in keyPressed. These run on
         * different threads, so the field is volatile.
         */
        private volatile boolean isPaused;
        /**
         * run loops only while this field names the running thread. stop nulls it and a later
         * start replaces it, so the old thread leaves its loop at the next check.
         */
        private volatile Thread animationThread;
        private static final Font GAME_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        /**
         * Line height used to space the story, the pause menu, the GM_CONT text and the damage
         * numbers.
         */
        private static final int fontHeight = GAME_FONT.getHeight();
        // ring buffer of pending player actions (32 entries)
        public byte[] gameAction;
        /**
         * Index of the most recently written gameAction entry; gameActionCurrent is the index of
         * the last entry read. Both wrap with & 31, the queue is empty when they are equal, and
         * setting one equal to the other discards everything pending. If 32 codes arrive before
         * any is read, the write index comes round to the read index and the whole queue reads as
         * empty.
         */
        public int gameActionCount;
        public int gameActionCurrent;
        /**
         * The values of status: the screen the game is on.
         */
        public static final int GM_MENU = 0;
        /**
         * Flow runs GM_MENU, GM_NEW_GAME, GM_NEW_LEVEL, GM_PLAY. GM_PLAY goes to GM_EOL at the
         * exit cell and then to the next GM_NEW_LEVEL, or to GM_DEAD when HP falls below 0 and
         * from there back to GM_MENU. GAME_C cycles GM_PLAY, GM_INV and GM_MAP, and menu entry 4
         * enters and leaves GM_CONT.
         */
        public static final int GM_NEW_GAME = 1;
        public static final int GM_PLAY = 2;
        public static final int GM_INV = 3;
        public static final int GM_DEAD = 4;
        public static final int GM_NEW_LEVEL = 5;
        public static final int GM_EOL = 6;
        public static final int GM_MAP = 7;
        public static final int GM_CONT = 8;
        /**
         * Set by the first pass that finds the canvas shown. After that, run pauses the game
         * whenever the canvas is hidden, but a canvas that has never appeared does not pause it.
         */
        private boolean hasBeenShown;
        /**
         * Exit cell: a GM_PLAY tick that ends with the player on it finishes the level.
         */
        public int xEnd;
        public int yEnd;
        /**
         * Player cell on the level map. GM_PLAY changes it only after view.moveCollision returns
         * false for the new cell.
         */
        public int xMap;
        public int yMap;
        public int direction;
        /**
         * Starts at 32 of 63 and is clamped to 0 on death. It is capped at maxHP only when a
         * kind-5 item is used on slot 9. The full-layout bar is HP >> 1 pixels wide, so 64 or more
         * fills its 32 pixels.
         */
        public int HP;
        public int maxHP;
        /**
         * Moving items into and out of equipment slots adds and removes table bonuses. iDex also
         * sets how many ticks the recovery after a landed attack lasts, and attackMon receives
         * iAtt and iDex.
         */
        public int iDex;
        public int iAtt;
        public int iDef;
        /**
         * Starts at 1 and rises by one per finished level. A value of 6 returns to the menu, and
         * setupView maps every two game levels to one view level.
         */
        public byte gameLevel;
        /**
         * Dictionary id of the message shown in the text band, 0 for none; textTimer counts the
         * paints left before it clears.
         */
        public int showText;
        public int textTimer;
        public boolean clearText;
        /**
         * Two uses. In play it says an item lies under the player, so paint draws its icon. In
         * GM_NEW_LEVEL it asks paint to clear the screen and draw the story once more.
         */
        public boolean showItem;
        /**
         * Set while the item icon is drawn, so the first paint without it blanks its box once.
         */
        public boolean clearItem;
        /**
         * Set whenever message or inventory text is drawn, so the next play frame blanks the text
         * band once.
         */
        public boolean clrInvTxt;
        /**
         * Request to redraw the HP bar on the full layout; the compact bar is redrawn every frame
         * regardless.
         */
        public boolean showHP;
        /**
         * Damage from the last landed attack, drawn over the view while iRecovery is above 0; set
         * to -1 at level start.
         */
        public int iHit;
        /**
         * Ticks left before the player can attack again. It counts down once per GM_PLAY tick, and
         * fire while it is above 0 deals no damage.
         */
        public int iRecovery;
        /**
         * Indexed by side relative to the facing, 0 to 3: the damage to print and the paint frames
         * left to show it. manHit fills it and paint counts it down.
         */
        public int[][] showBlood;
        /**
         * Facing the compass was last drawn for. paint redraws the compass when it differs from
         * direction, and level start sets it to a different value to force one draw.
         */
        public int compassDirec;
        /**
         * Offset of the view and the clamp limits for small text. rowBorder becomes -5 on the
         * compact layout, but only after the inventory squares have been placed.
         */
        public int rowBorder;
        public int colBorder;
        /**
         * Item-name table indexed by item type minus 1; drawInv adds the entry to
         * Dictionary.TEXT_DEX to get the dictionary id it shows.
         */
        public byte[] itemDsc;
        /**
         * Raw story text for the current level, read from the level's .txt resource and freed once
         * the level is built.
         */
        public byte[] bStory;
        /**
         * True while the story screen waits for the player; fire clears it and lets the level
         * start.
         */
        public boolean bShowStory;
        /**
         * Pending quick-load and load requests. They stay set through GM_MENU and GM_NEW_GAME, so
         * GM_NEW_LEVEL skips the story, restores the saved game and then clears both.
         */
        public boolean bLoadQuik;
        public boolean bLoadGame;

        /**
         * Reads the canvas size and picks the compact layout for a 65-pixel-high canvas, the full
         * layout otherwise. It then precomputes the inventory square and connector-line positions
         * and calls init to enter the menu state.
         */
        GameManager(OneMIDlet midlet, Dictionary dict, GameEffects gameEffects, Canvas canvas) {
                this.ticks = 0;
                this.options = new boolean[5];
                this.invItem = new byte[MAX_INV];
                this.invSquareXY = new int[MAX_INV][2];
                this.invLineFromX = new int[8];
                this.invLineFromY = new int[8];
                this.invLineToX = new int[8];
                this.invLineToY = new int[8];
                this.isPaused = false;
                this.animationThread = null;
                this.gameAction = new byte[32];
                this.hasBeenShown = false;
                this.showBlood = new int[4][2];
                this.itemDsc = new byte[]{1, 2, 3, 0, 0, 0, 0, 0, 4, 5, 6, 7, 0, 0, 0, 0, 8, 9, 10, 0, 0, 0, 0, 0, 11, 12, 13, 0, 0, 0, 0, 0, 14, 15, 16, 17, 0, 0, 0, 0, 18, 19, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 21, 22, 0, 0, 0, 0, 0, 0, 23, 24, 25, 26, 27, 28, 29, 0};
                this.midlet = midlet;
                this.dict = dict;
                this.canvas = canvas;
                this.gameEffects = gameEffects;
                this.gameWidth = this.canvas.getWidth();
                this.gameHeight = this.canvas.getHeight();
                if (this.gameHeight == 65) {
                        this.rowBorder = 0;
                        this.colBorder = 0;
                        this.itemX = 0;
                        this.itemY = this.gameHeight - 12;
                        this.availBG = false;
                } else {
                        this.rowBorder = 4;
                        this.colBorder = 4;
                        this.itemX = 96;
                        this.itemY = 108;
                        this.availBG = true;
                }

                this.invSquareSize = 16;
                // On the full layout, squares sit 2 pixels apart and the fixed line ends are not
                // shifted. On the compact layout, squares touch and the fixed line ends move 18
                // pixels left and 12 up.
                int spacing = this.availBG ? 2 : 0;
                int xShift = this.availBG ? 0 : 18;
                int yShift = this.availBG ? 0 : 12;

                // Each pass places one row: slots 2p and 2p+1 on the left panel, 2p+8 and 2p+9 on
                // the right. On the full layout, row 0 gives x 8, 26, 50 and 104 at y 8, and each
                // further row is 18 pixels lower. On the compact layout, row 0 gives x 4, 20, 42
                // and 78 at y 0, 16 pixels per row.
                for(int pair = 0; pair < 4; ++pair) {
                        this.invSquareXY[pair << 1][0] = this.colBorder + 4;
                        this.invSquareXY[pair << 1][1] = this.rowBorder + spacing + spacing + (this.invSquareSize + spacing) * pair;
                        this.invSquareXY[(pair << 1) + 1][0] = this.colBorder + 4 + (this.invSquareSize + spacing);
                        this.invSquareXY[(pair << 1) + 1][1] = this.rowBorder + spacing + spacing + (this.invSquareSize + spacing) * pair;
                        this.invSquareXY[(pair << 1) + 8][0] = this.colBorder + 10 + (this.invSquareSize + spacing << 1);
                        this.invSquareXY[(pair << 1) + 8][1] = this.rowBorder + spacing + spacing + (this.invSquareSize + spacing) * pair;
                        this.invSquareXY[(pair << 1) + 9][0] = this.availBG ? 82 : 62;
                        this.invSquareXY[(pair << 1) + 9][0] += this.colBorder + (this.invSquareSize + spacing);
                        this.invSquareXY[(pair << 1) + 9][1] = this.rowBorder + spacing + spacing + (this.invSquareSize + spacing) * pair;
                        // Even lines start at the right edge of square 2p+8, odd lines one pixel
                        // left of square 2p+9, both at the square's mid-height.
                        this.invLineFromX[pair << 1] = this.invSquareXY[(pair << 1) + 8][0] + this.invSquareSize;
                        this.invLineFromY[pair << 1] = this.invSquareXY[(pair << 1) + 8][1] + (this.invSquareSize >> 1);
                        this.invLineFromX[(pair << 1) + 1] = this.invSquareXY[(pair << 1) + 9][0] - 1;
                        this.invLineFromY[(pair << 1) + 1] = this.invSquareXY[(pair << 1) + 9][1] + (this.invSquareSize >> 1);
                }

                this.invLineToX[0] = 85 - xShift;
                this.invLineToY[0] = 20 - yShift;
                this.invLineToX[1] = 0;
                this.invLineToY[1] = 0;
                this.invLineToX[2] = 85 - xShift;
                this.invLineToY[2] = 32 - yShift;
                this.invLineToX[3] = 94 - xShift;
                this.invLineToY[3] = 43 - yShift;
                this.invLineToX[4] = 78 - xShift;
                this.invLineToY[4] = 44 - yShift;
                this.invLineToX[5] = 112 - xShift;
                this.invLineToY[5] = 42 - yShift;
                this.invLineFromX[5] = 112;
                this.invLineFromY[5] = 43;
                this.invLineToX[6] = 58 - xShift;
                this.invLineToY[6] = 61 - yShift;
                this.invLineFromX[6] = 58;
                this.invLineFromY[6] = 60;
                this.invLineToX[7] = 85 - xShift;
                this.invLineToY[7] = 64 - yShift;
                // This runs after the squares are placed, so it moves only the view, which
                // receives rowBorder in setupView, and the clamping in drawSmallText. The
                // inventory squares keep their positions.
                if (!this.availBG) {
                        this.rowBorder = -5;
                }

                // Runs last because it uses gameEffects and the options array set up above.
                this.init();
        }

        /**
         * Returns to the menu state: no animation thread, unpaused, and entries 0 and 2 read from
         * stored settings. A record-store read failure is turned into an IllegalArgumentException,
         * so construction fails at once.
         */
        void init() {
                this.animationThread = null;
                this.isPaused = false;
                this.hasBeenShown = false;
                this.status = GM_MENU;
                this.gameEffects.lightsOn();
                this.textgfx = this.gameEffects.getGfx("/t.png");

                int index;
                for(index = 0; index < this.options.length; ++index) {
                        this.options[index] = false;
                }

                // New game and the GM_CONT entry are always enabled; save stays off until a level
                // is in play.
                this.options[1] = true;
                this.options[4] = true;

                try {
                        // One StringBuffer key serves both reads; changeCont writes GM_CONT with a
                        // buffer holding the same text.
                        StringBuffer key = new StringBuffer("DUNSET");
                        this.options[0] = Settings.getValue(Settings.GM_CONT, key);
                        this.options[2] = Settings.getValue(Settings.GM_LOAD, key);
                } catch (RecordStoreException e) {
                        throw new IllegalArgumentException("EC:0x04");
                }

                // The highlight starts on continue when it is enabled, otherwise on new game,
                // which was just enabled above.
                this.option = this.options[0] ? 0 : 1;
                this.bLoadQuik = false;
                this.bLoadGame = false;
        }

        /**
         * Builds the View when there is none, loading the sprite sheet and tile graphics, then
         * sets up the level. The view level is (gameLevel + 1) >> 1, so game levels 1 and 2 use
         * view level 1, levels 3 and 4 use 2, and level 5 uses 3.
         */
        void setupView() {
                byte level = (byte)(this.gameLevel + 1 >> 1);
                // An existing view is reused and only initLevel runs. tick nulls the view before
                // each new game and each level change, so this branch runs then.
                if (this.view == null) {
                        int viewWidth = 120;
                        int viewHeight = 80;
                        // The compact canvas gets a 96 by 70 view in place of 120 by 80.
                        if (this.gameHeight == 65) {
                                viewWidth = 96;
                                viewHeight = 70;
                        }

                        this.view = new View(this, viewWidth, viewHeight, this.colBorder, this.rowBorder);
                        this.view.initTile();
                        this.invgfx = this.gameEffects.getGfx("/i.png");
                        int levelSet = 0;
                        Image gfx = this.gameEffects.getGfx("/1.png");
                        // One 4096-element buffer is handed to every conversion, and tile 0 always
                        // comes from /1.png at offset 0.
                        short[] pixels = new short[4096];
                        this.view.convertImage(0, gfx, pixels, 0 << 6);
                        Image monGfx;
                        // Game levels 1 to 3 take tiles 1 to 3 from /1.png at offsets 64, 128 and
                        // 192. Later levels take them from /2.png at 0, 64 and 128 and set
                        // view.bigMon.
                        if (this.gameLevel <= 3) {
                                monGfx = this.gameEffects.getGfx("/1.png");
                        } else {
                                monGfx = this.gameEffects.getGfx("/2.png");
                                levelSet = 1;
                                this.view.bigMon = true;
                        }

                        for(int tile = 1; tile < 4; ++tile) {
                                this.view.convertImage(tile, monGfx, pixels, tile - levelSet << 6);
                        }

                        // Runs after all four tiles are converted, followed by view.init.
                        this.view.setColorDepth();
                        this.view.init();
                }

                // Runs on every call, for a new view or a reused one.
                this.view.initLevel(level);
        }

        /**
         * Highlights entry option, sets the continue flag and stores that flag. A record-store
         * failure is ignored, so the in-memory menu still changes even when the stored value does
         * not. manHit calls it with 1 and false on death.
         */
        public void changeCont(int option, boolean enabled) {
                StringBuffer buffer = new StringBuffer("DUNSET");
                this.option = option;
                this.options[0] = enabled;

                try {
                        Settings.setValue(Settings.GM_CONT, enabled, buffer);
                } catch (RecordStoreException e) {
                }

        }

        public Canvas getCanvas() {
                return this.canvas;
        }

        /**
         * Each pass ticks the game when it is unpaused and visible, repaints when visible, then
         * waits out the rest of MILLIS_PER_TICK. Repainting also happens while paused, which is
         * how the pause menu gets drawn. An interrupt ends the loop quietly.
         */
        public void run() {
                Thread thread = Thread.currentThread();

                try {
                        // Compares with the field on each pass, so replacing or clearing
                        // animationThread ends this loop.
                        while(thread == this.animationThread) {
                                long msTime = System.currentTimeMillis();
                                if (!this.isPaused) {
                                        if (this.canvas.isShown()) {
                                                if (!this.hasBeenShown) {
                                                        this.hasBeenShown = true;
                                                }

                                                this.tick();
                                                this.gameEffects.lightsOn();
                                        } else if (this.hasBeenShown) {
                                                this.pause();
                                        }
                                }

                                if (this.canvas.isShown()) {
                                        this.canvas.repaint(0, 0, this.gameWidth, this.gameHeight);
                                        // serviceRepaints makes paint finish before the time is
                                        // taken below, so drawing time counts toward the tick
                                        // period.
                                        this.canvas.serviceRepaints();
                                }

                                long msPassed = System.currentTimeMillis() - msTime;
                                // Example: if tick and paint take 30 ms, the thread waits 70 ms.
                                // At 120 ms it only yields, and the next tick starts at once.
                                if (msPassed < MILLIS_PER_TICK) {
                                        synchronized(this) {
                                                // wait releases this object's lock, so start, stop
                                                // and isPaused, which synchronize on it, are not
                                                // held up by the sleep.
                                                this.wait(MILLIS_PER_TICK - msPassed);
                                        }
                                } else {
                                        Thread.yield();
                                }
                        }
                } catch (InterruptedException e) {
                }

        }

        /**
         * Starts a new animation thread on every call and opens either paused or running. An
         * earlier thread sees the field change and stops at its next check. redrawAll makes the
         * next frame repaint the frame and HP bar.
         */
        public synchronized void start(boolean showPause) {
                this.animationThread = new Thread(this);
                this.animationThread.start();
                if (showPause) {
                        this.pause();
                } else {
                        this.resume();
                }

                this.redrawAll();
        }

        /**
         * Nulling the field ends run's loop after its current pass; gameEffects is paused as well.
         */
        public synchronized void stop() {
                this.animationThread = null;
                this.gameEffects.pause();
        }

        /**
         * Outside the menu, pausing enables and highlights the continue entry, so the menu that
         * appears offers a way back to the game.
         */
        public void pause() {
                synchronized(this) {
                        this.isPaused = true;
                }

                if (this.status != GM_MENU) {
                        this.options[0] = true;
                        this.option = 0;
                }

                this.gameEffects.pause();
                this.redrawAll();
        }

        public synchronized boolean isPaused() {
                return this.isPaused;
        }

        void redrawAll() {
                // The background and the HP bar are drawn only when they change, so the next frame
                // draws them again.
                this.redrawBG = true;
                this.showHP = true;
        }

        void closePressed() {
                // Ignored in GM_DEAD, GM_NEW_LEVEL and GM_EOL. A press while running pauses and
                // enables the menu's continue, leaving the stored flag to the quick save. A press
                // while paused applies the highlighted entry, as fire does.
                if (this.status != GM_EOL && this.status != GM_NEW_LEVEL && this.status != GM_DEAD) {
                        if (!this.isPaused) {
                                this.pause();
                                this.option = 0;
                                this.options[0] = true;
                        } else {
                                if (this.option == 0 && this.status == GM_MENU) {
                                        this.bLoadQuik = true;
                                } else if (this.option == 1) {
                                        // Nulling the view makes setupView build a fresh one; save
                                        // is disabled until the new level is in play.
                                        this.status = GM_NEW_GAME;
                                        this.view = null;
                                        this.options[3] = false;
                                } else if (this.option == 2) {
                                        this.bLoadGame = true;
                                        // Pending actions are dropped before the load restarts the
                                        // game through GM_MENU.
                                        this.gameActionCurrent = this.gameActionCount;
                                        this.status = GM_MENU;
                                } else if (this.option == 3) {
                                        // Saves with false as the first argument, the value
                                        // getGame receives when bLoadQuik is false; the level-end
                                        // save in tick passes true.
                                        Settings.storeGame(false, this, this.view);
                                } else if (this.option == 4) {
                                        if (this.status == GM_CONT) {
                                                this.status = this.tempStatus;
                                                this.ticks = 0;
                                                this.gameActionCurrent = this.gameActionCount;
                                        } else {
                                                this.tempStatus = this.status;
                                                this.status = GM_CONT;
                                        }
                                }

                                // Every entry resumes, so the menu closes after its action.
                                this.resume();
                        }
                }
        }

        /**
         * Looks up the game action for the key but keeps nothing, so key releases change no state.
         */
        public void keyReleased(int keyCode) {
                this.canvas.getGameAction(keyCode);
        }

        /**
         * While the game is paused and visible, keys drive the pause menu; otherwise they feed the
         * action queue. GAME_C is the one key applied at once. No key here changes the map or
         * stats directly.
         */
        public void keyPressed(int keyCode) {
                int attempt;
                if (this.isPaused && this.canvas.isShown()) {
                        switch(this.canvas.getGameAction(keyCode)) {
                        // Moves to the previous enabled entry, wrapping below 0 to 4. Example,
                        // with only entries 1 and 4 enabled and option 1: option becomes 0, which
                        // is off, then -1, which wraps to 4, which is on. The five-try limit ends
                        // the search even if no entry is enabled.
                        case Canvas.UP:
                                --this.option;

                                for(attempt = 0; attempt < this.options.length; ++attempt) {
                                        if (this.option < 0) {
                                                this.option = this.options.length - 1;
                                        }

                                        if (this.option >= this.options.length) {
                                                this.option = 0;
                                        }

                                        if (this.options[this.option]) {
                                                break;
                                        }

                                        --this.option;
                                }
                                break;
                        // Same search downward, wrapping past 4 to 0.
                        case Canvas.DOWN:
                                ++this.option;

                                for(attempt = 0; attempt < this.options.length; ++attempt) {
                                        if (this.option < 0) {
                                                this.option = this.options.length - 1;
                                        }

                                        if (this.option >= this.options.length) {
                                                this.option = 0;
                                        }

                                        if (this.options[this.option]) {
                                                break;
                                        }

                                        ++this.option;
                                }
                                break;
                        case Canvas.FIRE:
                                // Entry 0 acts only in GM_MENU. Elsewhere, fire on it just
                                // resumes. Every fire in the menu resumes the game after its
                                // action, including after a save.
                                if (this.option == 0 && this.status == GM_MENU) {
                                        this.bLoadQuik = true;
                                } else if (this.option == 1) {
                                        this.status = GM_NEW_GAME;
                                        this.view = null;
                                        this.options[3] = false;
                                } else if (this.option == 2) {
                                        this.bLoadGame = true;
                                        // Clearing the quick-load request makes getGame run with
                                        // false as its first argument.
                                        this.bLoadQuik = false;
                                        // Pending actions are dropped and status goes back to
                                        // GM_MENU. Because bLoadGame is set, GM_MENU's next tick
                                        // starts a new game and carries the load into
                                        // GM_NEW_LEVEL.
                                        this.gameActionCurrent = this.gameActionCount;
                                        this.status = GM_MENU;
                                } else if (this.option == 3) {
                                        Settings.storeGame(false, this, this.view);
                                }

                                // Entry 4 toggles GM_CONT and keeps the previous status in
                                // tempStatus. Going back resets ticks and drops queued moves.
                                if (this.option == 4) {
                                        if (this.status == GM_CONT) {
                                                this.status = this.tempStatus;
                                                this.ticks = 0;
                                                this.gameActionCurrent = this.gameActionCount;
                                        } else {
                                                this.tempStatus = this.status;
                                                this.status = GM_CONT;
                                        }
                                }

                                this.resume();
                        }
                } else {
                        // Game actions are queued as GM_ codes. GAME_C is handled at once and
                        // cycles through play, inventory and map.
                        switch(this.canvas.getGameAction(keyCode)) {
                        // Enqueue: advance the write index with wraparound, then store the code.
                        // Example: with gameActionCount at 31 the code goes into entry 0.
                        case Canvas.UP:
                                this.gameActionCount += 1;
                                this.gameActionCount &= 31;
                                this.gameAction[this.gameActionCount] = GM_UP;
                                break;
                        case Canvas.LEFT:
                                this.gameActionCount += 1;
                                this.gameActionCount &= 31;
                                this.gameAction[this.gameActionCount] = GM_LEFT;
                                break;
                        case Canvas.RIGHT:
                                this.gameActionCount += 1;
                                this.gameActionCount &= 31;
                                this.gameAction[this.gameActionCount] = GM_RIGHT;
                                break;
                        case Canvas.DOWN:
                                this.gameActionCount += 1;
                                this.gameActionCount &= 31;
                                this.gameAction[this.gameActionCount] = GM_DOWN;
                                break;
                        case Canvas.FIRE:
                                this.gameActionCount += 1;
                                this.gameActionCount &= 31;
                                this.gameAction[this.gameActionCount] = GM_FIRE;
                                break;
                        case Canvas.GAME_A:
                                this.gameActionCount += 1;
                                this.gameActionCount &= 31;
                                this.gameAction[this.gameActionCount] = GM_LSIDE;
                                break;
                        case Canvas.GAME_B:
                                this.gameActionCount += 1;
                                this.gameActionCount &= 31;
                                this.gameAction[this.gameActionCount] = GM_RSIDE;
                                break;
                        case Canvas.GAME_C:
                                // Opening the inventory clears the pick and puts the cursor on
                                // slot 0. Pending actions stay queued and are read by GM_INV.
                                if (this.status == GM_PLAY) {
                                        this.itemSelect = -1;
                                        this.itemCurrent = 0;
                                        this.status = GM_INV;
                                } else if (this.status == GM_INV) {
                                        // Leaving the inventory or the map drops pending actions
                                        // by moving the write index back to the read index. ticks
                                        // restarts at 0, so the map gets its one full draw on
                                        // entry.
                                        this.status = GM_MAP;
                                        this.ticks = 0;
                                        this.gameActionCount = this.gameActionCurrent;
                                } else if (this.status == GM_MAP) {
                                        this.status = GM_PLAY;
                                        this.ticks = 0;
                                        this.gameActionCount = this.gameActionCurrent;
                                }
                        }

                }
        }

        /**
         * Unpauses and resumes gameEffects; unlike pause, it requests no redraw.
         */
        public void resume() {
                synchronized(this) {
                        this.isPaused = false;
                }

                this.gameEffects.resume();
        }

        /**
         * Advances the game one step according to status. GM_NEW_LEVEL, GM_PLAY, GM_INV and
         * GM_CONT read the action queue. GM_EOL and the end of GM_DEAD drop it, and GM_NEW_GAME
         * resets both indices.
         */
        private void tick() {
                switch(this.status) {
                case GM_MENU:
                        // The view and sprite sheet are released on the menu, so a new game builds
                        // them again.
                        this.view = null;
                        this.invgfx = null;
                        // The first entry loads the menu art and pauses so the menu shows. Once
                        // the art is loaded, or when a load is pending, the next unpaused tick
                        // starts a game through GM_NEW_GAME.
                        if (this.menugfx == null && !this.bLoadQuik && !this.bLoadGame) {
                                this.menugfx = this.gameEffects.getGfx("/f.png");
                                this.pause();
                        } else {
                                this.status = GM_NEW_GAME;
                                this.options[3] = false;
                        }
                        break;
                case GM_NEW_GAME:
                        this.menugfx = null;
                        // A new game starts at level 1 with an empty inventory and an empty action
                        // queue.
                        this.gameLevel = 1;

                        for(int slot = 0; slot < MAX_INV; ++slot) {
                                this.invItem[slot] = 0;
                        }

                        // Starting stats. bLoadQuik and bLoadGame are left set, so a pending load
                        // carries on into GM_NEW_LEVEL.
                        this.HP = 32;
                        this.maxHP = 63;
                        this.iDex = 10;
                        this.iDef = 5;
                        this.iAtt = 6;
                        this.status = GM_NEW_LEVEL;
                        this.gameActionCount = 0;
                        this.gameActionCurrent = 0;
                        this.ticks = 0;
                        break;
                case GM_NEW_LEVEL:
                        if (this.gameActionCount != this.gameActionCurrent && this.ticks != 0) {
                                ++this.gameActionCurrent;
                                this.gameActionCurrent &= 31;
                                if (this.gameAction[this.gameActionCurrent] == GM_UP) {
                                        --this.ticks;
                                        if (this.ticks < 1) {
                                                this.ticks = 1;
                                        }

                                        this.showItem = true;
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_DOWN) {
                                        ++this.ticks;
                                        this.showItem = true;
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_FIRE) {
                                        this.ticks = 10;
                                        this.bShowStory = false;
                                }
                        }

                        // Level set-up runs once the story has been dismissed with ticks nonzero,
                        // or at once when a load is pending, in which case the story is skipped.
                        if (this.ticks != 0 && !this.bShowStory || this.bLoadQuik || this.bLoadGame) {
                                // After the fifth level ends, the level number is 6, and the game
                                // returns to the menu instead of building a level.
                                if (this.gameLevel == 6) {
                                        this.gameActionCurrent = this.gameActionCount;
                                        this.status = GM_MENU;
                                        break;
                                }

                                if (this.bLoadQuik || this.bLoadGame) {
                                        // This call passes no view and runs before setupView; a
                                        // second call with the view runs after it. Anything the
                                        // first call sets on this manager, gameLevel included, is
                                        // therefore in place when setupView reads it.
                                        Settings.getGame(this.bLoadQuik, this, null, false);
                                }

                                this.bStory = null;
                                this.setupView();

                                // Clears damage markers left from the previous level.
                                for(int dir = 0; dir < 4; ++dir) {
                                        this.showBlood[dir][0] = 0;
                                        this.showBlood[dir][1] = 0;
                                }

                                // GM_EOL here is handled like a fresh level entry: carried
                                // items are placed again and createMap is told not to restore.
                                if (!this.bLoadQuik && !this.bLoadGame || this.status == GM_EOL) {
                                        if (this.gameLevel != 1 || this.status == GM_EOL) {
                                                // carried items take the last entries of the level's item table
                                                for(int slot = 0; slot < MAX_INV; ++slot) {
                                                        if (this.invItem[slot] != 0) {
                                                                // Slot s takes entry View.MAX_ITEMS - 16 + s of the
                                                                // new level's item table, so carried items occupy
                                                                // the last 16 entries. The slot then stores that
                                                                // index plus 1, restoring the usual encoding. Empty
                                                                // slots stay 0.
                                                                int itemIdx = View.MAX_ITEMS - MAX_INV + slot;
                                                                this.view.itemType[itemIdx] = this.invItem[slot];
                                                                this.view.itemX[itemIdx] = 65;
                                                                this.invItem[slot] = (byte)(itemIdx + 1);
                                                        }
                                                }
                                        }

                                        // A fresh level starts with no hit to show and no attack
                                        // recovery.
                                        this.iHit = -1;
                                        this.iRecovery = 0;
                                } else {
                                        // A load restores the level's contents into the new view,
                                        // with true as the last argument where the call before
                                        // setupView passed false.
                                        Settings.getGame(this.bLoadQuik, this, this.view, true);
                                }

                                // createMap gets true only for a load that did not leave GM_EOL.
                                this.view.createMap((this.bLoadQuik || this.bLoadGame) && this.status != GM_EOL);
                                // Level start clears both load requests, the inventory cursor and
                                // pick, the action queue and any message, so nothing from the
                                // story screen or the previous level carries into play.
                                this.bLoadQuik = false;
                                this.bLoadGame = false;
                                this.itemCurrent = 0;
                                this.itemSelect = -1;
                                this.gameActionCount = 0;
                                this.gameActionCurrent = 0;
                                this.redrawBG = this.availBG;
                                this.showHP = true;
                                this.showText = 0;
                                this.textTimer = 0;
                                this.showItem = false;
                                // Set one step clockwise from the facing, so it differs from
                                // direction and the first play frame draws the compass. Example:
                                // facing WEST (3) gives 0.
                                this.compassDirec = this.direction + 1 & 3;
                                // Save becomes available now that a level is in play.
                                this.options[3] = true;
                                this.status = GM_PLAY;
                                break;
                        }

                        // First pass after entering GM_NEW_LEVEL: ticks becomes 1 and up to 370
                        // bytes of /<gameLevel>.txt are read. A short file ends in EOFException
                        // and keeps what was read, and the story is still shown. Any other failure
                        // leaves an empty buffer, clears bShowStory and sets ticks to gameHeight
                        // << 2, so the next tick builds the level with no story. Errors while
                        // closing are ignored.
                        if (this.ticks == 0) {
                                this.bShowStory = true;
                                ++this.ticks;
                                int storyLen = 0;
                                DataInputStream stream = null;

                                try {
                                        this.showItem = true;
                                        stream = new DataInputStream(this.getClass().getResourceAsStream("/" + this.gameLevel + ".txt"));
                                        storyLen = 370;
                                        this.bStory = new byte[storyLen];
                                        stream.readFully(this.bStory);
                                } catch (EOFException e) {
                                } catch (Exception e) {
                                        this.bStory = new byte[storyLen];
                                        this.ticks = this.gameHeight << 2;
                                        this.bShowStory = false;
                                        this.showItem = false;
                                } finally {
                                        try {
                                                stream.close();
                                        } catch (Exception e) {
                                        }
                                }
                        }
                        break;
                case GM_DEAD:
                        // death animation: columns drop at random speeds
                        for(int column = 0; column < this.view.xSize / 5; ++column) {
                                // The level's itemType array is reused as one drop height per
                                // 5-pixel column. Heights stay 0 for the first 8 ticks, then each
                                // column grows by Util.getRandomInt(0, 2) per tick. GM_MENU
                                // discards the view, so this does not reach a later game.
                                this.view.itemType[column] = this.ticks < 8 ? 0 : (byte)(this.view.itemType[column] + Util.getRandomInt(0, 2));
                        }

                        ++this.ticks;
                        // Ends once ticks reaches the view height: queued keys are dropped and
                        // GM_MENU's next tick shows the menu art and pauses.
                        if (this.ticks >= this.view.ySize) {
                                this.gameActionCurrent = this.gameActionCount;
                                this.status = GM_MENU;
                        }
                        break;
                case GM_MAP:
                        ++this.ticks;
                        // After the first pass, ticks cycles from 2 to 257, so the value 1, which
                        // makes paint draw the whole map, occurs once per visit. Bit 3 of ticks
                        // drives the blink of the player's marker.
                        if (this.ticks == 258) {
                                this.ticks = 2;
                        }
                        break;
                default:
                        break;
                case GM_EOL:
                        ++this.ticks;
                        // Leaves after more than 30 ticks, or after more than 20 if a key was
                        // pressed since the last tick. The queue is emptied on every pass that
                        // does not leave, so only a key pressed during the last wait counts. A key
                        // during tick 10 is dropped; one pressed after tick 22 advances the level
                        // at tick 23.
                        if (this.ticks > 30 || this.gameActionCurrent != this.gameActionCount && this.ticks > 20) {
                                // The view is nulled so setupView builds the next level's view,
                                // and ticks 0 makes GM_NEW_LEVEL load that level's story.
                                ++this.gameLevel;
                                this.view = null;
                                this.status = GM_NEW_LEVEL;
                                this.gameActionCount = 0;
                                this.gameActionCurrent = 0;
                                this.ticks = 0;
                                break;
                        }

                        this.gameActionCurrent = this.gameActionCount;
                        break;
                case GM_PLAY: {
                        int prevX = this.xMap;
                        int prevY = this.yMap;
                        int nextX = this.xMap;
                        int nextY = this.yMap;
                        // Recovery counts down on every play tick, with or without input.
                        if (this.iRecovery > 0) {
                                --this.iRecovery;
                        }

                        // At most one queued action is applied per tick. Move actions set nextX
                        // and nextY, which are applied below.
                        if (this.gameActionCurrent != this.gameActionCount) {
                                ++this.gameActionCurrent;
                                this.gameActionCurrent &= 31;
                                if (this.gameAction[this.gameActionCurrent] == GM_UP) {
                                        // NORTH decreases y, EAST increases x, SOUTH increases y
                                        // and WEST decreases x. UP walks forward, DOWN walks
                                        // back, and GM_LSIDE and GM_RSIDE step sideways without
                                        // turning.
                                        if (this.direction == NORTH) {
                                                --nextY;
                                        } else if (this.direction == EAST) {
                                                ++nextX;
                                        } else if (this.direction == SOUTH) {
                                                ++nextY;
                                        } else if (this.direction == WEST) {
                                                --nextX;
                                        }
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_DOWN) {
                                        if (this.direction == NORTH) {
                                                ++nextY;
                                        } else if (this.direction == EAST) {
                                                --nextX;
                                        } else if (this.direction == SOUTH) {
                                                --nextY;
                                        } else if (this.direction == WEST) {
                                                ++nextX;
                                        }
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_LSIDE) {
                                        if (this.direction == NORTH) {
                                                --nextX;
                                        } else if (this.direction == EAST) {
                                                --nextY;
                                        } else if (this.direction == SOUTH) {
                                                ++nextX;
                                        } else if (this.direction == WEST) {
                                                ++nextY;
                                        }
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_RSIDE) {
                                        if (this.direction == NORTH) {
                                                ++nextX;
                                        } else if (this.direction == EAST) {
                                                ++nextY;
                                        } else if (this.direction == SOUTH) {
                                                --nextX;
                                        } else if (this.direction == WEST) {
                                                --nextY;
                                        }
                                }

                                // Applied only if the action changed the target cell and
                                // view.moveCollision reports no collision; a move clears the
                                // message. Turns and fire leave nextX and nextY on the current
                                // cell, so they skip this.
                                if ((this.xMap != nextX || this.yMap != nextY) && !this.view.moveCollision(nextX, nextY)) {
                                        this.xMap = nextX;
                                        this.yMap = nextY;
                                        this.showText = 0;
                                }

                                // Turning left from NORTH (0) wraps to WEST (3); turning right
                                // from WEST wraps to NORTH.
                                if (this.gameAction[this.gameActionCurrent] == GM_LEFT) {
                                        --this.direction;
                                        if (this.direction < 0) {
                                                this.direction = WEST;
                                        }

                                        this.showText = 0;
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_RIGHT) {
                                        ++this.direction;
                                        if (this.direction > WEST) {
                                                this.direction = NORTH;
                                        }

                                        this.showText = 0;
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_FIRE) {
                                        // The target is the cell directly ahead of the player.
                                        int targetX = this.xMap;
                                        int targetY = this.yMap;
                                        if (this.direction == NORTH) {
                                                --targetY;
                                        } else if (this.direction == EAST) {
                                                ++targetX;
                                        } else if (this.direction == SOUTH) {
                                                ++targetY;
                                        } else if (this.direction == WEST) {
                                                --targetX;
                                        }

                                        int damage;
                                        // While recovering, no attack is made and damage is 0,
                                        // which matches neither branch below, so nothing happens.
                                        if (this.iRecovery != 0) {
                                                damage = 0;
                                        } else {
                                                damage = this.view.attackMon(targetX, targetY, this.iAtt, this.iDex);
                                        }

                                        // A -1 from attackMon leads to the door ahead instead. If
                                        // doorOpenClose returns false, the player's own cell is
                                        // checked for a message, shown for 30 paints, and for an
                                        // item, read from bit value 1 of mapItem.
                                        if (damage == -1) {
                                                if (!this.view.doorOpenClose(targetX, targetY)) {
                                                        this.showText = this.view.checkSpecial(this.xMap, this.yMap);
                                                        if (this.showText != 0) {
                                                                this.textTimer = 30;
                                                        }

                                                        this.showItem = (this.view.mapItem[this.xMap][this.yMap] & 1) != 0;
                                                }
                                        } else if (this.iRecovery <= 0) {
                                                // Any other result is recorded as the hit to show,
                                                // and recovery lasts iDex ticks. With iDex 10, the
                                                // next attack is blocked for about one second.
                                                this.iHit = damage;
                                                this.iRecovery = this.iDex;
                                        }
                                }
                        }

                        // Reaching the exit cell ends the level; otherwise the world updates on
                        // this tick.
                        if (this.xMap != this.xEnd || this.yMap != this.yEnd) {
                                // After a move, checkMap runs on the old cell with false and on
                                // the new cell with true, and the second result sets showItem.
                                if (this.xMap != prevX || this.yMap != prevY) {
                                        this.view.checkMap(prevX, prevY, false);
                                        this.showItem = this.view.checkMap(this.xMap, this.yMap, true);
                                }

                                // Doors, line of sight and view.ai run on every play tick in this
                                // order, whether or not the player moved.
                                this.view.doorUpdate();
                                this.view.lineOfSite(this.xMap, this.yMap, this.direction);
                                this.view.ai();
                        } else {
                                this.options[3] = false;
                                this.status = GM_EOL;

                                // Converts each carried item from index-plus-one to its item type,
                                // because the view holding itemType is about to be replaced; slots
                                // whose type is 49 are emptied. The level is then saved with true,
                                // and ticks restarts for the level-end screen.
                                for(int slot = 0; slot < MAX_INV; ++slot) {
                                        if (this.invItem[slot] != 0) {
                                                this.invItem[slot] = this.view.itemType[this.invItem[slot] - 1];
                                        }

                                        if (this.invItem[slot] == 49) {
                                                this.invItem[slot] = 0;
                                        }
                                }

                                Settings.storeGame(true, this, this.view);
                                this.ticks = 0;
                        }
                        break;
                }
                case GM_INV:
                        // Reads one queued action per tick, which either moves the cursor over the
                        // slot layout described at MAX_INV or acts on fire.
                        if (this.gameActionCurrent != this.gameActionCount) {
                                ++this.gameActionCurrent;
                                this.gameActionCurrent &= 31;
                                // UP from the top row (0, 1, 8, 9) wraps to the bottom row by
                                // adding 6; otherwise it moves up by 2. DOWN mirrors this from the
                                // bottom row (6, 7, 14, 15).
                                if (this.gameAction[this.gameActionCurrent] == GM_UP) {
                                        if (this.itemCurrent != 0 && this.itemCurrent != 1 && this.itemCurrent != 8 && this.itemCurrent != 9) {
                                                this.itemCurrent -= 2;
                                        } else {
                                                this.itemCurrent += 6;
                                        }
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_DOWN) {
                                        if (this.itemCurrent != 6 && this.itemCurrent != 7 && this.itemCurrent != 14 && this.itemCurrent != 15) {
                                                this.itemCurrent += 2;
                                        } else {
                                                this.itemCurrent -= 6;
                                        }
                                }

                                // Bit 0 of a slot is its column within a panel and bit 3 its
                                // panel, so & 9 names one of four screen columns. LEFT wraps from
                                // the far-left column to the far right (0 to 9) and jumps from the
                                // right panel's left column to the left panel's right column (8 to
                                // 1). RIGHT mirrors this (1 to 8, 9 to 0).
                                if (this.gameAction[this.gameActionCurrent] == GM_LEFT) {
                                        if ((this.itemCurrent & 9) == 0) {
                                                this.itemCurrent += 9;
                                        } else if ((this.itemCurrent & 9) == 8) {
                                                this.itemCurrent -= 7;
                                        } else {
                                                --this.itemCurrent;
                                        }
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_RIGHT) {
                                        if ((this.itemCurrent & 9) == 1) {
                                                this.itemCurrent += 7;
                                        } else if ((this.itemCurrent & 9) == 9) {
                                                this.itemCurrent -= 9;
                                        } else {
                                                ++this.itemCurrent;
                                        }
                                }

                                // The first fire picks the cursor slot, except slot 9, which
                                // cannot be the source of a move. Fire on the picked slot drops
                                // its item on the player's cell, or only unpicks when the slot is
                                // empty.
                                if (this.gameAction[this.gameActionCurrent] == GM_FIRE) {
                                        if (this.itemSelect == -1) {
                                                if (this.itemCurrent != 9) {
                                                        this.itemSelect = this.itemCurrent;
                                                }
                                        } else if (this.itemSelect == this.itemCurrent) {
                                                if (this.invItem[this.itemCurrent] == 0) {
                                                        this.itemSelect = -1;
                                                } else {
                                                        this.view.dropItem(this.xMap, this.yMap, this.invItem[this.itemCurrent] - 1, true);
                                                        this.showItem = true;
                                                        this.invItem[this.itemCurrent] = 0;
                                                        this.itemSelect = -1;
                                                }
                                        } else {
                                                // Item kind is (type - 1) >> 3 and its variant (type
                                                // - 1) & 7, so each kind spans eight consecutive
                                                // types. Example: type 12 is kind 1, variant 3. An
                                                // empty slot gives -1.
                                                int selKind = this.invItem[this.itemSelect] == 0 ? -1 : (this.view.itemType[this.invItem[this.itemSelect] - 1] - 1 >> 3);
                                                int curKind = this.invItem[this.itemCurrent] == 0 ? -1 : (this.view.itemType[this.invItem[this.itemCurrent] - 1] - 1 >> 3);
                                                int allowed = 1;
                                                // slots 8..15 are equipment slots, each item kind only fits its own slot
                                                if (this.itemCurrent >= 8 || this.itemSelect >= 8) {
                                                        // When either slot is an equipment slot, both items
                                                        // of the swap must fit where they would land. Kind 0
                                                        // fits only slot 8, kinds 1 and 8 slot 12, kind 2
                                                        // slot 11, kind 3 slot 10, kind 4 slots 13 or 14,
                                                        // kind 5 slot 9 and kind 7 slot 15. Kind 6 blocks
                                                        // any swap touching equipment. A refused swap keeps
                                                        // the pick.
                                                        if (selKind == 0 && this.itemCurrent != 8 && this.itemCurrent >= 8 || curKind == 0 && this.itemSelect != 8 && this.itemSelect >= 8) {
                                                                allowed = 0;
                                                        }

                                                        if (selKind == 1 && this.itemCurrent != 12 && this.itemCurrent >= 8 || curKind == 1 && this.itemSelect != 12 && this.itemSelect >= 8) {
                                                                allowed = 0;
                                                        }

                                                        if (selKind == 2 && this.itemCurrent != 11 && this.itemCurrent >= 8 || curKind == 2 && this.itemSelect != 11 && this.itemSelect >= 8) {
                                                                allowed = 0;
                                                        }

                                                        if (selKind == 3 && this.itemCurrent != 10 && this.itemCurrent >= 8 || curKind == 3 && this.itemSelect != 10 && this.itemSelect >= 8) {
                                                                allowed = 0;
                                                        }

                                                        if (selKind == 4 && this.itemCurrent != 13 && this.itemCurrent != 14 && this.itemCurrent >= 8 || curKind == 4 && this.itemSelect != 13 && this.itemSelect != 14 && this.itemSelect >= 8) {
                                                                allowed = 0;
                                                        }

                                                        if (selKind == 5 && this.itemCurrent != 9 && this.itemCurrent >= 8 || curKind == 5 && this.itemSelect != 9 && this.itemSelect >= 8) {
                                                                allowed = 0;
                                                        }

                                                        if (selKind == 6 || curKind == 6) {
                                                                allowed = 0;
                                                        }

                                                        if (selKind == 7 && this.itemCurrent != 15 && this.itemCurrent >= 8 || curKind == 7 && this.itemSelect != 15 && this.itemSelect >= 8) {
                                                                allowed = 0;
                                                        }

                                                        if (selKind == 8 && this.itemCurrent != 12 && this.itemCurrent >= 8 || curKind == 8 && this.itemSelect != 12 && this.itemSelect >= 8) {
                                                                allowed = 0;
                                                        }
                                                }

                                                if (allowed != 0) {
                                                        // Using a kind-5 item on slot 9 consumes it only
                                                        // when HP is below maxHP, adding 10 and capping.
                                                        // Example: HP 58 with maxHP 63 ends at 63. At full
                                                        // HP nothing changes except that the pick is
                                                        // cleared.
                                                        if (this.itemCurrent == 9 && selKind == 5) {
                                                                if (this.HP < this.maxHP) {
                                                                        this.invItem[this.itemSelect] = 0;
                                                                        this.HP += 10;
                                                                        if (this.HP > this.maxHP) {
                                                                                this.HP = this.maxHP;
                                                                        }

                                                                        this.showHP = true;
                                                                }
                                                        } else {
                                                                // Adds the bonus of an item moving from a backpack
                                                                // slot into an equipment slot. Kinds 0 and 7 use
                                                                // helmet pairs (defence, dexterity cost), kind 1
                                                                // sword pairs for attack, kinds 2 and 3 sword pairs
                                                                // for defence, and kind 4 ring triples (attack,
                                                                // defence, dexterity cost); other kinds give
                                                                // nothing. Example: kind 1, variant 2 adds sword[4]
                                                                // to iAtt and subtracts sword[5] from iDex.
                                                                if (selKind >= 0 && this.itemCurrent >= 8 && this.itemSelect < 8 || curKind >= 0 && this.itemSelect >= 8 && this.itemCurrent < 8) {
                                                                        int sub = this.itemCurrent >= 8 ? this.view.itemType[this.invItem[this.itemSelect] - 1] - 1 & 7 : this.view.itemType[this.invItem[this.itemCurrent] - 1] - 1 & 7;
                                                                        int kind = this.itemCurrent >= 8 ? selKind : curKind;
                                                                        if (kind != 0 && kind != 7) {
                                                                                if (kind == 1) {
                                                                                        this.iAtt += this.view.sword[sub + sub];
                                                                                        this.iDex -= this.view.sword[sub + sub + 1];
                                                                                } else if (kind != 2 && kind != 3) {
                                                                                        if (kind == 4) {
                                                                                                this.iAtt += this.view.ring[sub + sub + sub];
                                                                                                this.iDef += this.view.ring[sub + sub + sub + 1];
                                                                                                this.iDex -= this.view.ring[sub + sub + sub + 2];
                                                                                        }
                                                                                } else {
                                                                                        this.iDef += this.view.sword[sub + sub];
                                                                                        this.iDex -= this.view.sword[sub + sub + 1];
                                                                                }
                                                                        } else {
                                                                                this.iDef += this.view.helmet[sub + sub];
                                                                                this.iDex -= this.view.helmet[sub + sub + 1];
                                                                        }
                                                                }

                                                                // Mirror case: takes back the bonus of an item
                                                                // leaving an equipment slot for the backpack, using
                                                                // the same tables with opposite signs. A swap
                                                                // between a backpack item and an equipped one runs
                                                                // both blocks; a swap within one panel runs neither.
                                                                if (selKind >= 0 && this.itemSelect >= 8 && this.itemCurrent < 8 || curKind >= 0 && this.itemCurrent >= 8 && this.itemSelect < 8) {
                                                                        int sub = this.itemSelect >= 8 ? this.view.itemType[this.invItem[this.itemSelect] - 1] - 1 & 7 : this.view.itemType[this.invItem[this.itemCurrent] - 1] - 1 & 7;
                                                                        int kind = this.itemSelect >= 8 ? selKind : curKind;
                                                                        if (kind != 0 && kind != 7) {
                                                                                if (kind == 1) {
                                                                                        this.iAtt -= this.view.sword[sub + sub];
                                                                                        this.iDex += this.view.sword[sub + sub + 1];
                                                                                } else if (kind != 2 && kind != 3) {
                                                                                        if (kind == 4) {
                                                                                                this.iAtt -= this.view.ring[sub + sub + sub];
                                                                                                this.iDef -= this.view.ring[sub + sub + sub + 1];
                                                                                                this.iDex += this.view.ring[sub + sub + sub + 2];
                                                                                        }
                                                                                } else {
                                                                                        this.iDef -= this.view.sword[sub + sub];
                                                                                        this.iDex += this.view.sword[sub + sub + 1];
                                                                                }
                                                                        } else {
                                                                                this.iDef -= this.view.helmet[sub + sub];
                                                                                this.iDex += this.view.helmet[sub + sub + 1];
                                                                        }
                                                                }

                                                                // The swap also runs when one side is empty, which
                                                                // is how an item moves into a free slot.
                                                                byte swapTmp = this.invItem[this.itemCurrent];
                                                                this.invItem[this.itemCurrent] = this.invItem[this.itemSelect];
                                                                this.invItem[this.itemSelect] = swapTmp;
                                                        }

                                                        this.itemSelect = -1;
                                                }
                                        }
                                }
                        }

                        return;
                case GM_CONT:
                        // UP and DOWN change the line offset and fire returns to the saved status.
                        // Every action asks for the frame and HP bar to be redrawn, ready for the
                        // return.
                        if (this.gameActionCurrent != this.gameActionCount) {
                                ++this.gameActionCurrent;
                                this.gameActionCurrent &= 31;
                                if (this.gameAction[this.gameActionCurrent] == GM_UP) {
                                        ++this.ticks;
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_DOWN) {
                                        --this.ticks;
                                }

                                if (this.gameAction[this.gameActionCurrent] == GM_FIRE) {
                                        this.status = this.tempStatus;
                                }

                                this.redrawBG = true;
                                this.showHP = true;
                        }

                        // Keeps the offset between -5 and 0, so paint can start the eight lines up
                        // to five lines above the top. The full layout forces it to 1, placing the
                        // first line one line down, so input does not scroll there.
                        if (this.ticks > 0) {
                                this.ticks = 0;
                        }

                        if (this.ticks < -5) {
                                this.ticks = -5;
                        }

                        if (this.availBG) {
                                this.ticks = 1;
                        }

                        return;
                }

        }

        /**
         * Applies an attack to the player and records a damage marker. A nonzero attPower is
         * rolled through calcHit against iDef. HP below 0 is set to 0 and leads to GM_DEAD with
         * continue disabled and save off; HP of exactly 0 keeps playing.
         */
        public void manHit(int attackDir, int attPower, int bloodTime, int attDexterity) {
                // A zero attPower skips the roll and deals no damage.
                int hit = attPower;
                if (attPower != 0) {
                        hit = this.calcHit(attPower, attDexterity, this.iDef, 10, false, true);
                }

                this.HP -= hit;
                this.showHP = true;
                if (this.HP < 0) {
                        this.HP = 0;
                        this.changeCont(1, false);
                        this.options[3] = false;
                        this.status = GM_DEAD;
                        this.ticks = 0;
                }

                // Side index is (((attackDir - direction) & 3) + 2) & 3. Example: facing NORTH (0)
                // with attackDir SOUTH (2) gives 2, then 4 & 3 = 0. Facing EAST (1) with attackDir
                // NORTH gives -1 & 3 = 3, then 5 & 3 = 1.
                int checkDirec = attackDir - this.direction & 3;
                checkDirec += 2;
                checkDirec &= 3;
                // A new hit on the same side replaces the old marker, and the marker lasts
                // bloodTime paints.
                this.showBlood[checkDirec][0] = hit;
                this.showBlood[checkDirec][1] = bloodTime;
        }

        /**
         * Rolls damage with Util.getRandomInt between minRoll and maxRoll and clamps a negative
         * result to 0. With bonusMin and view.scrolls[2] above 0, minRoll is half of attack minus
         * defence and raises both ends. With bonusMax and view.scrolls[1] above 0, defence counts
         * 1.5 times. Example: attack 10, defence 4 and bonusMin with scroll 2 active give minRoll
         * 3 and maxRoll 10 - 4 + 3 = 9.
         */
        public int calcHit(int attack, int dexterity, int defence, int limit, boolean bonusMin, boolean bonusMax) {
                int minRoll = 0;
                if (bonusMin && this.view.scrolls[2] > 0) {
                        minRoll = attack - defence >> 1;
                }

                int maxRoll = attack - (bonusMax && this.view.scrolls[1] > 0 ? defence + (defence >> 1) : defence) + minRoll;
                int roll = Util.getRandomInt(minRoll, maxRoll);
                if (roll < 0) {
                        roll = 0;
                }

                return roll;
        }

        /**
         * Draws the screen for the current status, then the HP bar and damage markers on the
         * play-like screens, the map overlay, the GM_CONT text and finally the pause menu on top.
         * Many parts are drawn only when a flag such as redrawBG, showHP or clearItem requests it,
         * and the flag is cleared once the part is drawn.
         */
        public void paint(Graphics gc) {
                gc.setFont(GAME_FONT);
                // Menu screen: clears to black, draws the art bottom-centred when it is loaded,
                // then the title near the top.
                if (this.status == GM_MENU) {
                        int textY = !this.availBG ? 4 : 16;
                        gc.setClip(0, 0, this.gameWidth, this.gameHeight);
                        gc.setColor(0, 0, 0);
                        gc.fillRect(0, 0, this.gameWidth, this.gameHeight);
                        if (this.menugfx != null) {
                                gc.drawImage(this.menugfx, this.gameWidth >> 1, this.gameHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        gc.setColor(192, 32, 32);
                        gc.drawString("Dark Horde", this.gameWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                } else if (this.status == GM_EOL) {
                        gc.setClip(0, 0, this.gameWidth, this.gameHeight);
                        gc.setColor(0, 0, 0);
                        // First 8 frames: a wipe that draws one vertical black line every 8 pixels
                        // across the view, one pixel further right each frame, so over 8 frames
                        // every column gets a line. Example: with xSize 120, each frame draws 15
                        // lines.
                        if (this.ticks <= 8) {
                                for(int line = 0; line < this.view.xSize >> 3; ++line) {
                                        if (this.ticks + (line << 3) < this.view.xSize) {
                                                gc.drawLine(this.colBorder + this.ticks + (line << 3), this.rowBorder, this.colBorder + this.ticks + (line << 3), this.rowBorder + this.view.ySize - 1);
                                        }
                                }
                        } else {
                                // Afterwards, counts the view.secretFound entries equal to 1 out
                                // of view.totSecret and shows that count with the secrets and
                                // level-complete captions around the view's middle.
                                int found = 0;
                                for(int secret = 0; secret < this.view.totSecret; ++secret) {
                                        if (this.view.secretFound[secret] == 1) {
                                                ++found;
                                        }
                                }

                                StringBuffer buffer = new StringBuffer("");
                                buffer.append(found);
                                buffer.append(this.dict.getString(Dictionary.OF));
                                buffer.append(this.view.totSecret);
                                this.drawSmallText(gc, this.gameWidth >> 1, this.rowBorder + (this.view.ySize >> 1) - 12, buffer);
                                StringBuffer secretsText = new StringBuffer(this.dict.getString(Dictionary.SECRETS_FOUND));
                                this.drawSmallText(gc, this.gameWidth >> 1, this.rowBorder + (this.view.ySize >> 1) - 4, secretsText);
                                StringBuffer completeText = new StringBuffer(this.dict.getString(Dictionary.LEVEL_COMPLETE));
                                this.drawSmallText(gc, this.gameWidth >> 1, this.rowBorder + (this.view.ySize >> 1) + 12, completeText);
                        }
                } else if (this.status == GM_NEW_LEVEL && this.ticks != 0) {
                        // showItem acts as a redraw request here: the screen is cleared and the
                        // story drawn only when tick has set it, and drawing the story clears it
                        // again.
                        if (this.showItem) {
                                gc.setClip(0, 0, this.gameWidth, this.gameHeight);
                                gc.setColor(0, 0, 0);
                                gc.fillRect(0, 0, this.gameWidth, this.gameHeight);
                                gc.setColor(255, 255, 255);
                        }

                        if (!this.isPaused && this.showItem) {
                                if (this.bStory == null) {
                                        return;
                                }

                                int margin = 2;
                                // The story's first line sits (ticks - 1) lines above the screen
                                // top. Example: ticks 1 puts it at y 0 and ticks 3 two lines
                                // higher, so DOWN scrolls the text up.
                                int startY = fontHeight - fontHeight * this.ticks;
                                int x = margin;
                                int y = startY;
                                int length = this.bStory.length;
                                // Drawing starts at byte 3 of the story.
                                int pos = 3;
                                StringBuffer buffer = new StringBuffer("");

                                // ':' ends the story, CR starts a paragraph, ',' starts a new line
                                while(pos < length) {
                                        byte ch = this.bStory[pos++];
                                        // Any byte other than the five delimiters adds to the
                                        // current word.
                                        if (ch != ' ' && ch != '\r' && ch != ',' && ch != '\n' && ch != ':') {
                                                buffer.append((char)ch);
                                                continue;
                                        }

                                        if (ch == ':') {
                                                break;
                                        }

                                        // A word that would pass gameWidth - 4 moves to the next
                                        // line first; a space then advances the pen by the word's
                                        // width plus 4.
                                        if (x + GAME_FONT.stringWidth(buffer.toString()) > this.gameWidth - 4) {
                                                x = margin;
                                                y += fontHeight;
                                        }

                                        gc.drawString(buffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);
                                        if (ch == ' ') {
                                                x += GAME_FONT.stringWidth(buffer.toString()) + 4;
                                        }

                                        if (ch == '\r') {
                                                x = margin;
                                                y += fontHeight << 1;
                                        }

                                        if (ch == ',') {
                                                x = margin;
                                                y += fontHeight;
                                        }

                                        buffer = new StringBuffer("");
                                }

                                this.showItem = false;
                        }
                } else if (this.status != GM_PLAY && (this.status != GM_DEAD || this.ticks != 0) && (this.status != GM_MAP || this.ticks != 1)) {
                        if (this.status == GM_INV) {
                                if (this.redrawBG) {
                                        this.drawBackground(gc);
                                }

                                // The inventory shows the current view frame with the inventory
                                // panel over it.
                                this.view.showView(gc);
                                this.drawInv(gc);
                        } else if (this.status == GM_DEAD && this.ticks != 0) {
                                for(int column = 0; column < this.view.xSize / 5; ++column) {
                                        int left = column * 5 + this.colBorder;
                                        int right = left + 5;
                                        // Each 5-pixel column draws a 4-pixel slice of the sprite
                                        // sheet ending at its drop height. While the slice would
                                        // start above the view top, the clip runs from the view
                                        // top instead. On the full layout the height is measured
                                        // from rowBorder.
                                        int barH = this.availBG ? this.view.itemType[column] + this.rowBorder : this.view.itemType[column];
                                        int barY = barH - 4;
                                        if (barY < this.rowBorder) {
                                                gc.setClip(left, this.rowBorder, 5, barH - this.rowBorder);
                                        } else {
                                                gc.setClip(left, barY, 5, 4);
                                        }

                                        gc.drawImage(this.invgfx, left - 36, barY - 73, Graphics.TOP | Graphics.LEFT);
                                }
                        }
                } else {
                        // Reached for GM_PLAY, GM_DEAD at tick 0 and GM_MAP at tick 1.
                        if (this.redrawBG) {
                                this.drawBackground(gc);
                        }

                        StringBuffer buffer;
                        if (this.clrInvTxt) {
                                if (this.availBG) {
                                        gc.setColor(0, 0, 0);
                                        gc.fillRect(this.colBorder, 88, this.gameWidth - (this.colBorder << 1), 14);
                                }

                                this.clrInvTxt = false;
                        }

                        // The view is built in this fixed order on every frame: map fetch for the
                        // facing and cell, floor, ray set-up, ray casting, objects, then showView.
                        this.view.getMap(this.direction, this.xMap, this.yMap);
                        gc.setClip(0, 0, this.gameWidth, this.gameHeight);
                        this.view.floorToView();
                        this.view.getRayCast();
                        this.view.doRayCast();
                        this.view.getObjectMap(this.direction);
                        this.view.showView(gc);
                        // On the compact layout the face is redrawn after showView on every frame,
                        // and the compass below is too.
                        if (this.gameHeight == 65) {
                                this.drawFace(gc);
                        }

                        // The icon is drawn on every frame while showItem holds. When it goes
                        // away, one frame blanks its box on the full layout, and clearItem is
                        // reset on either layout.
                        if (this.showItem) {
                                gc.setClip(this.itemX, this.itemY, 16, 11);
                                gc.drawImage(this.invgfx, this.itemX - 16, this.itemY - 85, Graphics.TOP | Graphics.LEFT);
                                this.clearItem = true;
                        } else if (this.clearItem) {
                                if (this.availBG) {
                                        gc.setClip(this.itemX, this.itemY, 16, 11);
                                        gc.fillRect(this.itemX, this.itemY, 16, 11);
                                }

                                this.clearItem = false;
                        }

                        // While recovering, a hit marker carrying the damage number is drawn
                        // centred over the view.
                        if (this.iRecovery > 0) {
                                int hitX = this.gameWidth - 16 >> 1;
                                int hitY = (this.view.ySize - 16 >> 1) + this.view.yLoc;
                                gc.setClip(hitX, hitY, 16, 16);
                                gc.drawImage(this.invgfx, hitX - 32, hitY - 80, Graphics.TOP | Graphics.LEFT);
                                buffer = new StringBuffer("");
                                buffer.append(this.iHit);
                                gc.setClip(hitX - 8, hitY - 8, 32, 32);
                                gc.setColor(255, 255, 255);
                                gc.drawString(buffer.toString(), hitX + 8, hitY + 8 - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                        }

                        if (this.compassDirec != this.direction || this.gameHeight == 65) {
                                this.drawComp(gc);
                        }

                        // A message stays for textTimer + 1 paints: with textTimer 30 it is drawn
                        // 31 times, the last time when the timer reaches 0.
                        if (this.showText != 0) {
                                int textY = this.availBG ? 93 : this.gameHeight - 5;
                                buffer = new StringBuffer("");
                                buffer.append(this.dict.getString(this.showText));
                                this.drawSmallText(gc, this.gameWidth >> 1, textY, buffer);
                                this.clrInvTxt = true;
                                if (this.textTimer == 0) {
                                        this.showText = 0;
                                } else {
                                        --this.textTimer;
                                }
                        }

                        // Active scrolls stack their icons downward from the view's right edge, 8
                        // pixels apart. Every paint decrements each nonzero counter, and an icon
                        // shows while its count is above 16 or has bit 1 set. In the last 16
                        // paints it therefore blinks: 15, 14, 11 and 10 show, 13 and 12 do not. A
                        // scroll takes space only while its counter is nonzero.
                        int scrollX = this.view.xLoc + this.view.xSize - 8;
                        int scrollY = this.colBorder + 2;

                        for(int scrollIdx = 0; scrollIdx < this.view.scrolls.length; ++scrollIdx) {
                                gc.setClip(scrollX, scrollY, 8, 8);
                                if (this.view.scrolls[scrollIdx] > 16 || (this.view.scrolls[scrollIdx] & 2) != 0) {
                                        gc.drawImage(this.invgfx, scrollX - ((scrollIdx & 1) << 3), scrollY - (48 + (scrollIdx >> 1 << 3)), Graphics.TOP | Graphics.LEFT);
                                }

                                if (this.view.scrolls[scrollIdx] != 0) {
                                        --this.view.scrolls[scrollIdx];
                                        scrollY += 8;
                                }
                        }
                }

                // HP bar and damage markers for the inventory, play, the first death frame and the
                // first map frame.
                if (this.status == GM_INV || this.status == GM_PLAY || this.status == GM_DEAD && this.ticks == 0 || this.status == GM_MAP && this.ticks == 1) {
                        // The full layout redraws the bar only on request; the compact layout
                        // redraws it on every frame except in the inventory.
                        if (this.showHP || !this.availBG) {
                                if (this.availBG) {
                                        gc.setClip(5, 120, 32, 4);
                                        if (this.HP > 0) {
                                                if (this.HP > 32) {
                                                        gc.setColor(0, 255, 0);
                                                } else if (this.HP > 16) {
                                                        gc.setColor(255, 255, 0);
                                                } else {
                                                        gc.setColor(255, 0, 0);
                                                }

                                                // The bar is HP >> 1 pixels long, green above 32,
                                                // yellow above 16 and red otherwise, and the rest of
                                                // its 32 pixels is blacked out. Example: HP 40 gives
                                                // 20 green pixels and 12 black.
                                                gc.fillRect(5, 120, this.HP >> 1, 4);
                                        }

                                        if (this.HP < 64) {
                                                gc.setColor(0, 0, 0);
                                                gc.fillRect(5 + (this.HP >> 1), 120, 32 - (this.HP >> 1), 4);
                                        }
                                } else if (this.status != GM_INV) {
                                        // Compact bar: a black 16 by 2 strip, then HP >> 2 pixels
                                        // of colour, clipped to 2 pixels high.
                                        gc.setClip(0, 16, 16, 2);
                                        gc.setColor(0, 0, 0);
                                        gc.fillRect(0, 16, 16, 2);
                                        if (this.HP > 32) {
                                                gc.setColor(0, 255, 0);
                                        } else if (this.HP > 16) {
                                                gc.setColor(255, 255, 0);
                                        } else {
                                                gc.setColor(255, 0, 0);
                                        }

                                        gc.fillRect(0, 16, this.HP >> 2, 4);
                                }

                                this.showHP = false;
                        }

                        // Each side with frames left draws a 16-pixel marker carrying the damage,
                        // offset up, right, down or left for sides 0 to 3 from a base point, which
                        // is the screen corner on the compact layout. On its last frame the full
                        // layout blacks the square out and redraws the face. Side 2 running out
                        // also requests an HP bar redraw.
                        if (this.status != GM_INV) {
                                int offset = this.availBG ? 4 : 2;

                                for(int dir = 0; dir < 4; ++dir) {
                                        if (this.showBlood[dir][1] > 0) {
                                                int bx = this.availBG ? this.view.xLoc + 8 : 0;
                                                int by = this.availBG ? this.view.yLoc + this.view.ySize + 26 : 0;
                                                switch(dir) {
                                                case 0:
                                                        by -= offset;
                                                        break;
                                                case 1:
                                                        bx += offset;
                                                        break;
                                                case 2:
                                                        by += offset;
                                                        break;
                                                case 3:
                                                        bx -= offset;
                                                }

                                                gc.setClip(bx, by, 16, 16);
                                                if (this.showBlood[dir][1] == 1) {
                                                        if (this.availBG) {
                                                                gc.setColor(0, 0, 0);
                                                                gc.fillRect(bx, by, 16, 16);
                                                                this.drawFace(gc);
                                                        }
                                                } else {
                                                        gc.drawImage(this.invgfx, bx - 32, by - 80, Graphics.TOP | Graphics.LEFT);
                                                        StringBuffer buffer = new StringBuffer("");
                                                        buffer.append(this.showBlood[dir][0]);
                                                        gc.setClip(bx - 8, by - 8, 32, 32);
                                                        gc.setColor(255, 255, 255);
                                                        gc.drawString(buffer.toString(), bx + 8, by + 8 - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                                                }

                                                this.showBlood[dir][1]--;
                                                if (dir == 2 && this.showBlood[dir][1] == 0) {
                                                        this.showHP = true;
                                                }
                                        }
                                }
                        }
                }

                // Map overlay at 2 pixels per cell on a square MAP_WIDTH * 2 pixels wide, placed
                // three quarters of the way across the view's spare width and centred vertically,
                // never above the screen top. Grid and cells are drawn only on the first map frame
                // or on a background redraw; later frames only blink the player's cell, blue while
                // bit 3 of ticks is clear.
                if (this.status == GM_MAP) {
                        int mapX = this.view.xLoc + (this.view.xSize - (View.MAP_WIDTH << 1) >> 2) * 3;
                        int mapY = this.view.yLoc + (this.view.ySize - (View.MAP_WIDTH << 1) >> 1);
                        if (mapY < 0) {
                                mapY = 0;
                        }

                        gc.setClip(0, 0, this.gameWidth, this.gameHeight);
                        if (this.ticks == 1 || this.redrawBG) {
                                if (this.redrawBG) {
                                        this.drawBackground(gc);
                                }

                                gc.setColor(0, 128, 54);
                                gc.fillRect(mapX, mapY, View.MAP_WIDTH << 1, View.MAP_WIDTH << 1);

                                // Grid lines every 8 pixels, that is every four cells, MAP_WIDTH /
                                // 4 + 1 lines each way.
                                for(int gridIdx = 0; gridIdx <= View.MAP_WIDTH >> 2; ++gridIdx) {
                                        gc.setColor(0, 160, 54);
                                        gc.drawLine(mapX, mapY + (gridIdx << 3), mapX + (View.MAP_WIDTH << 1), mapY + (gridIdx << 3));
                                        gc.drawLine(mapX + (gridIdx << 3), mapY, mapX + (gridIdx << 3), mapY + (View.MAP_WIDTH << 1));
                                }

                                for(int cellY = 0; cellY < View.MAP_WIDTH; ++cellY) {
                                        for(int cellX = 0; cellX < View.MAP_WIDTH; ++cellX) {
                                                // Only cells with bit value 4 set in mapItem are
                                                // drawn. A cell with both bits of 17 set in mapOne
                                                // is white and one with a single bit light green. A
                                                // cell with neither is black only when a side
                                                // neighbour in mapOne is nonzero, and the edge tests
                                                // keep every neighbour index inside the map.
                                                if ((this.view.mapItem[cellX][cellY] & 4) != 0) {
                                                        int cellIdx = cellX + (cellY << View.MAP_WIDTH_SHIFT);
                                                        byte cell = this.view.mapOne[cellIdx];
                                                        if ((cell & 17) != 0) {
                                                                if ((cell & 17) == 17) {
                                                                        gc.setColor(255, 255, 255);
                                                                } else {
                                                                        gc.setColor(172, 211, 115);
                                                                }

                                                                gc.fillRect(mapX + cellX + cellX, mapY + cellY + cellY, 2, 2);
                                                        } else if (cellX != 0 && this.view.mapOne[cellIdx - 1] != 0
                                                                        || cellX != View.MAP_WIDTH - 1 && this.view.mapOne[cellIdx + 1] != 0
                                                                        || cellY != 0 && this.view.mapOne[cellIdx - View.MAP_WIDTH] != 0
                                                                        || cellY != View.MAP_WIDTH - 1 && this.view.mapOne[cellIdx + View.MAP_WIDTH] != 0) {
                                                                gc.setColor(0, 0, 0);
                                                                gc.fillRect(mapX + cellX + cellX, mapY + cellY + cellY, 2, 2);
                                                        }
                                                }
                                        }
                                }
                        }

                        if ((this.ticks & 8) == 0) {
                                gc.setColor(0, 0, 255);
                        } else {
                                gc.setColor(172, 211, 115);
                        }

                        gc.fillRect(mapX + this.xMap + this.xMap, mapY + this.yMap + this.yMap, 2, 2);
                }

                // Full-screen text page of eight dictionary lines starting at Dictionary.I1, one
                // font line apart.
                if (this.status == GM_CONT) {
                        gc.setColor(32, 128, 160);
                        gc.fillRect(0, 0, this.gameWidth, this.gameHeight);
                        gc.setColor(255, 255, 255);

                        for(int row = 0; row < 8; ++row) {
                                // Rows are drawn (row + ticks) lines down, with ticks set by tick
                                // for GM_CONT.
                                gc.drawString(this.dict.getString(Dictionary.I1 + row), 1, (row + this.ticks) * fontHeight, Graphics.TOP | Graphics.LEFT);
                        }
                }

                // The pause menu is drawn last so it covers everything. optionCount is the number
                // of enabled entries minus 3, and the box height ((optionCount + 2) << 3) +
                // fontHeight + 10 allows 8 pixels per plain entry, one font line for the
                // highlighted one and 10 pixels of padding. Example: 3 enabled entries give
                // optionCount 0 and a box 26 + fontHeight high.
                if (this.isPaused) {
                        int optionCount = -3;

                        int menuIdx;
                        for(menuIdx = 0; menuIdx < this.options.length; ++menuIdx) {
                                if (this.options[menuIdx]) {
                                        ++optionCount;
                                }
                        }

                        int x = this.gameWidth >> 1;
                        // Centred vertically on the view when one exists, otherwise on the screen.
                        int menuY = this.view != null ? (this.view.ySize >> 1) - (optionCount * 8 + (fontHeight + 2) >> 1) + this.view.yLoc : (this.gameHeight >> 1) - (optionCount * 8 + (fontHeight + 2) >> 1);
                        gc.setClip(0, 0, this.gameWidth, this.gameHeight);
                        gc.setColor(0, 0, 0);
                        gc.fillRect(x - 35, menuY - (fontHeight >> 1) - 4, 70, (optionCount + 2 << 3) + fontHeight + 10);
                        gc.setColor(255, 255, 0);
                        gc.drawRect(x - 35, menuY - (fontHeight >> 1) - 4, 70, (optionCount + 2 << 3) + fontHeight + 10);

                        for(menuIdx = 0; menuIdx < this.options.length; ++menuIdx) {
                                StringBuffer label = new StringBuffer(this.dict.getString(Dictionary.MENU_0 + menuIdx));
                                if (this.options[menuIdx]) {
                                        // The highlighted entry uses the system font in yellow and
                                        // takes a full font line; other entries use the small
                                        // bitmap text at 8 pixels each.
                                        if (this.option == menuIdx) {
                                                this.showOption(gc, x, menuY, label);
                                                menuY += fontHeight;
                                        } else {
                                                this.drawSmallText(gc, x, menuY, label);
                                                menuY += 8;
                                        }
                                }
                        }
                }

        }

        /**
         * Draws the label centred on x and 3 pixels above y, with a black copy one pixel down and
         * right beneath the yellow text.
         */
        void showOption(Graphics gc, int x, int y, StringBuffer buffer) {
                gc.setClip(0, 0, this.gameWidth, this.gameHeight);
                y -= 3;
                gc.setColor(0, 0, 0);
                gc.drawString(buffer.toString(), x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                gc.setColor(255, 255, 0);
                gc.drawString(buffer.toString(), x, y, Graphics.TOP | Graphics.HCENTER);
        }

        /**
         * Clears the whole screen. On the full layout it outlines a 16-pixel box just below the
         * view and a second box from 18 pixels lower down to 2 pixels above the screen bottom. It
         * then redraws the face and compass and clears redrawBG. It needs a non-null view, since
         * drawFace and the full layout read view sizes.
         */
        void drawBackground(Graphics gc) {
                gc.setClip(0, 0, this.gameWidth, this.gameHeight);
                gc.setColor(0, 0, 0);
                gc.fillRect(0, 0, this.gameWidth, this.gameHeight);
                if (this.availBG) {
                        int rectW = this.view.xSize + 1;
                        int rectY = this.view.ySize + this.rowBorder + 2;
                        gc.setColor(255, 255, 255);
                        gc.drawRect(this.colBorder - 1, rectY, rectW, 16);
                        rectY += 18;
                        gc.drawRect(this.colBorder - 1, rectY, rectW, this.gameHeight - rectY - 2);
                }

                this.drawFace(gc);
                this.drawComp(gc);
                this.redrawBG = false;
        }

        /**
         * Draws the 16-pixel face from the sprite sheet near the view's left edge: at the screen
         * top on the compact layout, 22 pixels below the view on the full one.
         */
        void drawFace(Graphics gc) {
                int faceX = this.view.xLoc + 2;
                int faceY = !this.availBG ? 0 : this.view.yLoc + this.view.ySize + 22;
                gc.setClip(faceX, faceY, 16, 16);
                gc.drawImage(this.invgfx, faceX, faceY - 80, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Records the drawn facing in compassDirec, so paint stops redrawing the compass until the
         * facing changes.
         */
        void drawComp(Graphics gc) {
                this.compassDirec = this.direction;
                int compX;
                int compY;
                StringBuffer buffer;
                // The compact layout prints a single letter in the small bitmap font.
                if (!this.availBG) {
                        switch(this.compassDirec) {
                        case NORTH:
                                buffer = new StringBuffer("N");
                                break;
                        case EAST:
                                buffer = new StringBuffer("E");
                                break;
                        case SOUTH:
                                buffer = new StringBuffer("S");
                                break;
                        case WEST:
                                buffer = new StringBuffer("W");
                                break;
                        default:
                                buffer = new StringBuffer(" ");
                        }

                        this.drawSmallText(gc, 4, 22, buffer);
                } else {
                        // The full layout slides the text W-N-E-S-W-N left behind a 25 by 15
                        // window by 4, 16, 28 or 40 pixels, 12 more per quarter turn clockwise, so
                        // a different part of the text shows for each facing.
                        compX = 56;
                        compY = 110;
                        int shift = 0;
                        buffer = new StringBuffer("W-N-E-S-W-N");
                        switch(this.compassDirec) {
                        case NORTH:
                                shift = 4;
                                break;
                        case EAST:
                                shift = 16;
                                break;
                        case SOUTH:
                                shift = 28;
                                break;
                        case WEST:
                                shift = 40;
                        }

                        gc.setClip(compX, compY, 25, 15);
                        gc.setColor(0, 0, 0);
                        gc.fillRect(compX, compY, 25, 16);
                        gc.setColor(255, 255, 255);
                        gc.drawString(buffer.toString(), compX - shift, compY, Graphics.TOP | Graphics.LEFT);
                }

        }

        /**
         * Draws the inventory over the view: the panel picture, sixteen bevelled squares, item
         * icons, connector lines and the red cursor. For a non-empty cursor slot it also shows the
         * item's name and stat changes.
         */
        void drawInv(Graphics gc) {
                gc.setColor(0, 128, 54);
                int invX = this.availBG ? 74 + this.view.xLoc : 60 + this.view.xLoc;
                int invY = this.availBG ? 16 + this.view.yLoc : 8;
                gc.setClip(invX, invY, 16, 48);
                gc.drawImage(this.invgfx, invX, invY, Graphics.TOP | Graphics.LEFT);
                gc.setClip(0, 0, 128, 128);

                int sqX;
                int sqY;
                for(int slot = 0; slot < MAX_INV; ++slot) {
                        sqX = this.invSquareXY[slot][0];
                        sqY = this.invSquareXY[slot][1];
                        // The picked slot is drawn in yellow shades and the others in green, with
                        // light top and left edges and dark bottom and right edges.
                        if (this.itemSelect == slot) {
                                gc.setColor(241, 238, 133);
                        } else {
                                gc.setColor(149, 192, 162);
                        }

                        gc.fillRect(sqX, sqY, this.invSquareSize, this.invSquareSize);
                        if (this.itemSelect == slot) {
                                gc.setColor(255, 255, 192);
                        } else {
                                gc.setColor(192, 239, 205);
                        }

                        gc.drawLine(sqX, sqY, sqX + this.invSquareSize - 1, sqY);
                        gc.drawLine(sqX, sqY, sqX, sqY + this.invSquareSize - 1);
                        if (this.itemSelect == slot) {
                                gc.setColor(175, 175, 102);
                        } else {
                                gc.setColor(96, 128, 104);
                        }

                        gc.drawLine(sqX + this.invSquareSize - 1, sqY + 1, sqX + this.invSquareSize - 1, sqY + this.invSquareSize - 1);
                        gc.drawLine(sqX + 1, sqY + this.invSquareSize - 1, sqX + this.invSquareSize - 1, sqY + this.invSquareSize - 1);
                        // The icon is chosen by kind from a two-column grid of 16-pixel cells on
                        // the sprite sheet, starting 16 pixels in. Example: kind 3 takes column 1,
                        // row 1, that is offsets 32 and 16. An empty slot 9 shows its own
                        // placeholder instead.
                        if (this.invItem[slot] != 0) {
                                int itemKind = this.view.itemType[this.invItem[slot] - 1] - 1 >> 3;
                                gc.setClip(sqX, sqY, 16, 16);
                                gc.drawImage(this.invgfx, sqX - 16 - ((itemKind & 1) << 4), sqY - (itemKind >> 1 << 4), Graphics.TOP | Graphics.LEFT);
                                gc.setClip(0, 0, 128, 128);
                        } else if (slot == 9) {
                                gc.setClip(sqX, sqY + 3, 16, 9);
                                gc.drawImage(this.invgfx, sqX - 32, sqY - 61, Graphics.TOP | Graphics.LEFT);
                                gc.setClip(0, 0, 128, 128);
                        }
                }

                gc.setColor(192, 239, 205);

                for(int line = 0; line < 8; ++line) {
                        if (line != 1 && line != 5 && (line != 6 || this.availBG)) {
                                gc.drawLine(this.invLineFromX[line], this.invLineFromY[line], this.invLineToX[line], this.invLineToY[line]);
                        }
                }

                gc.setClip(0, 0, 128, 128);
                sqX = this.invSquareXY[this.itemCurrent][0];
                sqY = this.invSquareXY[this.itemCurrent][1];
                gc.setColor(255, 0, 0);
                gc.drawRect(sqX, sqY, this.invSquareSize - 1, this.invSquareSize - 1);
                int textCX = this.gameWidth >> 1;
                // The text band starts at y 91 on the full layout, where it is blanked first, or
                // 14 pixels above the bottom on the compact one.
                int textY = this.availBG ? 91 : this.gameHeight - 14;
                if (this.availBG) {
                        gc.setColor(0, 0, 0);
                        gc.fillRect(this.colBorder, textY - 3, this.gameWidth - (this.colBorder << 1), 14);
                }

                if (this.invItem[this.itemCurrent] != 0) {
                        int typeIdx = this.view.itemType[this.invItem[this.itemCurrent] - 1] - 1;
                        int kind = typeIdx >> 3;
                        int attBonus = 0;
                        int defBonus = 0;
                        int dexBonus = 0;
                        // The name id comes from itemDsc for the type, offset by
                        // Dictionary.TEXT_DEX.
                        StringBuffer nameText = new StringBuffer(this.dict.getString(this.itemDsc[typeIdx] + Dictionary.TEXT_DEX));
                        StringBuffer statText = new StringBuffer("");
                        this.drawSmallText(gc, textCX, textY, nameText);
                        int sub = typeIdx & 7;
                        // Same bonus tables, by kind and variant, as tick uses when an item is
                        // equipped.
                        if (kind != 0 && kind != 7) {
                                if (kind == 1) {
                                        attBonus += this.view.sword[sub + sub];
                                        dexBonus -= this.view.sword[sub + sub + 1];
                                } else if (kind != 2 && kind != 3) {
                                        if (kind == 4) {
                                                attBonus += this.view.ring[sub + sub + sub];
                                                defBonus += this.view.ring[sub + sub + sub + 1];
                                                dexBonus -= this.view.ring[sub + sub + sub + 2];
                                        }
                                } else {
                                        defBonus += this.view.sword[sub + sub];
                                        dexBonus -= this.view.sword[sub + sub + 1];
                                }
                        } else {
                                defBonus += this.view.helmet[sub + sub];
                                dexBonus -= this.view.helmet[sub + sub + 1];
                        }

                        dexBonus = -dexBonus;
                        // Each nonzero stat is appended with its label, a + sign for positive
                        // values and a trailing space. A negative value carries its own minus
                        // sign, which drawSmallText has a glyph for.
                        if (attBonus != 0) {
                                statText.append(this.dict.getString(Dictionary.TEXT_ATT));
                                if (attBonus > 0) {
                                        statText.append("+");
                                }

                                statText.append(attBonus);
                                statText.append(" ");
                        }

                        if (defBonus != 0) {
                                statText.append(this.dict.getString(Dictionary.TEXT_DEF));
                                if (defBonus > 0) {
                                        statText.append("+");
                                }

                                statText.append(defBonus);
                                statText.append(" ");
                        }

                        if (dexBonus != 0) {
                                statText.append(this.dict.getString(Dictionary.TEXT_DEX));
                                if (dexBonus > 0) {
                                        statText.append("+");
                                }

                                statText.append(dexBonus);
                        }

                        textY += 7;
                        this.drawSmallText(gc, textCX, textY, statText);
                        this.clrInvTxt = true;
                }

        }

        // draws text with the 6x7 bitmap font strip: letters, then digits, then '-' and '+'
        void drawSmallText(Graphics gc, int x, int y, StringBuffer buffer) {
                // Text is centred on x at 6 pixels per character, so half its width is 3 * length.
                // If the right half would reach the right border, x moves so the text ends one
                // pixel inside it; the left edge is then clamped to colBorder. Example: 8
                // characters at x 64 start at 40.
                int length = buffer.length();
                if (x + length + length + length >= this.gameWidth - this.colBorder) {
                        x = this.gameWidth - this.colBorder - 1 - (length + length + length);
                }

                int penX = x - (length + length + length);
                // Glyphs are 7 pixels high, so moving up 3 centres them on y. y is then kept at or
                // below the top border, or at 0 when that border is negative.
                y -= 3;
                if (penX < this.colBorder) {
                        penX = this.colBorder;
                }

                if (y < this.rowBorder) {
                        y = this.rowBorder < 0 ? 0 : this.rowBorder;
                }

                for(int c = 0; c < length; ++c) {
                        gc.setClip(penX, y, 6, 7);
                        int ch = buffer.charAt(c);
                        int glyph;
                        if (ch == '+') {
                                glyph = 222;
                        } else if (ch == '-') {
                                glyph = 216;
                        } else {
                                // Each glyph is 6 pixels wide in the strip: A is at 0 and Z at
                                // 150, digits follow from 156 ('0' minus 22 is 26) to 210, '-' is
                                // at 216 and '+' at 222. A character whose offset falls outside 0
                                // to 222, such as a space, draws nothing but still advances the
                                // pen by 6.
                                if (ch >= '0' && ch <= '9') {
                                        ch -= 22;
                                } else {
                                        ch -= 'A';
                                }

                                glyph = ch * 6;
                        }

                        if (glyph >= 0 && glyph <= 222) {
                                gc.drawImage(this.textgfx, penX - glyph, y, Graphics.TOP | Graphics.LEFT);
                        }

                        penX += 6;
                }

        }
}
