/*
 * Draws a tile-based first-person view into a 12-bit RGB short buffer, and keeps the level state
 * that drawing and the game rules share: cell bytes, per-edge wall codes, door states, monsters,
 * items, pads, wall specials and secrets. loadMap fills the raw arrays from a level resource, and
 * createMap turns them into wall codes and 1-based door, monster and pad numbers. For drawing,
 * getMap copies a 7 by 5 window of those maps, turned to the facing direction. floorToView then
 * fills the whole buffer, getRayCast records the nearest wall per screen column in startEndZ and
 * doRayCast paints those walls. getObjectMap then paints items, doors, monsters and specials back
 * to front, each tested against and written into that same startEndZ record. The remaining methods
 * move doors and monsters and react to the player, changing the shared arrays that the next getMap
 * reads.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/************************************************************************************
 *View(): Draw the perspective view - floor, walls, doors, objects - and run the
 *        map, door and monster logic of a level
 *mapOne cell bits: 0-2 wall, 4-5 door, 6 monster, 7 pad
 *************************************************************************************/

class View {
	
  final static int PERSPECTIVE = 4<<4;
  /**
   * 672 is 10 blocks plus 32, so adding it before a modulo 64 shifts a sideways position by half a
   * block (the player's offset from a cell edge) while keeping the sum non-negative for the
   * distances reached here.
   */
  final static int PERSP_OFFSET = 21<<5;
  /**
   * One cell is 64 units wide and deep, and textures are 64 by 64 texels, so a world position and
   * a texel column share units.
   */
  final static int BLOCK_SIZE = 1<<6;
  final static int BLOCK_SHIFT = 6;
  /**
   * Fixed-point shift: slopes and reciprocals are scaled by 2^14 = 16384 and shifted back after
   * multiplying.
   */
  final static long ACCURACY = 14;
  /**
   * The window is 7 columns across (3 on each side of the player's column) and MAX_DEPTH+1 = 5
   * rows deep, with row MAX_DEPTH holding the player's own cell.
   */
  final static int TILES_WIDE = 7;
  final static int HALF_WIDE = TILES_WIDE>>1;
  final static int MAX_DEPTH = 4;
  final static int MAP_WIDTH = 32;
  final static int MAP_WIDTH_SHIFT = 5;
  final static int NORTH = 0;
  final static int EAST = 1;
  final static int SOUTH = 2;
  final static int WEST = 3;
  /**
   * Door status: the low nibble indexes doorOffset, bit 0x10 means opening and bit 0x20 means
   * closing toward a lock. 8 is fully shut, 16 (nibble 0 plus the opening bit) is fully open, 9 is
   * locked, and 40 = 0x28 ends a closing-to-lock run, which doorUpdate turns into 9.
   */
  final static byte DOOR_LOCKED = 9;
  final static byte DOOR_CLOSED = 8;
  final static byte DOOR_OPEN = 16;
  final static byte CLOSE_LOCK = 40;
  final static byte MAX_DOORS = 32;
  final static byte MAX_MONSTERS = 16;
  /**
   * mapMonster packs two 1-based numbers in one byte: the monster in the low nibble and the pad in
   * the high nibble.
   */
  final static byte MON_AND = 15;
  final static byte MAX_PADS = 16;
  final static byte PAD_AND = (byte) 240;
  final static byte PAD_SHIFT = 4;
  final static byte MAX_SPECIAL = 16;
  final static byte MAX_ITEMS = 48;
  final static byte MAX_SECRET = 5;
  
  /**
   * Window copies filled by getMap, indexed [column][row]: column 0 is leftmost and row 0
   * farthest. Only rows 0..MAX_DEPTH are written.
   */
  public int showBlocks[][] = new int[TILES_WIDE][MAX_DEPTH+2];
  /**
   * Per-cell edge codes from createMap. Bits 4-7 hold the gfx index of a wall on the cell's north
   * edge and bits 0-3 one on its west edge. Bits 12-15 hold the 1-based special on the north edge
   * and bits 8-11 one on the west edge. In showBlocks the same fields are turned to the view: 4-7
   * front, 0-3 left, 12-15 front special, 8-11 side special.
   */
  public int mapBlocks[][] = new int[MAP_WIDTH][MAP_WIDTH];
  public byte showDoors[][] = new byte[TILES_WIDE][MAX_DEPTH+2];
  /**
   * 1-based door number per cell, 0 for none; minus one, it indexes doorDirection, doorStatus and
   * doorCode.
   */
  public byte mapDoors[][] = new byte[MAP_WIDTH][MAP_WIDTH];
  public byte showMonster[][] = new byte[TILES_WIDE][MAX_DEPTH+2];
  public byte mapMonster[][] = new byte[MAP_WIDTH][MAP_WIDTH];
  public byte showItem[][] = new byte[TILES_WIDE][MAX_DEPTH+2];
  /**
   * Cell flags: bit 0 marks items lying here, bit 1 a dead monster, bit 2 is set by lineOfSite.
   */
  public byte mapItem[][] = new byte[MAP_WIDTH][MAP_WIDTH];
  public byte doorCount;
  /**
   * NORTH or WEST per door, from createMap; it decides whether getObjectMap draws the door facing
   * the viewer or side-on.
   */
  public byte doorDirection[] = new byte[MAX_DOORS];
  public byte doorStatus[] = new byte[MAX_DOORS];
  public byte doorCode[] = new byte[MAX_DOORS];
  /**
   * Slide amount per status nibble, passed as the percent of getDoorCast. Nibbles 7 to 15 give
   * none, and each step down toward nibble 0 adds 8, so a door opening from 24 reaches 56 when it
   * arrives at 16.
   */
  public int doorOffset[] = {  // Door Slide Offset
      56,48,40,32,24,16,8,0,
      0,0,0,0,0,0,0,0};
  /**
   * Per monster, indexed by monster number minus one: facing, action (0 dead or unused, 1
   * wandering, 2 chasing), cell, hit points, recovery turns left, and the 0-based item index
   * dropped at death (-1 for none).
   */
  public byte monsterDirec[] = new byte[MAX_MONSTERS];
  public byte monsterAction[] = new byte[MAX_MONSTERS];
  public byte monsterX[] = new byte[MAX_MONSTERS];
  public byte monsterY[] = new byte[MAX_MONSTERS];
  public byte monsterHP[] = new byte[MAX_MONSTERS];
  public byte monsterRec[] = new byte[MAX_MONSTERS];
  public byte monsterItem[] = new byte[MAX_MONSTERS];
  /**
   * Level-wide monster settings from the map file: monsters advanced per ai call, starting hit
   * points, recovery turns after an attack, and attack strength.
   */
  public byte monsterSpeed;
  public byte monStartHP;
  public byte monStartRec;
  public byte monAttack;
  /**
   * Wall specials, indexed by special number minus one, with type 0 meaning unused. specText holds
   * the 1-based item index placed in a socket, specX and specY hold the cell, and specDirec 0 puts
   * the special on the north edge, any other value on the west edge.
   */
  public byte specType[] = new byte[MAX_SPECIAL];
  public byte specText[] = new byte[MAX_SPECIAL];
  public byte specX[] = new byte[MAX_SPECIAL];
  public byte specY[] = new byte[MAX_SPECIAL];
  public byte specDirec[] = new byte[MAX_SPECIAL];
  public byte specUnlock[] = new byte[MAX_SPECIAL]; // Door unlocked
  public byte specWallX[] = new byte[MAX_SPECIAL];  // Wall Affected
  public byte specWallY[] = new byte[MAX_SPECIAL];  // Wall Affected
  public byte specCode[] = new byte[MAX_SPECIAL];   // Lock Case
  /**
   * Row (type-1)*4 holds: half width in units, texture column shift, the height case for
   * getDoorCast, and the slide percent. Types 1 to 4 share size and differ only in shift, so each
   * shows a different 16-column strip of the same texture.
   */
  public int specOffset[] = {  // Per special type: half width, offset, height, percent
      8,-24,16,0, 8,-8,16,0, 8,8,16,0, 8,24,16,0,
      22,-11,46,16, 5,-4,8,16, 15,13,8,16, 22,-11,46,16};
  /**
   * Pads are numbered 1 upward in row-major scan order. For types 0 and 1, padX is a 0-based door
   * index; for the others, padX and padY name a cell.
   */
  public byte padType[] = new byte[MAX_PADS];
  public byte padX[] = new byte[MAX_PADS];
  public byte padY[] = new byte[MAX_PADS];
  /**
   * Items by 0-based index; inventory slots hold index+1. Slots 0-31 come from the file and 32-47
   * start empty. itemX 65 marks a picked-up item, which createMap's bounds check then skips.
   */
  public byte itemType[] = new byte[MAX_ITEMS];   // type of item
  public byte itemX[] = new byte[MAX_ITEMS];
  public byte itemY[] = new byte[MAX_ITEMS];
  /**
   * Count of secretX/secretY entries that checkMap tests.
   */
  public byte totSecret = 0;
  public byte secretFound[] = new byte[MAX_SECRET];
  public byte secretX[] = new byte[MAX_SECRET];
  public byte secretY[] = new byte[MAX_SECRET];
  public byte helmet[] = {1,-1,1,1,2,0,0,0};
  public byte sword[] = {4,-2,6,1,8,0,12,0};
  public byte ring[] = {3,3,0,4,0,0,0,4,0,0,0,4};
  /**
   * First monster that the next ai call handles.
   */
  public byte aiCount;
  /**
   * A non-zero entry is an active effect; checkSpecial starts it at 127.
   */
  public byte scrolls[] = new byte[6]; // Stone Skin, Zombie, Sleep, Heal, Mummy, Blindness 

  /**
   * Index (y<<5)+x. A cell whose low bits are zero blocks moveCollision and lineOfSite, and
   * createMap puts walls only on edges between a zero and a non-zero cell.
   */
  public byte mapOne[] = new byte[MAP_WIDTH*MAP_WIDTH];  // 'Doors','Wall','Monster'
  /**
   * Column remap tables for getDoorCast, built in the constructor; -1 marks a screen column to
   * leave out.
   */
  public byte rightCol[] = new byte[BLOCK_SIZE];
  public byte leftCol[] = new byte[BLOCK_SIZE];
  public byte frontCol[] = new byte[BLOCK_SIZE];
  public byte halfWall[] = new byte[BLOCK_SIZE];
  public byte halfDoor[] = new byte[BLOCK_SIZE];
  /**
   * Per screen column: [0] top row, [1] bottom row, [2] texture column, [3] gfx index (0 when
   * nothing was found), [4] depth divided by 16. The depth both picks the shade and decides
   * whether a later object is nearer.
   */
  public byte startEndZ[][];
  /**
   * Half the on-screen height of a one-block-high wall at each depth 0..320, filled in init.
   */
  public byte halfColRowSize[];
  public int iMaxHeight = 0;
  /**
   * [h][j] maps row j of an h-row column to a texture row.
   */
  public byte pixelYData[][]; // pixel count for texture rolling 
  public int xLoc, yLoc, xSize, ySize, size;  // View size/position
  public GameManager gameManager;

  /**
   * xSize*ySize 12-bit RGB shorts, row-major.
   */
  public short view[];
  public short floor[];
  final static int MAX_COLORS = BLOCK_SIZE;
  final static int COLOR_DEPTH = 16;
  /**
   * [palette index][shade]: shade 0 is the source colour, and shades 1..15, made by setColorDepth,
   * grow darker as the index rises.
   */
  public short[][] color;
  public short colorCount = 0;        
  /**
   * Four 64x64 textures as palette indices, stored column by column: texel (col,row) sits at
   * col*64+row, because convertImage rotates the image while copying.
   */
  public byte gfx[][];

  /**
   * When set, monsters seen from the front or back use the full-width mirrored tables instead of
   * half-texture ones.
   */
  public boolean bigMon;
    
