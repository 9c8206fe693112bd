/*
 * Runs a tile-map role-playing game on a MIDP Canvas, driven by one game thread that the
 * constructor starts. That thread loads the packed resource banks and scripts in initResources and
 * then repeats the boot script until it returns nonzero. The interactive methods (title menu, main
 * loop, messages, choice panels, inventory, battles) are blocking loops: each frame they draw into
 * the off-screen backBuffer through graphics, call sleepFrame, and then read the static key flags
 * that key events set, clearing a flag once they act on it. sleepFrame repaints, so paint hands
 * the screen Graphics to inputScript; sleepFrame also waits while running is false, so nothing
 * advances until resume() is called. Player stats, item counts and script results live in the
 * 256-entry gameVars table, which saveGame writes to the record store together with the camera,
 * stage and the ten sprite slots.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
   /**
    * When true, drawMapLayer fills every event cell in blue and writes its event number (the low 4
    * bits of the flag byte) over it in white.
    */
   private static boolean debugMode=false; // 调试模式

   private BJGame game;
   /**
    * Holds the game thread created at the end of the constructor; run() executes initResources and
    * then exitGame on it.
    */
   private volatile Thread thread;
   /**
    * Gate read by sleepUntilRunning: while false every frame wait polls in 100 ms steps. resume
    * sets it true and pause sets it false, and both also clear all key flags first.
    */
   private boolean running;
   private static Random random;
   /**
    * Milliseconds slept after each repaint in the interactive loops, added to the paint time, so a
    * loop runs at most about 40 frames per second.
    */
   private static int frameDelay = 25; /** 游戏动画帧间隔*/ 

   /**
    * softKeyMode is compared with these values: in right mode the right soft key confirms and the
    * left one goes back, in left mode the roles swap. Center mode matches neither branch, so
    * consumeAction then reports only fire and consumeBack reports nothing.
    */
   private static int softLeftMode = 0;
   private static int softRightMode = 1;
   private static int softCenterMode = 2;

/* 设置软按键类型(根据手机)：右软键 */
   private static int softKeyMode = softRightMode;

/* 屏幕尺寸 */
   public static int screenWidth = 176;
   /**
    * The back buffer is created at this size. The view of 11 by 13 sixteen-pixel cells covers 176
    * by 208 pixels, so the bottom cell row is cut 4 pixels short.
    */
   public static int screenHeight = 204;

   public static int viewCols = 11;
   public static int viewRows = 13;

   /**
    * While the map can scroll, movePlayer keeps the player at view column 5, row 6, the middle of
    * the 11 by 13 view. Near a map edge the camera stops and the player walks off that center.
    */
   public static int centerCol = 5;
   public static int centerRow = 6;

   /**
    * showMainMenu rewrites this before drawing each item: red for the row under the cursor, black
    * for the others.
    */
   public static int textColor=0; /** 文字标准颜色*/
   public static int whiteColor=0xffffff; /** 白色*/

   /**
    * dispatchKeyInput clears all seven flags and then sets the one for the newest key. Menus clear
    * a flag once they act on it, while movement in runMainLoop leaves the direction flag set and
    * repeats as long as inputState is 1.
    */
   public static boolean upPressed = false;
   public static boolean downPressed = false;
   public static boolean leftPressed = false;
   public static boolean rightPressed = false;
   public static boolean firePressed = false;
   public static boolean softLeftPressed = false;
   public static boolean softRightPressed = false;
   public StringBuffer textBuffer = new StringBuffer("");

   /**
    * Filled with the first 19 bytes of bank 0's frame data in initResources. xorBuffer copies up
    * to that many of these bytes over the start of a buffer, so its length argument must not
    * exceed 19.
    */
   private static byte[] imageHeader = new byte[19];

   /**
    * The row is the item number, 0 to 35. Column 0 is the name and column 1 the description;
    * setItemInfo fills them, and the inventory, status page and equip message read them.
    */
   public String[][] itemTable = new String[36][2]; /** 物品名称与描述 */
   /**
    * useItems branches on column 2. A value of 0 heals by columns 0 and 1. A value of 1 equips the
    * item as weapon when column 0 is positive, otherwise as armour when column 1 is positive. Any
    * other value has no effect. Battles add the weapon's column 0 to attack and the armour's
    * column 1 to defence.
    */
   public static int[][] itemStats = new int[36][3]; /** 物品属性 */ /** [0]增血/攻击加成 [1]增体力/防御加成 [2]0:消耗品 1:装备 */

   /**
    * The row is gameVars[levelVar], counted from 0 and shown as level+1. adjustLevel stops raising
    * the level at 10.
    */
   public static int[][] levelStats = new int[20][5]; /** 等级属性 */ /** [0]血上限 [1]体力上限 [2]攻击力 [3]防守 */

   /**
    * The row is currentEnemy during a battle. Column 3 is the frame index in bank 2 used for the
    * enemy card.
    */
   public static int[][] enemyStats = new int[32][5]; /** 本章敌人属性的存储,规定如下： */
   /** [0]初始血
     * [1]攻击力
     * [2]防御
     * [3]图片编号
     * [4]为1时逃跑必定成功
     */

   public static String[] labelTexts = new String[10];

   /**
    * Item counts sit at 20 + item number (slots 20 to 55). Slots 200 to 207 are the player fields
    * named below, slot 9 receives the stage in loadLevel, slot 100 supplies the XOR key, and
    * runMainLoop checks slot 114 every frame. useItems uses slot 0 for the picked item. The whole
    * table is saved and restored by the save code.
    */
   public static int[] gameVars = new int[256]; /** 变量实体 */

   /**
    * Saved as record byte 1 and copied into gameVars[9] by loadLevel. Map data starts at frame
    * (stage-1)*3, so stages count from 1.
    */
   public static byte stage = 0; /** 当前关卡编号*/
   private short fadeMask = 0;

   private byte state = 0;
   /**
    * Every drawing method paints here through graphics. The screen shows it only when flushBuffer
    * copies it during a paint.
    */
   private Image backBuffer; /** 缓冲图片*/
   private Graphics graphics; /** 图形进行辅助绘图*/
   /**
    * paint sets this to the Graphics of the current repaint, so flushBuffer only has a valid
    * target while a paint is in progress.
    */
   public Graphics screenGraphics = null;

   /**
    * Raw code from the last keyPressed. dispatchKeyInput matches -21/21 and -22/22 as the soft
    * keys and sends every other code through getGameAction.
    */
   public int keyCode;
   public int gameAction;

   /**
    * inputState is 1 from a key press until its repeat ends and 0 otherwise. Movement in
    * runMainLoop and scrolling in showHelp run only while it is 1.
    */
   private int inputState = -1;
   /**
    * keyState values: 1 means pressed but not yet handled, 2 means handled at least once, 3 means
    * released before any frame handled it. settleKeyState and releaseKeyState move between these
    * values.
    */
   private int keyState = 0;
   private int pendingAction = 0;

   /**
    * Loaded from the low 8 bits of gameVars[100] by loadHudIcons. xorBuffer XORs every byte past
    * the header copy with it.
    */
   private static byte xorKey=0; /** 异或密钥*/

   /**
    * From the shown calls: bank 0 holds the main script and the 19-byte header, 1 the sprite,
    * portrait and background images, 2 the battle cards, 3 the UI images and the boot and input
    * scripts, 4 the level maps, and 5 the module scripts.
    */
   public static SpriteSheet[] imageBanks = new SpriteSheet[6];
   /**
    * Holds the level script loaded by loadScript, and also executes the main script from bank 0 in
    * runMainScript.
    */
   public static ScriptBuffer scriptEngine;
   /**
    * bootScript runs entry 0 repeatedly at startup. inputScript runs entry 0 on paint, 1 on key
    * press and 2 on key release. moduleScript holds what loadModule reads.
    */
   public static ScriptBuffer bootScript;
   public static ScriptBuffer inputScript;
   public static ScriptBuffer moduleScript;

   /**
    * Temporary holder for an image being drawn. The title background loaded in chooseOption stays
    * here for drawTitleScene to draw each frame.
    */
   private static Image pendingImage;

   /**
    * When not null, drawWorld shows only this image instead of the map. runBattle and
    * slideTransition mode 4 set it, and runMainLoop clears it at the start of every frame.
    */
   private static Image bgImage=null;

   /**
    * Portrait used by slideTransition: modes 0 and 2 load it, and modes 1 and 3 animate it away
    * and drop the reference.
    */
   private static Image popupImage=null;

   private static Image hudIcon;
   private static Image selectorIcons;
   private static Image cellImage;
   /**
    * Indexed by spriteImageIdx. loadTileSheet replaces it with a new empty 32-slot array and
    * unloadTiles sets it to null, so the sprite methods need loadTileSheet to have run first.
    */
   private static Image[] spriteImages; /** 最多32种精灵图片 */
   private static Image digitImage;
   private static Image statusBar = null; /** 上方状态条*/
   private static Image bottomBar = null; /** 底部面板 */
   private static Image leftCard; /** 对战左侧图片 */
   private static Image rightCard; /** 对战右侧图片 */
   private static Image panelTop = null; /** 面板条顶部 */
   private static Image panelBottom = null; /** 面板条底部 */
   private static Image actionIcon = null;
   private static Image titleImage = null; /** 标题图片 */
   /**
    * Top of the bottom panel strip. Message text, choice and inventory prompts, and the slide-in
    * portrait (at panelY-34) are placed relative to it.
    */
   private static int panelY = 114; /** 底部面板条y坐标*/
   private static int textMarginX = 10; /** 底部文字左边距 */
   private static int columnWidth = 32;
   /**
    * Cleared at the start of each main-loop frame and set whenever a direction is handled, even if
    * movePlayer was blocked; when set, the event of the player's cell is checked.
    */
   private boolean moveRequested = false; /* 移动标志:该帧中是否需要移动 */
   private int scrollOffset = 0;
   private boolean mapLoaded = false;
   /**
    * Map cell at the top-left of the view. Drawing subtracts these from sprite cells. movePlayer,
    * scrollCamera, setCamera, loadLevel and readSaveRecord change them.
    */
   public static byte camX = 0; /** 画面左上角所在列*/
   public static byte camY = 0; /** 画面左上角所在行 */
   /**
    * Both readTileLayers and readMapHeader set these from their own headers. They must not exceed
    * 24, the size of the layer arrays.
    */
   public static short mapWidth;
   public static short mapHeight;
   /**
    * Tile code layout: the low 3 bits pick the column and bits 3 to 6 the row of a 16x16 cell in
    * cellImage. objectLayer uses the same code for overlays.
    */
   public static byte[][] baseLayer = new byte[24][24];
   public static byte[][] objectLayer = new byte[24][24]; 
   /* 逻辑层：0x80 不可通行，0x10 有事件（低4位为事件编号），0x60 决定叠加层的绘制顺序 */
   public static byte[][] flagLayer = new byte[24][24]; 

   private static int activeCount = 0;/** 最后一个存活标签的下标*/
   /**
    * Scratch arrays for drawSprites: the slot numbers and the row keys they are sorted by.
    */
   private static byte[] sortedIndex = new byte[10]; /** 排序后的精灵下标*/
   private static byte[] sortedKeys = new byte[10]; /** 排序数组*/
   /**
    * A value of 1 makes drawSprites draw the slot and loadSavedGame reload its image.
    * setSpriteState sets it from the high nibble. Slot 0 is the player, the only slot movePlayer
    * moves.
    */
   private static byte[] spriteActive = new byte[10]; /** 标签标识 */
   private static byte[] spriteCol = new byte[10]; /** 标签逻辑区域坐标*/
   private static byte[] spriteRow = new byte[10]; /** 标签逻辑区域坐标*/
   private static byte[] spriteWidth = new byte[10];  /** 标签图形宽度 */
   private static byte[] spriteHeight = new byte[10];  /** 标签图形高度*/
   /**
    * For the player, movePlayer stores the direction code 1 to 4 here, and drawSprites uses
    * (frame-1)*2 plus spriteAnimTick as the frame column. Other sprites draw column frame-1.
    */
   private static byte[] spriteFrame = new byte[10]; /** 标签当前方向/帧行*/
   /**
    * movePlayer wraps spriteAnimTick back to 0 when it reaches this count.
    */
   private static byte[] spriteMoveLimit = new byte[10]; /** 行走动画帧数 */
   private static byte[] spriteAnimTick = new byte[10]; /** 第几步*/
   private static byte[] spriteState = new byte[10]; /** 标签当前状态 */
   private static byte[] spriteLink = new byte[10];
   private static byte[] spriteImageIdx = new byte[10];/** 标签对应图片在数组的位置(0-31)  */
   /**
    * Low nibble passed to setSpriteState, saved and restored with the sprite.
    */
   private static byte[] spriteExtra = new byte[10];

   /**
    * Saved as record byte 4 and set back to 1 by resetGame.
    */
   private static byte progress = 1; /** 剧情线 progress */

   /**
    * Set from runBattle's argument and used as the enemyStats row in every damage and escape
    * check. resetGame sets it to -1.
    */
   private static int currentEnemy=-1;/** 敌人序号*/
   /**
    * Starts at enemyStats[enemy][0] and never goes below 0. playerAttack reports a win (8) when it
    * reaches 0.
    */
   private static int enemyHp=0; /* 敌人的当前血*/

   private static byte[] tempBytes = new byte[2]; /** 临时数组*/

   /**
    * Slot numbers in gameVars for the player fields. The weapon and armour slots hold an item
    * number, and the battle and status code treat 0 as nothing equipped, so item 0 cannot act as
    * equipment.
    */
   private static int goldVar=200;
   private static int coinsVar=201;
   private static int hpVar=202;
   private static int staminaVar=203;
   private static int levelVar=204;
   private static int bonusVar=205;
   private static int weaponSlot=206;
   private static int armorSlot=207;

   public int pendingKey = 0;
   public int cursorIndex=0;
   public int selectedIndex=-1;
   public String statusText=null;

   public String[] choiceList=null;
   public int choiceCount=0;

   public String dialogText=null;

   private static short[] scanlineBuffer = null;
   public static int frameCounter = 0;

   public static String[] messageBuffer = new String[10];

   /**
    * chooseOption sets this to 1 before its one loadAssets call, so the loading text and bank
    * loads happen only on the first title visit.
    */
   private static int assetsLoaded = 0; /** 游戏素材加载情况 :0：没加载 1：加载*/

   /**
    * Holds Integer item numbers, one entry per distinct item; the counts live in
    * gameVars[20+item]. The save stores one byte per entry and reads it back as 0 to 255.
    */
   public Vector inventory = new Vector(); /** 物资集合 */ /** 保存的是拥有材料的序号*/

   /**
    * addChoice, clearChoices and showChoices address these with indexes 0 to 3. A panel's index is
    * also the gameVars slot that receives its result.
    */
   public ChoicePanel[] menuPanels=new ChoicePanel[4]; /** 面板集合*/

   /**
    * The highlighted visible row (0 to 2) and the first entry shown in showInventory. The chosen
    * entry is listOffset + cursorPos.
    */
   public int cursorPos=0; //物品光标位置
   public int listOffset=0;//物品滚动位置

   /**
    * A scrolling list with a 3-row window. titles and bodies are parallel vectors: entry k's title
    * is listed, and its body goes to the bottom bar while it is highlighted. selectedRow is the
    * highlighted row within the window, and topRow is the entry shown in row 0.
    */
   private class ChoicePanel {
      public Vector titles = new Vector();
      public Vector bodies = new Vector();
      public int selectedRow = 0;
      public int topRow = 0;
      public String pendingText = null;

      public ChoicePanel(){
         // A new panel and a cleared panel share this state, so clearChoices and construction
         // behave the same.
         reset();
      } //创建选择面板

      public void reset(){
         selectedRow = 0;
         topRow = 0;
         pendingText = null;
         titles.removeAllElements();
         bodies.removeAllElements();
      } //重置当前面板

/* 显示选择面板UI，并由用户选择
   index:脚本变量下标
*/
      public int showChoiceDialog(int index, String prompt) {
         // result stays 1 unless the player cancels. upOffset and downOffset nudge a scroll arrow
         // by 4 px after a move and return by 2 px per frame, giving a short bounce.
         int result = 1;
         int upOffset = 0;
         int downOffset = 0;
         int hasAbove = 0;
         int hasBelow = 0;

         // An arrow is shown when entries are hidden above or below the 3-row window. The same
         // test is repeated after each key is handled.
         if (topRow > 0) {
            hasAbove = 1;
         }
         if (topRow + 3 < titles.size()) {
            hasBelow = 1;
         }

         int done = 0;
         while (done==0) {

            // 绘制面板UI
            GameCanvas.this.drawPanel(panelY - 1);
            GameCanvas.this.drawBottomBar(panelY);

            // 提示标题
            graphics.setColor(0x663300);
            graphics.drawString(prompt, textMarginX + 4, panelY + 8, Graphics.LEFT | Graphics.TOP);

            // 绘制选项内容
            for (int row = 0; row < 3 && row + topRow < titles.size(); row++) {
               String line = (String) titles.elementAt(row + topRow);
               if (row == selectedRow) {
                  GameCanvas.this.drawDirectionButton(28, 38 + 18 * row, 3);
                  GameCanvas.this.drawOutlinedText(line, 36, 36 + 18 * row, 0xff0000, whiteColor);
               } else {
                  graphics.setColor(0x000000);
                  graphics.drawString(line, 36, 36 + 18 * row, Graphics.LEFT | Graphics.TOP);
               }
            }
            // showChoices passes the panel number as index, so this reads the body of the
            // highlighted entry (selectedRow + topRow) from this same panel.
            GameCanvas.this.drawTextLines(index, selectedRow + topRow);

            // 绘制提示条和翻页按钮
            GameCanvas.this.drawActionKey("选择", 0xff0000);
            GameCanvas.this.drawBackKey("返回", 0xff0000);

            // The down arrow sits at y 84 plus its bounce. The up arrow moves to y 74 when the
            // down arrow is also shown, otherwise it takes y 84.
            if (titles.size() > 3) {
               int arrowBase = 52;
               if (hasBelow == 1) {
                  GameCanvas.this.drawDirectionButton(138, 32 + arrowBase + downOffset, 1);
                  arrowBase -= 10;
               }
               if (hasAbove == 1) {
                  GameCanvas.this.drawDirectionButton(138, 32 + arrowBase + upOffset, 0);
               }
            }

            // Shows the frame and waits. The keys pressed during the wait are handled right after
            // it.
            GameCanvas.this.sleepFrame(frameDelay);

            // 光标过渡动画
            if (upOffset < 0) {
               upOffset += 2;
            }
            if (downOffset > 0) {
               downOffset -= 2;
            }

            // 按键处理
            if (GameCanvas.this.consumeBack()) {
               result = 0;
               done = 1;
               selectedRow = 0;
               topRow = 0;
            } else if (GameCanvas.this.consumeAction(true)) {
               done = 1;
            } else if (GameCanvas.upPressed) {
               GameCanvas.upPressed = false;
               upOffset = -4;
               // Up on the top visible row keeps the cursor there and scrolls the window up one
               // entry if any are hidden.
               selectedRow--;
               if (selectedRow < 0) {
                  selectedRow = 0;
                  if (topRow > 0) {
                     topRow--;
                  }
               }
            } else if (GameCanvas.downPressed) {
               GameCanvas.downPressed = false;
               downOffset = 4;
               // Down on the bottom visible row scrolls the window. With fewer than 3 entries the
               // cursor is clamped to the last entry; for example, with 2 entries, selectedRow 0
               // goes to 1 and stays there.
               selectedRow++;
               if (selectedRow >= 3) {
                  selectedRow = 2;
                  if (topRow + 3 < titles.size()) {
                     topRow++;
                  }
               } else if (selectedRow >= titles.size() - 1) {
                  selectedRow = titles.size() - 1;
               }
            }

            // 更新按钮状态
            hasAbove = 0;
            hasBelow = 0;
            if (topRow > 0) {
               hasAbove = 1;
            }
            if (topRow + 3 < titles.size()) {
               hasBelow = 1;
            }
         }

         // 保存结果
         if (result == 0) {
            // 0xff (255) marks a cancel, because a valid result is an entry number counted from 0.
            gameVars[index] = 0xff;  // 取消标志
         } else {
            // Example: topRow 2 and selectedRow 1 store entry 3.
            gameVars[index] = selectedRow + topRow;  // 保存选项索引
         }
         return result;

      } 
   }