  /**
   * Builds the column tables and loads the floor strip. The view buffer and lookup tables come
   * later from init, and the palette from initTile. tempFloorSetup reads gameManager.gameEffects,
   * so that has to be set on the GameManager passed in.
   */
  View(GameManager gameManager, int xSize, int ySize, int xLoc, int yLoc) {
    this.gameManager = gameManager;
    this.xLoc = xLoc; this.yLoc = yLoc; this.xSize = xSize; this.ySize = ySize; size = xSize * ySize;
    byte i;
    // Create Wall Side Views
    for (i=0;i<BLOCK_SIZE;i++) 
    {
      // Screen columns 16..47 of a 64-wide card are remapped: rightCol reads texture columns
      // 32..63, leftCol reads them backwards from 63 to 32, and frontCol reads 0..31. For i=20 the
      // three give 36, 59 and 4.
      rightCol[i] = (i >= 16 && i <= 47) ? (byte)(16+i) : -1;
      leftCol[i] = (i >= 16 && i <= 47) ? (byte)((79-i)) : -1;
      frontCol[i] = (i >= 16 && i <= 47) ? (byte)((i-16)) : -1;    
      // halfWall folds 0..63 onto 0..31 and back (i=40 gives 23), so walls use only the left half
      // of a texture, mirrored. halfDoor does the same over 32..63 (i=40 gives 55).
      halfWall[i] = (i<32) ? i : (byte)(63 -i);  
      halfDoor[i] = (i<32) ? (byte)(32+i) : (byte)(32+63-i);  
    }
    tempFloorSetup();
    bigMon = false;
  }
  
  // Allocate view buffer and lookup tables
  
  void init() 
  {
  	// view is allocated here, so init must run before clear, which initLevel calls.
  	view = new short[size];
  	startEndZ = new byte[xSize][5];
  	halfColRowSize = new byte[5*BLOCK_SIZE+1];
  	// The loop starts at the depth where a wall would just fill the width: i >= 2048/(xSize/2)
  	// keeps 4096/i at most xSize. For xSize 120 it starts at 34 with half height 60; depth 64
  	// gives 32 and depth 256 gives 8. Entries below the start stay 0.
  	for (int i=(32*BLOCK_SIZE)/(xSize>>1);i<5*BLOCK_SIZE;i++)
  	{
  		halfColRowSize[i] = (byte)(((BLOCK_SIZE*BLOCK_SIZE)/i) >> 1);
  		if (halfColRowSize[i] > iMaxHeight)
  			iMaxHeight = halfColRowSize[i];
  	}
  	// iMaxHeight becomes the tallest full column, e.g. 120, and sizes pixelYData.
  	iMaxHeight*=2;
  	pixelYData = new byte[iMaxHeight][iMaxHeight];
  	for (int i=0;i<iMaxHeight;i++)
  	{
  		// Only j < i is filled: an i-row column samples texture row 64*j/i, so i=32, j=16 gives
  		// row 32.
  		for (int j=0; j<i; j++)
  		{
  			pixelYData[i][j] = (byte)((BLOCK_SIZE*j)/i);
  		}
  	}
  }
  	
  // Load a level
  
  void initLevel(byte gameLevel)   
  {
    // clear needs the view buffer from init.
    clear();
    // Any exception while loading, such as a missing resource or a file that is too short, is
    // caught here. Fields read before it keep the new values and the rest keep their old ones.
    try {  
    loadMap(gameLevel); }
    catch (Exception e){}
    // mapBlocks, mapDoors and the other derived maps still need createMap before getMap can use
    // them.
    aiCount = 0;
    for(int i=0;i<scrolls.length;i++)
      scrolls[i] = 0;
  }

  // Allocate color table and texture buffers
  
  void initTile()
  {
    // setColor fills column 0 of each colour row and setColorDepth fills the shades; gfx holds up
    // to four textures.
    color = new short[MAX_COLORS][COLOR_DEPTH]; 
    gfx = new byte[4][BLOCK_SIZE*BLOCK_SIZE];
  }
 
  private void loadMap(byte g) throws IOException {
    // Reads /<level>.a as a fixed sequence of signed bytes in this order, 1400 bytes in all; a
    // shorter file ends in an EOFException from readByte.
    DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/"+g+".a"));
    int i;
    for(i=0;i<(MAP_WIDTH*MAP_WIDTH);i++) { mapOne[i]=d.readByte(); }    
    for(i=0;i<MAX_SPECIAL;i++) { specType[i]=d.readByte(); }
    for(i=0;i<MAX_SPECIAL;i++) { specText[i]=d.readByte(); }
    for(i=0;i<MAX_SPECIAL;i++) { specX[i]=d.readByte(); }
    for(i=0;i<MAX_SPECIAL;i++) { specY[i]=d.readByte(); }
    for(i=0;i<MAX_SPECIAL;i++) { specDirec[i]=d.readByte(); }
    for(i=0;i<MAX_SPECIAL;i++) { specUnlock[i]=d.readByte(); }
    for(i=0;i<MAX_SPECIAL;i++) { specWallX[i]=d.readByte(); }
    for(i=0;i<MAX_SPECIAL;i++) { specWallY[i]=d.readByte(); }
    for(i=0;i<MAX_SPECIAL;i++) { specCode[i]=d.readByte(); }
    for(i=0;i<MAX_DOORS;i++) { doorCode[i]=d.readByte(); }
    // The file carries 32 items; slots 32..47 are zeroed and left empty.
    for(i=0;i<32;i++) { itemType[i]=d.readByte(); }
    for(i=0;i<32;i++) { itemX[i]=d.readByte(); }
    for(i=0;i<32;i++) { itemY[i]=d.readByte(); }
    for(i=32;i<MAX_ITEMS;i++) { itemType[i]=0; itemX[i]=0; itemY[i]=0; }
    for(i=0;i<MAX_MONSTERS;i++) { monsterItem[i]=d.readByte(); }
    for(i=0;i<MAX_PADS;i++) { padType[i]=d.readByte(); }
    for(i=0;i<MAX_PADS;i++) { padX[i]=d.readByte(); }
    for(i=0;i<MAX_PADS;i++) { padY[i]=d.readByte(); }
    monsterSpeed = d.readByte();
    monStartHP = d.readByte();
    monStartRec = d.readByte();
    monAttack = d.readByte();
    // Start cell, facing and end cell go straight into the GameManager.
    gameManager.xMap = d.readByte();
    gameManager.yMap = d.readByte();
    gameManager.direction = d.readByte();    
    gameManager.xEnd = d.readByte();
    gameManager.yEnd = d.readByte(); 
    for(i=0;i<MAX_SECRET;i++) { secretX[i]=d.readByte(); }
    for(i=0;i<MAX_SECRET;i++) { secretY[i]=d.readByte(); }
    totSecret = d.readByte();
    // A trailing 20-byte block repeats the fields from monsterSpeed to totSecret in the same
    // order: 4 monster values, 5 position bytes, 5 secretX, 5 secretY and the count. It is always
    // read, and it replaces those fields only when gameManager.gameLevel, not the argument g, is
    // below 5 and even.
    byte buffer[] = new byte[20];
    for(i=0;i<buffer.length;i++) { buffer[i]=d.readByte(); }
    if (gameManager.gameLevel < 5 && (gameManager.gameLevel & 1) == 0)
    {
      monsterSpeed = buffer[0];
      monStartHP = buffer[1];
      monStartRec = buffer[2];
      monAttack = buffer[3];
      gameManager.xMap = buffer[4];
      gameManager.yMap = buffer[5];
      gameManager.direction = buffer[6];    
      gameManager.xEnd = buffer[7];
      gameManager.yEnd = buffer[8];
      for(i=0;i<MAX_SECRET;i++) { secretX[i]=buffer[9+i]; }
      for(i=0;i<MAX_SECRET;i++) { secretY[i]=buffer[14+i]; }
      totSecret = buffer[19];
    }   
    d.close();
  }

  // Create maps
  
  void createMap(boolean monFlag) 
  {
    // monNr and link number monsters and pads from 1 in scan order, y outer and x inner.
    byte monNr=0;
    byte link=1; // pad number
    doorCount=0;
    // With monFlag false the door, secret and monster state is reset. With true, wall codes, door
    // numbers and pad bits are rebuilt while door states, monsters and mapItem are kept.
    if (monFlag==false)
      for(byte l=0;l<MAX_DOORS;l++) 
        doorStatus[l]=DOOR_CLOSED;
    if (monFlag==false)
      for(byte l=0;l<MAX_SECRET;l++) 
        secretFound[l]=0;
    if (monFlag==false)
      for(byte l=0;l<MAX_MONSTERS;l++) 
        monsterAction[l]=monsterX[l]=monsterY[l]=monsterHP[l]=0;

    for(int y=0;y<MAP_WIDTH;y++) 
    {
      for(int x=0;x<MAP_WIDTH;x++) 
      {
        // guide for wall height to open box
        // horizontal    
        mapBlocks[x][y]=0;
        // North edge: a wall exists when this cell and the one above differ in being zero, and its
        // gfx index comes from whichever is non-zero. In row 0 any non-zero cell gets one. A cell
        // of value 2 below a zero cell gives 0x20.
        if (y==0 && (mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7)!=0) 
          mapBlocks[x][y]=(mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7)<<4;
        else if (y>0 && (mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7)!=0 && (mapOne[((y-1)<<MAP_WIDTH_SHIFT)+x]&7)==0) 
          mapBlocks[x][y]=(mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7)<<4;
        else if (y>0 && (mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7)==0 && (mapOne[((y-1)<<MAP_WIDTH_SHIFT)+x]&7)!=0) 
          mapBlocks[x][y]=(mapOne[((y-1)<<MAP_WIDTH_SHIFT)+x]&7)<<4;
        
        // vertical
        if (x==0 && (mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7)!=0) 
          mapBlocks[x][y]+=mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7;
        else if (x>0 && (mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7)!=0 && (mapOne[(y<<MAP_WIDTH_SHIFT)+x-1]&7)==0) 
          mapBlocks[x][y]+=mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7;
        else if (x>0 && (mapOne[(y<<MAP_WIDTH_SHIFT)+x]&7)==0 && (mapOne[(y<<MAP_WIDTH_SHIFT)+x-1]&7)!=0) 
          mapBlocks[x][y]+=mapOne[(y<<MAP_WIDTH_SHIFT)+x-1]&7;        
        // Bits 4-5 of the cell mark a door; the value is replaced by the door number just below.
        mapDoors[x][y]=(byte)((mapOne[(y<<MAP_WIDTH_SHIFT)+x]>>4)&0x03); 
        
        // Create Doors
        
        if (mapDoors[x][y]!=0) 
        {
          // A door between non-zero cells above and below faces NORTH, otherwise WEST. Numbers
          // follow scan order and come out the same on every rebuild, since doorCount restarts at
          // zero.
          doorDirection[doorCount] = (byte)((y>0 && (mapOne[((y-1)<<MAP_WIDTH_SHIFT)+x]&0x07)!=0 &&
              (mapOne[((y+1)<<MAP_WIDTH_SHIFT)+x]&0x07)!=0)?NORTH:WEST);
          mapDoors[x][y]=++doorCount;
        }
        
        if (monFlag==false) 
        {
          mapItem[x][y]=0;
          // Bit 6 marks a monster start: the monster gets full hit points and wanders, and the
          // cell stores its 1-based number.
          mapMonster[x][y]=(byte)((mapOne[(y<<MAP_WIDTH_SHIFT)+x]>>6)&1);
          if (mapMonster[x][y]!=0) 
          {
            monsterX[monNr]=(byte)x;
            monsterY[monNr]=(byte)y;
            monsterHP[monNr]=monStartHP;
            monsterAction[monNr] = 1; // Action
            mapMonster[x][y]=++monNr; // Monster in ref.to number
          }
        }
        // Masking with MON_AND first keeps the monster number and drops any earlier pad nibble, so
        // a rebuild with monFlag true writes the same value.
        if ((mapOne[(y<<MAP_WIDTH_SHIFT)+x]&0x80)!=0) 
        {
          // Pad number in the high nibble
          mapMonster[x][y]=(byte)((mapMonster[x][y]&MON_AND)+(link<<PAD_SHIFT));
          // Door pads (types 0 and 1) start their door, padX as a 0-based index, locked.
          if ((padType[link-1]==0 || padType[link-1]==1) && monFlag==false)
            doorStatus[padX[link-1]]=DOOR_LOCKED;          
          link++; // Next pad
        }
      }
    }
    
    // Goal Check also lock doors

    for(int l=0;l<MAX_SPECIAL;l++) 
    {      
    	if (specType[l]!=0) 
    	{          
    		// The special number is stored as l+1 so that 0 means none; specDirec 0 uses the
    		// north-edge field, anything else the west-edge field.
    		if (specDirec[l]==0)
    			// Heal/Icon 
    			mapBlocks[specX[l]][specY[l]] += (l+1) << 12;
    		else
    			// Wall Direction
    			mapBlocks[specX[l]][specY[l]] += (l+1) << 8; 
    	}
    	// Lock doors
    	if (specUnlock[l]!=0 && monFlag==false) 
    		doorStatus[specUnlock[l]-1] = DOOR_LOCKED; // Lock door    
    	// The goal also sets bit 4 or bit 0 of its edge's wall field, which gives a gfx-1 wall
    	// where the map had none.
    	if (specType[l]==7) // Goal 
    		if (specDirec[l]==0)
    			// Heal/Icon 
    			mapBlocks[specX[l]][specY[l]] |= 1<<4;
    		else
    			// Wall Direction
    			mapBlocks[specX[l]][specY[l]] |= 1<<0;
    }
    for(int l=0;l<MAX_DOORS;l++) 
    {
      // Doors with a code stay locked until checkSpecial's sockets sum to that code.
      if (doorCode[l]!=0 && monFlag==false) 
        doorStatus[l] = DOOR_LOCKED; // Lock door
    }      
    for(int l=0;l<MAX_ITEMS;l++) 
    {
      // Items whose X is 65 (carried) or otherwise off the map are skipped.
      if (itemType[l]!=0 && itemX[l]<MAP_WIDTH && itemY[l]<MAP_WIDTH)
        mapItem[itemX[l]][itemY[l]] |= 1;
    }
  }
  
  // Clear View of whatever image that is being rendered
  
  void clear() 
  {
    // Zeroes every pixel; needs view from init.
    for (int i=0;i<size;i++) 
      view[i]=0;
  }
  
  // Draw the 3D View
  
  void showView(Graphics g) 
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    // Blits the whole buffer at (xLoc, yLoc) with the transparency flag set and no manipulation.
    // Format 444 is the value of DirectGraphics.TYPE_USHORT_444_RGB, the layout getPixels fills.
    dg.drawPixels(view, true, 0, xSize, xLoc, yLoc, xSize, ySize, 0, 444); 
  }
    
  // Load floor graphics to floor[] => which loads img to view background

  void tempFloorSetup() 
  {
    // The floor strip is 30 rows for an 80-row view and 26 otherwise; floorToView copies it to the
    // bottom and, reversed, to the top.
    if (ySize==80)
      floor = new short[xSize*30];
    else 
      floor = new short[xSize*26];

    Graphics g;
    Image sub = gameManager.gameEffects.getGfx("/f.png");
    // The image is centred as if 120 wide: for xSize 96 it is drawn 12 pixels to the left.
    g = Image.createImage(xSize, floor.length/xSize).getGraphics();
    g.setClip(0,0,xSize,ySize);
    g.drawImage(sub,-((120-xSize)>>1),0,Graphics.LEFT|Graphics.TOP);

    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    // Only 4-4-4 based native formats are accepted, so getPixels returns shorts in the layout that
    // view uses.
    if ((directGraphics.getNativePixelFormat() != DirectGraphics.TYPE_USHORT_444_RGB) &&
        (directGraphics.getNativePixelFormat() != DirectGraphics.TYPE_USHORT_4444_ARGB))
      throw new IllegalArgumentException("Error Code 0x01");
    directGraphics.getPixels(floor, 0, xSize, 0, 0, xSize, floor.length/xSize, DirectGraphics.TYPE_USHORT_444_RGB);    
  }

  // Place ceiling and floor to screenview for display 
  
  void floorToView() 
  {
    // floorStart is the first index of the bottom band. The loop copies floor forward into it and
    // backwards into the top band, so the ceiling is the floor turned by 180 degrees; the middle
    // band is cleared. Every pixel is written, so this has to come before walls and objects.
    int floorStart = (ySize-(floor.length/xSize))*xSize;
    int floorTop = floor.length; 
    for (int i=0;i<floor.length;i++) { view[floorStart++]=floor[i]; view[i]=floor[--floorTop]; }
    for (int i=floor.length;i<(ySize-(floor.length/xSize))*xSize;i++) { view[i]=0; }
        
    // Show pads on the floor
    
    long realZ;
    long scale;
    long px;
    long py;
    byte o;
    byte m;
        
    // Pads are drawn only in the cell ahead (row 1, window row 3) and the one after it (row 2,
    // window row 2); scale is the projection distance, 96 and then 160 units.
    scale = BLOCK_SIZE+(BLOCK_SIZE>>1);
    for(int row=1;row<=2;row++) {
      realZ = -HALF_WIDE*BLOCK_SIZE; // Reset z
      for(int col=0;col<TILES_WIDE;col++) {
        o=(byte)((showMonster[col][MAX_DEPTH-row]&0xF0)>>4); // Pad Object
        if (o!=0) {
          // Both divide by scale in fixed point. For scale 96, py = 32*64/96, about 21 rows below
          // centre, and a column at realZ -64 (a sideways position here) lands about 43 pixels
          // left.
          py = ((BLOCK_SIZE>>1)<<ACCURACY)/scale*BLOCK_SIZE>>ACCURACY;
          px = (realZ<<ACCURACY)/scale*BLOCK_SIZE>>ACCURACY;
          if (row==1) 
          {
            // The near button is 32 columns by 11 rows of gfx[0], starting at texel 52. Each x
            // step adds 64 (one texture column), and after a row subtracting 32*64-1 = 2047
            // returns to the first column one texel further down.
            int temp=52;
            long xBeg,yBeg;
            // Show button   
            xBeg = px+((xSize>>1)-16);
            yBeg = py+((ySize>>1)-5);
            int offset = (int)(yBeg * xSize);
            for (int y=(int)yBeg;y<yBeg+11;y++) {
              for (int x=(int)xBeg;x<xBeg+32;x++) {
                // Only x is clipped. Palette index 0 is transparent, so only m>0 is written,
                // unshaded.
                if (x >= 0 && x < xSize) 
                {
                  m=gfx[0][temp];
                  if (m>0) view[offset+x] = color[m][0];
                }
                temp+=64;
              }
              temp-=MAX_DOORS*BLOCK_SIZE-1;  // back to the next texture column
              offset += xSize;
            }
          } else 
          { 
            // The far button is 22 by 5 texels, starting at texel 2235, and walks the texture the
            // same way.
            int temp=2235;
            long xBeg,yBeg;
            xBeg = px+((xSize>>1)-10);
            yBeg = py+((ySize>>1)-2);
            int offset = (int)(yBeg * xSize);
            for (int y=(int)yBeg;y<yBeg+5;y++) {
              for (int x=(int)xBeg;x<xBeg+22;x++) {
                if (x >= 0 && x < xSize) 
                {
                  m=gfx[0][temp];                
                  if (m>0) view[offset+x] = color[m][0];
                }
                temp+=64;
              }
              temp-=22*BLOCK_SIZE-1;  // back to the next texture column
              offset += xSize;
            }
          }
        }
        realZ+=BLOCK_SIZE;
      }
      scale+=BLOCK_SIZE;
    }
  }
  
  // Get ray cast for wall, object and doors
  
  public void getMap(int dir,int x,int y)
  {
    // Copy the section of the map to be shown
    
    int zx,zy;
    
    // Clearing first leaves cells outside the map empty in the window.
    for(int z=0;z<=MAX_DEPTH;z++)
      for(int s=0;s<TILES_WIDE;s++) 
      {
        showBlocks[s][z] = 0;
        showDoors[s][z] = 0;
        showMonster[s][z] = 0;
        showItem[s][z] = 0;
      }

    switch(dir) 
    { 
      // Facing north, the window starts 3 cells left and 4 ahead, so column 3 of row 4 is the
      // player's cell, and the edge codes already match the view.
      case NORTH:
           zx = x-(HALF_WIDE);
           zy = y-MAX_DEPTH;
           for(int z=0;z<=MAX_DEPTH;z++,zy++) 
           {
             for(int s=0;s<TILES_WIDE;s++)
             {
               if ((zx+s)>=0 && (zx+s)<MAP_WIDTH && zy>=0 && zy<MAP_WIDTH) 
               {
                 showBlocks[s][z] = mapBlocks[zx+s][zy];
                 showDoors[s][z] = mapDoors[zx+s][zy];
                 showMonster[s][z] = mapMonster[zx+s][zy];
                 showItem[s][z] = mapItem[zx+s][zy];
               }
             }
           }
           break;
      case EAST:
           zx = x+MAX_DEPTH;
           zy = y-(HALF_WIDE);
           for(int z=0;z<=MAX_DEPTH;z++,zx--) 
           {
             for(int s=0;s<TILES_WIDE;s++) 
             {
               if ((zy+s)>=0 && (zy+s)<MAP_WIDTH && zx>=0 && zx<MAP_WIDTH) 
               {
                 // Facing east, the left side is north: the cell's north-edge fields shift down 4
                 // bits into the left and side-special fields.
                 showBlocks[s][z] = (mapBlocks[zx][zy+s]&0xF0F0)>>4; 
                 showDoors[s][z] = mapDoors[zx][zy+s];
                 showMonster[s][z] = mapMonster[zx][zy+s];
                 showItem[s][z] = mapItem[zx][zy+s];
               }
               // The east neighbour's west-edge fields shift up 4 bits into the front and
               // front-special fields.
               if ((zx+1)>=0 && (zx+1)<MAP_WIDTH && (zy+s)>=0 && (zy+s)<MAP_WIDTH)
                 showBlocks[s][z] = showBlocks[s][z] +(((mapBlocks[zx+1][zy+s]&0xF0F)<<4));
             }
           }
           break;
      // Facing south, the left side is east. The left edge comes from the west edge of the cell at
      // zx-(s-1), one cell east, and the front from the north edge of the cell one row south; both
      // keep their bit positions.
      case SOUTH:
           zx = x+(HALF_WIDE);
           zy = y+MAX_DEPTH;
           for(int z=0;z<=MAX_DEPTH;z++,zy--)
             for(int s=0;s<TILES_WIDE;s++) 
             {
               if ((zx-s)>=0 && ((zx-s)<MAP_WIDTH) && zy>=0 && zy<MAP_WIDTH) 
               {
                 showBlocks[s][z] = 0;
                 showDoors[s][z] = mapDoors[zx-s][zy];
                 showMonster[s][z] = mapMonster[zx-s][zy];
                 showItem[s][z] = mapItem[zx-s][zy];
               }
               if ((zx-(s-1))>=0 && ((zx-(s-1))<MAP_WIDTH) && zy>=0 && zy<MAP_WIDTH)
                 showBlocks[s][z] = showBlocks[s][z] + (mapBlocks[zx-(s-1)][zy]&0xF0F);
               if ((zx-s)>=0 && ((zx-s)<MAP_WIDTH) && (zy+1)>=0 && (zy+1)<MAP_WIDTH) 
                 showBlocks[s][z] = showBlocks[s][z] + (mapBlocks[zx-s][zy+1]&0xF0F0);
            }    
           break;
      // Facing west, the left side is south: the cell's west edge moves into the front fields, and
      // the north edge of the cell one row south moves into the left fields.
      case WEST:
           zx = x-MAX_DEPTH;
           zy = y+(HALF_WIDE);
           for(int z=0;z<=MAX_DEPTH;z++,zx++) 
           {
             for(int s=0;s<TILES_WIDE;s++) 
             {
               if ((zy-s)>=0 && ((zy-s)<MAP_WIDTH) && zx>=0 && zx<MAP_WIDTH) 
               {
                 showBlocks[s][z] = (mapBlocks[zx][zy-s]&0xF0F)<<4;
                 showDoors[s][z] = mapDoors[zx][zy-s];
                 showMonster[s][z] = mapMonster[zx][zy-s];
                 showItem[s][z] = mapItem[zx][zy-s];
               }
               if ((zy-(s-1))>=0 && ((zy-(s-1))<MAP_WIDTH) && zx>=0 && zx<MAP_WIDTH) 
                 showBlocks[s][z] = showBlocks[s][z] + ((mapBlocks[zx][zy-(s-1)]&0xF0F0)>>4);
            }
          }
          break;
    }
  }
  
  // Check Raycast walls
  
  public void getRayCast() 
  {
    // Casts one ray per screen column through showBlocks, with the player at the middle of the
    // near edge of the own cell: the first side boundary is 32 units across and the first front
    // boundary 64 ahead. stopXAt 192 and stopZAt 256 bound the walk so all indices stay inside the
    // window.
    int centerY = ySize>>1;  
    long stopXAt = ((BLOCK_SIZE)<<1)+(BLOCK_SIZE);
    long stopZAt = ((BLOCK_SIZE)<<2);
    long accuX;   // ray slope
    long realX;   // next side boundary
    long realZ;   // next depth boundary
    long hitZ;    // depth where the ray reaches realX
    long wallPos; // position along the wall hit
    int xPos;
    int yPos;
    int accuStore;
      
    // Every Line To Scan            
    for(int xInWindow=0;xInWindow<xSize;xInWindow++) 
    {
      startEndZ[xInWindow][3] = 0;
      // accuX is the ray's depth per unit of sideways travel, 64 divided by the distance from the
      // centre column, in 2^14 fixed point. For xSize 120, column 0 gives 17476, about 1.07. The
      // sign is dropped because each half walks in its own direction.
      accuX = ( xInWindow == (xSize>>1) )?0:((BLOCK_SIZE)<<ACCURACY)/((xSize>>1)-xInWindow);
      realX = BLOCK_SIZE>>1;
      realZ = BLOCK_SIZE;
      xPos = HALF_WIDE;
      yPos = MAX_DEPTH;
      accuX = accuX < 0 ? -accuX : accuX;
      // The centre column, the only one with accuX 0, falls in this branch, so the right half
      // never divides by zero.
      if (xInWindow <= (xSize>>1)) 
      {
        while ( realX <= stopXAt && realZ <= stopZAt ) // Left half and center
        {
          // Straight ahead, only front edges can be hit, one per cell.
          if (accuX == 0)
          { // Straight ahead
            accuStore = (showBlocks[xPos][yPos]&0x0F0)>>4;
            if (accuStore != 0)
            {
              // Straight ahead uses texture column 31. Depth/16 goes into [4], e.g. depth 128
              // stores 8.
              startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)realZ]);
              startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)realZ]);
              startEndZ[xInWindow][2] = 31;
              startEndZ[xInWindow][3] = (byte)accuStore;
              startEndZ[xInWindow][4] = (byte)(realZ>>4);
              break;
            }
            realZ += BLOCK_SIZE;
            yPos--;
          } else
          {
            // hitZ is the depth at which the ray reaches the next side boundary. Less than realZ
            // means a side edge comes first, more means the front edge comes first, and equal
            // means the ray passes through a corner. Column 0 of a 120-wide view gives
            // 32*17476>>14 = 34 < 64, so the own cell's left edge is tested first.
            hitZ = (realX*accuX) >> ACCURACY;
            if (hitZ == realZ) 
            { // Ray passes a corner
              // At a corner, the current cell's side, its front, and the side of the cell beyond
              // are tried in that order.
              accuStore = showBlocks[xPos][yPos]&0xF; 
              if (accuStore!=0) 
              {
                startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)hitZ]);
                startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)hitZ]);
                // Side walls take their texture column from depth mod 64, folded by halfWall.
                startEndZ[xInWindow][2] = halfWall[(byte)(((hitZ%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
                startEndZ[xInWindow][3] = (byte)accuStore;
                startEndZ[xInWindow][4] = (byte)(realZ>>4);
                break;
              }
              accuStore = (showBlocks[xPos][yPos]&0x0F0)>>4;    
              if (accuStore!=0) 
              {
                wallPos = (realZ*accuX)>>ACCURACY;
                startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)realZ]);
                startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)realZ]);              
                startEndZ[xInWindow][2] = halfWall[(byte)(((((BLOCK_SIZE<<2)-wallPos)%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
                startEndZ[xInWindow][3] = (byte)accuStore;
                startEndZ[xInWindow][4] = (byte)(realZ>>4);
                break;
              }
              if (yPos>0) 
              { // Check wall north of the corner
                accuStore = showBlocks[xPos][yPos-1]&0xF;
                if (accuStore!=0) 
                {
                  wallPos = (realZ*accuX)>>ACCURACY;
                  startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)realZ]);
                  startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)realZ]);              
                  startEndZ[xInWindow][2] = halfWall[(byte)(((((BLOCK_SIZE<<2)-wallPos)%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
                  startEndZ[xInWindow][3] = (byte)accuStore;
                  startEndZ[xInWindow][4] = (byte)(realZ>>4);
                  break;
                }
              }
              realX += BLOCK_SIZE;
              realZ += BLOCK_SIZE; 
              xPos--;
              yPos--;
            } else if (hitZ < realZ) 
            { // Check side wall
              accuStore = showBlocks[xPos][yPos]&0xF; 
              if (accuStore!=0) 
              {
                startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)hitZ]);
                startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)hitZ]);
                startEndZ[xInWindow][2] = halfWall[(byte)(((hitZ%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
                startEndZ[xInWindow][3] = (byte)accuStore;
                startEndZ[xInWindow][4] = (byte)(hitZ>>4);
                break;
              }
              realX += BLOCK_SIZE;
              xPos--;
            } else
            { // Check front wall
              accuStore = (showBlocks[xPos][yPos]&0x0F0)>>4; 
              if (accuStore!=0) 
              { 
                // wallPos is the sideways distance where the ray meets the front boundary (realZ
                // divided by the slope), and PERSP_OFFSET adds the half-block offset. realZ 64
                // with slope 17476 gives 60, and (672-60)%64 = 36, which halfWall folds to 27.
                wallPos = (realZ<<ACCURACY)/accuX;
                startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)realZ]);
                startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)realZ]);                            
                startEndZ[xInWindow][2] = halfWall[(byte)((((PERSP_OFFSET-wallPos)%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
                startEndZ[xInWindow][3] = (byte)accuStore;
                startEndZ[xInWindow][4] = (byte)(realZ>>4);
                break;
              }
              realZ += BLOCK_SIZE;
              yPos--;
            }
          }
        }
      } else 
        while ( realX <= stopXAt && realZ <= stopZAt ) // Right half
        {
          // The right half mirrors the left: xPos grows, and the side edge crossed is the left
          // edge of the next column, so it reads xPos+1.
          hitZ = (realX*accuX)>>ACCURACY; 
          if (hitZ == realZ) 
          { // Ray passes a corner
            accuStore = showBlocks[xPos+1][yPos]&0xF;
            if (accuStore!=0) 
            {
              startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)hitZ]);
              startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)hitZ]);             
              startEndZ[xInWindow][2] = halfWall[(byte)(((hitZ%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
              startEndZ[xInWindow][3] = (byte)accuStore;
              startEndZ[xInWindow][4] = (byte)(hitZ>>4);
              break;
            }
            accuStore = (showBlocks[xPos][yPos]&0x0F0)>>4;    
            if (accuStore!=0) 
            {
              wallPos = (realZ<<ACCURACY)/accuX;
              startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)realZ]);
              startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)realZ]);              
              // Right of centre, the texture column is 32 plus the sideways distance, modulo 64.
              startEndZ[xInWindow][2] = halfWall[(byte)(((((BLOCK_SIZE>>1)+wallPos)%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
              startEndZ[xInWindow][3] = (byte)accuStore;
              startEndZ[xInWindow][4] = (byte)(hitZ>>4);
              break;
            }
            if (yPos>0) 
            { // Check wall north of the corner
              accuStore = showBlocks[xPos+1][yPos-1]&0xF;
              if (accuStore!=0) 
              {
                wallPos = (realZ*accuX)>>ACCURACY;
                startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)realZ]);
                startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)realZ]);              
                startEndZ[xInWindow][2] = halfWall[(byte)(((((BLOCK_SIZE<<2)-wallPos)%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
                startEndZ[xInWindow][3] = (byte)accuStore;
                startEndZ[xInWindow][4] = (byte)(realZ>>4);
                break;
              }
            }
            realX += BLOCK_SIZE;
            realZ += BLOCK_SIZE; 
            xPos++;
            yPos--;
          } else if (hitZ < realZ) 
          { // Check side wall
            accuStore = showBlocks[xPos+1][yPos]&0xF;
            if (accuStore!=0) 
            {
              startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)hitZ]);
              startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)hitZ]);
              startEndZ[xInWindow][2] = halfWall[(byte)(((hitZ%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
              startEndZ[xInWindow][3] = (byte)accuStore;
              startEndZ[xInWindow][4] = (byte)(hitZ>>4);
              break;
            }
            realX += BLOCK_SIZE;
            xPos++;
          } else 
          { // Check front wall
            accuStore = (showBlocks[xPos][yPos]&0x0F0)>>4;
            if (accuStore!=0) 
            {          
              wallPos = (realZ<<ACCURACY)/accuX;
              startEndZ[xInWindow][0] = (byte)(centerY-halfColRowSize[(int)realZ]);
              startEndZ[xInWindow][1] = (byte)(centerY+halfColRowSize[(int)realZ]);
              startEndZ[xInWindow][2] = halfWall[(byte)(((((BLOCK_SIZE>>1)+wallPos)%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE)];
              startEndZ[xInWindow][3] = (byte)accuStore;
              startEndZ[xInWindow][4] = (byte)(realZ>>4);
              break;
            }
            realZ += BLOCK_SIZE;
            yPos--;
          }
        }
    }
  }
    
  // Draw wall raycast
  
  public void doRayCast() 
  {
    // Columns whose [3] is 0 keep the floor and ceiling; the others get the opaque wall routine.
    for(int i=0;i<xSize;i++) 
      if (startEndZ[i][3] != 0)
        doRayCast(startEndZ[i][3],i); 
   }
  
   // Loop thru view from the back row forward, for picture layering

   public void getObjectMap(int dir) 
   {
     // Rows 1..4 are walked from the far row to the player's, and realZ is the near-edge depth of
     // the row (192 down to 0). Each nearer object therefore passes getDoorCast's depth test over
     // farther ones. Row 0 is not drawn.
     int realZ = HALF_WIDE*BLOCK_SIZE;
     int realX;
     byte icon;
     byte corpse;
     byte mon;
     byte door;
     int spec;
     int offs;
     // Items, Doors, NPC, Special Blocks
     for(int row=1;row<=MAX_DEPTH;row++) 
     {
      // realX is the cell centre sideways: -192 for column 0 up to 192.
      realX = -HALF_WIDE*BLOCK_SIZE;
      for(int col=0;col<TILES_WIDE;col++) 
      {
        // The player's own cell shows no items, doors or monsters, but its specials are still
        // drawn below.
        if (row!=MAX_DEPTH || col!=HALF_WIDE) 
        {
          icon = (byte)((showItem[col][row])&1);
          corpse = (byte)((showItem[col][row])&2);
          mon = (byte)(showMonster[col][row]&MON_AND);
          door = showDoors[col][row];
          // Corpses and items are 30-unit cards 16 units into the cell with height case 24, near
          // the floor. Texture shifts 14 and -16 pick different parts of gfx 0, and percent 32
          // makes stretch half the column height.
          if (corpse!=0)  // Dead monster
            getDoorCast(realX-15,realX+15,realZ+16,realZ+16,BLOCK_SIZE>>1,0,
                14,24,null);
          if (icon!=0)  // Dropped item
            getDoorCast(realX-15,realX+15,realZ+16,realZ+16,BLOCK_SIZE>>1,0,
                -16,24,null);
          if (door!=0) 
          {
        	  door--;  // Adjust 1
            // A door whose plane faces the viewer is drawn 64 wide at 16 units in. Otherwise it
            // lies side-on across the cell's depth, 16 units from the centre toward the player's
            // column.
            if ((doorDirection[door]==NORTH && (dir==NORTH || dir==SOUTH)) 
                || (doorDirection[door]==WEST && (dir==EAST || dir==WEST))) 
              getDoorCast(realX-32,realX+32,realZ+16,realZ+16,
                  doorOffset[doorStatus[door]&0xF],1,0,0,halfDoor);                    
            else if (realX < 0)
              getDoorCast(realX+16,realX+16,realZ,realZ+64,doorOffset[doorStatus[door]&0xF],
                  1,0,0,halfDoor);
            else
              getDoorCast(realX-16,realX-16,realZ,realZ+64,doorOffset[doorStatus[door]&0xF],
                  1,0,0,halfDoor);
          }// Finish Doors
          if (mon!=0)  // NPC
          {
            mon--;  // Adjust 1
            if (monsterAction[mon]!=0) 
            { // Live Monster
              // facing picks which half of a texture the card shows, and gIdx picks gfx 2 or 3.
              // Monsters are always drawn as cards facing the viewer.
              byte[] facing;
              int gIdx;
              // The difference runs -3..3. 1 and -3, and 2 and -2, are the same turn modulo 4, and
              // default takes 3 and -1. SOUTH and WEST stand for the monsters' gfx 2 and 3.
              switch(monsterDirec[mon]-dir) 
              {
                case  0: // Straight North
                      facing=bigMon?halfWall:frontCol;
                      gIdx=SOUTH;
                      break;
                case  1: 
                case -3: // One wall Up/West
                      facing=rightCol;
                      gIdx=WEST;
                      break;
                case  2:
                case -2: // Two walls up/South
                      // When the monster faces the player, one still recovering from an attack
                      // shows the right half of gfx 2 instead of the front half of gfx 3.
                      if ( monsterRec[mon] == 0 ) 
                      {
                        facing = bigMon?halfWall:frontCol;
                        gIdx = WEST;
                      } else 
                      {
                        facing = bigMon?halfDoor:rightCol;
                        gIdx = SOUTH;
        	          }
                      break;
                default:// East
                      facing = leftCol;
                      gIdx = WEST;
              }
              getDoorCast(realX-32,realX+32,realZ+16,realZ+16,0,
            		  gIdx,0,0,facing);
            }
          }
        }   
        // The front-special field draws a flat card at the cell's far edge, realZ+64. Type 2 spans
        // realX-8 to realX+7 with texture shift -8 and height case 16.
        spec = (showBlocks[col][row]&0xF000)>>12;
        if (spec!=0) 
        {
          // Special Items - Switch/Alter
	      offs = (specType[spec-1]-1)<<2; 
          getDoorCast(realX-specOffset[offs],realX+specOffset[offs]-1,realZ+64,realZ+64,
              specOffset[offs+3],0, specOffset[offs+1],specOffset[offs+2],null);       
        }  
        // The side field puts the special on the cell's left edge, x = realX-32, centred on the
        // cell's depth: half width 8 spans realZ+24 to realZ+39.
        spec = (showBlocks[col][row]&0xF00)>>8;
        if (spec!=0) 
        {
          // Special - Side - Wall/Switch/Button
    	  offs = (specType[spec-1]-1)<<2; 
          getDoorCast(realX-32,realX-32,realZ+(32-specOffset[offs]),
              realZ+32+specOffset[offs]-1,specOffset[offs+3],0,
              specOffset[offs+1],specOffset[offs+2],null);
        }     
        realX+=64;
      }
      realZ-=64;
    }   
  } // End getObjectMap

  // Draw doorcast

  public void getDoorCast(int startX,int endX,int startZ,int endZ,int percent,
	        int gIdx,int offset,int height,byte[] perspective)  
  {
    // Projects a flat object spanning (startX,startZ)-(endX,endZ) onto screen columns and draws it
    // where it is no farther than what the column holds. Equal Z means it faces the viewer,
    // otherwise it lies side-on. gIdx is stored in [3] and becomes the gfx index. perspective,
    // when given, remaps texture columns, and -1 marks columns left out.
    int xInWindow;
    int midY;
    int swap;
    int xBeg;
    int xEnd;
    int stretch;
    long invZ;
    long realX;
    midY = (ySize>>1);
    // Endpoints are sorted so the projection loop runs left to right, and a startZ of 0 becomes 1.
    if (startX > endX) 
    {
      swap = startX;
      startX = endX;
      endX = swap;
    }
    if (startZ > endZ) 
    {
      swap = startZ;
      startZ = endZ;
      endZ = swap;
    }
    if (startZ == 0) 
      startZ = 1; 
    // Project onto screen columns
    xBeg = (((BLOCK_SIZE)<<ACCURACY)/(((startZ)<<ACCURACY)/startX));
    xEnd = (((BLOCK_SIZE)<<ACCURACY)/(((endZ)<<ACCURACY)/endX));
    if (xBeg > xEnd) {
      swap = xBeg;
      xBeg = xEnd;
      xEnd = swap;
    }
    xInWindow = xBeg + (xSize>>1);
    for(int xScreen=xBeg;xScreen<=xEnd;xScreen++,xInWindow++) 
    {
      if (xInWindow >= 0 && xInWindow < xSize) 
      {
        if (startZ == endZ) 
        { // Facing the viewer
          // A facing card has depth startZ in every column. realX recovers the sideways position,
          // startZ*xScreen/64, to pick the texture column, and offset shifts it.
          invZ = (xScreen == 0) ? 0 : (BLOCK_SIZE<<ACCURACY)/xScreen;
          realX = (invZ == 0) ? 0 : ((startZ)<<ACCURACY)/invZ;
          // The record is overwritten with this card's values, so objects drawn later compare
          // against it; an equal depth bucket counts as nearer.
          if (startEndZ[xInWindow][4] >= startZ>>4 || startEndZ[xInWindow][3]==0) 
          {
            startEndZ[xInWindow][0] = (byte)(midY-halfColRowSize[startZ]);
            startEndZ[xInWindow][1] = (byte)(midY+halfColRowSize[startZ]);
            startEndZ[xInWindow][2] = (byte)(
                (((PERSP_OFFSET + realX + offset)%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE);
            startEndZ[xInWindow][3] = (byte)gIdx;
            startEndZ[xInWindow][4] = (byte)(startZ>>4);
            if (perspective!=null) 
              startEndZ[xInWindow][2] = perspective[startEndZ[xInWindow][2]];
            if (startEndZ[xInWindow][2] != -1)
            {
              // For door textures (gIdx 1) only columns from 41 up slide, and for all others
              // every column does. stretch is column height * percent / 64, e.g. a 40-pixel column
              // with percent 32 slides by 20 rows.
              stretch = (startEndZ[xInWindow][2] >= 41 && gIdx == 1) || gIdx != 1
                  ? (startEndZ[xInWindow][1] - startEndZ[xInWindow][0]) * percent >> BLOCK_SHIFT : 0;
              // Case 0 fills between the projected top and bottom. Cases 8 and 16 run from a
              // quarter of the full height above centre to just past centre plus stretch. Case 24
              // runs from a quarter below centre toward the bottom. A height with no case draws
              // nothing, though the record was already updated.
              switch(height)
              {
                case 0:
                  doRayCast(startEndZ[xInWindow][3], xInWindow, stretch, startEndZ[xInWindow][0], startEndZ[xInWindow][1]);
                  break;
                case 8:
                  doRayCast(startEndZ[xInWindow][3], xInWindow, stretch, midY - halfColRowSize[startZ] / 2, midY + stretch + 1);
                  break;
                case 16:
                  doRayCast(startEndZ[xInWindow][3], xInWindow, stretch, midY - halfColRowSize[startZ] / 2, midY + stretch + 1);
                  break;
                case 24:
                  doRayCast(startEndZ[xInWindow][3], xInWindow, stretch, midY + halfColRowSize[startZ] / 2,
                      midY + halfColRowSize[startZ] + stretch + 1);
                  break;
                default:
                  break;
              }
            }
          }
        } else
        { // Side on
          // Side-on, the card lies at constant x = startX, so each column has its own depth
          // startX*64/xScreen, held in realX, which sets both height and texture column. startX
          // -32 at xScreen -20 gives depth 102.
          invZ = (xScreen == 0) ? 0 : (BLOCK_SIZE<<ACCURACY)/xScreen;
          realX = (invZ == 0) ? 0 : (startX*invZ)>>ACCURACY;
          if (startEndZ[xInWindow][4] >= realX>>4 || startEndZ[xInWindow][3]==0) 
          {
            startEndZ[xInWindow][0] = (byte)(midY-halfColRowSize[(int)realX]);
            startEndZ[xInWindow][1] = (byte)(midY+halfColRowSize[(int)realX]);
            startEndZ[xInWindow][2] = (byte)((((realX + offset)%BLOCK_SIZE)<<BLOCK_SHIFT)/BLOCK_SIZE);
            startEndZ[xInWindow][3] = (byte)gIdx;
            startEndZ[xInWindow][4] = (byte)(realX>>4);
            if (perspective!=null) 
              startEndZ[xInWindow][2] = perspective[startEndZ[xInWindow][2]];
            stretch = (startEndZ[xInWindow][2] >= 41 && gIdx == 1) || gIdx != 1
                ? (startEndZ[xInWindow][1] - startEndZ[xInWindow][0]) * percent >> BLOCK_SHIFT : 0;
            switch(height)
            {
              case 0:
                doRayCast(startEndZ[xInWindow][3], xInWindow, stretch, startEndZ[xInWindow][0], startEndZ[xInWindow][1]);
                break;
              case 8:
                doRayCast(startEndZ[xInWindow][3], xInWindow, stretch, midY - halfColRowSize[(int)realX] / 2, midY + stretch + 1);
                break;
              case 16:
                doRayCast(startEndZ[xInWindow][3], xInWindow, stretch, midY - halfColRowSize[(int)realX] / 2, midY + stretch + 1);
                break;
              // The side-on floor case starts an eighth of the full height below centre rather
              // than a quarter.
              case 24:
                doRayCast(startEndZ[xInWindow][3], xInWindow, stretch, midY + halfColRowSize[(int)realX] / 4,
                    midY + halfColRowSize[(int)realX] + stretch + 1);
                break;
              default:
                break;
            }
          }
        }
      } 
    }
  }
  
  /**
   * Moves every door one step per call. Opening counts the nibble down, from 24 to 16 in eight
   * calls, and closing counts it up from 0 to 8. A close-to-lock run climbs 0x20, 0x21 and so on
   * to 0x28, which the next call turns into locked 9.
   */
  public void doorUpdate() 
  {
    for(int door=0;door<MAX_DOORS;door++) 
    {
      // This test comes first because 0x28 has the opening bit clear and would otherwise keep
      // counting up.
      if ((doorStatus[door]&0x2F)==CLOSE_LOCK) 
        doorStatus[door]=DOOR_LOCKED;
      else if (doorStatus[door]==DOOR_CLOSED || doorStatus[door]==DOOR_OPEN || 
              doorStatus[door]==DOOR_LOCKED) 
      { } // Do Nothing 
      else if ((doorStatus[door]&0x10)==DOOR_OPEN) // Opening
      {
        doorStatus[door] = (byte)((doorStatus[door]&0xF0) + ((doorStatus[door]&0x0F) - 1));
      } else if ((doorStatus[door]&0x10)==0) // Closing
      {
        doorStatus[door] = (byte)((doorStatus[door]&0xF0) + ((doorStatus[door]&0x0F) + 1));
      }
    }
  }
  
  /**
   * Returns true whenever the cell has a door and no living monster, even when the door is locked
   * or in a close-to-lock run.
   */
  public boolean doorOpenClose(int x,int y) 
  {
    int z = mapDoors[x][y];
    if (z==0) 
      return false; 
    // A dead monster's nibble is cleared at death, so only a living one blocks.
    if ((mapMonster[x][y]&MON_AND)!=0) 
      return false; 
    z--;
    if (doorStatus[z]==DOOR_LOCKED)
    {
      gameManager.showText = Dictionary.TEXT_LOCKED;
      gameManager.textTimer = 30;
   } else if (doorStatus[z]!=DOOR_LOCKED && (doorStatus[z]&0x20)!=0x20)
   {
      // Flipping the opening bit reverses a door in place: 16 becomes 0 and closes, and a door at
      // 0x13 becomes 0x03 and closes from there.
      doorStatus[z]^=0x10;
   }
    return true;
  }
  
  /**
   * Returns the damage dealt, or -1 when no living monster is here or inventory slot 12 holds a
   * type from 65 to 72, the types checkSpecial consumes.
   */
  public int attackMon(int x,int y,int attack, int dexterity) 
  {
    byte mon = (byte)(mapMonster[x][y]&MON_AND);
    if (mon==0) 
      return -1; 
    mon--;
    if (monsterAction[mon]==0) 
      return -1; 
    if (gameManager.invItem[12]!=0) 
    {
      byte i = itemType[gameManager.invItem[12]-1];
      if (i>64 && i<=72) 
        return -1;
    }
    int damage = gameManager.calcHit(attack, dexterity, 0, 10, true, false);
    // With the heal effect active, the player gains the damage dealt, capped at maxHP.
    monsterHP[mon] -= damage;
    if (scrolls[3]!=0) 
    { // Heal Scroll 
      gameManager.HP+=damage;
      if (gameManager.HP>gameManager.maxHP) 
        gameManager.HP=gameManager.maxHP;
      gameManager.showHP = true;
    }
    if (monsterHP[mon]<=0) 
    { // Dead
      monsterAction[mon]=0;
      monsterHP[mon]=0;
      // Only the monster nibble is cleared, keeping any pad number; bit 1 of mapItem then draws a
      // corpse.
      mapMonster[x][y]&=~MON_AND;  // and 0xf0
      mapItem[x][y]|=2;
      byte t = monsterItem[mon];
      if (t!=-1) 
        dropItem(x,y,t,false); // Drop item
    }
    return damage;
  }

  public int checkSpecial(int x,int y) 
  {
    // Show Special
    int spEntry = Dictionary.TEXT_NONE;
    // The front special of the player's own cell, on the edge straight ahead. Returns the text to
    // show: none, a full inventory, a noise for an unlock or wall change, a mark for the goal.
    int spType = (showBlocks[HALF_WIDE][MAX_DEPTH]&0xF000)>>12;
    if (spType==0)
    { 
      // Look for Item
      if ((showItem[HALF_WIDE][MAX_DEPTH] & 1)!=0) 
      { // Item in front
        // l counts free slots and drops once per item on this cell, taken or not; each item taken
        // gets itemX 65 and fills the first free slot with index+1. The map bit is cleared only if
        // l ends at 0 or more. With 2 free slots and 3 items, two are taken, l ends at -1 and the
        // cell still shows an item.
        int l = 0;
        for(int n=0;n<GameManager.STAND_INV;n++)
          if (gameManager.invItem[n]==0) 
            l++; // count empty spots
        for(int z=0;z<MAX_ITEMS;z++) 
        { // Pickup Item      
          if (itemX[z]== x && itemY[z] == y && itemType[z]!=0) 
          {
            if (l > 0) 
            { // Empty spot  
              itemX[z] = 65;            
              for(int n=0;n<GameManager.STAND_INV;n++)
                if (gameManager.invItem[n]==0) 
                { 
                  gameManager.invItem[n]=((byte)(z+1)); 
                  break; 
                } // Add inventory 
            }
            l--;           
          }       
        }  // For End 
        if (l >= 0) 
        {
          showItem[HALF_WIDE][MAX_DEPTH] &= 254;            
          mapItem[x][y] &= 254;            
        }
                    
      } else 
      {
       // Use the held potion or scroll
       if (gameManager.invItem[12]!=0) 
       {
         // Type 65 heals 30 up to maxHP, and 66 to 71 each start a timed effect at 127. Each use
         // zeroes the item type and empties slot 12.
         byte i = itemType[gameManager.invItem[12]-1];
         if (i>64 && i<=72) 
         {
           switch(i) 
           {
             case 65: itemType[gameManager.invItem[12]-1]=0;
                  gameManager.invItem[12]=0; 
                  gameManager.HP+=30; 
                  if (gameManager.HP>gameManager.maxHP) 
                    gameManager.HP=gameManager.maxHP;
                  gameManager.showHP = true;
                  break;
             case 66: itemType[gameManager.invItem[12]-1]=0;
                  gameManager.invItem[12]=0; 
                  scrolls[2]=127; break;    // Sleep 
             case 67: itemType[gameManager.invItem[12]-1]=0;
                  gameManager.invItem[12]=0; 
                  scrolls[1]=127; break;    // Zombie 
             case 68: itemType[gameManager.invItem[12]-1]=0;
                  gameManager.invItem[12]=0; 
                  scrolls[0]=127; break;    // Stone Skin
             case 69: itemType[gameManager.invItem[12]-1]=0;
                  gameManager.invItem[12]=0;
                  scrolls[3]=127; break;    // Heal
             case 70: itemType[gameManager.invItem[12]-1]=0;
                  gameManager.invItem[12]=0; 
                  scrolls[4]=127; break;    // Mummy 
             case 71: itemType[gameManager.invItem[12]-1]=0;
                  gameManager.invItem[12]=0; 
                  scrolls[5]=127; break;   // Blindness
           }
         }         
       }
     }
   } else // Something on map     
   {
     spType--; 
     boolean action = false;
     switch(specType[spType]) 
     {
       // An empty socket (type 1) takes the first inventory item whose type is 48..55 (type>>3 ==
       // 6). It then becomes type 2, 3 or 4 for specCode 1, 2 or any other value.
       case 1 :for (int w=0;w<GameManager.STAND_INV;w++)
                if (gameManager.invItem[w]!=0 && ( itemType[gameManager.invItem[w]-1]>>3)==6 )  
                {
                  specText[spType] = gameManager.invItem[w];
                  gameManager.invItem[w]=0;
                  action=true;
                  break;
                }
              if (action) 
              {
                if (specCode[spType]==1)
                  specType[spType] = 2;
                else if (specCode[spType]==2)
                  specType[spType] = 3;
                else specType[spType] = 4;
                // The codes of all filled sockets sharing this specWallX are summed, and the first
                // locked door whose doorCode equals the sum starts opening. Filled sockets with
                // codes 1 and 2 open a door coded 3.
                int code = 0;
                for(int m=0;m<MAX_SPECIAL;m++)
                  if (specWallX[m]==specWallX[spType] && specType[m]!=1)
                    code+=specCode[m];
                if (code!=0) 
                  for(int d=0;d<MAX_DOORS;d++)
                    if (doorCode[d]==code && doorStatus[d]==DOOR_LOCKED)
                    { 
                      // DOOR_CLOSED plus the opening bit gives 24, the same start a door toggled
                      // open gets.
                      doorStatus[d] = DOOR_CLOSED; 
                      doorStatus[d]^=0x10;
                      break;
                    }
              }                     
       break;
       // A filled socket hands its item to the first empty slot and becomes empty again. The sum
       // is then taken without it, which can open a different door.
       case 2 : case 3: case 4 :        
              for (int w=0;w<GameManager.STAND_INV;w++)
                if (gameManager.invItem[w]==0)
                {
                  gameManager.invItem[w] = specText[spType];
                  specText[spType] = 0;
                  action=true;
                  break;
                }
              if (action) 
              {
                specType[spType] = 1;
                int code = 0;
                for(int m=0;m<MAX_SPECIAL;m++)
                  if (specWallX[m]==specWallX[spType]&& specType[m]!=1)
                    code+=specCode[m];
                if (code!=0) 
                  for(int d=0;d<MAX_DOORS;d++)
                    if (doorCode[d]==code && doorStatus[d]==DOOR_LOCKED)
                    { 
                      doorStatus[d] = DOOR_CLOSED; 
                      doorStatus[d]^=0x10;
                      break;
                    }
              } else 
              { 
                return Dictionary.TEXT_INVENTORY_FULL;
              }       
              break;
       // Type 6 first unlocks its door if that door is locked. Otherwise, when both specWallX and
       // specWallY are non-zero, it toggles bit 0 of that cell.
       case 6: if (specUnlock[spType]!=0 && doorStatus[specUnlock[spType]-1]==DOOR_LOCKED) 
               { // Unlock door
                 doorStatus[specUnlock[spType]-1] = DOOR_CLOSED; // Open door
                 doorStatus[specUnlock[spType]-1]^=0x10; // Opening
                 return Dictionary.TEXT_STRANGE_NOISE;
               }
               else if (specWallX[spType]!=0 && 
                       specWallY[spType]!=0)  // Change Wall
               { 
                 changeWall(specWallX[spType],specWallY[spType],0);               
                 return Dictionary.TEXT_STRANGE_NOISE;
               }
               break;
      // Type 7 only returns the mark text; types 5 and 8 match no case and do nothing here.
      case 7 : // End Level
               spEntry = Dictionary.TEXT_STRANGE_MARK;              
     }  
   }
   return spEntry;
 }
  
  /**
   * Mode 1 clears bit 0, mode 2 sets it, and any other mode toggles it. The edge codes this cell
   * shares with its four neighbours are then redone. Returns whether the byte changed, so mode 2
   * on a cell that already has bit 0 returns false.
   */
  boolean changeWall(int x,int y,int change) {
    int before = mapOne[x+(y<<MAP_WIDTH_SHIFT)];
    switch(change) 
    {
      case 1: mapOne[x+(y<<MAP_WIDTH_SHIFT)]&=254;
                 break;
      case 2: mapOne[x+(y<<MAP_WIDTH_SHIFT)]|=1;
                  break;
      default: mapOne[x+(y<<MAP_WIDTH_SHIFT)]^=1;
               break;
    }
    // guide for wall height to open box
    if ((mapOne[x+(y<<MAP_WIDTH_SHIFT)]&0xF)==0) 
    { // Open hole
      // horizontal    
      if((mapOne[x+(y<<MAP_WIDTH_SHIFT)-MAP_WIDTH]&0xF)!=0) 
      {
    	  // The low four bits are now zero: each edge shared with a non-zero neighbour gets bit 4
    	  // or bit 0 set, which is gfx 1 on an edge that was empty.
    	  mapBlocks[x][y]|=0x10;
      }
      if ((mapOne[x+(y<<MAP_WIDTH_SHIFT)+MAP_WIDTH]&0xF)!=0) 
      {
  	  mapBlocks[x][y+1] |= 0x10;
      }        
      // vertical        
      if ((mapOne[x-1+(y<<MAP_WIDTH_SHIFT)]&0xF)!=0) 
      {
      	mapBlocks[x][y]|=0x1;
      }
      if ((mapOne[x+1+(y<<MAP_WIDTH_SHIFT)]&0xF)!=0) 
      {
  	  mapBlocks[x+1][y]|=0x1;
      }
    } // Open            
    else // Closed
    {
      // horizontal    
      if ((mapOne[x+(y<<MAP_WIDTH_SHIFT)-MAP_WIDTH]&0xF)!=0) 
      {
        // The low bits are now non-zero: edges shared with non-zero neighbours lose their wall
        // field, and edges with zero neighbours gain gfx-1 bits.
        mapBlocks[x][y]&=0xFF0F; 
      }
      else 
      {
    	  mapBlocks[x][y]|=0x10;
      }
      if ((mapOne[x+(y<<MAP_WIDTH_SHIFT)+MAP_WIDTH]&0xF)!=0) 
      {
  	    mapBlocks[x][y+1] &= 0xFF0F; 
      } else 
      {
        mapBlocks[x][y+1] |= 0x10; 
      }        
      // vertical        
      if ((mapOne[x-1+(y<<MAP_WIDTH_SHIFT)]&0xF)!=0) 
      {
      	mapBlocks[x][y] &= 0xFFF0;
      } else 
      {
    	mapBlocks[x][y]|=0x1;
      }
      if ((mapOne[x+1+(y<<MAP_WIDTH_SHIFT)]&0xF)!=0) 
      {
    	mapBlocks[x+1][y] &= 0xFFF0;
      } else 
      {
    	mapBlocks[x+1][y]|=0x1; 
      }
    }
    return before!=mapOne[x+(y<<MAP_WIDTH_SHIFT)];
  }  
   
  /**
   * Puts item index i on cell (x,y). show also marks the player's own window cell, so the item
   * appears without a new getMap.
   */
  public void dropItem(int x,int y,int i,boolean show) {
    if (show) showItem[HALF_WIDE][MAX_DEPTH]|=1; // Items in front
    mapItem[x][y]|=1;
    itemX[i]=(byte)x;
    itemY[i]=(byte)y;
  }
  
  /**
   * True means blocked: a negative coordinate, a cell with zero low bits, a living monster, or a
   * door not fully open.
   */
  public boolean moveCollision(int x,int y) 
  {    
    if (x >= 0 && y >= 0 && (mapOne[(y << MAP_WIDTH_SHIFT) + x] & 0xF) != 0)
    {   
      byte monster;
      if ((monster=(byte)(mapMonster[x][y]&MON_AND))!=0 && monsterAction[monster-1]!=0) 
        return true;
      if (mapDoors[x][y]!=0 && doorStatus[mapDoors[x][y]-1]!=DOOR_OPEN) 
        return true;
    } else 
      return true;
    return false;
  }
  
  /**
   * enter true is stepping onto the cell, false stepping off. It returns true only when entering a
   * cell with an item, and then any pad on that cell does nothing.
   */
  public boolean checkMap(int x,int y,boolean enter) 
  {
    byte pad = (byte)((mapMonster[x][y]>>4)&MON_AND);
    if (enter) 
    {
      // Each secret is reported once; secretFound is reset only by createMap with monFlag false.
      for(int l=0;l<totSecret;l++)
        if (secretFound[l]==0 && secretX[l]==x && secretY[l]==y) 
        {
          secretFound[l]=1;
          gameManager.showText = Dictionary.TEXT_SECRET_FOUND;
          gameManager.textTimer = 10;
          break;
        }
      if ((mapItem[x][y]&1)!=0) 
      { // Item on map
        return true;
      } else if (pad!=0)// Check Pad      
      {
        pad--;
        switch(padType[pad]) 
        { 
          case 0: // Open Door
          case 1:
               {
                 byte door = padX[pad];
                 if (doorStatus[door]==DOOR_LOCKED) 
                 {
                   // A locked door gets 24, so doorUpdate opens it over the next calls.
                   doorStatus[door] = DOOR_LOCKED+15; // Show Symbol
                   gameManager.showText = Dictionary.TEXT_STRANGE_NOISE;
                   gameManager.textTimer = 10;
                 } else if (doorStatus[door]!=DOOR_OPEN) 
                 {
                   // Any other unopened door, including one closing toward a lock, loses bit 0x20
                   // and gains the opening bit, so it opens from its current slide: 0x23 becomes
                   // 0x13.
                   doorStatus[door]= (byte)((doorStatus[door]&0x1F)|0x10);
                   gameManager.showText = Dictionary.TEXT_STRANGE_NOISE; // status changed
                   gameManager.textTimer = 10;
                 }
                 break;
               }
          case 2:
          case 3:
            // Types 2 and 3 toggle the wall on entry; type 3 toggles it back on leaving.
            if (changeWall(padX[pad],padY[pad],0)) 
            {
              gameManager.showText = Dictionary.TEXT_STRANGE_NOISE; // status changed
              gameManager.textTimer = 10;
            }
            break;
          case 4: // Turn Around
            // direction-1 masked to 0..3, so NORTH becomes WEST.
            gameManager.direction--;
            gameManager.direction&=3;
            gameManager.showText = Dictionary.TEXT_DIZZY; // celling spins
            gameManager.textTimer = 10;
            break;
          case 5: // Open Wall
            if (changeWall(padX[pad],padY[pad],1)) 
            {
              gameManager.showText = Dictionary.TEXT_STRANGE_NOISE; // status changed
              gameManager.textTimer = 10;
            }
            break;
          case 6: // Close Wall
            if (changeWall(padX[pad],padY[pad],2)) 
            {
              gameManager.showText = Dictionary.TEXT_STRANGE_NOISE; // status changed
              gameManager.textTimer = 10;
            }
            break;
          default:
            break;
        }
      }
    } else if ((mapItem[x][y]&1)==0 && (pad!=0))// Check Pad      
    { 
      // Leaving acts only when no item lies on the cell.
      pad--;
      switch(padType[pad]) 
      {
        case 1: // Going to close      
             {
               byte door = padX[pad];
               if (doorStatus[door] != DOOR_LOCKED) 
               {
                 // Closes toward a lock: an open door at 16 becomes 0x20, and doorUpdate walks it
                 // to 0x28 and then to 9.
                 doorStatus[door]=(byte)((doorStatus[door]&0x0F) + 0x20);
                 gameManager.showText = Dictionary.TEXT_STRANGE_NOISE;
                 gameManager.textTimer = 10;
               }
             }
              break;
        case 3: // Hole
             if (changeWall(padX[pad],padY[pad],0))
             {
              gameManager.showText = Dictionary.TEXT_STRANGE_NOISE;
              gameManager.textTimer = 10;
             }
              break;
        default:
              break;
      }
    }
    return false;
  }
  
  // Set onSite variable 
  
  void lineOfSite(int x,int y,int d) 
  {
    // Sets bit 2 of mapItem on up to three cells from (x,y) along d and on their four neighbours.
    // It stops at the first cell that is zero or holds a door not fully open.
    int l=0;
    int xo=0;
    int yo=0;
    switch(d) 
    {
      case NORTH: xo = 0;
                  yo = -1;
                  break;
      case EAST : xo = 1;
                  yo = 0;
                  break;
      case SOUTH: xo = 0;
                  yo = 1;
                  break;
      case WEST : xo = -1;
                  yo = 0;
                  break;
    }
    for(int z=0;z<3;z++) {
      mapItem[x][y]|=4;
      if (mapOne[x+(y<<MAP_WIDTH_SHIFT)]==0)
        l = 1;
      else if (mapDoors[x][y]!=0 && doorStatus[mapDoors[x][y]-1]!=DOOR_OPEN) 
        l=1;
      // Hide Front for block if all horizon is blocked
      if (x>0 && (l==0 || (l!=0 && (d!=3 && mapOne[x+(y-yo<<MAP_WIDTH_SHIFT)-1-xo]!=0))))
        mapItem[x-1][y]|=4;
      // At a blocking cell, a neighbour is marked only when it does not lie further along d and
      // the cell one step back from it, (x-xo, y-yo) from that neighbour, is non-zero. The shift
      // applies to the whole y-yo term.
      if (x<31 && (l==0 || (l!=0 && (d!=1 && mapOne[x+(y-yo<<MAP_WIDTH_SHIFT)+1-xo]!=0))))
        mapItem[x+1][y]|=4;  
      if (y>0 && (l==0 || (l!=0 && (d!=0 && mapOne[x+(y-1-yo<<MAP_WIDTH_SHIFT)-xo]!=0))))
        mapItem[x][y-1]|=4; 
      if (y<31 && (l==0 || (l!=0 && (d!=2 && mapOne[x+(y+1-yo<<MAP_WIDTH_SHIFT)-xo]!=0)))) 
        mapItem[x][y+1]|=4;
      if (l!=0) 
        break;
      else {
        x+=xo;
        y+=yo;
      }
      // Stepping off the map ends the walk.
      if (x<0 || x>=MAP_WIDTH || y<0 || y>=MAP_WIDTH) 
        break;      
    }
  }

  // AI: monster brain - run monsterSpeed monsters per call, loop all monsters each move
  
  public void ai() 
  {
    // Scroll check       
    if (scrolls[0]!=0) 
      return; // Stone Scroll
    // The value 127 has low bits 3, so monsters wait; they act only when the low two bits are 0,
    // e.g. at 124.
    if ((scrolls[5]&3)!=0) 
      return; // Blind   1 or 2
    // Runs monsterSpeed monsters from aiCount on, round robin. With speed 4, successive calls take
    // 0-3, 4-7, 8-11 and 12-15, so each monster acts every fourth call.
    for(int m=aiCount;m<aiCount+monsterSpeed;m++) 
    {
      // A monster with recovery left only counts it down. Unused slots have action 0 and do
      // nothing.
      if (monsterRec[m] > 0) 
        monsterRec[m]--;
      else if (monsterAction[m]==1) 
      { 
        monWander(m, true);  
      } else if (monsterAction[m]==2) 
      {
        // A chasing monster keeps attacking while checkInSite holds; when it fails, the monster
        // wanders this turn without a sight check.
        if (checkInSite(monsterX[m],monsterY[m],monsterDirec[m])) 
        {
          monAttack(m);
        } else 
        {
          monsterAction[m] = 1;
          monWander(m, false);  
        }
      }
    }
    aiCount+=monsterSpeed; // Prepare for next round
    if (aiCount >= MAX_MONSTERS) 
      aiCount=0;
    return;
  } // Monster Brain End   

  // Monster Wander
  
  public void monWander(int mon,boolean showAttack) 
  {
    // cX,cY: square ahead, nX,nY: square after a random turn
    byte cX = monsterX[mon], cY = monsterY[mon], nX = cX, nY = cY;
    boolean collision;
    int c = Util.getRandomInt(0,100);
    int d = monsterDirec[mon];
    boolean inSight=false;
    if (showAttack)
      inSight = checkInSite(cX,cY,monsterDirec[mon]);
    if (inSight) 
    {
      monsterAction[mon] = 2; // Show Attach symbol
      monAttack(mon);
      return;
    } else 
    {
      switch(monsterDirec[mon]) 
      {
        case NORTH: cY--;   
                    break;
        case EAST: cX++;
                   break;
        case SOUTH: cY++;
                    break;
        case WEST: cX--; 
                   break;
      }
      if (cX < 0 || cX >= MAP_WIDTH || cY < 0 || cY >= MAP_WIDTH) 
        collision = true;
      else 
        collision = moveCollision(cX,cY);
    }
    if (collision) 
    {
      // Blocked ahead: the monster turns right and steps there if free. If that is blocked too,
      // adding 2 more leaves it facing left of its first direction without moving, so NORTH goes
      // to EAST and then to WEST.
      monsterDirec[mon]++; // Turn
      monsterDirec[mon]&=3;
      int l = monsterDirec[mon];
      nX = monsterX[mon];
      nY = monsterY[mon];
      switch(l) 
      {
        case NORTH: nY--;
                    break;
        case EAST: nX++;
                   break;
        case SOUTH: nY++;          
                    break;
        case WEST: nX--;
                   break;
      }
      if (nX < 0 || nX >= MAP_WIDTH || nY < 0 || nY >= MAP_WIDTH) 
    	  collision = true;
      else 
    	  collision = moveCollision(nX,nY);
      if (collision) 
      { // Wall to both side
    	monsterDirec[mon]+=2; // Reverse 
        monsterDirec[mon]&=3;
      } else 
      { // Turn to side
        mapMonster[monsterX[mon]][monsterY[mon]]&=~MON_AND;  // and 0xf0
        mapMonster[nX][nY]|=mon+1;
        monsterX[mon] = nX;
        monsterY[mon] = nY;
      }
    } else 
    { // Continue forward
      // Free ahead: c below 5 turns left, 5 to 9 turns right, and otherwise d stays. nX,nY still
      // hold the old cell and become one step along d. If that is blocked, the monster steps
      // straight to cX,cY and keeps its facing.
      if (c < 5) d--; else
      if (c < 10) d++;
      d &= 3;      
      switch(d) 
      {
        case NORTH: nY--;
                    break;
        case EAST: nX++;
                   break;
        case SOUTH: nY++;
                    break;
        case WEST: nX--;
                   break;
      }
      if (nX < 0 || nX >= MAP_WIDTH || nY < 0 || nY >= MAP_WIDTH) 
        collision = true;
      else 
        collision = moveCollision(nX,nY);
      if (collision) 
      {
        // Clearing only the low nibble keeps a pad number on the old cell.
        mapMonster[monsterX[mon]][monsterY[mon]]&=~MON_AND;  // and 0xf0
        mapMonster[cX][cY]|=mon+1;
        monsterX[mon] = cX;
        monsterY[mon] = cY;
      } else 
      { 
        mapMonster[monsterX[mon]][monsterY[mon]]&=~MON_AND;  // and 0xf0
        mapMonster[nX][nY]|=mon+1;
        monsterX[mon] = nX;
        monsterY[mon] = nY;
        monsterDirec[mon] = (byte)d;
      }
    }
  }
  
  // Monster Attacks
  
  public void monAttack(int mon) 
  {
    byte mX = monsterX[mon], mY = monsterY[mon];
    byte xP = (byte)gameManager.xMap, yP = (byte)gameManager.yMap;
    byte xD = (byte)(xP-mX), yD = (byte)(yP-mY);
    boolean collision;
    // Next to the player - face and hit
    if ((xD == 0 || yD == 0) && (xD == -1 || xD == 1 || yD == -1 || yD == 1)) 
    {
      // Orthogonally adjacent: a monster not yet facing the player spends its turn turning, and
      // one already facing attacks.
      if (xD == 1 && monsterDirec[mon] != EAST) 
          monsterDirec[mon] = EAST; 
      else if (xD == -1 && monsterDirec[mon] != WEST) 
          monsterDirec[mon] = WEST; 
      else if (yD == 1 && monsterDirec[mon] != SOUTH) 
          monsterDirec[mon] = SOUTH; 
      else if (yD == -1 && monsterDirec[mon] != NORTH)
          monsterDirec[mon] = NORTH;
      else 
      {
        // Attack is halved by the zombie effect and zeroed by the mummy one. The last argument
        // scales recovery by 16/monsterSpeed, the number of ai calls between this monster's turns,
        // so recovery 3 at speed 4 gives 12.
        int d = monAttack;
        if (scrolls[1]!=0)
          d = d >> 1;// Zombie
        if (scrolls[4]!=0)// Mummy
          d = 0;
        
        // Do damage
        gameManager.manHit(monsterDirec[mon],d,7,monStartRec*(16/monsterSpeed));
        // The monster then waits monStartRec of its own turns in ai.
        monsterRec[mon] = monStartRec;        
      }
      return;
    
    // Change in direction
  
    } else if (xD == 0) 
    {
      // Not adjacent: on the same column or row, the monster turns toward the player, and
      // otherwise it keeps its facing. It then steps one cell that way, or drops back to wandering
      // if blocked.
      if (yD < 0) 
        monsterDirec[mon] = NORTH; 
      else 
        monsterDirec[mon] = SOUTH;  
    } else if (yD == 0) 
    {
      if (xD < 0) 
        monsterDirec[mon] = WEST; 
      else 
        monsterDirec[mon] = EAST;  
    }
    switch(monsterDirec[mon]) 
    {
      case NORTH: mY--;
                  break;
      case EAST : mX++;
                  break;
      case SOUTH: mY++;
                  break;
      case WEST : mX--;
                  break;
    }
    if (mX < 0 || mX >= MAP_WIDTH || mY < 0 || mY >= MAP_WIDTH) 
      collision = true;
    else 
      collision = moveCollision(mX,mY);
    if (collision) 
    { // Hit something
      monsterAction[mon] = 1;
      monWander(mon, false);
    } else 
    { // Move closer to attack
      mapMonster[monsterX[mon]][monsterY[mon]]&=~MON_AND;
      mapMonster[mX][mY]|=mon+1;
      monsterX[mon] = mX;
      monsterY[mon] = mY;
    }
  }
  
  // True if in line of site
  
  public boolean checkInSite(byte mX,byte mY,byte d) 
  {
    // True when orthogonally adjacent, or when within 3 cells on both axes and on the side the
    // monster faces; walls are not checked. Facing EAST at (10,10) with the player at (12,8) gives
    // xD 2 and yD -2, so true.
    byte xP = (byte)gameManager.xMap, yP = (byte)gameManager.yMap;
    byte xD = (byte)(xP-mX), yD = (byte)(yP-mY);
    if ((xD == 0 || yD == 0) && (xD == -1 || xD == 1 || yD == -1 || yD == 1)) 
      return true;
    if (xD >= -3 && xD <= 3 && yD >= -3 && yD <= 3) 
    {
      switch(d) 
      {
        case NORTH: return !(yD>=0);
        case SOUTH: return !(yD<=0);
        case EAST: return !(xD<=0);
        case WEST: return !(xD>=0);
        default: return true;
      }
    }
    return false;
  }
  
  // Set primary color table
  
  public void setColor(int gIdx, short[] color2) 
  {
    short i,j;
    // Slot 0 is set once to 0xFFF, so pixels of that colour map to index 0, which floorToView and
    // the object column routine skip as transparent.
    if (colorCount==0) 
    { // transparant color
      color[0][0]=0xFFF;
      colorCount++;
    }
    // Each texel does a linear search of the palette shared by all textures. Reaching 64 entries
    // throws, so all textures together may use 62 colours besides slot 0.
    for (i=0;i < BLOCK_SIZE*BLOCK_SIZE;i++) 
    {
      boolean newColor = false;
      for (j=0;j<colorCount;j++) 
        if (color[j][0]==color2[i]) 
        {
          gfx[gIdx][i] = (byte)j;
          newColor = true;
          break;
        }
      if (!newColor) 
      { // new color
        color[colorCount][0] = color2[i];
        gfx[gIdx][i] = (byte)colorCount;
        colorCount++;
      }
      if (colorCount >= MAX_COLORS)
        throw new IllegalArgumentException("EC0x02");
    }
  }

  // Converts an image to gfx[]
  
  public void convertImage(int gIdx, Image png, short color2[], int s) 
  {
    // Drawing shifted left by s with rotate 270 plus a horizontal flip swaps rows and columns, so
    // each 64-short run read back is one texture column. color2 must hold 4096 shorts.
    Graphics g = Image.createImage(BLOCK_SIZE,BLOCK_SIZE).getGraphics();
    g.setClip(0,0,BLOCK_SIZE,BLOCK_SIZE);
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    directGraphics.drawImage(png,-s,0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270 | DirectGraphics.FLIP_HORIZONTAL);    
    if ((directGraphics.getNativePixelFormat() != DirectGraphics.TYPE_USHORT_444_RGB) &&
        (directGraphics.getNativePixelFormat() != DirectGraphics.TYPE_USHORT_4444_ARGB))
    {
      throw new IllegalArgumentException("EC0x03 "+directGraphics.getNativePixelFormat());
    }

    directGraphics.getPixels(color2, 0, BLOCK_SIZE, 0, 0, BLOCK_SIZE, BLOCK_SIZE, DirectGraphics.TYPE_USHORT_444_RGB);
    setColor(gIdx,color2);
  }

  // Derive color depth color palette
  
  public void setColorDepth() 
  {    
    // Shade k = 16-l scales each 4-bit channel by (l+1)/16, so shade 1 is full brightness and
    // shade 15 is 2/16, while shade 0 stays the source. 0xF80 at l 7 (shade 9) gives red 0x700 and
    // green 0x40, so 0x740. It reads column 0, so it must follow the last setColor.
    for (short l = 1;l < COLOR_DEPTH;l++) // Color Depth
      for(short c = 0; c < MAX_COLORS;c++) // Color range
      {
        // R
        color[c][COLOR_DEPTH-l] = (short)(((color[c][0]&0xF00)*(l+1)>>4)&0xF00);
        // G
        color[c][COLOR_DEPTH-l] += (((color[c][0]&0xF0)*(l+1)>>4)&0xF0);
        // B
        color[c][COLOR_DEPTH-l] += (((color[c][0]&0xF)*(l+1)>>4)&0xF);
      }
  }

  // Draw wall column xP with texture r
  
  public void doRayCast(int r,int xP) 
  {
    // colSize is the row count minus one and picks the pixelYData row; startGfx is the first texel
    // of the texture column. The shade is the depth bucket minus one, so a wall at depth 64
    // (bucket 4) uses shade 3, at 14/16 brightness.
    int colSize = startEndZ[xP][1] - startEndZ[xP][0]-1;
    int startGfx = startEndZ[xP][2]<<BLOCK_SHIFT; // in resource    
    int offset = 0;
    int z = startEndZ[xP][4]>0?startEndZ[xP][4] - 1:0;
    int g;
    // A column starting above the screen skips that many texture rows through offset and starts at
    // row 0, and the bottom is clamped to ySize; both edits stay in startEndZ.
    if (startEndZ[xP][0] < 0) 
    {
      offset = -startEndZ[xP][0];
      g = xP;
      startEndZ[xP][0] = 0;
    } else
    {
      g = startEndZ[xP][0] * xSize + xP;
    }
    if (startEndZ[xP][1] > ySize)
      startEndZ[xP][1] = (byte)ySize;
    for (int y=startEndZ[xP][0];y<startEndZ[xP][1];y++) 
    {
      view[g] = color[gfx[r][startGfx+pixelYData[colSize][offset++]]][z];
      g += xSize;
    }
  }

  // Draw object column xP from sZ to eZ, skipping s texture rows and leaving transparent pixels
  
  public void doRayCast(int r,int xP,int s,int sZ,int eZ) 
  {
    // Texture rows are mapped over the column's full height from startEndZ, but reading starts s
    // rows in and the end is pulled in by s+1. A stretch of 20 on a 40-row column draws 19 rows
    // showing the texture's lower half, so the image appears slid upward.
    int colSize = startEndZ[xP][1] - startEndZ[xP][0]-1;
    int startGfx = startEndZ[xP][2]<<BLOCK_SHIFT; // in resource    
    int offset = 0;
    int z = startEndZ[xP][4]>0?startEndZ[xP][4] - 1:0;
    int g;
    if (sZ < 0) 
    {
      offset = -sZ;
      g = xP;
      startEndZ[xP][0] = 0;
      sZ = 0;
    } else
    {
      g = sZ * xSize + xP;
    }
    // The bottom is clamped here; the top was clamped above.
    int endIdxY = eZ - (s+1);
    if (endIdxY > ySize) 
      endIdxY = ySize;
    int pixel = offset + s;
    byte mC;
    for (int y=sZ;y<endIdxY;y++) 
    { 
      mC = gfx[r][startGfx+pixelYData[colSize][pixel++]];
      if (mC > 0) view[g] = color[mC][z]; 
      g += xSize;
    }
  }
}