/* 创建画布：初始化缓冲图、脚本缓冲与素材库，并启动游戏线程 */
    public GameCanvas(BJGame game) {
        // Full-screen mode gives the canvas the whole display, including the soft-key area, whose
        // labels the game draws itself.
        setFullScreenMode(true);
        thread = null;
        this.game = game;
        random = new Random();
        // Seeded with the current time, so randomByte gives a different sequence on each run.
        random.setSeed(System.currentTimeMillis());
        // The back buffer is fixed at 176x204 whatever the real canvas size is, and all layout
        // coordinates assume that size.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        graphics = backBuffer.getGraphics();
        // Text layout throughout uses 18-pixel line spacing with this small system font.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        scanlineBuffer = new short[screenWidth];
        state = 0;
        scriptEngine = new ScriptBuffer(2, 4096);
        bootScript = new ScriptBuffer(2, 300);
        inputScript = new ScriptBuffer(2, 64);
        moduleScript = new ScriptBuffer(0, 5120);
        // Bank i is built with index i. Its data arrives later through loadFromPackage, in
        // initResources for bank 0 and in loadAssets for banks 1 to 5.
        for (int i = 0; i < imageBanks.length; i++) {
            imageBanks[i] = new SpriteSheet(i);
        }
        for (int i = 0; i < 4; i++) {
            menuPanels[i] = new ChoicePanel();
        }
        running = false;
        // The thread starts last, so run() sees every bank, buffer and panel already built, and
        // BJGame.gameCanvas set. running is still false, so any sleepFrame blocks until resume().
        BJGame.gameCanvas = this;
        thread = new Thread(this);
        thread.start();
    }

/* 线程运行*/
    public final void run() {
        // initResources returns only once the boot script's entry 0 returns nonzero, and exitGame
        // then ends the application through game.quit.
        initResources();
        exitGame();
    }

/* 绘制画布 */
    protected void paint(Graphics g){
        // The Graphics is stored before entry 0 runs, so a flushBuffer call made during this paint
        // draws on this repaint's Graphics.
        screenGraphics = g;
        inputScript.runEntry(0);
    }

/* 处理按键按下 */
    public void keyPressed(int keyCode) {
        // The code is stored before entry 1 runs, so updateGameAction or dispatchKeyInput called
        // from the script read this press.
        this.keyCode = keyCode;
        inputScript.runEntry(1);
    }

/* 处理按键释放事件 */
    public void keyReleased(int keyCode) {
        // The release code is not stored. Entry 2 works only from the state left by the press, for
        // example through releaseKeyState.
        inputScript.runEntry(2);
    }

/* 恢复运行 */
    public synchronized void resume(){
        // The flags are cleared first, so keys latched before the pause do not act once running
        // becomes true.
        resetInput();
        running=true;
    }

/* 暂停 */
    public synchronized void pause(){
        resetInput();
        running=false;
    }

/* 获取按键游戏动作类型 */
    public void updateGameAction() {
        // Keys with no game action map to 0, which latchGameAction ignores.
        gameAction = getGameAction(keyCode);
    }

/* 将4个字节合并为整数 */
    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // Little-endian: b0 is the low byte. Example: bytes 0x10, 0x00, 0x00, 0x00 give 16, and
        // four 0xff bytes give -1, matching what writeInt stores.
        return (b3 & 0xff) << 24 | (b2 & 0xff) << 16 | (b1 & 0xff) << 8 | (b0 & 0xff);
    }

/* 生成随机字节*/
    public static byte randomByte(int max) {
        // Shifting left then unsigned right by one clears the sign bit, so the remainder lies from
        // 0 to max-1. Example: max 2 gives 0 or 1. max must be positive; 0 would throw
        // ArithmeticException.
        return (byte) ((random.nextInt() << 1 >>> 1) % max);
    }

/* 重置输入监听 */
    public void resetInput() {
        // Setting inputState to 0 also stops held-key movement until the next press.
        inputState = 0;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        softRightPressed = false;
        softLeftPressed = false;
    }

/* 标记重置*/
    public void settleKeyState() {
        // This is the key-repeat handshake. A press sets keyState 1 and inputState 1. The first
        // frame that handles it moves keyState to 2. releaseKeyState then ends the repeat by
        // clearing inputState.
        if (keyState == 1) {
            // The first frame that handles a press moves it to 2. A key released before any
            // handling (3) ends the repeat right after this one handled step, so a short tap still
            // moves once.
            keyState = 2;
        } else if (keyState == 3) {
            inputState = 0;
        }
    }

/* 根据游戏动作设置对应方向按键状态 */
    public void latchGameAction() {
        // Only these five actions latch a flag and set keyState 1. GAME_A to GAME_D and 0 leave
        // every flag clear after dispatchKeyInput.
        switch (gameAction) {
        case UP:
            upPressed = true;
            keyState = 1;
            break;
        case LEFT:
            leftPressed = true;
            keyState = 1;
            break;
        case RIGHT:
            rightPressed = true;
            keyState = 1;
            break;
        case DOWN:
            downPressed = true;
            keyState = 1;
            break;
        case FIRE:
            firePressed = true;
            keyState = 1;
            break;
        }
    }

/* 将后台缓冲界面绘制到屏幕 */
    public void flushBuffer(){
        // Copies the whole back buffer to the screen. It must run inside paint, where
        // screenGraphics is current.
        screenGraphics.drawImage(backBuffer, 0,0, Graphics.LEFT | Graphics.TOP);
    }

/* 显示通知 */
    protected void showNotify() {
        game.startApp();
    }

/* 隐藏通知 */
    protected void hideNotify(){
      game.pauseApp();
    }

/* 游戏画板触发帧 */
    public void onFrame(int x, int y, int w, int h) {}

/* 显示带有轮廓色的文字，fillColor:文字的颜色 rimColor :轮廓的颜色
   描边
*/
    public void drawOutlinedText(String text, int x, int y, int fillColor, int rimColor) {
        // The rim color drawn at four one-pixel offsets, then the fill color drawn on top, gives a
        // one-pixel outline. Example: text at (36,40) puts rim copies at x 35 and 37 and at y 39
        // and 41.
        graphics.setColor(rimColor);
        graphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

/* 从资源文件加载原始字节数据 */
    public byte[] loadResource(String path) {
        try {
          byte[] buffer;
          // Reads one byte at a time into a growing array, so the whole resource ends up in
          // memory. An IOException anywhere makes the method return null.
          InputStream input = getClass().getResourceAsStream(path);
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          int value;
          while ((value = input.read()) != -1) {
            output.write(value);
          }
          buffer = output.toByteArray();
          input.close();
          output.close();
          input = null;
          output = null;
          return buffer;
      } catch (IOException e) {}
      return null;
    }

/* 睡眠一帧*/
    public void sleepFrame(int duration) {
       // serviceRepaints blocks until the queued paint has run, so the frame is on screen before
       // the wait. sleepUntilRunning then also holds the thread while paused.
       repaint();
       serviceRepaints();
       sleepUntilRunning(duration);
    }

/* 绘制后台缓冲图像到屏幕*/
    public void redraw() {
        flushBuffer();
    }

/* 重置*/
    public void releaseKeyState() {
        // In state 2 the press was already handled, so the repeat stops now. In state 1 nothing
        // has handled it yet, so it is marked 3 and settleKeyState ends the repeat after one step.
        // States 0 and 3 are left as they are.
        if (keyState == 2) {
            inputState = 0;
        } else if (keyState == 1){
            keyState = 3;
        }
    }

/* 输入处理*/
    public void dispatchKeyInput() {
       // Every flag is cleared before one is set, so only the newest key counts as down, and
       // inputState 1 starts the held-key repeat.
       inputState = 1;
       rightPressed = false;
       leftPressed = false;
       downPressed = false;
       upPressed = false;
       firePressed = false;
       softRightPressed = false;
       softLeftPressed = false;

      // Soft keys are matched by raw code before any game action is tried. Every other key goes
      // through getGameAction.
      if (keyCode == -21 || keyCode == 21) {
          softLeftPressed = true;
          keyState = 1;
      } else if (keyCode == -22 || keyCode == 22) {
          softRightPressed = true;
          keyState = 1;
      } else {
          updateGameAction();
          latchGameAction();
      }
    }

/* 显示底部消息对话框   mode:大于0时为进出场过渡图片编号*/
    public void showBottomMessage(int mode, String message) {
       // The portrait slides in using mode as its image index. The message loop below redraws only
       // the bottom bar, so the map and portrait already in the back buffer stay visible above the
       // text.
       if (mode > 0) {
          slideTransition(mode, 0, 0, 0);
       }

/* 消息内容换行操作，每一行有10个文字*/

       int length = message.length();

       // Entry k is the start of line k. Unused entries hold length, so a missing next line reads
       // as ending at length. Example: for 25 characters the starts become 0, 10, 20 and the rest
       // stay 25, giving 3 lines.
       int[] lineBreaks={0,length,length,length,length,length,length,length,length,length,length,length,length,length,length,length,length,length,length,length}; /** 每行的起始位置*/

       int line = 0;
       int charsPerLine=10;

      // An empty message, or one of 200 characters or more, shows no text and no exit slide,
      // although the entrance slide above has already run.
      if (length != 0 && length < charsPerLine * lineBreaks.length) {
         line = 1;
         for (int i = 0; i < length; i++) {
            if (i >= charsPerLine * line) {
               lineBreaks[line++] = i;
            }
         }
         // Each page shows two lines and waits for a key. Example: 3 lines give pages 0 and 2, and
         // page 2 draws characters 20 to 25 with no second line.
         for (int pair = 0; pair < line; pair += 2) {

            this.resetInput();
            int baseY = 66;
            int bob = 0;
            int done = 0;
            while (done==0) {
               // 绘制底部面板
               this.drawBottomBar(panelY);

               // 绘制文字（当前两行）
               graphics.setColor(0);
               // Lines are drawn at y 204-66+4 = 142 and 160, at x 8.
               graphics.drawSubstring(message, lineBreaks[pair], lineBreaks[pair+1]-lineBreaks[pair], 8, screenHeight-baseY+4, Graphics.LEFT | Graphics.TOP);
               if (lineBreaks[pair+1] < length){
                  graphics.drawSubstring(message, lineBreaks[pair+1], (pair+2 < lineBreaks.length ? lineBreaks[pair+2] : length)-lineBreaks[pair+1], 8, screenHeight-baseY+4+18, Graphics.LEFT | Graphics.TOP);
               }

               // 绘制提示箭头
               this.drawDirectionButton((screenWidth>>1)-12, screenHeight - baseY + 40 + bob, 1);
               bob += 2;
               if (bob >= 4) {
                  bob = 0;
               }

               this.sleepFrame(frameDelay);

               // 按键翻页
               if (this.downPressed || this.softRightPressed || this.firePressed) {
                  // Down, the right soft key and fire each turn the page. All three are cleared so
                  // one press does not also turn the next page.
                  this.downPressed = false;
                  this.softRightPressed = false;
                  this.firePressed = false;
                  done = 1;
               }
            }
         }

         // 退出动画
         if (mode > 0) {
            this.slideTransition(mode, 0, 0, 1);
         }

         // Clears any key still latched from the last page, so it cannot reach the caller's loop.
         this.resetInput();

        }
    }

/* 屏幕中央消息显示：带动画提示箭头的文字面板 */
     public void showCenterMessage(int mode, String text) {

/* 文字换行 */
       int length = text.length();

       // 14 line starts allow fewer than 140 characters; longer or empty text shows nothing.
       int[] lineBreaks={0,length,length,length,length,length,length,length,length,length,length,length,length,length}; 

       int line = 0;
       int charsPerLine=10;

       if (length != 0 && length < charsPerLine * lineBreaks.length) {

         // 计算需要显示的行数
         line = 1;
         for (int i = 0; i < length; i++) {
            if (i >= charsPerLine * line) {
               lineBreaks[line++] = i;
            }
         }

         // 每次显示两行文字
         for (int pair = 0; pair < line; pair += 2) {
           this.resetInput();
           // Text is drawn at x 34 and y 152 and 170, with the arrow at x 86. Unlike
           // showBottomMessage, pages advance on the left soft key, and there is no portrait
           // slide.
           int baseY = 56;
           int bob = 0;
           int done = 0;
           while (done==0) {

               this.drawBottomBar(panelY);

               // 绘制文字（当前两行）
               graphics.setColor(0);
               graphics.drawSubstring(text, lineBreaks[pair], lineBreaks[pair+1]-lineBreaks[pair], 34, screenHeight-baseY+4, Graphics.LEFT | Graphics.TOP);
               if (lineBreaks[pair+1] < length){
                  graphics.drawSubstring(text, lineBreaks[pair+1], (pair+2 < lineBreaks.length ? lineBreaks[pair+2] : length)-lineBreaks[pair+1], 34, screenHeight-baseY+4+18, Graphics.LEFT | Graphics.TOP);
               }

               // 绘制提示箭头
               this.drawDirectionButton(86, screenHeight - baseY + 40 + bob, 1);
               bob += 2;
               if (bob >= 4) {
                  bob = 0;
               }

               // 等待下一帧
               this.sleepFrame(frameDelay);

               // 按键翻页
               if (this.downPressed || this.softLeftPressed || this.firePressed) {
                  this.downPressed = false;
                  this.softLeftPressed = false;
                  this.firePressed = false;
                  done = 1;
               }
           }
         }

         // 重置按键状态
         this.resetInput();

       }
     }

/* 用黑色或白色填充整个画面。stateColor:填充颜色（0：黑色，其他：白色）*/
   public void clearScreen(int stateColor){
      // A value of 0 fills with black; any other value fills with white.
      if (stateColor==0) {
             graphics.setColor(0);
      }else{
             graphics.setColor(whiteColor);
      }
      graphics.fillRect(0,0,screenWidth,screenHeight);
   }

/* 用底色填充 */
   public void clearBackground(){
      onFrame(0,0,screenWidth,screenHeight);
   }

/* 在指定位置绘制imageBanks[3]中的图片 */
    public void drawEffectImage(int imageIdx, int x, int y) {
        fadeMask=4095;
        // The reference is dropped and collection requested right after drawing, so the effect
        // image is not kept between frames.
        pendingImage = imageBanks[3].getImage(imageIdx);
        graphics.drawImage(pendingImage, x, y, Graphics.LEFT | Graphics.TOP);
        pendingImage = null;
        System.gc();
    }

/* 绘制三角形（竖着的，横着的按钮）*/
    public void drawArrowIcon(int x, int y, int dir, int fillColor) {
        // Draws a small triangle 8 px across: 0 points up and 1 down (built row by row), 2 points
        // left and 3 right (built column by column). Example, dir 0: row 0 spans x+3 to x+4 and
        // row 5 spans x to x+7.
        graphics.setColor(fillColor);
        if (dir == 0) {
            int[] offsets = {3, 3, 2, 1, 1, 0};
            int[] lengths = {1, 1, 3, 5, 5, 7};
            for (int row = 5; row >= 0; row--) {
                graphics.drawLine(x + offsets[row], y + row, x + offsets[row] + lengths[row], y + row);
            }
        } else if (dir == 1) {
            int[] starts = {0, 1, 1, 2, 3, 3};
            int[] ends = {7, 5, 5, 3, 1, 1};
            for (int row = 5; row >= 0; row--) {
                graphics.drawLine(x + starts[row], y + row, x + starts[row] + ends[row], y + row);
            }
        } else if (dir == 2) {
            int[] offsets = {3, 3, 2, 1, 1, 0};
            int[] lengths = {1, 1, 3, 5, 5, 7};
            for (int col = 0; col < 6; col++) {
                graphics.drawLine(x + col, y + offsets[col], x + col, y + offsets[col] + lengths[col]);
            }
        } else if (dir == 3) {
            int[] starts = {0, 1, 1, 2, 3, 3};
            int[] ends = {7, 5, 5, 3, 1, 1};
            for (int col = 0; col < 6; col++) {
                graphics.drawLine(x + col, y + starts[col], x + col, y + starts[col] + ends[col]);
            }
        }
    }

/* 绘制带高光的箭头按钮 */
    public void drawDirectionButton(int x, int y, int dir) {
        // Draws a 9x5 red triangle (5x9 for sideways ones): 0 points up, 1 down, 2 left, 3 right.
        // Two lighter lines on one edge and a dark line on the other give it relief.
        if (dir == 0) {
            graphics.setColor(0xff3300);
            int[] starts = {4, 3, 2, 1, 0};
            int[] ends = {0, 2, 4, 6, 8};
            for (int row = 0; row < 5; row++) {
                graphics.drawLine(x + starts[row], y + row, x + starts[row] + ends[row], y + row);
            }
            // 高光与阴影
            graphics.setColor(0xff9999);
            graphics.drawLine(x, y + 4, x + 4, y);
            graphics.setColor(0xffccff);
            graphics.drawLine(x + 2, y + 3, x + 4, y + 1);
            graphics.setColor(0x990000);
            graphics.drawLine(x + 5, y + 1, x + 9, y + 4);
        } else if (dir == 1) {
            graphics.setColor(0xff3300);
            int[] starts = {0, 1, 2, 3, 4};
            int[] ends = {8, 6, 4, 2, 0};
            for (int row = 0; row < 5; row++) {
                graphics.drawLine(x + starts[row], y + row, x + starts[row] + ends[row], y + row);
            }
            // 高光与阴影
            graphics.setColor(0xff9999);
            graphics.drawLine(x, y, x + 4, y + 4);
            graphics.setColor(0xffccff);
            graphics.drawLine(x + 2, y + 1, x + 4, y + 3);
            graphics.setColor(0x990000);
            graphics.drawLine(x + 8, y, x + 5, y + 3);
        } else if (dir == 2) {
            graphics.setColor(0xff3300);
            int[] starts = {4, 3, 2, 1, 0};
            int[] ends = {0, 2, 4, 6, 8};
            for (int col = 0; col < 5; col++) {
                graphics.drawLine(x + col, y + starts[col], x + col, y + starts[col] + ends[col]);
            }
            // 高光与阴影
            graphics.setColor(0xff9999);
            graphics.drawLine(x, y + 4, x + 4, y);
            graphics.setColor(0xffccff);
            graphics.drawLine(x + 1, y + 4, x + 3, y + 2);
            graphics.setColor(0x990000);
            graphics.drawLine(x + 1, y + 5, x + 4, y + 8);
        } else if (dir == 3) {
            graphics.setColor(0xff3300);
            int[] starts = {0, 1, 2, 3, 4};
            int[] ends = {8, 6, 4, 2, 0};
            for (int col = 0; col < 5; col++) {
                graphics.drawLine(x + col, y + starts[col], x + col, y + starts[col] + ends[col]);
            }
            // 高光与阴影
            graphics.setColor(0xff9999);
            graphics.drawLine(x, y, x + 4, y + 4);
            graphics.setColor(0xffccff);
            graphics.drawLine(x + 1, y + 2, x + 3, y + 4);
            graphics.setColor(0x990000);
            graphics.drawLine(x, y + 8, x + 3, y + 5);
        }
    }

/* 绘制标题画面 */
    public void drawTitleScene(int startX, int startY, int endX, int endY, int animStep, int selected) {
        // The fill shows wherever the background image does not cover. The two side arrows move
        // outward by animStep (0 or 2), and the caption is row selected of 48x12 cells in
        // titleImage at (66,188).
        graphics.setColor(105,225,30);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Relies on pendingImage still holding the title background that chooseOption loaded on
        // its first call.
        graphics.drawImage(pendingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        this.drawArrowIcon(startX - animStep, startY, 2, 0xeaa11e);
        this.drawArrowIcon(endX + animStep, endY, 3, 0xeaa11e);
        this.drawImageFrame(titleImage, 66, 188, 48, 12, 0, selected);
    }

/* 加载图片资源，初始化UI素材图片*/
   public void loadAssets() {
        // The loading text is shown with a 1 ms frame before the slow bank loads, so it stays on
        // screen while they run.
        drawOutlinedText("载入中...", 70, 180, 0xff0000, whiteColor);
        sleepFrame(1);

        // Banks 1 to 5 are loaded here; bank 0 was loaded in initResources.
        imageBanks[1].loadFromPackage();
        imageBanks[2].loadFromPackage();
        imageBanks[3].loadFromPackage();
        imageBanks[4].loadFromPackage();
        imageBanks[5].loadFromPackage();

        // 加载UI素材
        panelTop = imageBanks[3].getImage(13);
        panelBottom = imageBanks[3].getImage(14);
        actionIcon = imageBanks[3].getImage(15);
        titleImage = imageBanks[3].getImage(16);
        statusBar = imageBanks[3].getImage(18);
        bottomBar = imageBanks[3].getImage(19);
        selectorIcons = imageBanks[3].getImage(9);
        digitImage = imageBanks[3].getImage(17);
     }

/* 标题菜单循环：选项2显示帮助，选项0、1、3写入gameVars[index]后返回 */
   public void chooseOption(int index) {
      // anim alternates between 0 and 2 to pulse the arrows. selected cycles through options 0 to
      // 3, wrapping at both ends.
      int anim = 0;
      int selected = 0;
      int startX = 52;
      int startY = 191;
      int endX = 122;
      int endY = 191;

      fadeMask = 0;
      this.updateView(0);

      // 加载标题界面背景
      if (assetsLoaded == 0) {
         // On the first call the title scene cannot be drawn yet, because titleImage is only
         // loaded below, so the bare background is shown while loading runs.
         pendingImage = imageBanks[3].getImage(4);
         graphics.drawImage(pendingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      } else {
         drawTitleScene(startX, startY, endX, endY, anim, selected);
      }

      // Shows the frame without redrawing the world.
      this.refreshView(0);

      // 首次加载游戏素材
      if (assetsLoaded == 0) {
         assetsLoaded = 1;
         this.loadAssets();
         resetInput();
      }

      // 菜单主循环
      int done = 0;
      while (done == 0) {
         drawTitleScene(startX, startY, endX, endY, anim, selected);

         // 帧间等待
         this.sleepFrame(frameDelay);

         // 更新动画状态
         anim += 2;
         if (anim >= 4) {
            anim = 0;
         }

         // 处理按键输入
         if (leftPressed || upPressed) {

            // 向左或向上：上一个选项
            leftPressed = false;
            upPressed = false;
            selected--;
            if (selected < 0) {
               selected = 3;
            }
         } else if (rightPressed || downPressed) {

            // 向右或向下：下一个选项
            downPressed = false;
            rightPressed = false;
            selected++;
            if (selected >= 4) {
               selected = 0;
            }
         } else if (firePressed || softRightPressed) {

            // 确定键
            softRightPressed = false;
            firePressed = false;

            // Option 2 shows help and stays in the menu. The other options store their number in
            // gameVars[index] and leave.
            if (selected == 2) {

               // 帮助
               this.showHelp();
            } else if (selected == 0 || selected == 1 || selected == 3) {
               gameVars[index] = selected;
               done = 1;
            }
         }
      }

      // 确定选择，准备过渡
      fadeMask = 0;
      if (selected == 3) {
         fadeMask = 4095;
      }
      this.updateView(0);

      if (gameVars[101] <= -1) {
         gameVars[index] = selected;
      }

      System.gc();
   }

/* 显示游戏帮助 */
    public void showHelp() {
       // Shows 9 lines of introLines starting at top, so that array needs at least 9 entries. Only
       // the left soft key leaves. Holding up or down scrolls one line per frame through the
       // inputState repeat, and each arrow turns red only when scrolling that way is possible.
       int xOff = 8;
       int yOff = 0;
       int top = 0;

       int done = 0;
       while (done == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            // 绘制标题栏
            graphics.setColor(0xe00000);
            graphics.drawString("游戏帮助", 60 + xOff, 2 + yOff, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("返回", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            // 显示帮助文本（一次9行）
            for (int row = 0; row < 9; row++) {
               graphics.setColor(0xc0c0c0);
               graphics.drawString(GameText.introLines[row+top], 4 + xOff, row * 18 + 18 + yOff+ 4, Graphics.LEFT | Graphics.TOP);
            }

            // 绘制底部滚动提示
            int leftColor = 0xc0c0c0;
            if (top > 0) {
               leftColor = 0xff0000;
            }
            this.drawArrowIcon(71 + xOff, screenHeight - 12 + yOff, 0, leftColor);

            int rightColor = 0xc0c0c0;
            if (top < GameText.introLines.length - 9) {
               rightColor = 0xff0000;
            }
            this.drawArrowIcon(88 + xOff, screenHeight - 12 + yOff, 1, rightColor);

            this.sleepFrame(frameDelay);

            if (softLeftPressed) {
               softLeftPressed = false;
               done = 1;  // 退出
            }

            if (upPressed && inputState == 1) {
               settleKeyState();
               if (top > 0) {
                  top--;
               }
            } else if (downPressed && inputState == 1) {
               settleKeyState();
               if (top < GameText.introLines.length - 9) {
                  top++;
               }
            }
        }
    }

/* 初始化玩家属性 */
    public void initPlayerStats() {
       // Starting values: slot 200 gets 0, slot 201 gets 3000, the level is 0 (shown as 1) and
       // slot 205 is 0.
       gameVars[goldVar] = 0;
       gameVars[coinsVar] = 3000;
       gameVars[levelVar] = 0;         /* 等级 = 0(显示为1级)*/
       gameVars[bonusVar] = 0;

       // 根据等级设置HP和体力
       int level = gameVars[levelVar];
       // levelStats row 0 must already be filled, or HP and stamina start at 0.
       gameVars[hpVar] = levelStats[level][0];      // 血上限
       gameVars[staminaVar] = levelStats[level][1];      // 体力上限
     }

/* 重置游戏 */
    public void resetGame() {
       // Also gives a fresh, empty spriteImages array, so every sprite image must be loaded again.
       loadTileSheet();

       // 初始化精灵
       for (int i = 0; i < 10; i++) {
          spriteActive[i] = 0;		// 精灵不可见
          spriteLink[i] = -1;
          spriteImageIdx[i] = -1;		// 图片索引
          spriteState[i] = 0;		// 状态
          spriteAnimTick[i] = 0;			// 动画帧
       }
       // All ten slots are cleared, including the player in slot 0.
       activeCount = 0;

       // 其他重置
       progress = 1;
       currentEnemy = -1;
       // Counts in gameVars[20+item] are not touched here. startNewGame zeroes them, and
       // readSaveRecord overwrites them.
       inventory.removeAllElements();  // 清空物品
    }

/* 游戏变量初始化并执行第一段脚本 */
    public void startNewGame() {
       // Every variable is zeroed before the player stats are written, so nothing from an earlier
       // game survives.
       for (int i = 0; i < 256; i++) {
          gameVars[i] = 0;
       }
       initPlayerStats();
       // Runs the main script from entry 1. A result of 5 means the script is suspended, and it is
       // resumed once here.
       if (runMainScript(1) == 5 ) {
          scriptEngine.resume();
       }
    }

/* 角色移动 */
    public int movePlayer(int dir) {
       // Direction codes: 4 up, 1 down, 2 left, 3 right. Facing and the animation tick change
       // before the passability test, so walking into a wall still turns and animates the player.
       // Returns 1 after a move and 0 when blocked.
       spriteFrame[0] = (byte) dir;
       spriteState[0] = 0;
       spriteAnimTick[0]++;

       // 图帧变化
       if (spriteAnimTick[0] >=  spriteMoveLimit[0]) {
          spriteAnimTick[0] = 0;
       }

       if (!canMoveTo(0, dir)) {
          return 0;
       }

       // 根据方向更新坐标，角色接近屏幕边缘时卷动画面
       if (dir == 4) {
          // Vertical scrolling uses centerRow (6) as its threshold. The camera follows only when
          // the player is within 6 rows of the top edge of the view.
          if (spriteRow[0] - camY > centerRow) {
             spriteRow[0]--;
          } else {
             // Example: row 12 with camY 6 gives 12-6 = 6, which is not above 6, so camY becomes 5
             // and the row 11, and the player stays on view row 6.
             if (camY > 0) {
                camY--;
             }
             spriteRow[0]--;
          }
       } else if (dir == 1) {
          // Going down scrolls once the player reaches view row 6. camY stops at mapHeight-13; for
          // example, a 20-row map stops it at 7, after which the player walks toward the bottom
          // edge.
          if (spriteRow[0] - camY < centerRow) {
             spriteRow[0]++;  
          } else {
             if (camY < mapHeight - viewRows) {
                camY++;
             }
             spriteRow[0]++;
          }
       } else if (dir == 2) {
          // Horizontal scrolling uses centerCol (5) as its threshold.
          if (spriteCol[0] - camX > centerCol) {            
             spriteCol[0]--;
          } else {
             if (camX > 0) {
                camX--;
             }
             spriteCol[0]--;
          }
       } else if (dir == 3) {
          // Mirrors the left case around view column 5.
          if (spriteCol[0] - camX < centerCol) {            
             spriteCol[0]++;
          } else {
             // camX stops at mapWidth-11, the last column where the 11-column view still fits the
             // map.
             if (camX < mapWidth - viewCols) {
                camX++;
             }
             spriteCol[0]++;
          }
       }
       return 1;
     }

/* 判断精灵是否可以向指定方向移动，slot:精灵下标 dir:移动方向 ;若可以移动，返回true*/
     public boolean canMoveTo(int slot, int dir) {
         // Uses movePlayer's direction codes. Any other code leaves both steps at 0, so the
         // sprite's own cell is tested. Map edges are tested before the flag bytes are read.
         byte col = spriteCol[slot];                                  
         byte row = spriteRow[slot];						
         int dc = 0;
         int dr = 0;

         if (dir == 4) {
            if (row <= 0) {
               return false;  
            } 
            else { 
               dr=-1;
            }
         } else if (dir == 1) {
            if (row >= mapHeight - 1) {
               return false;  
            } 
            else { 
               dr=1;
            }
         } else if (dir == 2) {
            if (col <= 0) {
               return false;  
            } 
            else { 
               dc=-1;
            }
         } else if (dir == 3) {
            if (col >= mapWidth - 1) {
               return false;  	
            } 
            else { 
               dc=1;  
            }
         }

         // 目标格为不可通行区域时返回false
         if ((flagLayer[row + dr][col + dc] & 0x80) != 0) {
            return false;
         }

         // 检查多格宽精灵额外占据的列
         int extraCols = spriteWidth[slot] / 16 - 1;
         if (extraCols > 0 && (flagLayer[row + dr][col + extraCols + dc] & 0x80) != 0) {
            return false;
         }

         return true;
     }


 /* 精灵渲染：冒泡排序后按row从小到大顺序绘制，使画面位置更靠下的标签能覆盖上面的标签
 */
    public void drawSprites() {

       // 初始化排序数组
       for (byte slot = 0; slot < 10; slot++) {
          // Slots that are not active get index -1. activeCount ends as the highest active slot,
          // which bounds the sort and the draw loop.
          sortedIndex[slot] = -1;													
          if (spriteActive[slot] == 1) {																
             sortedIndex[slot] = slot;
             sortedKeys[slot] = spriteRow[slot];													
             activeCount = slot;																		
          }
       }

       // 冒泡排序（根据row值排序）
       for (byte pass = 0; pass < activeCount; pass++) {														
          // A bubble sort over slots 0 to activeCount, moving index and key together. The
          // comparison is strict, so sprites on the same row keep their slot order. Entries with
          // index -1 are sorted too but skipped when drawing.
          for (byte k = 0; k < activeCount - pass; k++) {													
             if (sortedKeys[k] > sortedKeys[k+1]) {													
                byte tmpIdx = sortedIndex[k];
                byte tmpKey = sortedKeys[k];												
                sortedIndex[k] = sortedIndex[k+1];
                sortedKeys[k] = sortedKeys[k+1];												
                sortedIndex[k+1] = tmpIdx;
                sortedKeys[k+1] = tmpKey;												
             }
          }
       }

       // 按排序结果绘制精灵
       for (byte order = 0; order <= activeCount; order++) {	
          byte sprite = sortedIndex[order];																
          if (sprite != -1) {																	
             // The window test allows one column left of the view (sx -1), so a 32-pixel sprite
             // with its right half in view still draws. It also allows one row below (sy 13), so a
             // tall sprite lifted upward still shows at the bottom edge.
             int sx = spriteCol[sprite] - camX;																
             int sy = spriteRow[sprite] - camY;

             // 跳过屏幕外精灵 
             if (sx < -1 || sx >= viewCols || sy < 0 || sy >= viewRows + 1) {
                continue;
             }

             byte imageIdx = spriteImageIdx[sprite]; 												
             if (imageIdx >= 0) {
                // 计算精灵屏幕坐标
                int px = sx << 4;																
                int py = sy << 4;

                // 获取精灵尺寸和偏移
                byte spriteW = spriteWidth[sprite];												
                byte spriteH = spriteHeight[sprite];
                // Taller sprites are lifted so their bottom edge sits on the cell bottom. Example:
                // a 24-pixel sprite is drawn 8 px higher.
                int offY = spriteH - 16;														

                // 渲染精灵图片
                if (spriteImages[imageIdx] != null) {											
                   if (sprite == 0) {																
                      // Two columns per facing. Example: facing 3 with tick 1 uses column 5. A
                      // spriteMoveLimit above 2 would reach the next facing's columns.
                      this.drawImageFrame(spriteImages[imageIdx], px, py - offY,
                                          spriteW, spriteH,
                                          spriteAnimTick[sprite] + (spriteFrame[sprite] - 1) * 2,
                                          0);
                   } else {
                      // 其他精灵使用静态帧
                      this.drawImageFrame(spriteImages[imageIdx], px, py - offY,
                                          spriteW, spriteH,
                                          spriteFrame[sprite] - 1,
                                          0);
                   }
                }
             }
          }
       }
    }

 /* 在屏幕格(col,row)绘制cellImage中第(sx,sy)块16x16图块 */
        public void drawTile(int col, int row, int sx, int sy) {
            // The clip leaves a single 16x16 cell, and the whole sheet is drawn shifted so cell
            // (sx,sy) lands there. Example: sx 3, sy 3 draws the sheet 48 px left and 48 px up of
            // the cell. The clip is reset afterwards because later drawing expects the full
            // screen.
            int px = col << 4;
            int py = row << 4;
            int cx = sx << 4;
            int cy = sy << 4;

            graphics.setClip(px, py, 16, 16);
            graphics.drawImage(cellImage, px-cx, py-cy, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0,0,screenWidth,screenHeight);

        }

/* 绘制叠加层图块。screenCol screenRow:屏幕格坐标，col row:地图格坐标 */
    public void drawOverlay(int screenCol, int screenRow, int col, int row) {																
          byte tile = objectLayer[row][col];
          // Same bit layout as baseLayer, read from objectLayer.
          drawTile(screenCol, screenRow, tile & 7, (tile & 120) >> 3);
    }

/* 绘制指定地图层（分两层）*/
    public void drawMapLayer(int layer) {

        // 绘制基础地图层
        if (layer == 0) {
           // Reads rows camY to camY+12 and columns camX to camX+10. loadLevel, movePlayer and
           // scrollCamera keep that window inside the map, while setCamera stores whatever it is
           // given.
           int row = camY;																
           int screenRow = 0;	
           // 遍历所有可视行
           while (row < camY + viewRows) {														
              int col = camX;																
              int screenCol = 0;																

              // 遍历所有可视列
              while (col < camX + viewCols) {													
                 // Example: code 0x1B gives 27&7 = 3 and (27&120)>>3 = 3, so sheet cell (3,3).
                 byte tile = baseLayer[row][col];
                 drawTile(screenCol, screenRow, tile & 7, (tile & 120) >> 3);

                 // 绘制精灵下方的叠加层
                 if ((flagLayer[row][col] & 96) == 64) {											
                    // Bits 0x60 of the flag choose the overlay pass: 0x40 draws here, under the
                    // sprites, and 0x60 in the second pass, over them. 0x00 and 0x20 draw no
                    // overlay. Example: flag 0x50 is an under-sprite overlay that is also event 0.
                    this.drawOverlay(screenCol, screenRow, col, row);
                 }

                 // 调试模式：绘制逻辑层
                 if (debugMode) {															
                    byte flags = flagLayer[row][col];

                    // 绘制事件编号
                    if ((flags & 16) != 0) {
                       graphics.setColor(255);
                       graphics.fillRect(screenCol << 4, screenRow << 4, 16, 16);
                       graphics.setColor(whiteColor);
                       graphics.drawString(Integer.toString(flags & 15),
                                           screenCol << 4, screenRow << 4,
                                           Graphics.LEFT | Graphics.TOP);
                    }
                 }

                 col++;
                 screenCol++;
              }

              row++;
              screenRow++;
           }
        } 
        // 绘制精灵上方的叠加层
        else {		
           int row = camY;																
           int screenRow = 0;	

           // 遍历所有可视行
           while (row < camY + viewRows) {													
              int col = camX;															
              int screenCol = 0;															

              // 遍历所有可视列
              while (col < camX + viewCols) {												
                 // This pass runs after drawSprites, so these overlays cover sprites standing on
                 // or behind them.
                 if ((flagLayer[row][col] & 96) == 96) {										
                    this.drawOverlay(screenCol, screenRow, col, row);
                 }

                 col++;
                 screenCol++;
              }
              row++;
              screenRow++;
           }
        }
     }

/* 屏幕画面绘制 */
        public void drawWorld() {

           // A background image replaces the whole map view: no tiles, sprites or overlays are
           // drawn.
           if (bgImage != null) {
              graphics.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
           } 
           else {
              this.drawMapLayer(0);
              // 然后绘制精灵
              this.drawSprites();
              // 最后绘制第1层 
              this.drawMapLayer(1);
           }
     }

/* 绘制战斗HUD */
       public void drawHud(int selected) {
           // 绘制背景
           graphics.drawImage(bgImage, 0, 24, Graphics.LEFT | Graphics.TOP);

           // 绘制状态栏和底部栏
           graphics.drawImage(statusBar, 0, 0, Graphics.LEFT | Graphics.TOP);
           // The bar takes the bottom 44 px, which the cards and choice icons are laid out
           // against. bgImage must be set before this, as runBattle does.
           graphics.drawImage(bottomBar, 0, screenHeight - 44, Graphics.LEFT | Graphics.TOP);

           // 绘制数字
           graphics.setColor(whiteColor);

           // 左侧数值：敌人血量
           this.drawImageFrame(digitImage, 20, 4, 12, 12, 1, 0);
           // Enemy HP is shown at the left and the player's HP at the right, each beside
           // digitImage's frame 1.
           graphics.drawString(Integer.toString(enemyHp), 36, 3, Graphics.LEFT | Graphics.TOP);

           // 右侧数值：玩家血量
           this.drawImageFrame(digitImage, 120, 4, 12, 12, 1, 0);
           graphics.drawString(Integer.toString(gameVars[hpVar]), 136, 3, Graphics.LEFT | Graphics.TOP);

           // 绘制三个行动选项
           int[] frames = {3, 2, 1};
           // Slots sit at x 30, 78 and 126 with icon columns 3, 2 and 1. Row 1 of the same column
           // is drawn over the selected slot, and -1 highlights none.
           for (int slot = 0; slot < 3; slot++) {
              int x = 30 + slot * 48;
              this.drawImageFrame(selectorIcons, x, screenHeight - 24, 20, 20, frames[slot], 0);

              // 如果选中，绘制高亮
              if (slot == selected) {
                 this.drawImageFrame(selectorIcons, x, screenHeight - 24, 20, 20, frames[slot], 1);
              }
           }
     }


 /**
  卡片选择系统:选择左中右哪张卡片，返回选中下标
 */
         public int chooseCard() {
            // Clears keys left over from the last animation. Left and right wrap over slots 0 to
            // 2, and fire or the right soft key confirms.
            this.resetInput();

            int selected = 0;
            int done = 0;
            while (done == 0) {
              drawHud(selected);
              drawImageFrame(leftCard, 0, screenHeight - 84, 32, 40, 0, 0);
              this.drawImageFrame(rightCard, screenWidth - 32, screenHeight - 84, 32,
                                  40, 1, 0);
              this.sleepFrame(frameDelay);

              if (leftPressed) {
                 leftPressed = false;

                 selected--;
                 if (selected < 0) {
                    selected = 2;
                 }
                 continue;
              }
              if (rightPressed) {
                 rightPressed = false;

                 selected++;
                 if (selected >= 3) {
                    selected = 0;
                 }
                 continue;
              }
              if (firePressed || softRightPressed) {
                 softRightPressed = false;
                 firePressed = false;

                 if (selected == 1) {
                    // showItemMenu always returns 0, so after using items the card choice stays
                    // open. Only slots 0 and 2 end this loop.
                    done = showItemMenu();
                 } 
                 else {
                    done = 1;
                 }
              }
            }
            return selected;
         }
 /* 根据玩家选择的卡片行为执行对应动作。 0:攻击 1:道具 2:逃跑 
 */
         public int resolveRound(int action) {
            // Action 0 attacks and action 2 tries to escape. Action 1 does nothing here, and the
            // enemy then attacks.
            int result = 0;

            // 根据行动类型执行
            switch (action) {
              case 0:
                 result = playerAttack();
                 break;
              case 1:
                 break;
              case 2:
                 result = tryEscape();
                 break;
            }

            // 如果战斗未结束，敌人回合
            if (result != 8 && result != 6) {
               // The enemy takes its turn unless the player won (8) or escaped (6). Its own result
               // is 7 when the player's HP hits 0, or 0 otherwise.
               result = enemyAttack();
            }
            return result;
    }


 /* 玩家攻击动画和伤害计算*/
        public int playerAttack() {

           // Four phases: the player card charges, both cards shake, the damage text rises while
           // the enemy card is pushed left, and the enemy card slides back.
           int result = 0;

           // 玩家卡片前冲动画
           int step = 16;
           int slideX = 0;
           int frame2 = 0;
           int done = 0;

           while (done==0) {
              drawHud(-1);
              drawImageFrame(leftCard, 0, screenHeight - 84, 32, 40, 0, 0);
              drawImageFrame(rightCard, screenWidth - 32 - slideX, screenHeight - 84, 32,40, 1, 0);
              sleepFrame(frameDelay);

              // slideX draws at 0, 16, up to 112, and stops at 128, which is above 116
              // (screenWidth - 60), so the charge takes 8 frames.
              slideX += step;
              if (slideX > screenWidth - 60) {
                 done = 1;
              }
           }

           // 攻击抖动动画
           frame2 = 0;
           done = 0;

           // Four frames alternate the player card's frame and shift the enemy card 1 px.
           while (done == 0) {
              drawHud(-1);
              drawImageFrame(leftCard, 0 - frame2 % 2, screenHeight - 84, 32, 40, 0, 0);
              this.drawImageFrame(rightCard, screenWidth - 32 - slideX, screenHeight - 84, 32,
                                  40, frame2 % 2, 0);
              sleepFrame(frameDelay);
              frame2++;
              if (frame2 >= 4) {
                 done = 1;
              }
           }

           // 计算伤害
           int level = gameVars[levelVar];
           // Each attack costs 3 stamina, floored at 0. Stamina takes no part in the damage.
           gameVars[staminaVar]-=3;
           if (gameVars[staminaVar]<=0){
              gameVars[staminaVar]=0;
           }
           int weapon = gameVars[weaponSlot];
           int weaponVal=0;

           if (weapon>0) {
              weaponVal=itemStats[weapon][0];
           }

           // Damage is the level's attack plus the weapon's column 0, minus the enemy's defence,
           // and at least 1. Example: 10 + 4 - 9 gives 5; 10 + 0 - 15 gives 1.
           int baseAtk = levelStats[level][2];

           int atk = baseAtk + weaponVal;

           int dmg=atk;

           dmg-=enemyStats[currentEnemy][2];
           if (dmg<=0){
              dmg=1;
           }

           StringBuffer dmgText=new StringBuffer("-");
           dmgText.append(dmg);

           // 伤害显示动画
           int stepY = 2;
           int shakeAmt = 8;
           int textY = screenHeight - 44 - 48;
           int shakeX = 0;
           int done2 = 0;

           while (done2 == 0) {
              drawHud(-1);
              drawImageFrame(leftCard, shakeX, screenHeight - 84, 32, 40, 0, 0);
              drawImageFrame(rightCard, screenWidth - 32, screenHeight - 84, 32, 40, 1, 0);
              // The text starts at y 112 and rises 2 px per frame. This phase lasts 4 frames, so
              // the 16 px floor is not reached.
              if (textY >= 16) {
                 drawOutlinedText(dmgText.toString(), 12, textY, 0xff0000, whiteColor);
              }
              sleepFrame(frameDelay);

              // shakeX goes 0, -8, -16, -24 and stops at -32, which is four frames.
              shakeX -= shakeAmt;
              if (shakeX < -24) {
                 done2 = 1;
              }
              textY -= stepY;
           }

           // 更新敌人血量
           enemyHp -= dmg;
           // HP drops only after the animation, so the HUD shows the old value until the next
           // phase.
           if (enemyHp <= 0) {
              enemyHp = 0;
           }

           // 敌人卡片返回动画
           int stepX = 8;
           int posX = -24;
           int done3 = 0;

           // The enemy card returns from -24 to 0 in 4 frames. If the enemy has 0 HP, the card is
           // not drawn and the loop ends after one frame.
           while (done3 == 0) {
              drawHud(-1);
              if (enemyHp > 0) {
                 drawImageFrame(leftCard, posX, screenHeight - 84, 32, 40, 0, 0);
              }
              drawImageFrame(rightCard, screenWidth - 32, screenHeight - 84, 32, 40, 1, 0);
              sleepFrame(frameDelay);
              posX += stepX;
              if (posX > 0) {
                 done3 = 1;
              }
              if (enemyHp == 0) {
                 done3 = 1;
              }
           }

           dmgText = null;

           // 如果敌人死亡
           if (enemyHp <= 0) {
              enemyHp = 0;
              result = 8;
           }
           return result;
     }

 /**
  使用道具（调用useItems)
  */
     public int showItemMenu() {
          // Covers the screen with the battle background before the inventory panel is drawn on
          // it.
          graphics.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
          useItems();
          return 0;
     }


 /**
  * 逃跑尝试：敌人标志为1时直接脱离，否则有一半概率成功
  */
  public int tryEscape() {
    int result = 0;

    // Column 4 equal to 1 makes escape always succeed.
    if (this.enemyStats[currentEnemy][4] == 1) {
       return 6;
    }

    // randomByte(2) gives 0 or 1, so otherwise escape succeeds half the time.
    if (randomByte(2) == 0) {
       return 6;  // 逃跑成功
    }

    // A failed escape shows a message and returns 0, so resolveRound lets the enemy attack.
    this.showBottomMessage(0, "逃跑失败");

    return result;
  }

  /* 敌人攻击动画和伤害计算
  */
  public int enemyAttack() {

        // Mirrors playerAttack with the cards swapped. Damage is the enemy's attack minus (the
        // level's defence plus the armour's column 1), at least 1. Example: 15 - (8 + 3) gives 4.
        int result = 0;

        // 敌人卡片前冲动画
        int slideStep = 16;
        int slideX = 0;
        int frame2 = 0;
        int done = 0;

        while (done == 0) {
          drawHud(-1);
          drawImageFrame(leftCard, slideX, screenHeight - 84, 32, 40, 0, 0);
          drawImageFrame(rightCard, screenWidth - 32, screenHeight - 84, 32, 40, 1, 0);
          sleepFrame(frameDelay);

          slideX += slideStep;
          if (slideX > screenWidth - 60) {
             done = 1;
          }
        }

        // 攻击效果
        frame2 = 0;
        done = 0;

        while (done == 0) {
          drawHud(-1);
          drawImageFrame(leftCard, slideX, screenHeight - 84, 32, 40, frame2 % 2, 0);
          // The player card shifts 0 or 1 px while the enemy card alternates frames, showing the
          // hit.
          drawImageFrame(rightCard, screenWidth - 32 + frame2 % 2, screenHeight - 84, 32, 40, 1, 0);
          sleepFrame(frameDelay);

          frame2++;
          if (frame2 >= 4) {
            done = 1;
          }
        }

        // 计算伤害
        int level = gameVars[levelVar];
        // The enemy's turn also costs the player 3 stamina, floored at 0.
        gameVars[staminaVar]-=3;
        if (gameVars[staminaVar]<=0){
           gameVars[staminaVar]=0;
        }
        int armor = gameVars[armorSlot];
        int armorVal=0;

        if (armor>0) {
           armorVal=itemStats[armor][1];
        }

        int baseDef = levelStats[level][3];

        int def = baseDef + armorVal;

        int dmg = enemyStats[currentEnemy][1];
        dmg -= def;
        if (dmg <= 0) {
            dmg = 1;
        }

        // 伤害显示动画
        StringBuffer dmgText = new StringBuffer("-");
        dmgText.append(dmg);

        int stepY = 2;
        int shakeAmt = 8;
        int textY = screenHeight - 44 - 48;
        int shakeX = 0;
        int done2 = 0;

        while (done2 == 0) {
          drawHud(-1);
          drawImageFrame(leftCard, 0, screenHeight - 84, 32, 40, 0, 0);
          drawImageFrame(rightCard, screenWidth - 32 - shakeX, screenHeight - 84, 32, 40, 1, 0);
          if (textY >= 16) {
             drawOutlinedText(dmgText.toString(), screenWidth - 48 + 20, textY, 0xff0000, whiteColor);
          }
          sleepFrame(frameDelay);

          shakeX -= shakeAmt;
          if (shakeX < -24) {
             done2 = 1;
          }
          textY -= stepY;
        }

        // 玩家卡片返回动画
        int stepX = 8;
        int posX = -24;
        int done3 = 0;

        while (done3 == 0) {
          drawHud(-1);
          drawImageFrame(leftCard, 0, screenHeight - 84, 32, 40, 0, 0);
          drawImageFrame(rightCard, screenWidth - 32 - posX, screenHeight - 84, 32, 40, 1, 0);
          sleepFrame(frameDelay);

          posX += stepX;
          if (posX > 0) {
             done3 = 1;
          }
        }

        dmgText = null;
        // The player's HP is reduced after all the animation; reaching 0 yields 7, a defeat.
        gameVars[hpVar] -= dmg;
        if (gameVars[hpVar] <= 0) {
          gameVars[hpVar] = 0;
          result = 7;
        }

        return result;
  }

  /**主战斗函数。
    * @param enemyId 敌人ID
    * @param slot 结果存储变量下标（6:逃离 7:失败 8:胜利）
    */
  public void runBattle(int enemyId, int slot) {

    // selectorIcons is only set by loadAssets. Without the UI images the battle is skipped and
    // counted as an escape (6).
    if (selectorIcons==null) {
       gameVars[slot] = 6;
       return;
    }

    currentEnemy = enemyId;
    bgImage=null;
    // The background is bank 3 image 10. The enemy card comes from bank 2 at enemyStats[enemy][3],
    // and the player card is bank 2 image 0.
    bgImage = getImageFromBank(3, 10);
    leftCard = getImageFromBank(2, enemyStats[currentEnemy][3]);
    rightCard = getImageFromBank(2, 0);
    enemyHp = enemyStats[enemyId][0]; 

    int slideX = 0;
    int done = 0;

    // slideX draws at 0, 16, 32 and 48 and stops at 64, so the entrance takes 4 frames, with the
    // enemy entering from the left and the player from the right.
    while (done == 0) {
      drawHud(-1);
      drawImageFrame(leftCard, slideX - 32, screenHeight - 44 - 40, 32, 40, 0, 0);
      drawImageFrame(rightCard, screenWidth - slideX, screenHeight - 44 - 40, 32, 40, 1, 0);
      sleepFrame(frameDelay);

      slideX += 16;
      if (slideX > 48) {
          done = 1;
      }
    }

    int result = 0;
    done = 0;

    // Rounds repeat until a round returns 6, 7 or 8. Any other result starts a new card choice.
    while (done == 0) {
      int phaseResult = resolveRound(chooseCard());
      switch (phaseResult) {
          case 6:
            result = 6;
            done = 1;
            break;
          case 7:
            result = 7;
            done = 1;
            break;
          case 8:
            result = 8;
            done = 1;
            break;
      }
    }

    // The outcome goes to the caller's slot. The image references are dropped afterwards so
    // drawWorld shows the map again.
    gameVars[slot] = result;

    leftCard=null;
    rightCard=null;
    bgImage=null;

   }


   /* 空回调 */
    public void onEvent(int eventType) {}

/** 使用道具循环，直到玩家取消 */
  public void useItems(){

     int done = 0;

     while (done == 0) {

            // Mode 0 lets the player pick, and the chosen item number or 255 is written to
            // gameVars[0]. The loop lets several items be used in a row until cancel.
            this.showInventory(0, "使用物品", 0);

            int chosen = gameVars[0];
            // 玩家取消选择
            if (gameVars[0] == 255) {
                done = 1;
                break;
            }

            // Consumables lose one from their count (and leave the inventory at 0) before the
            // effect messages are shown.
            if (itemStats[chosen][2] == 0) {

                this.addItem(chosen, 0);

                if (itemStats[chosen][0] > 0) {
                    this.showCenterMessage(0,
                        "生命增加：" + itemStats[chosen][0]);
                }

                if (itemStats[chosen][1] > 0) {
                    this.showCenterMessage(0,
                        "体力增加：" + itemStats[chosen][1]);
                }

                // 应用效果
                int level = gameVars[levelVar];
                // Healing is clamped to the current level's maxima. Example: HP 40 with a maximum
                // of 50 and a +20 item ends at 50.
                gameVars[hpVar] += itemStats[chosen][0];
                gameVars[staminaVar] += itemStats[chosen][1];

                // 不超过上限
                if (gameVars[hpVar] >= levelStats[level][0]) {
                    gameVars[hpVar] = levelStats[level][0];
                }
                if (gameVars[staminaVar] >= levelStats[level][1]) {
                    gameVars[staminaVar] = levelStats[level][1];
                }						
            } else if (itemStats[chosen][2] == 1) {
                // Equipment is not used up. A positive column 0 makes it the weapon, otherwise a
                // positive column 1 makes it the armour; with both at 0 only the message appears.
                int hpBonus = itemStats[chosen][0];
                int powerBonus = itemStats[chosen][1];

                if (hpBonus > 0) {
                    gameVars[weaponSlot] = chosen;
                }
                else if (powerBonus > 0) {
                    gameVars[armorSlot] = chosen;
                }

                // 显示装备信息
                this.showBottomMessage(0, "你装备了：" + itemTable[chosen][0]);
            } else {

                this.showCenterMessage(0, "没有任何效果！");
            }

     }
  }

/* 游戏状态信息显示 */
    public int drawStatusPage() {

       // Always returns 0. Labels sit at x 8 in 18 px rows from y 6; values start at y 24, so they
       // line up with the second label row onward.
       int result=0;

       this.drawDialogBox(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
       this.drawActionKey("物品",0);
       this.drawBackKey("返回",0);

       int rowY=6;

       // 标签
       graphics.drawString(GameText.statusLabels[0], 8, rowY, Graphics.LEFT | Graphics.TOP);
       rowY+=18;
       graphics.setColor(0,0,0);
       graphics.drawString(GameText.statusLabels[1], 8, rowY, Graphics.LEFT | Graphics.TOP);
       graphics.drawString(GameText.statusLabels[8], 80, rowY, Graphics.LEFT | Graphics.TOP);
       rowY+=18;
       graphics.drawString(GameText.statusLabels[2], 8, rowY, Graphics.LEFT | Graphics.TOP);
       graphics.drawString(GameText.statusLabels[3], 80, rowY, Graphics.LEFT | Graphics.TOP);
       rowY+=18;
       graphics.drawString(GameText.statusLabels[4], 8, rowY, Graphics.LEFT | Graphics.TOP);
       rowY+=18;
       graphics.drawString(GameText.statusLabels[5], 8, rowY, Graphics.LEFT | Graphics.TOP);
       rowY+=18;
       graphics.drawString(GameText.statusLabels[6], 8, rowY, Graphics.LEFT | Graphics.TOP);
       rowY+=18;
       graphics.drawString(GameText.statusLabels[7], 8, rowY, Graphics.LEFT | Graphics.TOP);

       rowY = 24;

       int level =gameVars[levelVar];

       graphics.setColor(255,0,0);
       // 血量与等级
       graphics.drawString(Integer.toString(gameVars[hpVar]), 50, rowY, Graphics.LEFT | Graphics.TOP);
       // The level is stored from 0 and shown from 1.
       graphics.drawString(Integer.toString(gameVars[levelVar] + 1), 122, rowY, Graphics.LEFT | Graphics.TOP);
       rowY+=18;
       // 攻击与防御
       int baseAtk =levelStats[level][2];                      
       int baseDef = levelStats[level][3];

       int weapon = gameVars[weaponSlot];
       int armor = gameVars[armorSlot];
       int weaponVal=0;
       int armorVal=0;

       if (weapon>0) {
          weaponVal=itemStats[weapon][0];
       }
       if (armor>0) {
          armorVal=itemStats[armor][1];
       }

       // Same attack and defence formula as the battles, so the page shows the values that damage
       // is computed from.
       int atk = baseAtk + weaponVal;
       int def = baseDef + armorVal;

       graphics.drawString(Integer.toString(atk), 50, rowY, Graphics.LEFT | Graphics.TOP);
       graphics.drawString(Integer.toString(def), 122, rowY, Graphics.LEFT | Graphics.TOP);
       rowY+=18;
       graphics.drawString(Integer.toString(gameVars[coinsVar]), 50, rowY, Graphics.LEFT | Graphics.TOP);
       rowY+=18;
       //武器
       if (weapon>0) {
          graphics.drawString(itemTable[weapon][0], 50, rowY, Graphics.LEFT | Graphics.TOP);
       }else{
          graphics.drawString("无", 50, rowY, Graphics.LEFT | Graphics.TOP);
       }
       rowY+=18;
       //护甲
       if (armor>0) {
          graphics.drawString(itemTable[armor][0], 50, rowY, Graphics.LEFT | Graphics.TOP);
       }else{
          graphics.drawString("无", 50, rowY, Graphics.LEFT | Graphics.TOP);
       }
       rowY+=18;
       graphics.drawString(Integer.toString(gameVars[goldVar]), 50, rowY, Graphics.LEFT | Graphics.TOP);


       return result;
       }

       /*游戏状态信息显示 主逻辑*/
         public void showStatus() {
            // Page 0 is the stats and page 1 the item menu. Confirm switches to the items, back
            // leaves, and after the item menu closes the stats page is drawn again.
            int page = 0;
            boolean finished = false;

            while (finished==false) {
               if (page == 0) {
                  this.drawStatusPage();
                  // The page is drawn once. The inner loop only shows frames and reads keys, since
                  // nothing on it changes until a key is pressed.
                  int pageDone = 0;
                  while (pageDone == 0) {
                     this.sleepFrame(frameDelay);
                     if (this.consumeBack()) {
                        pageDone = 1;
                        finished = true;
                     }
                     if (this.consumeAction(true)) {
                        pageDone = 1;
                        page = 1;
                     }
                  }
               } else {

                  // 显示物品页
                  this.drawWorld();
                  this.useItems();
                  page = 0;
               }
            }
      }

/* 游戏主循环（主要负责游戏的主要画面刷新及运行逻辑） */
          public void runMainLoop() {

     // Each pass clears the background, draws the world and the soft-key labels, shows the frame,
     // handles one input, runs a cell event if the player tried to move, then checks the script
     // result and the purchase slot.
     int scriptResult = 0;
     int stateFlag=0;
     boolean done = false;

     while (done==false) {

        moveRequested = false;

        // 脚本未挂起时清除结果
        if (scriptResult != 5) {
           // 5 is kept over to the next pass, and while it holds no new cell event is started.
           scriptResult = 0;
        }

        // 刷新背景
        if (bgImage != null) {
           // A background image set by a battle or a script lasts only until the next pass.
           bgImage = null;
        }

        // 绘制游戏世界
        this.drawWorld();

        // 绘制底部菜单提示
        graphics.setColor(0xffff00);
        // The labels are fixed, left "菜单" and right "状态", matching the key handling below whatever
        // softKeyMode is.
        graphics.drawString("菜单", 1, screenHeight-1, Graphics.BOTTOM | 
                                                Graphics.LEFT);
        graphics.drawString("状态", screenWidth-1, screenHeight-1, 
                                                Graphics.BOTTOM | 
                                                Graphics.RIGHT);

        this.sleepFrame(frameDelay);

        // 左软键: 菜单
        if (softLeftPressed) {
           softLeftPressed = false;
           // A result of 1 ends the loop. After a load (2) the loop simply carries on with the
           // restored map and player.
           stateFlag = this.showMainMenu();
           if (stateFlag==1){
              done=true;//退出
           }

        // 右软键: 状态
        } else if (softRightPressed) {
           softRightPressed = false;
           this.showStatus();

        // 方向键: 移动
        } else if (upPressed && inputState == 1) {
           // Held keys move the player once per frame while inputState is 1. The codes passed are
           // movePlayer's: 4 up, 1 down, 2 left, 3 right.
           settleKeyState();
           moveRequested = true;
           this.movePlayer(4);
        } else if (downPressed && inputState == 1) {
           settleKeyState();
           moveRequested = true;
           this.movePlayer(1);
        } else if (leftPressed && inputState == 1) {
           settleKeyState();
           moveRequested = true;
           this.movePlayer(2);
        } else if (rightPressed && inputState == 1) {
           settleKeyState();
           moveRequested = true;
           this.movePlayer(3);
        } else if (firePressed) {
           firePressed = false;
        }

        // 检查是否需要触发逻辑区域事件
        if (moveRequested && scriptResult != 5) {
           // The event test uses the player's cell after the move attempt. A blocked move leaves
           // the player in place, so the current cell's event runs again.
           byte col = spriteCol[0];
           byte row = spriteRow[0];
           byte flag = flagLayer[row][col];

           // 检查事件标志
           if( ( flag & 16 ) != 0 ) {
              // Bit 0x10 marks an event cell, and the low 4 bits choose the level-script entry.
              // Example: flag 0x13 runs entry 3.
              scriptResult = scriptEngine.runEntry(flag & 15);
           }
        }

        // 处理脚本结果
        while (scriptResult == 5) {
           // A suspended script is resumed until it returns anything other than 5.
           scriptResult = scriptEngine.resume();
        }

        if (scriptResult == 7) {
           // 游戏结束
           this.showGameOver();
           // Result 7 shows the defeat message and ends the loop; result 1 ends it silently.
           done = true;
        } else if (scriptResult == 1) {
           done = true;
        }
        if (gameVars[114] == 1) {
           // Slot 114 at 1 or 3 asks SmsPurchase for request 1 or 2, and a return of 0 ends the
           // loop. The slot is not cleared here, so while it keeps that value the request is
           // repeated on the next pass.
           int buyGame = 1;
           if (SmsPurchase.requestPurchase(this, buyGame) ==0){
              done=true;//退出
           }
        }
        if (gameVars[114] == 3) {
           int buyGame = 2;
           if (SmsPurchase.requestPurchase(this, buyGame) ==0){
              done=true;//退出
           }
        }
     }

     // Drops the tile sheet and sprite images. A later game must call loadTileSheet (through
     // resetGame) before drawing.
     this.unloadTiles();
      }

/* 游戏结束画面 */
	public void showGameOver() {
        // Only shows the message; the state is left for the caller to reset.
        this.showBottomMessage(0, "由于战斗中不敌对手，身遭重创，游戏失败，请继续游戏。");
    }

/* 绘制双线边框的对话框: x y:起始点 width height:绘制宽高 */
	public void drawDialogBox(int x, int y, int width, int height) {

        // The fill covers the full rectangle, and the borders are drawn inside it.
        graphics.setColor(255, 204, 136);    	  // 内部填充
        graphics.fillRect(x, y, width, height);

        // 绘制边框
        graphics.setColor(198, 90, 0);
        width--;
        height--;
        graphics.drawLine(x, y, x+width, y);     //第一圈边框
        graphics.drawLine(x, y+height, x+width, y+height);

        graphics.drawLine(x+2, y+2, x+width-2, y+2);     //第二圈边框
        graphics.drawLine(x+2, y+height-2, x+width-2, y+height-2);

        graphics.drawLine(x, y, x, y+height);
        graphics.drawLine(x+width, y, x+width, y+height);

        graphics.drawLine(x+2, y+2, x+2, y+height-2);	
        graphics.drawLine(x+width-2, y+2, x+width-2, y+height-2);
     }

/* 加载地图图块图片，并准备精灵图片数组 */
    public void loadTileSheet() {
        // The old sheet is released and collection requested before loading, so the two sheets are
        // not both held at once.
        cellImage = null;
        System.gc();

        cellImage = imageBanks[3].getImage(7);
        // A new array means no sprite images are loaded. setSprite and loadSpriteSheet fill slots
        // on demand.
        spriteImages = new Image[32];
    }

/* 资源清理（标签图像） */
    public void unloadTiles() {
        cellImage = null;
        // spriteImages must not be null here, so this has to follow loadTileSheet.
        for (int i = 0; i < 32; i++) {
                spriteImages[i] = null;
        }
        spriteImages = null;
        System.gc();
    }

/* 游戏内菜单：返回0继续游戏，1退出，2已读取存档 */
    public int showMainMenu() {

         // Items are drawn at x 58 and y 60 + 18i, with the right-pointing cursor arrow at x 46.
         // msgIndex -1 means no save message is showing.
         int offsetX=16;
         int offsetY=40;
         int msgIndex = -1;
         int arrowColor=0xeaa11e;
         int msgTimer = 0;
         int result = 0;
         int cursor = 0;

         int done = 0;
         while (done == 0) {

            // 绘制菜单框
            this.drawDialogBox(0, 0, screenWidth, screenHeight);

            // 绘制菜单项
            for (int i = 0; i < GameText.mainMenu.length; i++) {

               // 标准颜色
               if (i==cursor){
                  textColor=0xff0000;
               }else{
                  textColor=0;
               }

               graphics.setColor(textColor);
               graphics.drawString(GameText.mainMenu[i], 42+offsetX, 20 + i * 18+offsetY, Graphics.LEFT | Graphics.TOP);
            }

            // 底部操作提示
            this.drawActionKey("选择", 0);
            this.drawBackKey("返回", 0);

            this.drawArrowIcon(30+offsetX,24+cursor*18+offsetY,3,0xff0000);

            // 绘制保存的操作结果消息
            if (msgIndex != -1) {
               graphics.setColor(0x663300);
               graphics.drawString(GameText.saveResultMessages[msgIndex], 22+offsetX,4+offsetY, Graphics.LEFT | Graphics.TOP);

               // A save message stays for 10 frames and then disappears.
               msgTimer++;
               if (msgTimer >= 10) {
                  msgTimer = 0;
                  msgIndex = -1;
               }
            }

            this.sleepFrame(frameDelay);

            // Fire or the right soft key acts on the cursor item. The left soft key returns to the
            // game with 0, and up and down wrap over the items.
            if (softRightPressed || firePressed) {
                softRightPressed = false;
                firePressed = false;

                switch (cursor) {
                case 0:
                    // 0 and 1 index saveResultMessages for success and failure. Closing the menu
                    // is left to the player.
                    if (this.saveGame()) {
                       msgIndex = 0;  // 保存成功
                    } else {
                       msgIndex = 1;  // 保存失败
                    }
                    msgTimer = 0;
                    break;
                case 1:
                    // resetGame runs before loading because readSaveRecord appends to the
                    // inventory and setSprite needs a fresh spriteImages array. With no save, a new
                    // game starts.
                    this.resetGame();
                    this.loadSavedGame();
                    result = 2;  // 游戏读取
                    done = 1;
                    break;
                case 2:
                    // Help closes the menu too, with result 0, so the game continues.
                    this.showHelp();
                    done = 1;
                    break;
                case 3:
                    result = 1;  // 退出
                    done = 1;
                    break;
                }

            } else if (softLeftPressed) {
                softLeftPressed = false;
                done = 1;  // 返回游戏
            } else if (upPressed) {
                upPressed = false;

                cursor--;
                if (cursor < 0) {
                    cursor = GameText.mainMenu.length - 1;
                }
            } else if (downPressed) {
                downPressed = false;
                cursor++;
                if (cursor >= GameText.mainMenu.length) {
                    cursor = 0;
                }
            }
         }

         return result;
    }

/* 触发读取游戏 */
    public boolean loadSavedGame() {

       // With no readable save a new game starts, and the method returns false.
       boolean loaded = this.readSaveRecord();

       if (!loaded) {
          this.startNewGame();
          return false;
       }

       // 恢复所有精灵图片
       for (int i = 0; i < 10; i++) {
          // readSaveRecord restored the image indexes, but spriteImages is the fresh array from
          // resetGame, so each active sprite's image is loaded again.
          if (spriteActive[i] == 1) {
             this.loadSpriteSheet(i);
          }
       }

       return loaded;
   }

/* 退出游戏 */
    public void exitGame() {
   	  game.quit();
     }

/* 初始化资源：读取打包数据、密钥和脚本，显示启动画面 */
     public void initResources() {

     // Bank 0 is loaded first because the header bytes and the main script both come from it.
     imageBanks[0].loadFromPackage();
     // The first 19 bytes of bank 0's data become imageHeader, which xorBuffer copies over the
     // start of a buffer.
     System.arraycopy(imageBanks[0].frameData, 0, imageHeader, 0, 19);
     // Main script entry 0 runs before the boot and input scripts are taken from bank 3, frames 0
     // and 8.
     runMainScript(0);

     byte[] bootData = imageBanks[3].getFrameData(0, 0);
     bootScript.reset();
     bootScript.load(bootData, 0, bootData.length);
     bootData = null;

     byte[] inputData = imageBanks[3].getFrameData(8, 0);
     inputScript.reset();
     inputScript.load(inputData, 0, inputData.length);
     inputData = null;

     // 绘制启动画面
     pendingImage = loadImage("/game1313_176.PNG");
     // The splash stays for 1000 ms once running is true, since sleepFrame first waits for resume.
     graphics.drawImage(pendingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
     sleepFrame(1000);
     pendingImage = null;

     // 执行启动脚本直到返回非0
     int done = 0;
     // Entry 0 of bootScript runs repeatedly, 50 ms apart, until it returns nonzero. After that
     // run() reaches exitGame, which quits.
     while (done==0) {
        done=bootScript.runEntry(0);
        repaint();
        serviceRepaints();
        try {
           Thread.sleep(50);
        } catch (InterruptedException e) {}
     }
    }

/* 从资源包0中取出脚本数据，交给脚本引擎从指定入口开始执行 */
    public int runMainScript(int entry) {
       // Bytes 2 and 3 of bank 0's offset and size tables give the start and length of the main
       // script inside frameData.
       int bytePos = BJGame.bytesToShort(imageBanks[0].offsets[2], imageBanks[0].offsets[3]);
       int byteLen = BJGame.bytesToShort(imageBanks[0].sizes[2], imageBanks[0].sizes[3]);
       // The engine's result is returned unchanged; startNewGame treats 5 as suspended.
       return scriptEngine.execute(imageBanks[0].frameData, bytePos, byteLen, entry);
    }

/* 等待running标志恢复为true，然后再睡眠指定时间 */
    public void sleepUntilRunning(long waitTime) {

        // Polls every 100 ms while paused and ignores interruptions. The requested sleep always
        // follows the wait.
        while (running == false) {
            try {
              Thread.sleep(100L);
            } catch (InterruptedException ex) {}
        }

        try {
          Thread.sleep(waitTime);
        } catch (InterruptedException ex) {}
    }

/** 在(posX, posY)处绘制图片中大小为frameW*frameH的第(frameCol, frameRow)帧 */
     public void drawImageFrame(Image img, int posX, int posY,
        int frameW, int frameH, int frameCol, int frameRow) {

     graphics.setClip(posX, posY, frameW, frameH);
     // The clip keeps only one frameW×frameH cell. The image is shifted so that cell lands on
     // (posX, posY). With frameW 32 and frameCol 1, the image is drawn 32 px to the left.
     graphics.drawImage(img, posX - frameW * frameCol, posY  - frameH * frameRow, Graphics.LEFT | Graphics.TOP);
     graphics.setClip(0,0,screenWidth,screenHeight);

    }

/* 从给定的文件路径（相对于 JAR 包内）加载一张图片，并返回该 Image 对象 */
     public Image loadImage(String fileName) {
           // Any failure, including a missing resource, leaves null as the result.
           Image result = null;
           try {
               // Read through the class's own stream: MicroEmulator finds a named image only once
               // the MIDlet has been constructed, and the game thread asks for the splash before.
               result = Image.createImage(getClass().getResourceAsStream(fileName));
           } catch (Exception e) {}
           return result;
     }

/* 将一个 32 位整数以小端序写入目标字节数组 */
   public void writeInt(byte[] data, int offset, int value) {
      // Little-endian, the inverse of bytesToInt. Example: 0x01020304 is stored as 04, 03, 02, 01.
      data[offset] = (byte) (value & 0xff);
      data[offset + 1] = (byte) ((value >> 8) & 0xff);
      data[offset + 2] = (byte) ((value >> 16) & 0xff);
      data[offset + 3] = (byte) (value >> 24);
    }

/* 保存游戏到记录存储*/
    public boolean saveGame() {
       // Record layout: 6 header bytes, 10 sprites of 12 bytes (6 + 120 = 126, where the variables
       // start), 256 variables of 4 bytes (1024 bytes), then one byte per inventory entry from
       // offset 1150.
       int varsOffset = 126;
       // Example: 3 items give a record of 1024 + 126 + 3 = 1153 bytes.
       byte[] buffer = new byte[1024 + varsOffset + inventory.size()];
       int pos = 0;

       // Bytes 0 and 5 are written as 0, and readSaveRecord does not read them.
       buffer[pos + 0] = 0;
       buffer[pos + 1] = stage;
       buffer[pos + 2] = camX;
       buffer[pos + 3] = camY;
       buffer[pos + 4] = progress;
       buffer[pos + 5] = 0;
       pos += 6;

       // 保存所有精灵 for 10个
       for (int i = 0; i < 10; i++) {
            // Sprite i occupies bytes 6 + 12i to 17 + 12i, with fields in the same order
            // readSaveRecord reads them.
            buffer[pos + 0] = spriteActive[i];
            buffer[pos + 1] = spriteCol[i];
            buffer[pos + 2] = spriteRow[i];
            buffer[pos + 3] = spriteWidth[i];
            buffer[pos + 4] = spriteHeight[i];
            buffer[pos + 5] = spriteFrame[i];
            buffer[pos + 6] = spriteMoveLimit[i];
            buffer[pos + 7] = spriteAnimTick[i];
            buffer[pos + 8] = spriteState[i];
            buffer[pos + 9] = spriteLink[i];
            buffer[pos+10 ] = spriteImageIdx[i];
            buffer[pos+11] = spriteExtra[i];
            pos += 12;
       }

       // 保存所有变量 for 变量
       for (int i = 0; i < 256; i++) {
            // Variable i is written at 126 + 4i, independent of pos.
            this.writeInt(buffer, varsOffset + i * 4, gameVars[i]);
       }

       // 物实体的序号存储
       pos += 1024;
       // pos is 1150 here (126 + 1024). Only item numbers are written; their counts are already
       // among the variables.
       for (int i = 0; i < inventory.size(); i++) {
          buffer[pos + i] = (byte) ((Integer)inventory.elementAt(i)).intValue();
       }

       boolean result = true;

       try {
          // The store is created if missing. Record 1 is overwritten; if it does not exist yet,
          // addRecord adds it, and in a new store the first record gets ID 1.
          RecordStore rs= RecordStore.openRecordStore("gamedb", true);
          try{
             rs.setRecord(1, buffer, 0, buffer.length);
          }catch(InvalidRecordIDException ex){
             try {
                rs.addRecord(buffer, 0, buffer.length);
             }catch (Exception e){
                result=false;
             }
          }catch (Exception e) {
             result=false;
          }
          // The store is closed even after a failed write. A failure in closing also makes the
          // result false.
          rs.closeRecordStore();
          rs = null;
       }catch (Exception e){
          result = false;
       }
       if(!result){
          BJGame.log("savegame error");
       }
       buffer = null;
       return result;
    }

/*  读取存储已存档记录 */
    public boolean readSaveRecord() {

      byte[] buffer = null;
      RecordStore rs= null;
      int varsOffset = 126;
      int headerSize = 1024 + varsOffset;

      try {
         // Opening with create set to true means a missing store is created empty, and then
         // getRecord(1) throws, so the method returns false and the caller starts a new game.
         rs= RecordStore.openRecordStore("gamedb", true);
         buffer = rs.getRecord(1);
         rs.closeRecordStore();
         rs = null;
      }catch (Exception e) {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         }catch (Exception ex) {}
         return false;
      }

      int pos = 0;
      stage = buffer[pos + 1];
      camX = buffer[pos + 2];
      camY = buffer[pos + 3];
      progress = buffer[pos + 4];

      // loadLevel runs once the stage is known and before sprites and variables are restored. The
      // saved variables then overwrite the gameVars[9] it sets, and its camera clamp applies to
      // the saved camX and camY.
      this.loadLevel();
      pos += 6;

      // 读取所有精灵 for 10个
      for (int i = 0; i < 10; i++) {
            spriteActive[i] = buffer[pos + 0];
            spriteCol[i] = buffer[pos + 1];
            spriteRow[i] = buffer[pos + 2];
            spriteWidth[i] = buffer[pos + 3];
            spriteHeight[i] = buffer[pos + 4];
            spriteFrame[i] = buffer[pos + 5];
            spriteMoveLimit[i] = buffer[pos + 6];
            spriteAnimTick[i] = buffer[pos + 7];
            spriteState[i] = buffer[pos + 8];
            spriteLink[i] = buffer[pos + 9];
            spriteImageIdx[i] = buffer[pos + 10];
            spriteExtra[i] = buffer[pos + 11];
            pos += 12;
      }

      // 设置所有变量 for变量
      for (int i = 0; i < 256; i++) {
         // Variable i is read little-endian from 126 + 4i.
         gameVars[i] = bytesToInt(buffer[pos + i * 4],
                   buffer[pos + i * 4 + 1],
                   buffer[pos + i * 4 + 2],
                   buffer[pos + i * 4 + 3]);
      }

      // 物实体的序号存储
      pos += 1024;
      // Bytes past offset 1150 are the item numbers, so a record of exactly 1150 bytes gives an
      // empty inventory.
      int size = buffer.length - headerSize;

      // 加载对应实体 
      for (int i = 0; i < size; i++) {
         // Entries are appended, so the inventory must be cleared beforehand, as resetGame does.
         byte value = buffer[pos + i];
         inventory.addElement(new Integer(value & 0xFF));
      }

      buffer = null;
      mapLoaded = false;

      return true;
    }

/* 读取地图宽高与逻辑层数据:数据，偏移量 */
    public int readMapHeader(byte[] data, int offset) {

       // Layout: width as 2 bytes, height as 2 bytes, then width*height flag bytes stored row by
       // row. Returns the bytes consumed; example: 20x15 gives 4 + 300 = 304.
       int pos = offset;
       int size;

       // 获取宽度和高度
       mapWidth = (short) BJGame.bytesToShort(data[pos], data[pos + 1]);
       pos+=2;
       mapHeight = (short) BJGame.bytesToShort(data[pos], data[pos + 1]);
       pos+=2;

       // 复制逻辑层
       size = mapWidth * mapHeight;
       for (int row = 0; row < mapHeight; row++) {
          System.arraycopy(data, pos, flagLayer[row], 0, mapWidth);
          pos += mapWidth;
       }

       return 4 + size;
    }

/* 加载地图的基础图层（baseLayer）和叠加图层（objectLayer） */
   public int readTileLayers(byte[] data, int offset) {

       // Layout: a 4-byte width and height header, then the base layer and the object layer, each
       // width*height bytes. Each pass copies a base row and the object row lying exactly one
       // layer (size bytes) later.
       int pos = offset;
       int size;

       // 获取宽度和高度
       mapWidth = (short) BJGame.bytesToShort(data[pos], data[pos + 1]);
       pos+=2;
       mapHeight = (short) BJGame.bytesToShort(data[pos], data[pos + 1]);
       pos+=2;

       // 复制基础图层和叠加层
       size = mapWidth * mapHeight;
       for (int row = 0; row < mapHeight; row++) {
          System.arraycopy(data, pos, baseLayer[row], 0, mapWidth);
          System.arraycopy(data, pos + size, objectLayer[row], 0, mapWidth);
          pos += mapWidth;
       }

       // Example: a 20x15 map consumes 4 + 300 + 300 = 604 bytes.
       return 4 + size + size;
    }

/* 把关卡脚本数据装入脚本引擎 */
   public void loadScript(byte[] data, int offset, int length) {
       // Reset before loading, so the previous level's script is replaced rather than added to.
       scriptEngine.reset();
       scriptEngine.load(data, offset, length);
   }

/* 刷新画面：mode为1时先重绘游戏世界 */
   public void refreshView(int mode) {
       // With mode 1 the world is redrawn first; any other value only shows the current buffer for
       // a 1 ms frame.
       if (mode == 1) {
          drawWorld();
       }
       sleepFrame(1);
   }

/* 刷新画面：mode为1时先重绘游戏世界 */
   public void updateView(int mode) {
       // Same behaviour as refreshView.
       if (mode == 1) {
          drawWorld();
       }
       sleepFrame(1);
   }

/* 空回调 */
   public void onAction(int actionId, int param2) {}

    /* 根据当前关卡编号加载地图和脚本，并修正摄像机位置 */
    public void loadLevel() {
       gameVars[9] = stage;
       // Each stage owns three bank-4 frames starting at (stage-1)*3, so stage 1 starts at frame 0
       // and stage 2 at frame 3.
       int mapIdx = (stage - 1) * 3;
       // The data holds the tile layers, then the flag header and flags, then the level script to
       // the end. Example: for a 20x15 map the script starts at 604 + 304 = 908.
       byte[] raw = imageBanks[4].getFrames(mapIdx, 3, 0);

       // 读取瓦片图层
       int filePtr = readTileLayers(raw, 0);

       // 读取逻辑图层
       int scriptPtr = readMapHeader(raw, filePtr);

       // 读取脚本
       this.loadScript(raw, filePtr + scriptPtr, raw.length - filePtr - scriptPtr);

       // 确保摄像头不越界
       if (camX + viewCols >= mapWidth) {
          // Clamps the view inside the map. Example: mapWidth 20 with camX 12 gives 23 >= 20, so
          // camX becomes 9.
          camX = (byte) (mapWidth - viewCols);
       }
       if (camY + viewRows >= mapHeight) {
          camY = (byte) (mapHeight - viewRows);
       }

       mapLoaded = true;
       scrollOffset = 0;
       // Keys held during the load are dropped, so they cannot move the player on the new map.
       this.resetInput();
       raw = null;
       System.gc();

    }

/* 读取异或密钥并加载HUD图标 */
     public void loadHudIcons(int vout) {

       // Only the low 8 bits of the variable are kept. It must be set before xorBuffer is used.
       xorKey = (byte) gameVars[100];

       hudIcon = imageBanks[3].getImage(1);     

   }

/* 从素材库imageBanks[1]中重新加载指定精灵的图片 */
     public void loadSpriteSheet(int spriteIdx) {

         // Indexes of 10 or more are ignored, as are sprites with no image (-1).
         if(spriteIdx>=10) {
           return;
         }
         byte imageIdx = spriteImageIdx[spriteIdx];
         if(imageIdx < 0) {
           return;
         }

         // The old image is released and collection requested before the same slot is loaded
         // again.
         if(spriteImages[imageIdx] != null) {         
            spriteImages[imageIdx] = null;
            System.gc();
         }   

         spriteImages[imageIdx] = imageBanks[1].getImage(imageIdx);
        }

   /* 从素材库imageBanks[5]取出编号为soundId-1的数据装入sfxPlayer */
    public void loadModule(int moduleId) {
       // Module ids count from 1: moduleId 1 reads frame 0. An id of 0 reaches no data; runModule
       // skips it.
       byte[] moduleData = imageBanks[5].getFrameData(moduleId-1, 0);

       // When bank 5 returns no data, moduleScript keeps whatever it held before.
       if (moduleData == null) {
          return;
       }

       moduleScript.reset();
       moduleScript.load(moduleData,0,moduleData.length);


       moduleData = null;
    }

/* 设置精灵的图片、动画帧数和尺寸，图片未加载时先加载 */
   public void setSprite(int spriteIdx, int imageIdx, int moveLimit, int width, int height) {

       // spriteImages must exist (after loadTileSheet) and imageIdx must be 0 to 31. Both branches
       // store the same fields; only a missing image is loaded first.
       if(spriteIdx>=10) {
          return;
       }

       // imageIdx indexes the 32-entry spriteImages. Its image is loaded from bank 1 only if not
       // already present.
       if(spriteImages[imageIdx] != null) {    
          spriteMoveLimit[spriteIdx] = (byte) moveLimit;						
          spriteImageIdx[spriteIdx] = (byte) imageIdx;								
          spriteWidth[spriteIdx] = (byte) width;						
          spriteHeight[spriteIdx] = (byte) height;						
       } 
       else {
          spriteImages[imageIdx] = imageBanks[1].getImage(imageIdx);
          spriteImageIdx[spriteIdx] = (byte) imageIdx;							
          spriteMoveLimit[spriteIdx] = (byte) moveLimit;					
          spriteWidth[spriteIdx] = (byte) width;						
          spriteHeight[spriteIdx] = (byte) height;						
       }
    }

/* 设置精灵的激活标志（高4位）与附加值（低4位） */
     public void setSpriteState(int spriteIdx, int stateValue) {

       if(spriteIdx>=10) {
          return;
       }

       // The high nibble is the active flag and the low nibble the extra value. Example: 0x13
       // gives active 1 and extra 3.
       spriteActive[spriteIdx] = (byte) ((stateValue & 240) >> 4);		
       spriteExtra[spriteIdx] = (byte) (stateValue & 15);				
       // Frame 1 is the first column, since drawSprites draws column frame-1.
       spriteFrame[spriteIdx] = 1;							
    }

/* 瞬间切换精灵的显示图片 */
     public void setSpriteFrame( int spriteIdx, int frameValue) {

       if(spriteIdx>=10) {
          return;
       }
       spriteFrame[spriteIdx] = (byte) frameValue;				
    }

/* 直接重置精灵的地图坐标 */
     public void setSpritePosition(int spriteIdx, int gridX, int gridY) {

       if(spriteIdx>=10) {
          return;
       }

       // Cells are stored as given; the camera is left where it is.
       spriteCol[spriteIdx] = (byte) gridX;
       spriteRow[spriteIdx] = (byte) gridY;
   }

/* 加载模块脚本并把入口2的执行结果写入变量 */
      public void runModule(int moduleId, int varIndex) {

       // moduleId 0 or less does nothing and leaves the variable unchanged.
       if(moduleId>0){
          loadModule(moduleId);
          gameVars[varIndex] = moduleScript.runEntry(2);
       }
    }


/* 精灵清场（保留0号精灵） */
     public void clearSprites(int param) {

       // Slot 0, the player, keeps its state.
       for(int i = 1; i < 10; i++) {			
          spriteActive[i] = 0;			
          spriteLink[i] = -1;				
          spriteImageIdx[i] = -1;	
          spriteState[i] = 0;		
          spriteAnimTick[i] = 0;	
       }

       // Image slot 0 is kept. If the player's image sits in another slot, the player is not drawn
       // until setSprite or loadSpriteSheet loads it again.
       for(int i = 1; i < 32; i++) {						
          if(spriteImages[i] != null) {
             spriteImages[i] = null;
          }
       }

       System.gc();
    }

/* 设置逻辑区域单个小块的属性 */
     public void setTile(int col, int row, int value) {
       // Only the upper bounds are tested, against the current map size.
       if((row<mapHeight)&&(col<mapWidth)){
           flagLayer[row][col] = (byte)value;
       }
    }

     /**
      * Stores the view corner as given. The caller must keep the 11 by 13 window inside the map,
      * because drawMapLayer reads those cells directly.
      */
     public void setCamera(int targetCol, int targetRow) {
          camX = (byte)targetCol;
          camY = (byte)targetRow;
    }


/* 逐格滚动摄像机，targetCol:目标列 targetRow:目标行 */
      public void scrollCamera(int targetCol, int targetRow) {

         // 水平移动
         int done = 0;
         // Moves one column per frame and redraws each step, then does the same for rows. Example:
         // camX 3 to target 6 takes 3 frames. Hitting a map edge ends that axis early: break for
         // columns, return for rows.
         while(done==0) {
            if(targetCol < camX) {
               if (camX <= 0) {
                  break;
               }
               camX--;
               this.drawWorld();
               this.sleepFrame(frameDelay);
            }
            if(targetCol > camX){

               // The >= test stops camX at mapWidth-11, the last position where the view fits.
               if(camX + viewCols >= mapWidth){
                  break;
               }
               camX++;
               this.drawWorld();
               this.sleepFrame(frameDelay);
            }
            if(targetCol == camX){
               done = 1;
            }
         }

         // 垂直移动
         done = 0;

         while(done==0) {
            if(targetRow < camY) {
               if (camY <= 0) {
                  return;			
               }
               camY--;
               this.drawWorld();
               this.sleepFrame(frameDelay);
            }
            if(targetRow > camY) {

               if(camY + viewRows >= mapHeight) {
                  return;			
               }
               camY++;
               this.drawWorld();
               this.sleepFrame(frameDelay);
            }
            if(targetRow == camY){
               done =1;
            }
         }
    }



/**
  * 按spriteIdx的坐标比较，移动主角到目标点(targetCol, targetRow)，受阻时尝试侧向绕行
*/
       public void moveSpriteTo(int spriteIdx, int targetCol, int targetRow) {

        // Rows are matched first, then columns, with one redrawn frame per step. When the straight
        // step is blocked, it side-steps in lastDir, else in the other side direction, and
        // remembers which worked. It returns when all of these are blocked. Positions are read
        // from spriteIdx, but movePlayer always moves sprite 0, so the two agree only for
        // spriteIdx 0.
        int lastDir = 2;
        int done = 0;

        while(done==0) {
           byte row = spriteRow[spriteIdx];
           if (row > targetRow) {

              if (this.movePlayer(4)==0) {

                 if (lastDir==2) {
                    if (this.movePlayer(2)==0) {
                       if (this.movePlayer(3)==0) {
                          return;
                       }
                       lastDir = 3;
                    }
                 } else if (lastDir == 3) {
                    if (this.movePlayer(3)==0) {
                       if (this.movePlayer(2)==0) {
                          return;
                       }
                       lastDir = 2;
                    }

                 }

              }
              this.drawWorld();
              this.sleepFrame(frameDelay);

           } else if (row < targetRow) {
              if (this.movePlayer(1)==0) {

                 if (lastDir==2) {
                    if (this.movePlayer(2)==0) {
                       if (this.movePlayer(3)==0) {
                          return;
                       }
                       lastDir = 3;
                    }
                 } else if (lastDir == 3) {
                    if (this.movePlayer(3)==0) {
                       if (this.movePlayer(2)==0) {
                          return;
                       }
                       lastDir = 2;
                    }

                 }

              }
              this.drawWorld();
              this.sleepFrame(frameDelay);

           } else {
              done = 1;
           }

        }

        // For the column phase, detours start by trying to go up (4), then down (1).
        lastDir = 4;
        done = 0;

        while(done==0) {
           byte col = spriteCol[spriteIdx];

           if (col > targetCol) {

              if (this.movePlayer(2)==0) {

                 if (lastDir==4) {
                    if (this.movePlayer(4)==0) {
                       if (this.movePlayer(1)==0) {
                          return;
                       }
                       lastDir=1;
                    }
                 } else if (lastDir == 1) {
                    if (this.movePlayer(1)==0) {
                       if (this.movePlayer(4)==0) {
                          return;
                       }
                       lastDir=4;
                    }

                 }

              }
              this.drawWorld();
              this.sleepFrame(frameDelay);

           } else if (col < targetCol) {
              if (this.movePlayer(3)==0) {
                 if (lastDir==4) {
                    if (this.movePlayer(4)==0) {
                       if (this.movePlayer(1)==0) {
                          return;
                       }
                       lastDir=1;
                    }
                 } else if (lastDir == 1) {
                    if (this.movePlayer(1)==0) {
                       if (this.movePlayer(4)==0) {
                          return;
                       }
                       lastDir=4;
                    }

                 }

              }
              this.drawWorld();
              this.sleepFrame(frameDelay);

           } else {
              done = 1;
           }

        }

 }

    /* 空回调 */
    public void handleCommand(int command) {}

    /* 空回调 */
    public void onIdle() {}

    /* 空回调 */
    public void onMessage(int keyType, int messageId, String senderName){}

/* 把 imageHeader 前 length 个字节写入数据开头，其余字节逐一与 xorKey 异或
   data:待处理的数据
*/
    public void xorBuffer(byte[] data, int length){
       // length must not exceed 19 (the imageHeader size) or data.length.
       if (length>0) {
          System.arraycopy(imageHeader, 0, data, 0, length);
       }
       // The first length bytes are overwritten with imageHeader, and every later byte is XORed
       // with xorKey. A length of 0 or less only XORs.
       for (int j=length; j < data.length; j++) {
          data[j]^=xorKey;
       }
     }

/* 比较变量 gameVars[index] 与给定值，条件成立返回0，否则返回-2 */
    public short compareVar(int index, byte op, short value){
       // The op is one of '>', '<', '=' and '!'. The return is 0 when the test holds and −2
       // otherwise, including for an unknown op.
       int result = -2;
       // Example: with gameVars[5] equal to 3, op '>' and value 2 give 0, and value 3 gives -2.
       if (op == '>'){
          if(gameVars[index] > value) {
             result = 0;
          }
       } else if (op == '<'){              
          if(gameVars[index] < value){
             result = 0;
          }
       } else if (op == '='){              
          if(gameVars[index] == value){
             result = 0;
          }
       } else if (op == '!'){              
          if(gameVars[index] != value){
             result = 0;
          }
       }
       return (short)result;
    }

   /* levelOperation: 0：回满血  1：升一级并回满血（等级小于10时） */
    public void adjustLevel(int levelOperation,int point) {

       // Mode 0 refills HP to the current level's maximum without touching stamina or level. Mode
       // 1 raises the level by one when it is below 10 and refills HP; for example, level 9
       // becomes 10, and at 10 nothing changes. Other modes do nothing.
       if(levelOperation==0){
          int lv = gameVars[levelVar];
          gameVars[hpVar] = levelStats[lv][0];
       }else
          if (levelOperation==1){
             int lv = gameVars[levelVar];
             if (lv < 10) {
                gameVars[levelVar] = ++lv;
                gameVars[hpVar] = levelStats[lv][0];
             }
          }
    }

/* 绘制选择软键文字 */
    public void drawActionKey(String text, int color) {
        // The color applies to the label only. In center mode nothing is drawn.
        graphics.setColor(color);
        // The action label stands over the action soft key that softKeyMode chooses: in
        // right-soft-key mode it is drawn in the bottom-right corner.
        if (softKeyMode == softLeftMode) {
            graphics.drawString(text, 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        } else if (softKeyMode == softRightMode) {
            graphics.drawString(text, screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

/* 绘制返回软键文字 */
    public void drawBackKey(String text, int color) {
        graphics.setColor(color);
        // Drawn in the corner opposite the action label, 2 px from the edges instead of 3.
        if (softKeyMode == softLeftMode) {
            graphics.drawString(text, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (softKeyMode == softRightMode) {
            graphics.drawString(text, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

/* 检查并清除确定键（及可选的选择软键），按下时返回true */
    public boolean consumeAction(boolean allowSoftKey) {
        // Fire always counts. The action soft key counts only when allowSoftKey is true. Only the
        // flag that caused the true result is cleared.
        if (softKeyMode == softLeftMode) {
            if (firePressed) {
                firePressed = false;
                return true;
            }
            if (allowSoftKey && softLeftPressed) {
                softLeftPressed = false;
                return true;
            }
        } else if (softKeyMode == softRightMode) {
            if (firePressed) {
                firePressed = false;
                return true;
            }
            if (allowSoftKey && softRightPressed) {
                softRightPressed = false;
                return true;
            }
        }
        return false;
    }

/* 检查并清除返回软键，按下时返回true */
    public boolean consumeBack() {
        // This consumes the key opposite the action soft key, which is the one labelled "返回" by
        // drawBackKey.
        if (softKeyMode == softLeftMode) {
            if (softRightPressed) {
                softRightPressed = false;
                return true;
            }
        } else if (softKeyMode == softRightMode && softLeftPressed) {
            softLeftPressed = false;
            return true;
        }
        return false;
    }

    public int getDefaultResult() {
        return 0;
    }

/* 绘制选项面板（位置固定） */
    public void drawPanel(int y) {
        // The box is fixed at (24,26), 128 by 70, with side lines at x 24 and 151 and the top and
        // bottom images at y 26 and 96. panelTop and panelBottom must already be loaded.
        graphics.setColor(232, 237, 211);
        graphics.fillRect(24, 26, 128, 70);
        graphics.setColor(170, 90, 0);
        graphics.drawLine(24, 26, 24, 95);
        graphics.drawLine(151, 26, 151, 95);
        graphics.drawImage(panelTop, 24, 26, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(panelBottom, 24, 96, Graphics.LEFT | Graphics.TOP);
    }

/* 从y处开始绘制底部面板条 */
    public void drawBottomBar(int y) {
        // Nothing is drawn until loadAssets has set both images.
        if (panelTop != null && panelBottom != null) {
            graphics.setColor(232, 237, 211);
            graphics.fillRect(0, y, screenWidth, screenHeight - y);
            graphics.setColor(170, 90, 0);
            graphics.drawLine(0, y, 0, screenHeight - 1);
            graphics.drawLine(screenWidth - 1, y, screenWidth - 1, screenHeight - 1);
            graphics.drawImage(panelTop, 0, y, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(panelBottom, 0, screenHeight - 8, Graphics.LEFT | Graphics.TOP);
            // 右侧部分用图片的另一段补齐
            graphics.setClip(64, y, screenWidth - 64, 8);
            // The second copies are shifted 48 px right and clipped to start at x 64. Each clip is
            // reset to the full screen afterwards.
            graphics.drawImage(panelTop, 48, y, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setClip(64, screenHeight - 8, screenWidth - 64, 8);
            graphics.drawImage(panelBottom, 48, screenHeight - 8, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

/* 在底部面板中绘制选项的说明文字，每行10个字，最多3行 */
    public void drawTextLines(int panel, int row) {
        // The panel and row must exist in bodies. A body of 0 characters draws nothing.
        String text = (String) menuPanels[panel].bodies.elementAt(row);
        int length = text.length();
        if (length == 0) {
            return;
        }
        int[] lineBreaks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int breaks = 0;
        for (int i = 0; i < length; i++) {
            if (i >= 10 * (breaks + 1)) {
                lineBreaks[breaks++] = i;
            }
        }
        int y = panelY + 8;
        graphics.setColor(0);
        if (breaks == 0) {
            graphics.drawSubstring(text, 0, length, 4, y, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawSubstring(text, 0, lineBreaks[0], 4, y, Graphics.LEFT | Graphics.TOP);
        }
        if (breaks == 1) {
            y += 18;
            graphics.drawSubstring(text, lineBreaks[0], length - lineBreaks[0], 4, y, Graphics.LEFT | Graphics.TOP);
        } else if (breaks >= 2) {
            if (lineBreaks[0] > 0 && lineBreaks[0] < length) {
                y += 18;
                graphics.drawSubstring(text, lineBreaks[0], lineBreaks[1] - lineBreaks[0], 4, y, Graphics.LEFT | Graphics.TOP);
            }
            if (lineBreaks[1] > 0 && lineBreaks[1] < length) {
                y += 18;
                graphics.drawSubstring(text, lineBreaks[1], (breaks > 2 ? lineBreaks[2] : length) - lineBreaks[1], 4, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

/* 在底部面板中绘制物品描述，每行10个字，最多3行 */
    public void drawItemDescription(int item) {
        // Same 10-per-line, 3-line layout as drawTextLines, applied to column 1 of itemTable,
        // which must not be null.
        String text = itemTable[item][1];
        int length = text.length();
        if (length == 0) {
            return;
        }
        int[] lineBreaks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int breaks = 0;
        for (int i = 0; i < length; i++) {
            if (i >= 10 * (breaks + 1)) {
                lineBreaks[breaks++] = i;
            }
        }
        int y = panelY + 8;
        graphics.setColor(0);
        if (breaks == 0) {
            graphics.drawSubstring(text, 0, length, 4, y, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawSubstring(text, 0, lineBreaks[0], 4, y, Graphics.LEFT | Graphics.TOP);
        }
        if (breaks == 1) {
            y += 18;
            graphics.drawSubstring(text, lineBreaks[0], length - lineBreaks[0], 4, y, Graphics.LEFT | Graphics.TOP);
        } else if (breaks >= 2) {
            if (lineBreaks[0] > 0 && lineBreaks[0] < length) {
                y += 18;
                graphics.drawSubstring(text, lineBreaks[0], lineBreaks[1] - lineBreaks[0], 4, y, Graphics.LEFT | Graphics.TOP);
            }
            if (lineBreaks[1] > 0 && lineBreaks[1] < length) {
                y += 18;
                graphics.drawSubstring(text, lineBreaks[1], (breaks > 2 ? lineBreaks[2] : length) - lineBreaks[1], 4, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

/* 人物图片进出场动画。mode: 0右侧滑入 1右侧滑出 2上方落下 3向上收起 4设为背景 5清除背景 */
    public void slideTransition(int imageIdx, int x, int y, int mode) {
        // Mode 0 slides the portrait in from the right edge at y 80 (panelY-34). Offsets 0 to 40
        // in steps of 10 take 5 frames and leave its left edge at x 136.
        if (mode == 0) {
            if (popupImage != null) {
                popupImage = null;
                System.gc();
            }
            popupImage = getImageFromBank(1, imageIdx);
            int top = panelY - 34;
            int offset = 0;
            int done = 0;
            while (done == 0) {
                drawWorld();
                graphics.drawImage(popupImage, screenWidth - offset, top, Graphics.LEFT | Graphics.TOP);
                drawBottomBar(panelY);
                // A 2 ms wait instead of frameDelay makes the sideways slides quicker than the
                // vertical ones.
                sleepFrame(2);
                offset += 10;
                if (offset > 40) {
                    done = 1;
                }
            }
            return;
        }
        if (mode == 1) {
            if (popupImage == null) {
                return;
            }
            int top = panelY - 34;
            // Mode 1 runs the same path in reverse from offset 40 to 0, then drops the portrait.
            // Without a portrait it does nothing.
            int offset = 40;
            int done = 0;
            while (done == 0) {
                drawWorld();
                graphics.drawImage(popupImage, screenWidth - offset, top, Graphics.LEFT | Graphics.TOP);
                drawBottomBar(panelY);
                sleepFrame(2);
                offset -= 10;
                if (offset < 0) {
                    done = 1;
                }
            }
            popupImage = null;
            return;
        }
        if (mode == 2) {
            if (popupImage != null) {
                popupImage = null;
            }
            popupImage = getImageFromBank(1, imageIdx);
            // Mode 2 drops the portrait from y -56 to 34 at x 33 in 10 frames. It is drawn after
            // the bottom bar, so it overlaps the bar.
            int top = -56;
            int done = 0;
            while (done == 0) {
                drawWorld();
                drawBottomBar(panelY);
                graphics.drawImage(popupImage, 33, top, Graphics.LEFT | Graphics.TOP);
                sleepFrame(frameDelay);
                top += 10;
                if (top > 34) {
                    done = 1;
                }
            }
            return;
        }
        if (mode == 3) {
            if (popupImage == null) {
                return;
            }
            // Mode 3 raises the portrait from 34 until it is above -56, then releases it and
            // requests collection.
            int top = 34;
            int done = 0;
            while (done == 0) {
                drawWorld();
                drawBottomBar(panelY);
                graphics.drawImage(popupImage, 33, top, Graphics.LEFT | Graphics.TOP);
                sleepFrame(frameDelay);
                top -= 10;
                if (top < -56) {
                    done = 1;
                }
            }
            popupImage = null;
            System.gc();
            return;
        }
        if (mode == 4) {
            if (bgImage != null) {
                bgImage = null;
            }
            // Mode 4 only sets the background, which drawWorld shows in place of the map until
            // mode 5, a battle or the next main-loop pass clears it.
            bgImage = getImageFromBank(1, imageIdx);
        } else if (mode == 5) {
            bgImage = null;
        }
    }

/* 向指定面板添加一个选项及其说明 */
    public void addChoice(int panel, String title, String body) {
        // Panel numbers outside 0 to 3 are ignored.
        if (panel >= 0 && panel < 4) {
            menuPanels[panel].titles.addElement(title);
            menuPanels[panel].bodies.addElement(body);
            return;
        }
    }

/* 清空指定面板 */
    public void clearChoices(int panel) {
        if (panel >= 0 && panel < 4) {
            menuPanels[panel].reset();
            return;
        }
    }

/* 显示指定面板供玩家选择 */
    public int showChoices(int panel, String prompt) {
        // An invalid panel returns 0 and writes no variable.
        if (panel >= 0 && panel < 4) {
            return menuPanels[panel].showChoiceDialog(panel, prompt);
        }
        return 0;
    }

    /* 修改物品数量
 flag:修改方式：0：减 1：加
 item：要修改的物品序号
*/
    public void addItem(int item,int flag){

       // Mode 0 removes one silently and drops the entry when the count reaches 0. Mode 1 adds one
       // and shows a message. Removing an item that is not owned does nothing.
       for( int i = 0; i < inventory.size(); i++ ) {

          if (((Integer)inventory.elementAt(i)).intValue() == item ) {

             // 已拥有该物品
             if (flag == 0) {
                gameVars[20+item]--;
                if (gameVars[20+item] <= 0) {
                   gameVars[20+item] = 0;
                   inventory.removeElementAt(i);  // 移除物品
                }

             }else{
                gameVars[20+item]++;
                StringBuffer msg1 = new StringBuffer("得到物品:");
                msg1.append(itemTable[item][0]);
                this.showBottomMessage(0,msg1.toString());
                msg1=null;
             }
             return;
          }

       }
       if (flag == 0) {
          return;
       }

       inventory.addElement(new Integer(item));
       // A new entry always starts at count 1, replacing whatever the variable held.
       gameVars[20+item] = 1;
       StringBuffer msg = new StringBuffer("得到物品:");
       msg.append(itemTable[item][0]);
       this.showBottomMessage(0,msg.toString());
       msg=null;

    }

    /* 设置物品的信息 */
    public void setItemInfo(int item, String name, String desc){
    	// item must be 0 to 35, the rows of itemTable.
    	itemTable[item][0] = name;
    	itemTable[item][1] = desc;
    }


/**
 * 显示物品列表菜单
 * slot 结果写入的脚本变量下标
 * title 未使用
 * mode:0-可选择使用 其他-仅查看
 * 选中物品返回1，取消或无物品返回0
 */
    public int showInventory(int slot, String title, int mode) {

       int result = 1;

       // 重置物品光标
       cursorPos = 0;
       listOffset = 0;

       int upOffset = 0;
       int downOffset = 0;
       int hasAbove = 0;
       int hasBelow = 0;

       if (listOffset > 0) {
          hasAbove = 1;
       }
       if (listOffset + 3 < inventory.size()) {
          hasBelow = 1;
       }

       // 主循环
       int done = 0;

       while (done==0) {

          // 绘制底部面板
          this.drawBottomBar(panelY);

          // With an empty inventory only the "没有任何物品" line is drawn, without the list panel.
          if (inventory.size() != 0 ) {

             // 绘制面板
             this.drawPanel(panelY - 1);

             // 绘制物品列表
             for (int row = 0; row < 3 && row + listOffset < inventory.size(); row++) {

                int item = ((Integer) inventory.elementAt(row+listOffset)).intValue();
                int count = gameVars[20+item];

                if (row==cursorPos) {

                   // 绘制箭头按钮
                   this.drawDirectionButton(40, 38 + 18 * row, 3);

                   this.drawOutlinedText(itemTable[item][0],48,36+18*row,0xff0000, whiteColor);
                   this.drawOutlinedText(Integer.toString(count),110,36+18*row,0xff0000, whiteColor);

                   // 绘制描述文字
                   this.drawItemDescription(item);

                }else {
                   graphics.setColor(0);
                   graphics.drawString(itemTable[item][0], 48, 36 + 18 * row, Graphics.LEFT | Graphics.TOP);
                   graphics.drawString(Integer.toString(count), 110, 36 + 18 * row, Graphics.LEFT | Graphics.TOP);
                }

             }        
          } else{
             graphics.setColor(0);
             graphics.drawString("没有任何物品",textMarginX + 4, panelY + 8, Graphics.LEFT | Graphics.TOP);
          }

          // 绘制底部操作提示
          graphics.setColor(0xff0000);

          // The "使用" label appears only in mode 0 and only when there is something to use.
          if (mode==0){
             if(inventory.size()>0){
                this.drawActionKey("使用",0xff0000);
             }

             this.drawBackKey("返回", 0xff0000);
          }
          else{
             // 仅查看时没有使用键
             this.drawBackKey("返回", 0xff0000);

          }

          // 绘制滚动按钮
          if (inventory.size() > 3) {
             // Same arrow placement as ChoicePanel: down at y 84, and up at 74 when both arrows
             // show.
             int arrowBase = 52;
             if (hasBelow == 1) {
                this.drawDirectionButton(138, 32 + arrowBase
                                         + downOffset, 1);

                arrowBase -= 10;
             }

             if (hasAbove == 1) {
                this.drawDirectionButton(138, 32 + arrowBase
                                         + upOffset, 0);
             }
          }

          // 等待下一帧
          this.sleepFrame(frameDelay);

          // 光标移动动画		
          if (upOffset < 0) {
             upOffset += 2;
          }
          if (downOffset > 0) {
             downOffset -= 2;
          }

          // 处理按键输入
          if (softLeftPressed) {

             // The left soft key cancels whatever softKeyMode is. The select test below still runs
             // in the same frame.
             softLeftPressed = false;
             result = 0;  // 返回
             done = 1;
             cursorPos = 0;
             listOffset = 0;
          }

          if (firePressed || softRightPressed) {

             // 选择当前物品
             softRightPressed = false;
             firePressed = false;
             // Selecting ends the loop only in mode 0 with items. In any other mode only the left
             // soft key leaves.
             if(mode==0){
                if(inventory.size()>0){
                   done = 1;
                }
             }
          } else if (upPressed) {
             upPressed = false;

             upOffset = -4;
             cursorPos--;

             // Up on the top visible row scrolls the list up when entries are hidden above.
             if (cursorPos < 0) {				
                // 光标到顶部，尝试向上滚动列表
                cursorPos = 0;
                if (listOffset > 0) {
                   listOffset--;
                }
             }
          } else if (downPressed) {
             downPressed = false;

             downOffset = 4;
             cursorPos++;

             // Down on the bottom visible row scrolls the list. With fewer than 3 items the cursor
             // is clamped to the last item.
             if (cursorPos >= 3) {
                // 光标到底部，尝试向下滚动列表
                cursorPos = 2;
                if (listOffset + 3 < inventory.size()) {
                   listOffset++;
                }
             } else if (cursorPos >= inventory.size() - 1) {
                cursorPos = inventory.size() - 1;
             }
          }

          // 更新按钮状态
          hasAbove = 0;
          hasBelow = 0;
          if (listOffset > 0) {
             hasAbove = 1;
          }

          if (listOffset + 3 < inventory.size()) {
             hasBelow = 1;
          }
       }

       // 保存处理结果
       if(mode==0){
          // In mode 0 an empty inventory always counts as a cancel. The slot gets the item number
          // or 255, and in other modes it is left unchanged.
          if (inventory.size()==0) {
             result=0;
          }
          if (result == 0) {
             gameVars[slot] = 0xff;  // 取消标志
          }
          else {
             // Example: listOffset 2 and cursorPos 1 store the item at inventory position 3.
             gameVars[slot] = ((Integer) inventory.elementAt(cursorPos+listOffset)).intValue();  // 保存物品ID
          }
       }

       return result;
    }

/* 从指定素材库中取出图片 */
       public Image getImageFromBank(int bankIdx, int frameIdx) {
          // bankIdx must be 0 to 5.
          return imageBanks[bankIdx].getImage(frameIdx);
    }
 }
