/*
 * Runs the game's whole screen flow on one MIDP Canvas. A Runnable loop repaints about every 50
 * ms, and paint and keyPressed both switch on the static gameState (logo, loading, menus, play,
 * result screens); inside play, subState picks the mode, such as free movement, dialog, camera
 * pan, overview map, timing duel or script runner. loadScript reads a level script into the
 * pendingEvents queue. processScript pops one command and starts it on GameMap units, and
 * updateScript, called each frame, waits for that command to finish before popping the next.
 * Screen changes go through startTransition, which keeps a loading bar moving from a helper thread
 * while loadScreen loads resources in the run loop; enterStartState then picks the next gameState.
 * The class also does route finding over a diamond-shaped range grid, a stepped alpha fade through
 * DirectGraphics, and settings kept in SettingsStore.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state lives in fields, many of them static (gameState, subState, fading, paused,
 * loadProgress, animating). paint, run, the key callbacks and the loading thread started by
 * startTransition all read and write them.
 */
public final class GameCanvas extends Canvas
  implements Runnable {
	// argument kind of each script command: 0 = strings, 2 = byte records, -1 = none
	public static final byte[] argKinds;
	// script command codes, indexed by the code read from the script file
	public static final byte[] commandCodes;
	/**
	 * Title menu labels. keyPressed in gameState 3 acts on menuCursor 0..5: 0 starts a new plan,
	 * asking first when a save exists; 1 loads the saved level; 2 to 4 open dialogMode 1 to 3; 5
	 * opens the exit prompt.
	 */
	private static final String[] mainMenuItems;
	/**
	 * Pause menu labels. handlePauseKey maps menuCursor 0 to resuming, 1 to 3 to dialogMode 1 to 3
	 * with a return to play, 4 to the back-to-title prompt and 5 to the exit prompt.
	 */
	private static final String[] pauseMenuItems;
	public Animation tipAnim;
	private Animation coverAnim;
	public Animation sleepAnim;
	// byte length of one argument record of each script command
	public static byte[] argLengths = { 2, 1, 4, 4, 2, 2, 2, 3, 1, 1, 1, 1, 1, 1, 4, 0, 0, 1, 1, 1, 1 };
	private byte moveDx;
	private byte moveDy;
	/**
	 * Vertical inset of the banner box in drawBanner. It drops by 4 each frame, the box height is
	 * 30 minus twice this value, and the banner text is drawn only once it has reached 0.
	 */
	private byte bannerSlide;
	private String bannerText;
	private byte bannerTick;
	/**
	 * Fade direction for fadeRect. true raises the overlay's alpha every frame until it is nearly
	 * opaque; false lowers it until it is nearly clear.
	 */
	public static boolean fadeIn;
	/**
	 * ARGB colour of the fade overlay. fadeRect steps its top (alpha) byte by 0x22 per frame and
	 * stops at 0xEE going up or 0x22 going down.
	 */
	public static int fadeColor;
	/**
	 * fadeRect does nothing until startFade sets this. It stays true after a fade ends, so
	 * fadeRect keeps reporting completion on every later call until the next startFade.
	 */
	public static boolean fading;
	private static final byte[] levelDuelKinds;
	/**
	 * Frames since the current script command started. processScript sets it to 0 and updateScript
	 * adds one per frame.
	 */
	private byte waitTicks;
	private boolean returnToGame;
	Image battleBg;
	int battleBgX;
	int battleBgY;
	Image overlayImage;
	int overlayX;
	int overlayY;
	/**
	 * Set when a fade finishes, and by the story typewriter once its text is out. keyPressed for
	 * gameStates 4 and 5 waits on it; startFade and startStoryScreen clear it.
	 */
	private static boolean fadeDone;
	/**
	 * Top-level screen read by paint and keyPressed. -1 is the prompt whose answer sets
	 * SoundPlayer.muted, 0 logo, 1 loading, 2 play, 3 title menu, 4 story text, 5 the red box of
	 * openRetryScreen, 6 the green box of completeMission, 7 the confirm prompt of openQuitDialog,
	 * 8 text or settings dialog, 9 the prompt shown before overwriting a save, 12 ending credits,
	 * 13 blinking prompt over the cover, 14 fade before the result script, 15 item text, 16 the
	 * start choice that sets levelFlags[0].
	 */
	public static byte gameState;
	/**
	 * Range grid around the unit being routed: size × size entries holding map coordinates, with
	 * the unit at the centre. A null entry has no reachable cell.
	 */
	public byte[][] pathGrid;
	static int[] greenPalette;
	static int[] redPalette;
	static int[] bluePalette;
	/**
	 * false selects the rotated layout of remapKey. It is stored under "ctrl"/"value" as "1" and
	 * read back in loadScreen.
	 */
	public static boolean dpadNormal;
	/**
	 * Code of the script command now running. updateScript switches on it each frame to decide
	 * when processScript may take the next command.
	 */
	private byte lastCommand;
	public Unit activeUnit;
	Image cursorImage;
	int[] cursorDX;
	int cursorSize;
	int cursorX;
	int cursorY;
	/**
	 * Frame countdown for the timed script commands: -104 waits and the 20-frame unit effects.
	 * updateScript decrements it and calls processScript once it passes zero.
	 */
	private byte pendingTicks;
	private int[] introDelays;
	/**
	 * Taken from the Graphics on every paint. Static helpers such as fadeRect draw translucent
	 * polygons with it, so they need a paint to have happened first.
	 */
	public static DirectGraphics directGfx;
	/**
	 * True when currentLine is the final piece of messages[msgIndex]. handleDialogKey then moves
	 * to the next message instead of the next piece.
	 */
	boolean lastChunk;
	boolean hasTag;
	/**
	 * Position in messages during a dialog. msgCount is its length, and msgActive is cleared after
	 * the last piece is confirmed.
	 */
	private byte msgIndex;
	private boolean msgActive;
	private byte msgCount;
	/**
	 * Characters per dialog piece. readNextMessage cuts long messages at this length, and
	 * drawDialogBox shows half of it per row, giving two rows.
	 */
	byte charsPerChunk;
	byte speakerIndex;
	String currentLine;
	/**
	 * Action after the script ends, read from the byte that follows the script's commands.
	 * advanceAfterScript switches on it.
	 */
	private byte nextAction;
	/**
	 * Script queue filled by loadScript. Each command is its code as a decimal String, followed by
	 * a String[] or byte[][] element when it has arguments; the String "-111" marks the end.
	 */
	private Vector pendingEvents;
	private String[] messages;
	Unit leftUnit;
	Image enemyBarImage;
	int enemyBarX;
	int enemyBarY;
	int leftHpX;
	int leftHpY;
	int leftUnitX;
	int leftUnitY;
	public TileSprite arrowSprite;
	private boolean creditsShown;
	private boolean creditsReady;
	int panelHeight;
	Image fireSprite;
	int[] hitOffsets;
	int panelWidth;
	int panelX;
	int panelY;
	/**
	 * Set before each route search. stepCellPath then records the first chosen neighbour as
	 * pathAnchorX/Y, which a retry scores as blocked to force a different first step.
	 */
	private boolean firstPathPending;
	private byte pathAnchorX;
	private byte pathAnchorY;
	/**
	 * Public flag read in subState 1. drawCurrentScreen returns to subState 2 once it is set and
	 * the map has stopped scrolling, clearing it again.
	 */
	public boolean panBackStarted;
	public static boolean paused;
	public byte levelIndex;
	/**
	 * Mode inside gameState 2: 1 camera pan, 2 free play, 3 dialog, 4 script running, 6 overview
	 * map, 13 fade after the script, 14 fade into the level, 15 duel, 16 unit name banner, 17
	 * death animation, 18 fade before loading a script.
	 */
	public static byte subState;
	private boolean showLetterbox;
	private byte menuScroll;
	private byte menuLength;
	Unit rightUnit;
	Image[] cornerImages;
	int barWidth;
	int cornerX;
	int cornerY;
	int rightUnitX;
	int rightUnitY;
	/**
	 * When true, subState 4 skips drawing the map; loadLevel resets it to false.
	 */
	public boolean suppressMap;
	public Image bgImage;
	public TileSprite buttonSprite;
	private Image coverBackImage;
	private Image coverLightImage;
	public static Image shadowImage;
	boolean cursorRight;
	private boolean bannerVisible;
	boolean fightPhase;
	boolean turnDone;
	/**
	 * True while a level script runs. It selects script handling in subState 4 and at dialog end,
	 * and the pause menu restarts the music only when it is set.
	 */
	public static boolean gameRunning;
	boolean readyForAttack;
	private boolean isFirstLevel;
	boolean enemyTurnDone;
	private boolean enemyAttacking;
	boolean playerAttacking;
	boolean enemyHit;
	private boolean playerStriking;
	public boolean stateLoaded;
	private boolean quitRequested;
	boolean introActive;
	private boolean hasSave;
	public boolean actionReady;
	/**
	 * Makes the run loop fire the queued onPanEnded callbacks once per pan; addPanCallback clears
	 * it.
	 */
	private boolean callbacksNotified;
	byte duelKind;
	private boolean loadDone;
	/**
	 * Filled width of the loading bar in pixels, out of loadWidth. drawLoading grows it, and
	 * loadScreen sets it to full.
	 */
	public static int loadProgress;
	public static int loadWidth;
	private boolean loadStarted;
	/**
	 * True while the loading thread from startTransition keeps repainting. loadScreen clears it,
	 * which lets that thread finish after one last repaint.
	 */
	public static boolean animating;
	/**
	 * Mode passed to startTransition. drawLoading, loadScreen and enterStartState use it to choose
	 * what to load and where to go next.
	 */
	private static byte startMode;
	private Image[] logoFrames;
	private byte logoIndex;
	private byte logoTicks;
	public GameMap map;
	private byte dialogMode;
	private byte menuCursor;
	private byte optionCursor;
	private static final byte[] levelMusicIds;
	public Image rectImage;
	private boolean pressPromptShown;
	private byte blinkTicks;
	static Image numberImage;
	/**
	 * Pixel offset shared by two slide-ins. The duel intro counts it down from 100 by 4; the unit
	 * name banner counts it down from 20 by 8.
	 */
	int slideOffset;
	/**
	 * Cycles 0..4, one step per run-loop pass. drawTitle and drawSoftKeys add it to arrow
	 * positions so the arrows bob.
	 */
	private byte frameCounter = 0;
	/**
	 * Digit used in the result script name "/res/a<level><resultKind>.bin"; completeMission sets
	 * it to 1.
	 */
	private byte resultKind;
	private static final byte[] levelSkipsResultScript;
	/**
	 * Range grid like pathGrid but two cells wider, so every pathGrid cell sits one cell inside it
	 * and has all four neighbours available to stepCellPath.
	 */
	public byte[][] pathMap;
	Image hpImage;
	private boolean startAccepted;
	int introTicks;
	/**
	 * Unit ids of the current unit-effect command. updateScript clears their blinking, flashing
	 * and shaking when the countdown runs out.
	 */
	byte[] pendingUnitIds;
	public Unit focusUnit;
	private boolean running;
	private String pendingScript;
	private String pendingMessage;
	public String itemText;
	public static int screenHeight;
	public static int screenWidth;
	/**
	 * Set for the second route attempt. The first neighbour chosen in the first attempt is then
	 * scored as blocked once, and stepCellPath clears this flag when that happens.
	 */
	private boolean retryPath;
	/**
	 * x of the last line ending in "+" in drawAlignedText. Lines ending in "-" reuse it, so they
	 * line up under that line.
	 */
	private static short lastTextX;
	private byte frameDelay;
	SoundPlayer bgm;
	private SoundPlayer endingMusic;
	SoundPlayer sfx;
	int animStep;
	private boolean backgroundDrawn;
	private int moveCurX;
	private int moveCurY;
	/**
	 * 1 means a level starts from its "/res/<level>.rdd" state file instead of its opening script.
	 * keyPressed in gameState 16 rewrites entry 0, so this static table changes at run time.
	 */
	private static byte[] levelFlags;
	private int targetX;
	private int targetY;
	private int bannerOffset;
	/**
	 * Set while processScript is starting a command, so a re-entrant call returns at once.
	 */
	private boolean eventBusy;
	public static byte glyphsPerRow;
	/**
	 * Pixels the ending staff lines have moved up; paint for gameState 12 adds 2 per frame.
	 */
	private int creditsScroll;
	public Vector spareList;
	/**
	 * Units waiting for onPanEnded. run calls each one after the map stops scrolling in subState
	 * 1, then empties the list.
	 */
	public Vector panCallbacks;
	int attackTicks;
	private byte textPerLine;
	private short textIndex;
	private short textLength;
	private short textStartX;
	private String scrollText;
	private short textX;
	private short textY;
	/**
	 * x positions of two copies of the cover light image. drawCoverScroll moves both left by 1 px
	 * and wraps each to screenWidth, keeping them one screen apart.
	 */
	private short coverScrollA;
	private short coverScrollB;

	static {
		// commandCodes, argKinds and argLengths are indexed by the same byte code from the script
		// file, so the entries at one index describe one command. The three tables must keep the
		// same length (21) and the same order.
		commandCodes = new byte[] { -108, -106, 2, -93, -109, 8, -4, -107, -103, -110, -98, -97, -96, -104, -105, -95, -94, -92, -91, -90, -89 };
		argKinds = new byte[] { 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, -1, -1, 2, 2, 2, 2 };
		mainMenuItems = new String[] { "\u5F00\u59CB\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u6E38\u620F\u5E2E\u52A9", "\u6E38\u620F\u8BBE\u7F6E", "\u5173\u4E8E\u6E38\u620F", "\u9000\u51FA\u6E38\u620F" };
		pauseMenuItems = new String[] { "\u8FD4\u56DE\u6E38\u620F", "\u6E38\u620F\u5E2E\u52A9", "\u7CFB\u7EDF\u8BBE\u7F6E", "\u5173\u4E8E\u6E38\u620F", "\u4E3B\u83DC\u5355", "\u9000\u51FA\u6E38\u620F" };
		dpadNormal = true;
		// levelIndex indexes levelDuelKinds (11 entries), levelMusicIds and levelFlags (12 each) and
		// levelSkipsResultScript (21). The shortest table limits the usable levels to 0..10.
		levelDuelKinds = new byte[] { 0, 0, 1, 1, 2, 3, 1, 1, 1, 1, 1 };
		levelMusicIds = new byte[] { 0, 1, 2, 3, 4, 5, 3, 2, 5, 7, 6, 2 };
		levelFlags = new byte[] { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 };
		levelSkipsResultScript = new byte[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		greenPalette = new int[] { 8442509, 6663815, 1070897 };
		redPalette = new int[] { 13795481, 11429477, 5968658 };
		bluePalette = new int[] { 9025239, 6195885, 1192539 };
	}

	/**
	 * Sets the layout for a fixed 176 × 220 screen, loads the tiled background and the logo
	 * frames, and starts at gameState 0. A failing logo load is only printed, while a failing
	 * background load throws from the constructor.
	 */
	public GameCanvas()
    throws Exception
    {
        messages = null;
        charsPerChunk = 20;
        speakerIndex = 0;
        running = true;
        frameDelay = 50;
        overlayX = 13;
        overlayY = 147;
        cursorX = 15;
        cursorY = 142;
        cursorSize = 28;
        animStep = 5;
        cornerX = 10;
        cornerY = 179;
        barWidth = 88;
        enemyBarX = 65;
        enemyBarY = 3;
        leftHpX = 78;
        leftHpY = 9;
        battleBgY = 23;
        battleBgX = 0;
        rightUnitX = 64;
        rightUnitY = 111;
        leftUnitX = 112;
        leftUnitY = 87;
        slideOffset = 100;
        // Per duel kind, the amount subtracted from half the cursor size to get the cursor's aim
        // point in handleAttackKey.
        cursorDX = new int[] {
            13, 11, 9, 6
        };
        // Per duel kind, the amount subtracted from half the panel width to get the target point
        // the aim is compared with.
        hitOffsets = new int[] {
            12, 10, 8, 6
        };
        panelX = 76;
        panelY = 142;
        panelWidth = 24;
        panelHeight = 28;
        screenWidth = 176;
        screenHeight = 220;
        // With the fixed 176 px width this gives (176 / 16 − 1) × 2 = 20 characters per dialog
        // chunk. glyphsPerRow is then 10, and 10 glyphs of 16 px make 160 px per drawn row.
        charsPerChunk = (byte)((screenWidth / 16 - 1) * 2);
        glyphsPerRow = (byte)(charsPerChunk / 2);
        logoIndex = 0;
        logoTicks = 0;
        setFullScreenMode(true);
        bgImage = Image.createImage("/res/bg.png");
        panCallbacks = new Vector(2);
        try
        {
        	logoFrames = new Image[] {
                Image.createImage("/res/logo2.png")
            };
            introDelays = new int[] {
                110
            };
            gameState = 0;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * subState 4 hands each frame to updateScript while gameRunning is true.
	 */
	private void enterScriptState() {
		subState = 4;
	}

	/**
	 * Queues a unit for onPanEnded, which runs once the current camera pan stops. Clearing
	 * callbacksNotified lets the new batch fire.
	 */
	public final void addPanCallback(Unit unit) {
		callbacksNotified = false;
		panCallbacks.addElement(unit);
	}

	/**
	 * Example: startFade(true, 0) starts at alpha 0 and darkens in 0x22 steps toward 0xEE;
	 * startFade(false, 0) starts at 0xEE and clears. A toSolid colour needs a zero top byte, since
	 * fadeRect adds to it directly.
	 */
	private void startFade(boolean toSolid, int color) {
		fadeIn = toSolid;
		fadeColor = toSolid ? color : 0xee000000 | color;
		fading = true;
		fadeDone = false;
	}

	/**
	 * Only forwards to buildPaths. findRoute calls it before each search, so the grids match the
	 * unit's current tile.
	 */
	private void preparePaths(Unit unit, byte size) {
		buildPaths(unit, size);
	}

	/**
	 * Rebuilds both grids around the unit's tile: pathGrid at size and pathMap at size + 2.
	 */
	private void buildPaths(Unit unit, byte size) {
		pathGrid = null;
		this.pathGrid = buildRangeMap(unit, size);
		this.pathMap = null;
		this.pathMap = buildRangeMap(unit, (byte)(size + 2));
	}

	/**
	 * gameState 7 then waits. FIRE or key -6 exits the app when quit is true, or goes back to the
	 * title otherwise; keys -7 and -11 return to play when fromGame is true, or to the title menu
	 * otherwise.
	 */
	private void openQuitDialog(boolean fromGame, boolean quit) {
		this.quitRequested = quit;
		this.returnToGame = fromGame;
		gameState = 7;
	}

	/**
	 * Linear search for the entry holding map cell (x, y), skipping null entries; -1 when the grid
	 * is null or no entry matches. The index gives the place in the grid as row × size + column.
	 */
	private static int indexOfCell(byte[][] cells, byte x, byte y) {
		if (cells == null) {
			return -1;
		}
		int i = 0;
		int count = cells.length;
		do {
			byte[] cell;
			if ((cell = cells[i]) != null && cell[0] == x && cell[1] == y) {
				return i;
			}
		} while (++i < count);
		return -1;
	}

	// maps the game action to the second direction layout when it is chosen
	private int remapKey(int action) {
		int mapped = action;
		if (!dpadNormal) {
			switch (action) {
			case UP:
				mapped = RIGHT;
				break;
			case LEFT:
				mapped = UP;
				break;
			case RIGHT:
				mapped = DOWN;
				break;
			case DOWN:
				mapped = LEFT;
				break;
			default:
				break;
			}
		}
		return mapped;
	}

	/**
	 * Manhattan distance from the candidate (x, y) to the target, plus 1 when the current cell
	 * already shares a row or column with the target and the candidate steps away along it.
	 * Example: current (3, 5) and target (3, 2) give candidate (3, 6) a cost of 4 + 1 = 5, and
	 * candidate (3, 4) a cost of 2.
	 */
	private static int estimateCost(byte x, byte y, byte targetX, byte targetY, byte currentX, byte currentY) {
		int cost = Math.abs(targetX - x) + Math.abs(targetY - y);
        if (currentX == targetX) {
            if (currentY > targetY && y > currentY)
            	cost++;
            else if (currentY < targetY && y < currentY)
            	cost++;
        } else if (currentY == targetY) {
        	if (currentX > targetX && x > currentX)
            	cost++;
            else if (currentX < targetX && x < currentX)
            	cost++;
        }
        return cost;
	}

	/**
	 * Puts the next piece of messages[msgIndex] into currentLine. A message of the form
	 * "<id>:<text>" first switches the speaker to the unit with that id, takes its portraitIndex
	 * and strips the prefix, so later pieces of the same message keep that speaker. Exceptions are
	 * caught and printed along with the message.
	 */
	private void readNextMessage() {
		try {
			if (this.messages[this.msgIndex].indexOf(":") != -1) {
				this.hasTag = true;
			} else {
				this.hasTag = false;
			}
			if (this.hasTag) {
				this.hasTag = false;
				String message = this.messages[this.msgIndex];
				byte speakerId = Byte.parseByte(message.substring(0, message.indexOf(":")));
				if (this.activeUnit != null) {
					this.activeUnit.selected = false;
				}
				// The unit table is keyed by the id in decimal, so "6:..." looks up "6".
				this.activeUnit = (Unit)GameMap.unitTable.get("" + speakerId);
				this.speakerIndex = this.activeUnit.portraitIndex;
				this.activeUnit.setActive(false);
				this.messages[this.msgIndex] = this.messages[this.msgIndex].substring(this.messages[this.msgIndex].indexOf(":") + 1);
				// Text longer than charsPerChunk (20) is split: the first 20 characters are shown
				// and the rest is written back into messages, so the next call continues from
				// there. lastChunk is set on the last one.
				String line = this.messages[this.msgIndex];
				if (line.length() > this.charsPerChunk) {
					this.lastChunk = false;
					this.currentLine = line.substring(0, this.charsPerChunk);
					this.messages[this.msgIndex] = this.messages[this.msgIndex].substring(this.charsPerChunk);
				} else {
					this.currentLine = line;
					this.lastChunk = true;
				}
			} else {
				String line = this.messages[this.msgIndex];
				if (line.length() > this.charsPerChunk) {
					this.lastChunk = false;
					this.currentLine = line.substring(0, this.charsPerChunk);
					this.messages[this.msgIndex] = this.messages[this.msgIndex].substring(this.charsPerChunk);
				} else {
					this.currentLine = line;
					this.lastChunk = true;
				}
			}
		} catch (Exception e) {
			System.out.println(this.messages[this.msgIndex]);
			e.printStackTrace();
		}
	}

	/**
	 * Draws the banner only while bannerVisible is set. bannerTick counts its frames, and at 8 the
	 * banner is hidden for later frames.
	 */
	private void drawBanner(Graphics g) {
		if (this.bannerVisible) {
			int width = screenWidth - 40;
			int y = 2 + this.bannerSlide;
			int height = 30 - this.bannerSlide * 2;
			drawBorderBox(g, 0, y, width, height);
			if (this.bannerTick >= 8) {
				this.bannerVisible = false;
			}
			this.bannerTick++;
			if (this.bannerSlide > 0) {
				this.bannerSlide -= 4;
				return;
			}
			drawShadowText(g, this.bannerText, 8, 9, 16777215, true);
			this.bannerSlide = 0;
		}
	}

	// steps the fade overlay one frame; true once the fade has finished
	private static boolean fadeRect(Graphics g, int x, int y, int width, int height) {
		if (fading) {
			if (fadeIn) {
				// Going up, the alpha runs 0x00, 0x22, … 0xCC. The call that finds 0xEE fills the
				// area solid black and reports done, so a fade from 0 draws seven translucent
				// frames first.
				if ((fadeColor & ~0xffffff) == -301989888) {
					g.setColor(0);
					g.fillRect(x, y, width, height);
					fadeDone = true;
					return true;
				}
				directGfx.fillPolygon(new int[] { x, x + width, x + width, x }, 0, new int[] { y, y, y + height, y + height }, 0, 4, fadeColor);
				fadeColor += 570425344;
			} else {
				// Going down from 0xEE, frames are drawn at 0xEE, 0xCC, … 0x44. The call that
				// finds 0x22 draws nothing and reports done.
				if ((fadeColor & ~0xffffff) == 570425344) {
					fadeDone = true;
					return true;
				}
				directGfx.fillPolygon(new int[] { x, x + width, x + width, x }, 0, new int[] { y, y, y + height, y + height }, 0, 4, fadeColor);
				fadeColor -= 570425344;
			}
		}
		return false;
	}

	// draws one frame of the duel; true when one side has no health left
	private boolean drawBattleScene(Graphics g, byte kind) {
		// kind comes from levelDuelKinds and selects the column in the fire and cursor strip images
		// and the entries of cursorDX and hitOffsets, so it must be 0..3. Kinds 0 and 1 move the
		// cursor 4 px per frame, the others 5.
		this.duelKind = kind;
		if (kind < 2) {
			animStep = 4;
		} else {
			animStep = 5;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Intro: the background rises and the two units slide in from the sides while slideOffset
		// drops from 100 to 0 in 25 frames. Then 30 more frames pass before aiming starts.
		if (introActive) {
			g.drawImage(battleBg, battleBgX, battleBgY + slideOffset, 0);
			if (leftUnit != null) {
				leftUnit.drawStanding(g, leftUnitX + slideOffset, leftUnitY);
			}
			if (rightUnit != null) {
				rightUnit.drawStanding(g, rightUnitX - slideOffset, rightUnitY);
			}
			if (slideOffset > 0) {
				slideOffset -= 4;
			} else if (introTicks < 30) {
				introTicks++;
			} else {
				introActive = false;
				readyForAttack = true;
			}
		} else {
			g.drawImage(battleBg, battleBgX, battleBgY, 0);
			if (readyForAttack) {
				if (enemyBarImage != null) {
					g.drawImage(enemyBarImage, enemyBarX, enemyBarY, 0);
				}
				if (hpImage != null) {
					drawUnitHpPips(g, leftHpX, leftHpY, leftUnit);
				}
				if (leftUnit != null) {
					leftUnit.drawStanding(g, leftUnitX, leftUnitY);
				}
				if (rightUnit != null) {
					rightUnit.drawStanding(g, rightUnitX, rightUnitY);
				}
				if (overlayImage != null) {
					g.drawImage(overlayImage, overlayX, overlayY, 0);
				}
				if (fireSprite != null && cursorImage != null) {
					g.setClip(panelX, panelY, panelWidth, panelHeight);
					g.drawImage(fireSprite, panelX - kind * panelWidth, panelY, 0);
					g.setClip(cursorX, cursorY, cursorSize, cursorSize);
					g.drawImage(cursorImage, cursorX - kind * cursorSize, cursorY, 0);
				}
				if (cornerImages != null && hpImage != null) {
					drawUnitBar(g, cornerX, cornerY, rightUnit);
				}
				// The aiming cursor bounces between x 15 and 135. At 4 px per frame from 15 it
				// lands exactly on 135 after 30 frames, and at 5 px after 24.
				if (cursorRight) {
					if (cursorX >= 135) {
						cursorRight = false;
					} else {
						cursorX += animStep;
					}
				} else if (cursorX <= 15) {
					cursorRight = true;
				} else {
					cursorX -= animStep;
				}
			} else if (fightPhase) {
				if (enemyBarImage != null) {
					g.drawImage(enemyBarImage, enemyBarX, enemyBarY, 0);
				}
				if (hpImage != null) {
					drawUnitHpPips(g, leftHpX, leftHpY, leftUnit);
				}
				// playerAttacking means the shot hit. The right unit charges (sound 2) and
				// strikes, and the left unit loses the right unit's attack + 1 hp. On a miss, the
				// branch below runs the same sequence the other way round with sound 3.
				if (playerAttacking) {
					if (!turnDone) {
						if (!enemyHit && rightUnit != null) {
							if (playerStriking) {
								if (rightUnit.drawAttack(g, rightUnitX, rightUnitY)) {
									enemyHit = true;
									turnDone = true;
									leftUnit.hp -= rightUnit.attack + 1;
								}
								leftUnit.drawHurt(g, leftUnitX, leftUnitY);
							} else if (rightUnit.drawCharge(g, rightUnitX, rightUnitY)) {
								playerStriking = true;
								sfx.play(2, 1);
							} else {
								leftUnit.drawStanding(g, leftUnitX, leftUnitY);
							}
						}
					} else if (attackTicks < 30) {
						if (leftUnit != null) {
							leftUnit.drawStanding(g, leftUnitX, leftUnitY);
						}
						if (rightUnit != null) {
							rightUnit.drawStanding(g, rightUnitX, rightUnitY);
						}
						attackTicks++;
					} else {
						// After a 30-frame pause the duel ends as soon as either kind has hp ≤ 0.
						// Otherwise every flag returns to the aiming state, matching the reset in
						// startBattle.
						if (leftUnit.hp <= 0 || rightUnit.hp <= 0) {
							return true;
						}
						if (leftUnit != null) {
							leftUnit.drawStanding(g, leftUnitX, leftUnitY);
						}
						if (rightUnit != null) {
							rightUnit.drawStanding(g, rightUnitX, rightUnitY);
						}
						attackTicks++;
						readyForAttack = true;
						fightPhase = false;
						cursorRight = true;
						turnDone = false;
						playerAttacking = false;
						enemyHit = false;
						enemyTurnDone = false;
						playerStriking = false;
						enemyAttacking = false;
						cursorX = 15;
						attackTicks = 0;
					}
				} else if (!turnDone) {
					if (!enemyTurnDone && leftUnit != null) {
						if (enemyAttacking) {
							if (leftUnit.drawAttack(g, leftUnitX, leftUnitY)) {
								enemyTurnDone = true;
								turnDone = true;
								rightUnit.hp -= leftUnit.attack + 1;
							}
							rightUnit.drawHurt(g, rightUnitX, rightUnitY);
						} else if (leftUnit.drawCharge(g, leftUnitX, leftUnitY)) {
							sfx.play(3, 1);
							enemyAttacking = true;
						} else {
							rightUnit.drawStanding(g, rightUnitX, rightUnitY);
						}
					}
				} else if (attackTicks < 30) {
					if (leftUnit != null) {
						leftUnit.drawStanding(g, leftUnitX, leftUnitY);
					}
					if (rightUnit != null) {
						rightUnit.drawStanding(g, rightUnitX, rightUnitY);
					}
					attackTicks++;
				} else {
					if (leftUnit.hp <= 0 || rightUnit.hp <= 0) {
						return true;
					}
					if (leftUnit != null) {
						leftUnit.drawStanding(g, leftUnitX, leftUnitY);
					}
					if (rightUnit != null) {
						rightUnit.drawStanding(g, rightUnitX, rightUnitY);
					}
					attackTicks++;
					readyForAttack = true;
					fightPhase = false;
					cursorRight = true;
					turnDone = false;
					playerAttacking = false;
					enemyHit = false;
					enemyTurnDone = false;
					playerStriking = false;
					enemyAttacking = false;
					cursorX = 15;
					attackTicks = 0;
				}
				if (cornerImages != null && hpImage != null) {
					drawUnitBar(g, cornerX, cornerY, rightUnit);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				if (overlayImage != null) {
					g.drawImage(overlayImage, overlayX, overlayY, 0);
				}
				if (fireSprite != null && cursorImage != null) {
					g.setClip(panelX, panelY, panelWidth, panelHeight);
					g.drawImage(fireSprite, panelX - kind * panelWidth, panelY, 0);
					g.setClip(cursorX, cursorY, cursorSize, cursorSize);
					g.drawImage(cursorImage, cursorX - kind * cursorSize, cursorY, 0);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		return false;
	}

	// waits for the running script command to finish before taking the next one
	private void updateScript(Graphics g) throws Exception {
		// A plain break drops into the shared countdown after the switch; break commandDone skips
		// it. waitTicks is counted either way.
		commandDone: {
			switch (this.lastCommand) {
			case -110:
			case -98:
			case -96:
				// These unit-effect commands count down twice per frame, once here and once below.
				// From pendingTicks 20 that takes 11 frames: on the frame that starts at 0, the
				// effects are cleared and the next command is taken.
				if (this.pendingTicks-- <= 0) {
					for (int i = 0; i < this.pendingUnitIds.length; i++) {
						Unit unit = this.map.getUnit(this.pendingUnitIds[i]);
						unit.blinking = false;
						unit.flashing = false;
						unit.shaking = false;
					}
				}
				break;
			case -109:
			case -91:
			case -90:
			case -89:
				processScript();
				break commandDone;
			case -107:
				if (!this.activeUnit.busy) {
					processScript();
				}
				break commandDone;
			case -106:
				drawResultBox(g, this.pendingMessage);
				break commandDone;
			case -105:
				// Pans in 4 px steps per axis. The next command starts only when moveCurX and
				// moveCurY both equal their targets.
				if (this.moveCurX != this.targetX) {
					this.map.scrollX += this.moveDx;
					this.moveCurX -= this.moveDx;
				}
				if (this.moveCurY != this.targetY) {
					this.map.scrollY += this.moveDy;
					this.moveCurY -= this.moveDy;
				}
				if (this.moveCurX == this.targetX && this.moveCurY == this.targetY) {
					processScript();
				}
				break commandDone;
			// -104 is a plain wait: with pendingTicks n from the script, processScript runs on
			// frame n + 1.
			case -104:
				break;
			case -103:
				if (this.activeUnit.busy) {
					processScript();
				}
				break commandDone;
			case -97:
				if (!this.activeUnit.blinking) {
					processScript();
				}
				break commandDone;
			case -95:
			case -94:
				// Fade commands wait until fadeRect reports that the fade between the 25 px
				// letterbox bars is done.
				if (fadeRect(g, 0, 25, screenWidth, screenHeight - 50)) {
					processScript();
				}
				break commandDone;
			case -93:
			case 2:
				if (!this.activeUnit.walking) {
					processScript();
				}
				break commandDone;
			case -92:
				if (!this.activeUnit.performing) {
					processScript();
				}
				break commandDone;
			case -4:
				// Waits for the active unit to stop talking, with taller 40 px bars drawn over the
				// 25 px ones.
				if (!this.activeUnit.talking) {
					processScript();
				}
				drawTransitionBars(g, 40);
				break commandDone;
			case 8:
				if (!this.activeUnit.talking) {
					processScript();
				}
				break commandDone;
			// Waits at least 15 frames, then until the active unit's animation ends, before
			// setting it idle and moving on.
			case 16:
				if (this.waitTicks >= 15) {
					if (this.activeUnit.animationDone) {
						this.activeUnit.setIdle(true);
						processScript();
					}
					break commandDone;
				}
				this.waitTicks++;
				break commandDone;
			default:
				break commandDone;
			}
			if (this.pendingTicks-- <= 0) {
				processScript();
			}
		}
		this.waitTicks++;
	}

	/**
	 * Three nested fills: palette[0] as a 1 px outer edge, palette[1] as the next 1 px ring, and
	 * palette[2] for the inside.
	 */
	private static void drawFramedBox(Graphics g, int x, int y, int width, int height, int[] palette) {
		g.setColor(palette[0]);
		g.fillRect(x, y, width, height);
		g.setColor(palette[1]);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(palette[2]);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
	}

	/**
	 * Draws the text in the outline colour at all eight 1 px offsets, then in the main colour on
	 * top, giving a 1 px border.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline) {
		g.setColor(outline);
		g.drawString(text, x - 1, y - 1, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x + 1, y - 1, 0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x - 1, y + 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x + 1, y + 1, 0);
		g.setColor(color);
		g.drawString(text, x, y, 0);
	}

	/**
	 * Draws gameState 8 on the tiled background. dialogMode 1 and 3 are scrolling text pages;
	 * dialogMode 2 is the two-option settings page.
	 */
	private void drawMenu(Graphics g) throws Exception {
		drawBackground(g);
		switch (dialogMode) {
		case 1:
		case 3:
		{
			// Rows start at (220 − 170) / 2 − 3 = 22 and step 19 px, so the nine rows reach y 174,
			// above the arrows at 195 and 202.
			int y = (screenHeight - 170) / 2;
			String[] lines;
			if (dialogMode == 1) {
				lines = new String[] { "\u6E38\u620F\u4ECB\u7ECD", "", "\u60C5\u62A5\u5458\u8FC8\u514B\u4E3A\u4E86\u5F04\u6E05+", "\u695A\u7814\u7A76\u9662\u795E\u79D8\u7206\u70B8\u6848", "\u7684\u5185\u5E55\uFF0C\u53EA\u8EAB\u6765\u5230\u5DF2", "\u7ECF\u6210\u4E3A\u4E00\u7247\u5E9F\u589F\u7684\u7814", "\u7A76\u9662.....-", "", "\u6E38\u620F\u89C4\u5219", "", "\u73A9\u5BB6\u9700\u8981\u63A7\u5236\u8FC8\u514B\u8EB2", "\u907F\u654C\u4EBA\uFF0C\u89E3\u5F00\u673A\u5173\uFF0C", "\u6700\u7EC8\u51FB\u8D25\u9690\u85CF\u5728\u5E55\u540E", "\u7684\u7F6A\u6076\u5934\u76EE\u3002-", "", "\u64CD\u4F5C\u5E2E\u52A9", "", "\u4E00.\u65B9\u5411\u952E\u548C\u6570\u5B57\u952E-", "       \u76D82\uFF0C4\uFF0C6\uFF0C8-", "       \u63A7\u5236\u4EBA\u7269\u79FB\u52A8\u3002-", "\u4E8C.\u4E2D\u95F4\u952E\uFF0C\u6570\u5B57\u952E-", "       5\u786E\u8BA4\u64CD\u4F5C\u3002-", "\u4E09.\uFF03\u952E\u8DF3\u8FC7\u52A8\u753B\u3002-", "\u56DB.\u5E38\u63090\u952E\u67E5\u770B\u5730\u56FE\u3002-", "\u4E94.\u786E\u8BA4\u952E\u66F4\u6539\u8BBE\u7F6E\u3002-" };
			} else {
				lines = getCreditLines();
			}
			this.menuLength = (byte)lines.length;
			if (this.menuScroll > 0) {
				this.arrowSprite.drawTile(g, (screenWidth - this.arrowSprite.tileWidth) / 2, screenHeight - 25, 1, 3);
			}
			if (this.menuScroll + 9 < this.menuLength) {
				this.arrowSprite.drawTile(g, (screenWidth - this.arrowSprite.tileWidth) / 2, screenHeight - 18, 1, 2);
			}
			y -= 3;
			// Nine rows are drawn from menuScroll, so a page needs at least nine lines.
			// handleMenuKey keeps menuScroll + 9 ≤ menuLength.
			for (int row = 0; row < 9; row++) {
				drawAlignedText(g, lines[row + this.menuScroll], 0, y, (byte)2, new int[] { 16777215, 6710886 });
				y += 19;
			}
			drawBottomBar(g, null, "");
			return;
		}
		case 2:
		{
			int y = 50;
			int x = (screenWidth - 110) / 2;
			// Option 0 shows SoundPlayer.muted and option 1 shows dpadNormal. The row at
			// optionCursor is drawn in the highlight colour.
			for (int option = 0; option < 2; option++) {
				switch (option) {
				case 0:
					drawOutlinedText(g, "\u97F3      \u6548 | " + (SoundPlayer.muted ? "\u5173" : "\u5F00"), x + 10, y + 5, option == optionCursor ? 8908900 : 16777215, 6710886);
					break;
				case 1:
					drawOutlinedText(g, "\u65B9\u5411\u63A7\u5236 | " + (dpadNormal ? "\u65B9\u68481" : "\u65B9\u68482"), x + 10, y + 5, option == optionCursor ? 8908900 : 16777215, 6710886);
					break;
				default:
					break;
				}
				y += 22;
			}
			// With the direction option selected, four extra labels show number keys whose digits
			// depend on dpadNormal.
			if (optionCursor == 1) {
				y += 15;
				drawOutlinedText(g, "\u5DE6\u4E0A:" + (dpadNormal ? "2" : "4"), x + 10, y, 16777215, 6710886);
				drawOutlinedText(g, "\u53F3\u4E0A:" + (dpadNormal ? "6" : "2"), x + 70, y, 16777215, 6710886);
				drawOutlinedText(g, "\u5DE6\u4E0B:" + (dpadNormal ? "4" : "8"), x + 10, y + 17, 16777215, 6710886);
				drawOutlinedText(g, "\u53F3\u4E0B:" + (dpadNormal ? "8" : "6"), x + 70, y + 17, 16777215, 6710886);
			}
			drawBottomBar(g, "", "");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws arrow tiles in the bottom corners as key hints. The left one, and the right one when
	 * right is "skip", bob by frameCounter.
	 */
	private void drawSoftKeys(Graphics g, String left, String right) {
		int y = screenHeight - 12 - 5;
		if (left != null) {
			this.arrowSprite.drawTile(g, 5, y + this.frameCounter, 1, 2);
		}
		if ((right != null) && (right.equals("skip"))) {
			this.arrowSprite.drawTile(g, screenWidth - 12 - 5, y + this.frameCounter, 1, 2);
			return;
		}
		if (right != null) {
			this.arrowSprite.drawTile(g, screenWidth - 12 - 5, y, 1, 1);
		}
	}

	/**
	 * A green framed strip of the given width, starting after the first corner image, with one
	 * corner image at each end. It serves as the background of the hp pips.
	 */
	private void drawCornerBar(Graphics g, int x, int y, int width) {
		g.setClip(0, 0, screenWidth, screenHeight);
		drawFramedBox(g, x + cornerImages[0].getWidth(), y, width, cornerImages[0].getHeight(), greenPalette);
		g.drawImage(this.cornerImages[0], x + 2, y, 0);
		g.drawImage(this.cornerImages[1], x + cornerImages[0].getWidth() + width - 2, y, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Layout for 220 px: the portrait's bottom is at y 170, the speaker name at 150, and the text
	 * starts at 170 in rows of charsPerChunk / 2 characters, so a 20-character piece fills two
	 * rows.
	 */
	private void drawDialogBox(Graphics g) {
		int y = screenHeight - 80;
		drawPortrait(g, 5, y + 30, this.speakerIndex);
		drawOutlinedText(g, GameMap.speakerNames[this.speakerIndex] + ":", 68, y + 10, 16763904, 6710886);
		y += 30;
		drawWrappedText(g, this.currentLine, 5, y, (byte)(this.charsPerChunk / 2), 16777215);
		drawSoftKeys(g, "", null);
	}

	/**
	 * Draws gameState 2. While paused only the pause menu is drawn; otherwise subState picks the
	 * mode, and the banner is drawn over every mode.
	 */
	private void drawCurrentScreen(Graphics g) throws Exception {
		if (paused) {
			drawPauseMenu(g);
			return;
		}
		switch (subState) {
		case 1:
			this.map.draw(g, directGfx);
			drawTransitionBars(g, 25);
			// The letterboxed pan gives way to normal play once the map has stopped scrolling
			// and panBackStarted is set.
			if ((!this.map.scrolling) && (this.panBackStarted)) {
				this.panBackStarted = false;
				subState = 2;
			}
			break;
		case 2:
			this.map.draw(g, directGfx);
			drawUnitPanel(g);
			break;
		case 3:
			this.map.draw(g, directGfx);
			drawTransitionBars(g, 25);
			drawDialogBox(g);
			if (this.levelIndex == 0) {
				drawOutlinedText(g, "\u6309\uFF03\u952E\u8DF3\u8FC7\u52A8\u753B\uFF01", 5, 3, 16777215, 6710886);
			}
			break;
		// Script mode: with gameRunning set, the bars are drawn and updateScript advances the
		// script one frame; without it only the unit panel is drawn.
		case 4:
			if (!this.suppressMap) {
				this.map.draw(g, directGfx);
			}
			if (gameRunning) {
				drawTransitionBars(g, 25);
				updateScript(g);
				if (this.levelIndex == 0) {
					drawOutlinedText(g, "\u6309\uFF03\u952E\u8DF3\u8FC7\u52A8\u753B\uFF01", 5, 3, 16777215, 6710886);
				}
				break;
			}
			drawUnitPanel(g);
			break;
		// Overview map while key 0 is held. The minimap is centred at 4 px per map column, with a
		// description box at the bottom, a four-entry legend above it and a title box at the top.
		case 6:
		{
			drawBackground(g);
			short mapX = (short)((screenWidth - this.map.width * 4) / 2);
			this.map.drawMinimap(g, mapX, (short)30);
			int y = screenHeight - 44 - 5;
			int boxWidth = screenWidth - 10;
			int x = (screenWidth - boxWidth) / 2;
			drawFramedBox(g, x, y, boxWidth, 44, bluePalette);
			drawWrappedText(g, this.activeUnit.description, x + 4, y + 4, (byte)10, 16776960);
			y -= 51;
			y += 8;
			this.map.legendSprite.drawTile(g, x, y, 1, 1);
			drawShadowText(g, "\u53EF\u901A\u8FC7", x + 10, y - 5, 16777215, true);
			this.map.legendSprite.drawTile(g, x + screenWidth / 2, y, 1, 3);
			drawShadowText(g, "\u673A\u5173", x + screenWidth / 2 + 10, y - 5, 16777215, true);
			y += 17;
			this.map.legendSprite.drawTile(g, x, y, 1, 2);
			drawShadowText(g, "\u4E0D\u53EF\u901A\u8FC7", x + 10, y - 5, 16777215, true);
			this.map.legendSprite.drawTile(g, x + screenWidth / 2, y, 1, 4);
			drawShadowText(g, "\u51FA\u53E3", x + screenWidth / 2 + 10, y - 5, 16777215, true);
			drawFramedBox(g, x, 5, boxWidth, 23, bluePalette);
			int titleX = (screenWidth - glyphsPerRow * 16) / 2;
			drawWrappedText(g, this.activeUnit.title, titleX, 8, glyphsPerRow, 16776960);
			this.map.endMinimap();
			break;
		}
		// After endScript, the fade to black runs, then advanceAfterScript acts on nextAction.
		case 13:
			if (showLetterbox) {
				drawTransitionBars(g, 25);
			}
			if (fadeRect(g, 0, 25, screenWidth, screenHeight - 50)) {
				advanceAfterScript();
			}
			break;
		// Clearing fade into a level. When it ends, the level's opening script starts, or play
		// begins directly when levelFlags marks a state-file start.
		case 14:
			this.map.draw(g, directGfx);
			drawTransitionBars(g, 25);
			if (fadeRect(g, 0, 25, screenWidth, screenHeight - 50)) {
				if (levelFlags[levelIndex] == 0) {
					startScript();
					break;
				}
				enterLevel();
			}
			break;
		case 15:
			if (drawBattleScene(g, levelDuelKinds[levelIndex])) {
				releaseImages();
				// If the left unit lost, its defeat script "/res/a<level>1.bin" runs when it has
				// one; otherwise it dies on the map (subState 17). If the right unit lost, the red
				// retry screen opens.
				if (this.leftUnit.hp <= 0) {
					if (this.leftUnit.hasDefeatScript) {
						requestScript("/res/a" + this.levelIndex + "1.bin");
						break;
					}
					subState = 17;
					this.leftUnit.startDying();
					break;
				}
				openRetryScreen();
			}
			break;
		// Name banner for focusUnit, green when its kind is 13 and red otherwise. It widens by 8
		// px per side each frame from slideOffset 20 (drawn at 20, 12, 4 and −4), after which
		// actionReady lets a key enter play.
		case 16:
		{
			this.map.draw(g, directGfx);
			int width = screenWidth - 20;
			int x = (screenWidth - width) / 2;
			int y = (screenHeight - 27) / 2;
			drawFramedBox(g, x + this.slideOffset, y, width - this.slideOffset * 2, 27, this.focusUnit.kind == 13 ? greenPalette : redPalette);
			g.setClip(x + this.slideOffset, y, width - this.slideOffset * 2, 27);
			drawAlignedText(g, this.focusUnit.name, 0, y + 4, (byte)1, new int[] { 16777215, 16777215 });
			g.setClip(0, 0, screenWidth, screenHeight);
			if (this.slideOffset > 0) {
				this.slideOffset -= 8;
			} else {
				this.actionReady = true;
				this.slideOffset = 0;
			}
			drawUnitPanel(g);
			break;
		}
		// Waits for the left unit's death animation to end, then finishes it and returns to play.
		case 17:
			this.map.draw(g, directGfx);
			drawUnitPanel(g);
			if (this.leftUnit.animationDone) {
				this.leftUnit.finishDying();
				enterLevel();
			}
			break;
		// Fades the whole screen to black, then loads pendingScript and starts running it.
		case 18:
			if (fadeRect(g, 0, 0, screenWidth, screenHeight)) {
				loadScript(this.pendingScript, false);
				startScript();
			}
			break;
		default:
			break;
		}
		drawBanner(g);
	}

	/**
	 * Corner bar of barWidth (88 px) with the unit's hp pips 13 px in and 4 px down.
	 */
	private void drawUnitBar(Graphics g, int x, int y, Unit unit) {
		drawCornerBar(g, x, y, barWidth);
		drawUnitHpPips(g, x + 13, y + 4, unit);
	}

	/**
	 * Draws button tiles in the bottom corners, each only when its string is non-null.
	 */
	private void drawBottomBar(Graphics g, String left, String right) {
		int y = screenHeight - buttonSprite.tileHeight - 3;
		if (left != null) {
			buttonSprite.drawTile(g, 3, y, 1, 1);
		}
		if (right != null) {
			buttonSprite.drawTile(g, screenWidth - buttonSprite.tileWidth - 3, y, 1, 2);
		}
	}

	/**
	 * With the 176 px bar, progress grows 3 px per frame only while it is at most 172, so it stops
	 * at 174 and the bar alone never sets loadDone. loadScreen sets loadProgress to loadWidth when
	 * loading ends, and the next frame completes the bar.
	 */
	private void drawLoading(Graphics g) {
		// Mode 7 shows only a text line and reports loading done on its first frame.
		if (startMode == 7) {
			drawAlignedText(g, "\u8BFB\u53D6\u4E2D", 0, screenHeight / 2 - 17, (byte)2, new int[] { 16777215, 0 });
			loadDone = true;
			loadStarted = true;
			return;
		}
		drawBackground(g);
		if (startMode == 6) {
			drawAlignedText(g, "\u7F6A\u6076\u6B66\u5668", 0, screenHeight / 2 - 34, (byte)2, new int[] { 16777215, 0 });
			drawAlignedText(g, "-\u00A9NovaPlay", 0, screenHeight / 2 - 8, (byte)2, new int[] { 16777215, 0 });
			drawAlignedText(g, "-2006-2008", 0, screenHeight / 2 - 8 + 17, (byte)2, new int[] { 16777215, 0 });
		}
		int barX = (screenWidth - loadWidth) / 2;
		int barY = screenHeight - 30;
		g.setColor(5475387);
		drawFramedBox(g, barX, barY, loadWidth, 11, greenPalette);
		g.setColor(greenPalette[0]);
		g.fillRect(barX, barY + 1, loadProgress, 9);
		if (loadProgress <= loadWidth - 4) {
			loadProgress += 3;
		}
		loadDone = loadProgress >= loadWidth;
		loadStarted = true;
	}

	/**
	 * The two light images scroll 1 px per frame and are drawn before the cover background. A
	 * frame of coverAnim is then drawn on top at the screen centre.
	 */
	private void drawCoverScroll(Graphics g) {
		g.drawImage(this.coverLightImage, this.coverScrollA, 121, 0);
		g.drawImage(this.coverLightImage, this.coverScrollB, 121, 0);
		g.drawImage(this.coverBackImage, 0, 0, 0);
		this.coverScrollA--;
		this.coverScrollB--;
		if (this.coverScrollA <= -screenWidth) {
			this.coverScrollA = (short)screenWidth;
		}
		if (this.coverScrollB <= -screenWidth) {
			this.coverScrollB = (short)screenWidth;
		}
		this.coverAnim.setFrame(0);
		this.coverAnim.draw(g, screenWidth / 2, screenHeight / 2);
	}

	/**
	 * Title screen: the scrolling cover, a translucent band 34 px above the bottom holding the
	 * selected menu label, and arrows on both sides that bob by frameCounter.
	 */
	private void drawTitle(Graphics g) {
		drawCoverScroll(g);
		drawShadowText(g, "NovaPlay\u8BC4\u6D4B\u7248\u672C", 2, 2, 16777215, true);
		int bandY = screenHeight - 34;
		directGfx.fillPolygon(new int[] { 0, screenWidth, screenWidth - 1, 0 }, 0, new int[] { bandY, bandY, bandY + 17, bandY + 17 }, 0, 4, -2013265920);
		drawAlignedText(g, mainMenuItems[menuCursor], 0, bandY + 1, (byte)2, new int[] { 16740864, 16777215 });
		int leftX = (screenWidth - 80) / 2 - frameCounter;
		int rightX = (screenWidth - 80) / 2 + 80 + frameCounter;
		int arrowWidth = arrowSprite.tileWidth;
		int arrowY = bandY + (17 - arrowWidth) / 2;
		arrowSprite.drawTile(g, leftX - arrowWidth, arrowY, 1, 1);
		arrowSprite.drawTile(g, rightX, arrowY, 1, 4);
		drawBottomBar(g, "", "");
	}

	// a leading "-" centres the line by narrow glyphs, a trailing "+" remembers its x and a trailing "-" reuses it
	private int drawAlignedText(Graphics g, String text, int x, int y, byte style, int[] colors) {
		int lineX;
		// On a 176 px screen, a 6-character line is drawn at (176 − 96) / 2 = 40. A 9-character
		// line starting with "-" counts 7 px per character, giving (176 − 63) / 2 = 56, and the
		// "-" itself is dropped.
		if (text.startsWith("-")) {
			lineX = (screenWidth - text.length() * 7) / 2;
			text = text.substring(1, text.length());
		} else if (text.endsWith("+")) {
			text = text.substring(0, text.length() - 1);
			lastTextX = (short)(lineX = (screenWidth - text.length() * 16) / 2);
		} else if (text.endsWith("-")) {
			text = text.substring(0, text.length() - 1);
			lineX = lastTextX;
		} else {
			lineX = (screenWidth - text.length() * 16) / 2;
		}
		// Style 0 is plain, 1 has a drop shadow, and 2 is outlined in colors[1]. The chosen x is
		// returned.
		switch (style) {
		case 0:
			g.setColor(colors[0]);
			g.drawString(text, lineX, y, 0);
			break;
		case 1:
			drawShadowText(g, text, lineX, y, colors[0], true);
			break;
		case 2:
			drawOutlinedText(g, text, lineX, y, colors[0], colors[1]);
			break;
		default:
			break;
		}
		return lineX;
	}

	// draws digits (and "/") from the number strip image
	private static void drawNumber(Graphics g, String text, int x, int y, int spacing) {
		if (text.startsWith("-")) {
			return;
		}
		int drawX = x;
		int end = 1;
		int length = text.length();
		if (!text.equals("0")) {
			for (int i = 0; i < length; i++) {
				String digit;
				int glyph;
				if ((digit = text.substring(i, end)).equals("/")) {
					glyph = 10;
				} else {
					glyph = Integer.parseInt(digit);
				}
				// Each glyph is an 8 × 11 cell of the strip, digits 0..9 and then "/" at 10. The
				// image is shifted left by 8 × glyph under a clip at drawX. Example: "3/5" at x 32
				// with spacing 0 puts the glyphs at 32, 39 and 46.
				int imageX = drawX - 8 * glyph;
				g.setClip(imageX + 8 * glyph, y, 8, 11);
				g.drawImage(numberImage, imageX, y, 0);
				end++;
				drawX += spacing + 8 - 1;
			}
		} else {
			g.setClip(x, y, 8, 11);
			g.drawImage(numberImage, x, y, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Rows start at (176 − 21 × 6) / 2 + 15 = 40 and step 21 px. The entry at menuCursor uses the
	 * highlight colour.
	 */
	private void drawPauseMenu(Graphics g) throws Exception {
		drawBackground(g);
		int x = (screenWidth - 100) / 2;
		int y = (screenWidth - 21 * pauseMenuItems.length) / 2 + 15;
		for (int i = 0; i < pauseMenuItems.length; i++) {
			if (i == this.menuCursor)
				drawAlignedText(g, pauseMenuItems[i], x + 25, y + 3, (byte)2, new int[] { 8908900, 0 });
			else
				drawAlignedText(g, pauseMenuItems[i], x + 25, y + 3, (byte)2, new int[] { 16777215, 0 });
			y += 21;
		}
		drawBottomBar(g, "", "");
	}

	/**
	 * hpImage holds 6 px rows: full at offset 0, a second frame at −6 used while hpBlink is set,
	 * and empty at −12. Pip i is drawn at x + i × (width + 2); maxHp pips are drawn, and the first
	 * hp of them are full.
	 */
	private void drawUnitHpPips(Graphics g, int x, int y, Unit unit) {
		for (int i = 0; i < unit.maxHp; i++) {
			g.setClip(x + i * hpImage.getWidth() + i * 2, y, hpImage.getWidth(), 6);
			if (i < unit.hp) {
				g.drawImage(hpImage, x + i * hpImage.getWidth() + i * 2, unit.hpBlink ? y - 6 : y, 0);
			} else {
				g.drawImage(hpImage, x + i * hpImage.getWidth() + i * 2, y - 12, 0);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Places the portrait with its bottom edge at bottom; a null portrait draws nothing.
	 */
	private void drawPortrait(Graphics g, int x, int bottom, int index) {
		if (this.map.portraits[index] != null) {
			g.drawImage(this.map.portraits[index], x, bottom - this.map.portraits[index].getHeight(), 0);
		}
	}

	/**
	 * Draws the bottom hp bar for activeUnit. When the unit has an item goal, the goal is drawn in
	 * the top left: four slots filled from map.collected for goal kind 14, otherwise one icon and
	 * a "count/goal" counter. goalItem is looked up once by goalItemId and kept on the unit.
	 */
	private void drawUnitPanel(Graphics g) {
		drawUnitBar(g, 10, screenHeight - 22, activeUnit);
		int count = map.collected.size();
		if (activeUnit.itemGoal > 0) {
			if (activeUnit.goalItem == null) {
				activeUnit.goalItem = this.map.getUnit(activeUnit.goalItemId);
			}
			Unit item = activeUnit.goalItem;
			if (item == null) {
				return;
			}
			int x = 2;
			if (item.kind == 14) {
				for (int i = 0; i < 4; i++) {
					if (i < count) {
						(item = (Unit)map.collected.elementAt(i)).drawIcon(g, x, 2);
					} else {
						item.drawEmptyIcon(g, x, 2);
					}
					x += 22;
				}
				return;
			}
			item.drawIcon(g, 2, 2);
			drawNumber(g, count + "/" + activeUnit.itemGoal, 32, 5, 0);
		}
	}

	private void drawWrappedText(Graphics g, String text, int x, int y, byte perRow, int color) {
		g.setColor(color);
		String rest;
		// Cuts the text every perRow characters, with rows 17 px apart. An empty string draws
		// nothing.
		for (rest = text; rest.length() > perRow; rest = rest.substring(perRow)) {
			drawOutlinedText(g, rest.substring(0, perRow), x, y, color, 0);
			y += 17;
		}
		if (rest.length() > 0) {
			drawOutlinedText(g, rest, x, y, color, 0);
		}
	}

	/**
	 * The shadow is drawn in black at +1, +1 under the text.
	 */
	private static void drawShadowText(Graphics g, String text, int x, int y, int color, boolean shadow)
    {
        if(shadow)
        {
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, 0);
        }
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

	// typewriter effect: draws the next character, true once the whole text is out
	private boolean typeNextChar(Graphics g) {
		if (textIndex >= textLength) {
			return true;
		}
		String ch = this.scrollText.substring(this.textIndex, this.textIndex + 1);
		// Wraps every textPerLine characters (glyphsPerRow, 10), with 16 px per glyph and 17 px per
		// row.
		if ((this.textIndex != 0) && (this.textIndex % this.textPerLine == 0)) {
			this.textX = this.textStartX;
			this.textY += 17;
		}
		drawOutlinedText(g, ch, this.textX, this.textY, 16777215, 6710886);
		this.textX += 16;
		this.textIndex++;
		return false;
	}

	/**
	 * Tiles bgImage in two columns one image width apart, with enough rows to pass the screen
	 * bottom: 220 / height + 1.
	 */
	private void drawBackground(Graphics g) {
		int rows = screenHeight / bgImage.getHeight() + 1;
		int y = 0;
		for (int i = 0; i < rows; i++) {
			g.drawImage(bgImage, 0, y, 0);
			g.drawImage(bgImage, bgImage.getWidth(), y, 0);
			y += bgImage.getHeight();
		}
	}

	/**
	 * Draws a box 78 px high starting 83 px above the bottom, with yellow text in rows of
	 * glyphsPerRow characters. Script command -106 keeps it up until FIRE.
	 */
	private void drawResultBox(Graphics g, String text) {
		g.setColor(16776960);
		int textTop = screenHeight - 78;
		int top = screenHeight - 78 - 5;
		drawBorderBox(g, 0, top, screenWidth, 78);
		drawWrappedText(g, text, (screenWidth - glyphsPerRow * 16) / 2, textTop + 6, glyphsPerRow, 16776960);
		drawBottomBar(g, "", null);
	}

	/**
	 * Clears and drops the queue, starts the fade to black of subState 13, closes the level music
	 * and turns the letterbox on for that fade.
	 */
	private void endScript() {
		gameRunning = false;
		pendingEvents.removeAllElements();
		fadeAfterScript();
		if (bgm != null) {
			try {
				bgm.close(0);
				bgm.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		bgm = null;
		pendingEvents = null;
		showLetterbox = true;
	}

	/**
	 * Resets the map and goes through startTransition mode 5, which reloads the cover and opens
	 * the title menu at entry 0.
	 */
	private void returnToMenu() throws Exception {
		this.map.reset();
		this.menuCursor = 0;
		startTransition((byte)5);
	}

	private static void drawBorderBox(Graphics g, int x, int y, int width, int height) {
		drawFramedBox(g, x, y, width, height, greenPalette);
	}

	/**
	 * subState 1 is the letterboxed pan. run fires the pan callbacks, and panBackStarted ends the
	 * pan.
	 */
	public final void startCameraPan() {
		subState = 1;
	}

	/**
	 * Mode 3 loads the cover and the ending music and opens gameState 12. The two flags restart
	 * the staff scroll and the final screen.
	 */
	private void openCredits() throws Exception {
		startTransition((byte)3);
		this.creditsReady = false;
		this.creditsShown = false;
	}

	/**
	 * Fades the whole screen to black in subState 18. drawCurrentScreen loads and starts the
	 * script at path when the fade is done.
	 */
	public final void requestScript(String path) {
		subState = 18;
		this.pendingScript = path;
		startFade(true, 0);
	}

	private void fadeAfterScript() {
		subState = 13;
		startFade(true, 0);
	}

	/**
	 * Runs when the end-of-script fade is over. Level changes go through startTransition, so the
	 * loading screen follows.
	 */
	private void advanceAfterScript() throws Exception {
		switch (nextAction) {
		case 0:
			startTransition((byte)7);
			break;
		case 1:
			advanceLevel();
			break;
		case 2:
			openCredits();
			break;
		default:
			break;
		}
		showLetterbox = false;
	}

	/**
	 * Opens the red box of gameState 5 after a fade with a white overlay. keyPressed then offers
	 * reloading the saved level or going back to the title.
	 */
	private void openRetryScreen() {
		gameState = 5;
		sfx.play(8, 1);
		startFade(true, 16777215);
	}

	/**
	 * Opens the green box of gameState 6, whose box and portrait slide 9 px per frame from
	 * bannerOffset 20. FIRE then fades to black, and gameState 14 picks the result script or the
	 * next level.
	 */
	public final void completeMission() {
		this.resultKind = 1;
		sfx.play(7, 1);
		this.bannerOffset = 20;
		startFade(true, 0);
		gameState = 6;
	}

	/**
	 * Runs when the gameState 14 fade is done.
	 */
	private void startLevelFromScript() throws Exception {
		// With levelSkipsResultScript 0, the result script "/res/a<level><resultKind>.bin" plays
		// first (level 5 gives "/res/a51.bin"). Otherwise the next level loads directly.
		if (levelSkipsResultScript[levelIndex] == 0) {
			loadScript("/res/a" + this.levelIndex + "" + resultKind + ".bin", false);
			startScript();
			return;
		}
		advanceLevel();
	}

	/**
	 * Shows the text in a black strip at the bottom over the map (gameState 15) until FIRE returns
	 * to play.
	 */
	public final void showItemText(String text) {
		this.itemText = text;
		gameState = 15;
		sfx.play(5, 1);
	}

	/**
	 * Lines for dialogMode 3. The "-" prefix and the "+" or "-" suffix are layout codes for
	 * drawAlignedText.
	 */
	private static String[] getCreditLines() {
		return new String[] { "-NovaPlay", "\u4E2D\u56FD", "\u503E\u60C5\u5949\u732E", "", "                  NovaPlay\uFF08\u4E2D\u56FD\uFF09-", "\u662F\u6765\u81EA\u4E2D\u56FD\uFF0C\u7F8E\u56FD\uFF0C", "\u65E5\u672C\u4E09\u65B9\u7684\u6E38\u620F\u5236\u4F5C", "\u4EBA\u5171\u540C\u53D1\u8D77\uFF0C\u81F4\u529B\u4E8E", "\u56FD\u9645\u5316\uFF0C\u9AD8\u54C1\u8D28\u79FB\u52A8", "\u6E38\u620F\u7684\u5F00\u53D1\u548C\u53D1\u884C\u3002", "", "\u516C\u53F8\u7F51\u7AD9", "-www.novaplay.example", "\u5BA2\u670D\u90AE\u7BB1", "-service@novaplay.example", "", "\u5236\u4F5C\u7EC4", "", "\u76D1\u5236", "-Alex", "", "\u7B56\u5212", "-Blake", "-Alex", "-Casey", "", "\u7F8E\u672F", "-Casey", "-Dana", "", "\u97F3\u4E50", "-Evan", "", "\u7A0B\u5E8F", "-Alex", "-Finn", "-G.H", "", "\u53D1\u884C", "-Hugo", "", "\u6D4B\u8BD5", "-Test.Lab", "", "\u7248\u672C", "-1.0" };
	}

	// picks the cheapest of the four neighbouring cells on the way to the target
	private byte[] stepCellPath(byte fromX, byte fromY, byte toX, byte toY, byte width, Vector visited) {
		// Each of the four neighbours scores its estimateCost, or 2 × width as a block value when
		// it is off the grid, already visited, the retry anchor, empty in pathMap, or blocked on
		// the map.
		int[] score = new int[4];
		byte[][] neighbors = new byte[4][];
		byte[][] steps = new byte[4][];
		for (int dir = 0; dir < 4; dir++) {
			neighbors[dir] = stepCell(fromX, fromY, (byte)dir, width);
			if (neighbors[dir] != null) {
				byte nx = neighbors[dir][0];
				byte ny = neighbors[dir][1];
				// The anchor is blocked only once per retry, because retryPath is cleared on the
				// first match.
				if (retryPath && nx == pathAnchorX && ny == pathAnchorY) {
					retryPath = false;
					score[dir] = width + width;
				} else if (visited.contains(nx + "" + ny)) {
					score[dir] = width + width;
				} else {
					byte[] cell;
					try {
						// pathMap is indexed row × width + column in the widened grid.
						cell = pathMap[ny * width + nx];
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					if (cell != null && !map.isBlocked(cell[0], cell[1], false)) {
						steps[dir] = new byte[4];
						steps[dir][0] = cell[0];
						steps[dir][1] = cell[1];
						steps[dir][2] = nx;
						steps[dir][3] = ny;
						score[dir] = estimateCost(nx, ny, toX, toY, fromX, fromY);
					} else {
						score[dir] = width + width;
					}
				}
			} else {
				score[dir] = width + width;
			}
		}
		// The lowest score wins, and ties keep the lower direction. When every neighbour is
		// blocked, steps[0] is null and the search fails.
		int best = score[0];
		int bestDir = 0;
		for (int dir = 0; dir < 4; dir++) {
			if (score[dir] < best) {
				bestDir = dir;
				best = score[dir];
			}
		}
		// On the first step of a search, the chosen neighbour becomes the anchor for a retry.
		if (firstPathPending) {
			pathAnchorX = neighbors[bestDir][0];
			pathAnchorY = neighbors[bestDir][1];
			firstPathPending = false;
		}
		return steps[bestDir];
	}

	/**
	 * Lines scrolled up in gameState 12, using the drawAlignedText layout codes.
	 */
	private static String[] getStaffLines() {
		return new String[] { "\u7F6A\u6076\u6B66\u5668", "\u672A\u5B8C\u5F85\u7EED", "", "-NovaPlay", "\u4E2D\u56FD", "\u503E\u60C5\u5949\u732E", "", "\u516C\u53F8\u7F51\u7AD9", "-www.novaplay.example", "\u5BA2\u670D\u90AE\u7BB1", "-service@novaplay.example", "", "\u5236\u4F5C\u7EC4", "", "\u76D1\u5236", "-Alex", "", "\u7B56\u5212", "-Blake", "-Alex", "-Casey", "", "\u7F8E\u672F", "-Casey", "-Dana", "-J.K", "", "\u97F3\u4E50", "-Evan", "", "\u7A0B\u5E8F", "-Alex", "-Finn", "-G.H", "", "\u53D1\u884C", "-Hugo", "", "\u6D4B\u8BD5", "-Test.Lab" };
	}

	public final int getGameAction(int keyCode) {
		// Overrides the platform mapping. Number keys 2, 4, 5, 6, 8 and the
		// negative device direction codes map to MIDP UP, LEFT, FIRE, RIGHT and DOWN. Any other
		// key gives 10000, which matches no action.
		switch (keyCode) {
		case -5:
		case KEY_NUM5:
			return FIRE;
		case -4:
		case KEY_NUM6:
			return RIGHT;
		case -3:
		case KEY_NUM4:
			return LEFT;
		case -2:
		case KEY_NUM8:
			return DOWN;
		case -1:
		case KEY_NUM2:
			return UP;
		default:
			return 10000;
		}
	}

	/**
	 * Neighbour in direction 0 (y − 1), 1 (y + 1), 2 (x − 1) or 3 (x + 1) inside a square grid of
	 * the given width, or null at the edge. Example: with width 7, (0, 3) has no direction-2
	 * neighbour.
	 */
	private static byte[] stepCell(byte x, byte y, byte dir, byte width) {
		switch (dir) {
		case 0:
			if (y > 0) {
				return new byte[] { x, (byte)(y - 1) };
			}
			break;
		case 1:
			if (y < width - 1) {
				return new byte[] { x, (byte)(y + 1) };
			}
			break;
		case 2:
			if (x % width > 0) {
				return new byte[] { (byte)(x - 1), y };
			}
			break;
		case 3:
			if (x % width < width - 1) {
				return new byte[] { (byte)(x + 1), y };
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Route for the unit to map cell (x, y) within its viewRange. It builds the grids around the
	 * unit, finds the cell's index in pathGrid and searches, retrying once. It returns null when
	 * the cell is outside the grid or no route is found.
	 */
	private Vector findRoute(Unit unit, byte x, byte y) {
		byte size = unit.viewRange;
		preparePaths(unit, size);
		return findRouteWithRetry(indexOfCell(this.pathGrid, x, y), size);
	}

	/**
	 * Fills a line of length map cells centred on (x, y). The middle slot holds the start; higher
	 * slots follow map.neighbor in direction 3 (or 1 when not horizontal), and lower slots
	 * direction 2 (or 0). Each side stops at the first missing neighbour or one whose third byte
	 * is 2 or more, leaving null slots. Example: length 5 fills slot 2, then 3 and 1, then 4 and
	 * 0.
	 */
	private byte[][] buildLine(byte x, byte y, int length, boolean horizontal) {
		byte[][] line = new byte[length][];
		byte count = (byte)(length / 2);
		byte left = (byte)(length / 2);
		byte right = (byte)(length / 2);
		line[length / 2] = new byte[] { x, y };
		byte[] probeA = { x, y };
		byte[] probeB = { x, y };
		for (int i = 0; i < count; i++) {
			left++;
			right--;
			if (probeA != null) {
				byte[] next;
				if ((next = map.neighbor(probeA[0], probeA[1], horizontal ? (byte)3 : (byte)1, false)) != null && next[2] < 2) {
					line[left] = new byte[2];
					line[left][0] = next[0];
					line[left][1] = next[1];
					probeA[0] = next[0];
					probeA[1] = next[1];
				} else {
					probeA = null;
				}
			}
			if (probeB != null) {
				byte[] next;
				if ((next = map.neighbor(probeB[0], probeB[1], horizontal ? (byte)2 : (byte)0, false)) != null && next[2] < 2) {
					line[right] = new byte[2];
					line[right][0] = next[0];
					line[right][1] = next[1];
					probeB[0] = next[0];
					probeB[1] = next[1];
				} else {
					probeB = null;
				}
			}
		}
		return line;
	}

	// builds a diamond of reachable cells around the unit
	private byte[][] buildRangeMap(Unit unit, byte gridSize) {
		// Example with gridSize 7: the middle row comes from a horizontal line through the unit.
		// Columns 1 to 5 then get vertical lines of 3, 5, 7, 5 and 3 cells centred on the middle
		// row, forming a diamond, while columns 0 and 6 keep only their middle cell.
		byte[][] grid = new byte[gridSize * gridSize][];
		byte[][] column = buildLine((byte)unit.tileX, (byte)unit.tileY, gridSize, true);
		for (int row = 0; row < gridSize; row++) {
			int index = gridSize / 2 * gridSize + row;
			if (column[row] != null) {
				grid[index] = new byte[2];
				grid[index][0] = column[row][0];
				grid[index][1] = column[row][1];
			}
		}
		int span = 3;
		for (int col = 1; col < gridSize - 1; col++) {
			// A column whose middle cell is null gets no vertical line, so the cells beyond a
			// blocked point stay null.
			int start = gridSize / 2 - span / 2;
			int center = gridSize / 2 * gridSize + col;
			if (grid[center] != null) {
				byte[][] row = buildLine(grid[center][0], grid[center][1], span, false);
				for (int r = start; r < start + span; r++) {
					int cell = r * gridSize + col;
					if (row[r - start] != null) {
						grid[cell] = new byte[2];
						grid[cell][0] = row[r - start][0];
						grid[cell][1] = row[r - start][1];
					}
				}
			}
			if (col >= gridSize / 2) {
				span -= 2;
			} else {
				span += 2;
			}
		}
		return grid;
	}

	/**
	 * Opens the named store, reads key and closes it. The result stays null when any step throws,
	 * since exceptions are printed and swallowed.
	 */
	private static String readRecordValue(String storeName, String key) {
		String val = null;
		try {
			SettingsStore store = new SettingsStore();
			store.open(storeName);
			val = SettingsStore.read(key);
			store.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * MIDP calls this when the canvas is hidden: play is paused, and the sounds of gameStates 11
	 * and 12 are stopped.
	 */
	public final void hideNotify() {
		switch (gameState) {
		case 2:
			pauseGame();
			break;
		case 11:
			sfx.stop();
			return;
		case 12:
			endingMusic.stop();
			return;
		default:
			break;
		}
	}

	/**
	 * Starts a dialog from a script's String[] argument. It shows the first piece and switches to
	 * subState 3, where handleDialogKey steps through the messages.
	 */
	private void setMessages(String[] lines) {
		msgIndex = 0;
		messages = lines;
		lastChunk = false;
		msgCount = (byte)messages.length;
		msgActive = true;
		hasTag = true;
		readNextMessage();
		subState = 3;
	}

	// fire key during the duel: a hit when the cursor stops inside the target zone
	private void handleAttackKey(int action) {
		if ((action == FIRE) && (readyForAttack)) {
			// It is a hit when the cursor's aim point is within ±5 px of the panel's target point.
			// For kind 0 the aim point is cursorX + 14 − 13 and the target is 76 + 12 − 12 = 76,
			// so cursorX 70..80 hits. With 4 px steps from 15, the positions 71, 75 and 79 fall in
			// that range.
			if ((this.cursorX + (this.cursorSize / 2 - this.cursorDX[this.duelKind]) >= this.panelX + (this.panelWidth / 2 - this.hitOffsets[this.duelKind]) - 5) && (this.cursorX + (this.cursorSize / 2 - this.cursorDX[this.duelKind]) <= this.panelX + (this.panelWidth / 2 - this.hitOffsets[this.duelKind]) + 5)) {
				this.playerAttacking = true;
			}
			// Any FIRE ends aiming; on a miss, fightPhase runs the other side's attack instead.
			this.readyForAttack = false;
			this.fightPhase = true;
		}
	}

	/**
	 * Keys -7 and -11 close the dialog, back to play or to the title menu. UP and DOWN scroll text
	 * pages within menuScroll + 9 ≤ menuLength, or move between the two settings. FIRE or key -6
	 * toggles the setting under the cursor, and the direction layout is saved at once.
	 */
	private void handleMenuKey(int keyCode, int action) {
		if (keyCode != -7 && keyCode != -11) {
			switch (dialogMode) {
			case 0:
			case 1:
			case 3:
				if (action == UP) {
					if (menuScroll > 0) {
						menuScroll--;
					}
					return;
				}
				if (action == DOWN) {
					if (menuScroll + 9 < menuLength) {
						menuScroll++;
					}
					return;
				}
				break;
			case 2:
				if (action != FIRE && keyCode != -6) {
					if (action == UP) {
						if (optionCursor > 0) {
							optionCursor--;
						}
						return;
					}
					if (action == DOWN && optionCursor < 1) {
						optionCursor++;
					}
					break;
				}
				switch (optionCursor) {
				case 0:
					toggleMute();
					playClickSound();
					break;
				case 1:
					dpadNormal = !dpadNormal;
					writeRecord("ctrl", "value", dpadNormal ? "0" : "1");
					break;
				default:
					break;
				}
				return;
			default:
				break;
			}
			return;
		}
		gameState = returnToGame ? (byte)2 : (byte)3;
	}

	/**
	 * FIRE, -6 or -11 advance to the next piece of the same message, else to the next message.
	 * After the last message the dialog ends and the script continues, or play resumes when no
	 * script runs.
	 */
	private void handleDialogKey(int keyCode, int action) throws Exception {
		if ((action == FIRE) || (keyCode == -6) || (keyCode == -11)) {
			if (lastChunk) {
				if (msgIndex < msgCount - 1) {
					msgIndex++;
					readNextMessage();
				} else {
					msgActive = false;
					if (gameRunning) {
						processScript();
					} else {
						subState = 2;
					}
				}
				return;
			}
			readNextMessage();
		}
	}

	/**
	 * UP and DOWN wrap around the six entries. -7 or -11 resume at once, restarting looped music
	 * when a script is running.
	 */
	private void handlePauseKey(int keyCode, int action) {
		if (keyCode != -7 && keyCode != -11) {
			if (action != FIRE && keyCode != -6) {
				switch (action) {
				case UP:
					if (menuCursor > 0) {
						menuCursor--;
						return;
					}
					menuCursor = (byte)(pauseMenuItems.length - 1);
					return;
				case DOWN:
					if (menuCursor < pauseMenuItems.length - 1) {
						menuCursor++;
						return;
					}
					menuCursor = 0;
					break;
				default:
					break;
				}
				return;
			}
			switch (menuCursor) {
			case 0:
				try {
					if (gameRunning) {
						bgm.play(0, -1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				paused = false;
				break;
			case 1:
				openDialog(true, (byte)1);
				break;
			case 2:
				openDialog(true, (byte)2);
				break;
			case 3:
				openDialog(true, (byte)3);
				break;
			case 4:
				openQuitDialog(true, false);
				break;
			case 5:
				openQuitDialog(true, true);
				break;
			default:
				break;
			}
			return;
		}
		try {
			if (gameRunning) {
				bgm.play(0, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		paused = false;
	}

	/**
	 * Dispatches keys by gameState using this class's getGameAction mapping. Key -6 acts like
	 * FIRE, and -7 or -11 act as back. Exceptions are printed so that a failing handler does not
	 * stop input.
	 */
	protected final void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		try {
			switch (gameState) {
			// FIRE or -6 turn sound on and play a sound; -7 or -11 mute. Both lead to the
			// press-to-start cover.
			case -1:
				if (keyCode != -6 && action != FIRE) {
					if (keyCode != -7 && keyCode != -11) {
						return;
					}
					SoundPlayer.muted = true;
					gameState = 13;
					return;
				}
				SoundPlayer.muted = false;
				sfx.play(1, 1);
				gameState = 13;
				return;
			// Any key skips to the next logo frame.
			case 0:
				logoIndex++;
				logoTicks = 0;
				return;
			case 2:
				// Key -7 opens the pause menu at its first entry.
				if (!paused && keyCode == -7) {
					menuCursor = 0;
					pauseGame();
					return;
				}
				if (paused) {
					handlePauseKey(keyCode, action);
					return;
				}
				// KEY_POUND ('#') during a script skips the rest of it through endScript, the same
				// path the end marker takes.
				if (keyCode == KEY_POUND) {
					if (gameRunning) {
						endScript();
					}
					return;
				}
				switch (subState) {
				case 2:
				{
					// KEY_NUM0 ('0') shows the overview map while it is held; keyReleased on it
					// switches back.
					if (keyCode == KEY_NUM0) {
						subState = 6;
						return;
					}
					// Movement keys pass through remapKey, so the chosen layout reaches the unit.
					int mapped = remapKey(action);
					activeUnit.onKeyPressed(keyCode, mapped);
					return;
				}
				case 3:
					if (msgActive) {
						handleDialogKey(keyCode, action);
					}
					return;
				case 4:
					// In script mode only the -106 message box waits for a key; other commands
					// advance on their own.
					if (lastCommand == -106 && (action == FIRE || keyCode == -6 || keyCode == -11)) {
						processScript();
					}
					return;
				case 15:
					handleAttackKey(action);
					return;
				case 16:
					// The name banner closes only after its slide-in has finished.
					if (actionReady) {
						enterLevel();
					}
					return;
				default:
					return;
				}
			case 3:
				if (action != FIRE && keyCode != -6) {
					if (keyCode != -7 && keyCode != -11) {
						switch (action) {
						case UP:
						case LEFT:
							if (menuCursor > 0) {
								// Without a save, entry 1 is skipped both ways: UP from 2 goes to
								// 0, and DOWN from 0 goes to 2.
								if (!hasSave && menuCursor == 2) {
									menuCursor = 0;
									return;
								}
								menuCursor--;
								return;
							}
							menuCursor = (byte)(mainMenuItems.length - 1);
							return;
						case RIGHT:
						case DOWN:
							if (menuCursor < mainMenuItems.length - 1) {
								if (!hasSave && menuCursor == 0) {
									menuCursor = 2;
									return;
								}
								menuCursor++;
								return;
							}
							menuCursor = 0;
							return;
						default:
							return;
						}
					}
					openQuitDialog(false, true);
					return;
				}
				// FIRE or -6 act on the selected entry, and a click sound plays afterwards for
				// every entry.
				switch (menuCursor) {
				case 0:
					if (hasSave) {
						gameState = 9;
						break;
					}
					startNewPlan();
					break;
				case 1:
					if (hasSave) {
						startTransition((byte)4);
					}
					break;
				case 2:
					openDialog(false, (byte)1);
					break;
				case 3:
					openDialog(false, (byte)2);
					break;
				case 4:
					openDialog(false, (byte)3);
					break;
				case 5:
					openQuitDialog(false, true);
					break;
				default:
					break;
				}
				sfx.play(0, 1);
				return;
			case 4:
				// The story screen is left only on FIRE or -6, and only after its text is out.
				if (keyCode != -6 && action != FIRE || !fadeDone) {
					return;
				}
				fadeIntoLevel();
				return;
			case 5:
				// Keys wait for the fade unless startAccepted is still false. FIRE or -6 reload
				// the saved level; -7 or -11 go back to the title.
				if (!fadeDone && startAccepted) {
					break;
				}
				startAccepted = true;
				if (keyCode != -6 && action != FIRE) {
					if (keyCode != -7 && keyCode != -11) {
						return;
					}
					returnToMenu();
					return;
				}
				startTransition((byte)4);
				return;
			case 6:
				// FIRE or -6 fade to black into gameState 14.
				if (keyCode != -6 && action != FIRE) {
					return;
				}
				gameState = 14;
				startFade(true, 0);
				return;
			case 7:
				if (keyCode != -7 && keyCode != -11) {
					if (keyCode != -6 && action != FIRE) {
						return;
					}
					if (quitRequested) {
						Main.instance.destroyApp(true);
						return;
					}
					returnToMenu();
					return;
				}
				gameState = returnToGame ? (byte)2 : (byte)3;
				return;
			case 8:
				handleMenuKey(keyCode, action);
				return;
			case 9:
				// FIRE or -6 confirm starting over; -7 or -11 return to the title.
				if (keyCode != -7 && keyCode != -11) {
					if (keyCode != -6 && action != FIRE) {
						return;
					}
					startNewPlan();
					return;
				}
				gameState = 3;
				return;
			case 12:
				// The ending can be left only once the final lines are up.
				if (keyCode != -6 && action != FIRE || !creditsReady) {
					return;
				}
				endingMusic.close(0);
				returnToMenu();
				return;
			case 13:
				if (action != FIRE && keyCode != -6) {
					return;
				}
				gameState = 3;
				sfx.play(0, 1);
				return;
			case 15:
				if (keyCode != -6 && action != FIRE) {
					return;
				}
				gameState = 2;
				return;
			case 16:
				// -6 plays level 0's opening script (flag 0), and -7 or -11 start it from its
				// state file (flag 1). Both load level 0 through startTransition mode 2.
				if (keyCode == -6) {
					levelFlags[0] = 0;
					startTransition((byte)2);
				}
				if (keyCode != -7 && keyCode != -11) {
					return;
				}
				levelFlags[0] = 1;
				startTransition((byte)2);
				return;
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every release is passed to activeUnit.onKeyReleased. Releasing 0 in the overview map returns
	 * to free play.
	 */
	protected final void keyReleased(int keyCode) {
		if (this.activeUnit != null) {
			this.activeUnit.onKeyReleased();
		}
		try {
			switch (gameState) {
			case 2:
				switch (subState) {
				case 6:
					if (keyCode == KEY_NUM0) {
						subState = 2;
					}
					return;
				default:
					return;
				}
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from the run loop while gameState is 1, after paint has drawn a loading frame. The
	 * stateLoaded guard makes the loading below happen once; then the bar is filled, and a repaint
	 * lets drawLoading set loadDone, after which a later pass calls enterStartState.
	 */
	private void loadScreen() throws Exception {
		if (!stateLoaded) {
			switch (startMode) {
			case 0:
			case 6:
			{
				// A save exists when the "rms" store has "record" equal to "0", as written by
				// saveProgress.
				String record = readRecordValue("rms", "record");
				this.hasSave = record != null && record.equals("0");
				readRecordValue("ctrl", "tip");
				String ctrl = readRecordValue("ctrl", "value");
				dpadNormal = ctrl == null || !ctrl.equals("1");
				readRecordValue("ctrl", "first");
				writeRecord("ctrl", "first", "0");
				loadImages();
				loadCover();
				sfx = new SoundPlayer(new String[] { "/res/button1.mid", "/res/start.mid", "/res/hit1.mid", "/res/hit2.mid", "/res/item.mid", "/res/power.mid", "/res/start.mid", "/res/actiontip1.mid", "/res/actiontip2.mid" });
				this.stateLoaded = true;
				break;
			}
			case 2:
				// Level loading waits until a paint has set directGfx; the next pass retries.
				if (directGfx == null) {
					break;
				}
				loadLevel(false);
				saveProgress();
				this.stateLoaded = true;
				break;
			case 3:
				creditsScroll = 0;
				this.map.reset();
				loadCover();
				this.endingMusic = new SoundPlayer(new String[] { "/res/1.mid" });
				this.stateLoaded = true;
				break;
			case 4:
				loadLevel(true);
				this.stateLoaded = true;
				break;
			case 5:
				loadCover();
				this.stateLoaded = true;
				break;
			case 7:
				// Level 5 restarts as the duel of unit 6 against unit 26. Other levels reload
				// their .rdd state and go straight to play.
				if (levelIndex == 5) {
					startBattle(this.map.findUnit((byte)6), this.map.findUnit((byte)26));
					break;
				}
				loadAndEnterLevel();
				break;
			default:
				break;
			}
		}
		loadProgress = loadWidth;
		animating = false;
		repaint(0, 0, screenWidth, screenHeight);
		if (loadDone) {
			enterStartState();
		}
	}

	// reads a level script: command codes followed by their string or byte arguments
	private void loadScript(String path, boolean restore) throws Exception {
		// An existing queue is reused. endScript sets it to null, so this must run again before
		// processScript is used.
		if (pendingEvents == null) {
			pendingEvents = new Vector();
		} else {
			pendingEvents.removeAllElements();
		}
		// Layout: the map header, an int command count, then for each command a byte index into
		// commandCodes, argKinds and argLengths, and a byte argument count where -1 means none.
		// Strings are read with readUTF, and byte records are argLengths[code] bytes each.
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		map.readHeader(stream, restore);
		int count = stream.readInt();
		for (int i = 0; i < count; i++) {
			byte code = stream.readByte();
			byte command = commandCodes[code];
			pendingEvents.addElement("" + command);
			byte argCount;
			if ((argCount = stream.readByte()) > -1) {
				byte argLength = argLengths[code];
				switch (argKinds[code]) {
				case 0:
				{
					String[] args = new String[argCount];
					for (int j = 0; j < argCount; j++) {
						args[j] = stream.readUTF();
					}
					pendingEvents.addElement(args);
					break;
				}
				case 2:
				{
					byte[][] args = new byte[argCount][];
					for (int j = 0; j < argCount; j++) {
						args[j] = GameMap.readBytes(stream, argLength);
					}
					pendingEvents.addElement(args);
					break;
				}
				default:
					break;
				}
			}
		}
		// "-111" marks the end of the queue; processScript handles it by calling endScript.
		pendingEvents.addElement("-111");
		// The byte after the commands selects what advanceAfterScript does after the script ends:
		// 0 re-enters the level, 1 moves to the next level, 2 opens the credits.
		nextAction = stream.readByte();
		stream.close();
	}

	/**
	 * Starts the subState 15 duel; releaseImages frees the images loaded here when it ends. All
	 * duel flags are reset to the intro state even when an image fails to load, in which case
	 * subState stays unchanged.
	 */
	public final void startBattle(Unit hero, Unit enemy) {
		sfx.play(6, 1);
		try {
			// hero is drawn on the right and enemy on the left.
			this.rightUnit = hero;
			this.leftUnit = enemy;
			this.battleBg = Image.createImage("/res/back.png");
			this.enemyBarImage = Image.createImage("/res/enemyPowerBar.png");
			this.fireSprite = Image.createImage("/res/firePoint.png");
			this.cursorImage = Image.createImage("/res/cursor.png");
			this.overlayImage = Image.createImage("/res/bar.png");
			subState = 15;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("load error!!!");
		}
		this.introActive = true;
		this.readyForAttack = false;
		this.fightPhase = false;
		this.cursorRight = true;
		this.turnDone = false;
		this.playerAttacking = false;
		this.enemyHit = false;
		this.enemyTurnDone = false;
		this.playerStriking = false;
		this.enemyAttacking = false;
		this.cursorX = 15;
		this.introTicks = 0;
		this.attackTicks = 0;
		this.slideOffset = 100;
		System.out.println("load!!!");
	}

	/**
	 * The two light copies start one screen apart, at 0 and at screenWidth.
	 */
	private void loadCover() throws Exception {
		this.coverAnim = new Animation("/res/cover.dat", "/res/cover.png");
		this.coverBackImage = Image.createImage("/res/coverb.png");
		this.coverLightImage = Image.createImage("/res/coverl.png");
		this.coverScrollA = 0;
		this.coverScrollB = (short)screenWidth;
	}

	/**
	 * Picks the state after loading by startMode: the title menu for 0 and 5, the story screen for
	 * 2 and 4, the ending with a clearing fade for 3, the sound prompt for 6 and play for 7.
	 */
	private void enterStartState() {
		switch (startMode) {
		case 0:
		case 5:
			gameState = 3;
			break;
		case 2:
			startStoryScreen();
			return;
		case 3:
			startFade(false, 0);
			gameState = 12;
			return;
		case 4:
			startStoryScreen();
			return;
		case 6:
			gameState = -1;
			return;
		case 7:
			gameState = 2;
			return;
		default:
			break;
		}
	}

	/**
	 * Loads level levelIndex. Shared map data is loaded once; then come the music
	 * "/res/<musicId>.mid", the level file "/res/<level>.bin", and either the opening script
	 * "/res/a<level>0.bin" or the state "/res/<level>.rdd", as levelFlags says, with restore
	 * passed to both. activeUnit must be set by then, since the view centres on it.
	 */
	private void loadLevel(boolean restore) throws Exception {
		if (spareList == null) {
			spareList = new Vector(5);
		}
		gameRunning = false;
		eventBusy = false;
		if (this.map == null) {
			this.map = new GameMap(this);
			this.map.loadData(this, "/res/0.mpd");
		}
		this.map.reset();
		bgm = null;
		bgm = new SoundPlayer(new String[] { "/res/" + levelMusicIds[this.levelIndex] + ".mid" });
		this.map.loadLevel("/res/" + levelIndex + ".bin", 0);
		this.map.setViewport(0, 0, screenWidth, screenHeight);
		this.suppressMap = false;
		this.map.frozen = false;
		this.map.letterboxed = false;
		paused = false;
		if (levelFlags[levelIndex] == 0) {
			loadScript("/res/a" + levelIndex + "0.bin", restore);
			if (this.levelIndex == 0) {
				Unit unit = this.map.findUnit((byte)6);
				// In level 0, unit 6 gets three hp and attack 0.
				unit.hp = 3;
				unit.maxHp = 3;
				unit.attack = 0;
			}
		} else {
			this.map.loadState("/res/" + levelIndex + ".rdd", restore);
		}
		this.map.centerOn((byte)this.activeUnit.tileX, (byte)this.activeUnit.tileY, true);
	}

	/**
	 * Reads the level saved under "plan" in "rms", with 0 passed as the default. levelIndex stays
	 * unchanged if the store fails.
	 */
	private void loadPlanIndex() {
		try {
			SettingsStore store = new SettingsStore();
			store.open("rms");
			this.levelIndex = (byte)SettingsStore.readInt("plan", 0);
			store.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the images shared by all screens; cornerImages come from "/res/corner0.png" and
	 * "/res/corner1.png".
	 */
	private void loadImages() throws Exception {
		numberImage = Image.createImage("/res/nums.png");
		this.buttonSprite = new TileSprite("/res/button.png", 22, 22);
		shadowImage = Image.createImage("/res/shadow.png");
		this.tipAnim = new Animation("/res/atip.dat", "/res/atip.png");
		this.arrowSprite = new TileSprite("/res/jiantou.png", 9, 9);
		this.sleepAnim = new Animation("/res/sleep.dat", "/res/sleep.png");
		Image.createImage("/res/corner1.png");
		this.rectImage = Image.createImage("/res/rect2.png");
		this.cornerImages = new Image[2];
		for (int i = 0; i < this.cornerImages.length; i++) {
			this.cornerImages[i] = Image.createImage("/res/corner" + i + ".png");
		}
		this.hpImage = Image.createImage("/res/hp.png");
	}

	/**
	 * Level 0 starts from gameState 16, whose key choice sets levelFlags[0] and loads the level.
	 */
	private void startNewPlan() throws Exception {
		this.levelIndex = 0;
		gameState = 16;
	}

	/**
	 * Only levels 0 to 2 follow one another here; after level 2 the ending credits open.
	 */
	private void advanceLevel() throws Exception {
		if (levelIndex < 2) {
			levelIndex++;
			startTransition((byte)2);
			return;
		}
		openCredits();
	}

	/**
	 * Draws the screen for gameState. A fresh DirectGraphics and a small bold system font are set
	 * on every call; exceptions go to Main.reportError and are printed.
	 */
	public final void paint(Graphics g) {
		directGfx = DirectUtils.getDirectGraphics(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		try {
			switch (gameState) {
			case -1:
				drawBackground(g);
				drawAlignedText(g, "\u662F\u5426\u8981\u5F00\u542F\u6E38\u620F", 0, screenHeight / 2 - 17, (byte)2, new int[] { 16777215, 6710886 });
				drawAlignedText(g, "\u97F3\u6548?", 0, screenHeight / 2, (byte)2, new int[] { 16777215, 6710886 });
				drawBottomBar(g, "", "");
				return;
			case 0:
			{
				// Each logo frame stays for introDelays paints (110), on white except the last,
				// which is on black. After the last frame, mode 6 loading starts.
				if (this.logoIndex >= this.logoFrames.length) {
					this.logoFrames = null;
					startTransition((byte)6);
					return;
				}
				g.setColor(this.logoIndex == this.logoFrames.length - 1 ? 0 : 16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				int x = (screenWidth - this.logoFrames[this.logoIndex].getWidth()) / 2;
				int y = (screenHeight - this.logoFrames[this.logoIndex].getHeight()) / 2;
				g.drawImage(this.logoFrames[this.logoIndex], x, y, 0);
				if (this.logoTicks >= this.introDelays[this.logoIndex]) {
					this.logoIndex++;
					this.logoTicks = 0;
					return;
				}
				this.logoTicks++;
				return;
			}
			case 1:
				drawLoading(g);
				return;
			case 2:
				drawCurrentScreen(g);
				return;
			case 3:
				drawTitle(g);
				return;
			case 4:
				// Level 0 types the story text one character per paint over a background drawn
				// once; other levels fade straight into the level.
				if (this.isFirstLevel) {
					if (!backgroundDrawn) {
						backgroundDrawn = true;
						drawBackground(g);
					}
					if (typeNextChar(g)) {
						fadeDone = true;
						drawBottomBar(g, "", null);
					}
					return;
				}
				fadeIntoLevel();
				return;
			// Once the fade is done, the red box and the active unit's portrait are drawn every
			// frame.
			case 5:
				if (fadeRect(g, 0, 0, screenWidth, screenHeight)) {
					int width = screenWidth - 10;
					int x = (screenWidth - width) / 2;
					int y = (screenHeight - 44) / 2;
					drawFramedBox(g, x + this.bannerOffset, y, width, 44, redPalette);
					Image portrait = this.map.portraits[this.activeUnit.portraitIndex];
					g.drawImage(portrait, x - this.bannerOffset, y - portrait.getHeight(), 0);
					drawAlignedText(g, "\u4EFB\u52A1\u5931\u8D25!", 60, y + 4, (byte)1, new int[] { 16777215, 0 });
					drawAlignedText(g, "\u662F\u5426\u91CD\u65B0\u5F00\u59CB?", 35, y + 4 + 17, (byte)1, new int[] { 16777215, 0 });
					drawBottomBar(g, "", "");
				}
				return;
			case 6:
			{
				this.map.draw(g, directGfx);
				int width = screenWidth - 10;
				int x = (screenWidth - width) / 2;
				int y = (screenHeight - 27) / 2;
				drawFramedBox(g, x + this.bannerOffset, y, width, 27, greenPalette);
				Image portrait = this.map.portraits[this.activeUnit.portraitIndex];
				g.drawImage(portrait, x - this.bannerOffset, y - portrait.getHeight(), 0);
				drawAlignedText(g, "\u4EFB\u52A1\u5B8C\u6210\uFF01", x + 10 - this.bannerOffset, y + 4, (byte)1, new int[] { 16777215, 16777215 });
				// Slides in 9 px per frame from 20: drawn at 20, 11, 2 and −7, then settles at 0.
				if (this.bannerOffset > 0) {
					this.bannerOffset -= 9;
				} else {
					this.bannerOffset = 0;
				}
				drawBottomBar(g, "", null);
				return;
			}
			case 7:
				drawBackground(g);
				drawAlignedText(g, "\u786E\u5B9A\u8981\u9000\u51FA\u6E38\u620F?", 40, screenHeight / 2 - 17, (byte)2, new int[] { 16777215, 6710886 });
				drawBottomBar(g, "", "");
				return;
			case 8:
				drawMenu(g);
				return;
			case 9:
				drawBackground(g);
				drawAlignedText(g, "\u6E38\u620F\u8BB0\u5F55\u5C06\u4F1A\u88AB\u5220\u9664", 40, screenHeight / 2 - 17, (byte)2, new int[] { 16711680, 16777215 });
				drawAlignedText(g, "\u8981\u7EE7\u7EED\uFF1F", 40, screenHeight / 2, (byte)2, new int[] { 16711680, 16777215 });
				drawBottomBar(g, "", "");
				return;
			case 12:
			{
				int cy = 55;
				int cx = (screenWidth - 150) / 2;
				// After the staff lines, a fade to black runs; then the final lines are shown and
				// creditsReady lets a key leave.
				if (creditsShown) {
					g.setClip(0, 0, screenWidth, screenHeight);
					if (fadeRect(g, 0, 0, screenWidth, screenHeight)) {
						String[] lines = { "", "", "\u66F4\u591A\u7CBE\u5F69\u6E38\u620F", "-www.novaplay.example" };
						for (int j = 0; j < lines.length; j++) {
							drawAlignedText(g, lines[j], cx + 9, cy, (byte)2, new int[] { 16777215, 6710886 });
							cy += 19;
						}
						drawBottomBar(g, "", null);
						this.creditsReady = true;
					}
					break;
				}
				drawTransitionBars(g, 50);
				// Translucent black (alpha 0x77) between the 50 px bars, under the staff lines.
				directGfx.fillPolygon(new int[] { 0, screenWidth, screenWidth, 0 }, 0, new int[] { 50, 50, screenHeight - 50, screenHeight - 50 }, 0, 4, 1996488704);
				if (fadeRect(g, 0, 0, screenWidth, screenHeight)) {
					g.setClip(0, 50, screenWidth, screenHeight - 50 - 50);
					String[] staff = getStaffLines();
					int count = staff.length;
					// Lines start at y 170 and move up 2 px per frame. Only lines whose bottom is
					// below y 55 are drawn, clipped to the band between the bars; once none is
					// left, the final fade starts.
					int lineY = screenHeight - 50 - this.creditsScroll;
					boolean visible = false;
					for (int j = 0; j < count; j++) {
						if (lineY + 17 > 55 || lineY < screenHeight - 50 && lineY + 17 > 55) {
							drawAlignedText(g, staff[j], cx + 9, lineY, (byte)1, new int[] { 16777215, 0 });
							visible = true;
						}
						lineY += 19;
					}
					if (visible) {
						this.creditsScroll += 2;
						return;
					}
					this.creditsShown = true;
					startFade(true, 0);
					return;
				}
				return;
			}
			case 13:
				drawCoverScroll(g);
				// The prompt toggles every 8 frames.
				if (!pressPromptShown) {
					drawAlignedText(g, "\u6309\u786E\u8BA4\u952E\u5F00\u59CB\u6E38\u620F", 40, screenHeight - 17 - 10, (byte)2, new int[] { 16777215, 0 });
				}
				if (blinkTicks >= 8) {
					blinkTicks = 0;
					pressPromptShown = !pressPromptShown;
				}
				this.blinkTicks++;
				return;
			case 14:
				if (fadeRect(g, 0, 0, screenWidth, screenHeight)) {
					startLevelFromScript();
				}
				return;
			case 15:
			{
				this.map.draw(g, directGfx);
				// Black strip 68 px high at the bottom, with the text centred in rows of
				// glyphsPerRow characters.
				int y = screenHeight - 68;
				g.setColor(0);
				g.fillRect(0, screenHeight - 68, screenWidth, 68);
				int x = (screenWidth - glyphsPerRow * 16) / 2;
				drawWrappedText(g, this.itemText, x, y + 5, glyphsPerRow, 16776960);
				drawBottomBar(g, "", null);
				return;
			}
			case 16:
			{
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				int y = screenHeight - 18;
				g.drawString("Carton", 0, y, 0);
				g.drawString("Action", screenWidth - 40, y, 0);
				return;
			}
			default:
				return;
			}
		} catch (Exception e) {
			Main.reportError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Pausing applies only in play. The level music is stopped, and handlePauseKey restarts it.
	 */
	private void pauseGame() {
		if (gameState == 2) {
			paused = true;
			try {
				if (this.bgm != null) {
					this.bgm.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops the duel images and asks for a garbage collection before play continues.
	 */
	private void releaseImages() {
		this.battleBg = null;
		this.enemyBarImage = null;
		this.fireSprite = null;
		this.cursorImage = null;
		this.overlayImage = null;
		System.gc();
		Thread.yield();
	}

	private void releaseCover() {
		this.coverAnim = null;
		this.coverBackImage = null;
		this.coverLightImage = null;
	}

	/**
	 * Shows focusUnit's name banner (subState 16) with a sound; keys are ignored until the
	 * slide-in ends.
	 */
	public final void selectUnit(Unit unit) {
		this.focusUnit = unit;
		subState = 16;
		sfx.play(5, 1);
		this.slideOffset = 20;
		this.actionReady = false;
	}

	private boolean drawTransitionBars(Graphics g, int height) {
		// Marks the map as letterboxed and blacks out height px at the top and bottom. Always
		// returns true.
		this.map.letterboxed = true;
		int bottomY = screenHeight - height;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, height);
		g.fillRect(0, bottomY, screenWidth, height);
		return true;
	}

	/**
	 * Game loop: repaints, lets loading or the pan callbacks run, then sleeps 50 ms (30 ms during
	 * the duel). Exceptions are printed, and the loop goes on while running is true.
	 */
	public final void run() {
		while (running) {
			try {
				repaint();
				switch (gameState) {
				case 1:
					// Loading runs only after paint has drawn a loading frame, which sets
					// loadStarted.
					if (!this.loadStarted) {
						break;
					}
					loadScreen();
					Thread.sleep(frameDelay);
					break;
				case 2:
					if (subState == 15) {
						Thread.sleep(30L);
						break;
					}
					if (subState == 1) {
						// onPanEnded fires once per batch, after the map stops scrolling;
						// addPanCallback clears the flag for the next batch.
						if (!this.map.scrolling && !callbacksNotified) {
							callbacksNotified = true;
							for (int i = 0; i < this.panCallbacks.size(); i++) {
								((Unit)this.panCallbacks.elementAt(i)).onPanEnded();
							}
							panCallbacks.removeAllElements();
						}
						Thread.sleep(frameDelay);
						break;
					}
					Thread.sleep(frameDelay);
					break;
				default:
					Thread.sleep(frameDelay);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.frameCounter++;
			if (this.frameCounter >= 5) {
				this.frameCounter = 0;
			}
		}
	}

	/**
	 * Marks a save in "rms" ("record" = "0") with the current level under "plan", then has unit 6
	 * keep its position. Failures are only printed.
	 */
	private void saveProgress() {
		try {
			SettingsStore store = new SettingsStore();
			store.open("rms");
			store.write("record", "0");
			this.hasSave = true;
			store.write("plan", "" + this.levelIndex);
			store.close();
			if (this.map == null) {
				return;
			}
			this.map.findUnit((byte)6).savePosition();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as readRecordValue: open, write one key, close, with errors printed.
	 */
	private static void writeRecord(String storeName, String key, String value) {
		try {
			SettingsStore store = new SettingsStore();
			store.open(storeName);
			store.write(key, value);
			store.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// walks from the grid centre to the target cell; returns the map cells passed, or null
	private Vector findPath(int index, byte size) {
		// A target outside the range grid (index -1) has no route.
		if (index < 0) {
			return null;
		}
		Vector visited = new Vector();
		Vector cells = new Vector();
		// pathGrid index i maps to column i % size and row i / size, each shifted by 1 into
		// pathMap. Example: size 7 gives start (4, 4), and target index 10 becomes (4, 2).
		byte startX = (byte)(size / 2 + 1);
		byte startY = (byte)(size / 2 + 1);
		byte goalX = (byte)(index % size + 1);
		byte goalY = (byte)(index / size + 1);
		byte width = (byte)(size + 2);
		cells.addElement(pathMap[startY * width + startX]);
		visited.addElement(startX + "" + startY);
		byte x = startX;
		byte y = startY;
		byte[] goal = pathMap[goalY * width + goalX];
		byte[] step;
		// Greedy walk: each step moves to the best neighbour, records its map cell and marks it
		// visited, until the step's map cell equals the target's.
		do {
			if ((step = stepCellPath(x, y, goalX, goalY, width, visited)) == null) {
				return null;
			}
			cells.addElement(new byte[] { step[0], step[1] });
			visited.addElement(step[2] + "" + step[3]);
			x = step[2];
			y = step[3];
		} while ((step[0] != goal[0]) || (step[1] != goal[1]));
		// The first entry is the start cell, so the route keeps only the cells to walk.
		cells.removeElementAt(0);
		return cells;
	}

	/**
	 * Searches once; on failure, searches again with the first step of the failed attempt blocked.
	 */
	private Vector findRouteWithRetry(int index, byte size) {
		this.firstPathPending = true;
		Vector route;
		if ((route = findPath(index, size)) == null) {
			this.retryPath = true;
			route = findPath(index, size);
		}
		return route;
	}

	/**
	 * Opens gameState 8 with dialogMode 1, 2 or 3 at the top of its page; fromGame decides where
	 * -7 or -11 return.
	 */
	private void openDialog(boolean fromGame, byte mode) {
		this.dialogMode = mode;
		gameState = 8;
		this.returnToGame = fromGame;
		this.optionCursor = 0;
		this.menuScroll = 0;
	}

	/**
	 * MIDP calls this when the canvas is visible again; it restarts the sounds that hideNotify
	 * stopped for gameStates 11 and 12.
	 */
	public final void showNotify() {
		switch (gameState) {
		case 11:
			sfx.play(1, 1);
			return;
		case 12:
			endingMusic.play(0, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Enters script mode, starts looped level music and takes the first command. Failures are
	 * printed, so the state change stays in place.
	 */
	private void startScript() {
		gameState = 2;
		subState = 4;
		gameRunning = true;
		try {
			bgm.play(0, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			processScript();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares the story typewriter and gameState 4 with a clearing fade; the text is typed only
	 * for level 0.
	 */
	private void startStoryScreen() {
		this.backgroundDrawn = false;
		startTypewriter((short)5, (short)25, "\u8FC8\u514B\u66FE\u662F\u56FD\u5BB6\u60C5\u62A5\u5C40\u63A2\u5458\u3002\u63A5\u5230\u6700\u9AD8\u673A\u5BC6\u7684\u4EFB\u52A1\uFF0C\u8981\u6C42\u5176\u8C03\u67E5\u751F\u5316\u7814\u7A76\u57FA\u5730\u795E\u79D8\u7206\u70B8\u6848\u7684\u5185\u5E55\u3002\u5F53\u4ED6\u6765\u5230\u7814\u7A76\u57FA\u5730\u65F6\uFF0C\u8BE5\u57FA\u5730\u5DF2\u7ECF\u88AB\u5B8C\u5168\u9694\u79BB\uFF0C\u56DB\u5468\u6212\u5907\u68EE\u4E25\uFF0C\u770B\u6765\u4E8B\u6545\u4E0D\u662F\u90A3\u4E48\u7B80\u5355.....", (byte)11);
		this.startAccepted = false;
		gameState = 4;
		this.isFirstLevel = (this.levelIndex == 0);
		fadeDone = false;
		startFade(false, 0);
	}

	/**
	 * subState 14 draws the map with bars under a clearing fade; its end starts the script or
	 * play.
	 */
	private void fadeIntoLevel() {
		gameState = 2;
		subState = 14;
		startFade(false, 0);
	}

	// switches to the loading screen and keeps repainting it from a helper thread
	private void startTransition(byte mode) throws Exception {
		// Mode 4 needs the saved level index before anything loads.
		if (mode == 4) {
			loadPlanIndex();
		}
		if (this.bgm != null) {
			this.bgm.stop();
		}
		gameState = 1;
		startMode = mode;
		releaseCover();
		loadProgress = 0;
		loadWidth = screenWidth;
		loadStarted = false;
		loadDone = false;
		this.stateLoaded = false;
		// Repaints every 20 ms while animating is true, so the loading bar moves while loadScreen
		// occupies the run loop. It then repaints once more and ends.
		new Thread() {
			private final GameCanvas canvas;

			{
				canvas = GameCanvas.this;
				GameCanvas.animating = true;
			}

			public final void run() {
				while (true) {
					try {
						while (true) {
							canvas.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							if (!GameCanvas.animating) {
								break;
							}
							Thread.sleep(20L);
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					canvas.repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					return;
				}
			}
		}.start();
	}

	/**
	 * Restores the level from "/res/<level>.rdd" and enters play.
	 */
	private void loadAndEnterLevel() throws Exception {
		this.map.loadState("/res/" + levelIndex + ".rdd", false);
		enterLevel();
	}

	/**
	 * Returns to free play with the script stopped, and the active unit is set active again.
	 */
	private void enterLevel() {
		gameRunning = false;
		gameState = 2;
		subState = 2;
		activeUnit.setActive(false);
	}

	/**
	 * Resets the typewriter state read by typeNextChar: text from index 0, starting at textY = y.
	 */
	private void startTypewriter(short x, short y, String text, byte perLine) {
		// With glyphsPerRow 10 the text block is 160 px wide, so x = (176 − 160) / 2 = 8.
		short lineX = (short)((screenWidth - glyphsPerRow * 16) / 2);
		this.textX = lineX;
		this.textY = y;
		this.scrollText = text;
		this.textIndex = 0;
		this.textPerLine = glyphsPerRow;
		this.textStartX = lineX;
		this.textLength = (short)text.length();
	}

	/**
	 * With sound muted the level music is stopped; otherwise the click sound plays.
	 */
	private void playClickSound() {
		if (SoundPlayer.muted) {
			if (this.bgm != null) {
				this.bgm.stop();
			}
			return;
		}
		this.sfx.play(0, 1);
	}

	private static void toggleMute() {
		SoundPlayer.muted = !SoundPlayer.muted;
	}

	// takes the next command off the script queue and starts it
	private void processScript() throws Exception {
		// Nothing happens once the queue is empty.
		if (pendingEvents.size() <= 0) {
			return;
		}
		// A call made while a command is being started returns without taking another.
		if (eventBusy) {
			return;
		}
		eventBusy = true;
		subState = 4;
		// The command code is stored as a String and parsed back here. Its arguments, when it has
		// any, are the next element.
		byte command = Byte.parseByte((String)pendingEvents.elementAt(0));
		this.lastCommand = command;
		pendingEvents.removeElementAt(0);
		if (this.activeUnit != null) {
			this.activeUnit.selected = false;
		}
		pendingUnitIds = null;
		switch (command) {
		case -111:
			endScript();
			eventBusy = false;
			return;
		case -110:
		case -107:
		case -103:
		case -98:
		case -97:
		case -96:
		case -92:
		case -91:
		case -90:
		case -89:
		{
			Unit unit = null;
			// Each row begins with a unit id, and -107 rows add the target x and y. The last unit
			// in the rows becomes activeUnit, which updateScript then watches.
			byte[][] rows = (byte[][])this.pendingEvents.elementAt(0);
			pendingUnitIds = new byte[rows.length];
			for (int i = 0; i < rows.length; i++) {
				unit = this.map.getUnit(rows[i][0]);
				this.pendingUnitIds[i] = rows[i][0];
				switch (command) {
				case -110:
					unit.hide();
					break;
				case -107:
					unit.moveTo(rows[i][1], rows[i][2]);
					break;
				case -103:
					unit.startAction();
					break;
				case -97:
					unit.blinking = true;
					break;
				case -96:
					unit.shaking = true;
					break;
				case -92:
					unit.startPerform();
					break;
				case -91:
					unit.state = 13;
					break;
				case -90:
					unit.startSpecial();
					break;
				case -89:
					unit.state = 15;
					break;
				default:
					break;
				}
			}
			this.activeUnit = unit;
			this.activeUnit.setActive(false);
			this.pendingEvents.removeElementAt(0);
			// Twenty frames of effect time for the countdown in updateScript.
			this.pendingTicks = 20;
			break;
		}
		case -109:
		{
			byte[][] rows = (byte[][])this.pendingEvents.elementAt(0);
			for (int i = 0; i < rows.length; i++) {
				this.map.getUnit(rows[i][0]).setDirection(rows[i][1]);
			}
			pendingEvents.removeElementAt(0);
			enterScriptState();
			break;
		}
		case -108:
		{
			String[] lines = (String[])pendingEvents.elementAt(0);
			pendingEvents.removeElementAt(0);
			setMessages(lines);
			break;
		}
		case -106:
			enterScriptState();
			this.pendingMessage = ((String[])this.pendingEvents.elementAt(0))[0];
			pendingEvents.removeElementAt(0);
			break;
		case -105:
		{
			// Row: start x, y and target x, y in tiles. Pixels are x × tileWidth, plus half a tile
			// on odd rows, and y × tileHeight / 2. Example with tileWidth 16: from (2, 3) to (5,
			// 3) gives 40 to 88, so moveDx is −4 and the pan takes 12 frames.
			byte[] pan = ((byte[][])this.pendingEvents.elementAt(0))[0];
			this.map.centerOn(pan[0], pan[1], true);
			this.moveCurX = pan[0] * this.map.tileWidth;
			if (pan[1] % 2 != 0) {
				this.moveCurX += this.map.tileWidth / 2;
			}
			this.moveCurY = pan[1] * this.map.tileHeight / 2;
			this.targetX = pan[2] * this.map.tileWidth;
			if (pan[3] % 2 != 0) {
				this.targetX += this.map.tileWidth / 2;
			}
			this.targetY = pan[3] * this.map.tileHeight / 2;
			this.moveDx = (byte)(this.moveCurX == this.targetX ? 0 : this.moveCurX > this.targetX ? 4 : -4);
			this.moveDy = (byte)(pan[1] == pan[3] ? 0 : pan[1] > pan[3] ? 4 : -4);
			this.pendingEvents.removeElementAt(0);
			break;
		}
		case -104:
			this.pendingTicks = ((byte[][])this.pendingEvents.elementAt(0))[0][0];
			pendingEvents.removeElementAt(0);
			break;
		case -95:
			startFade(true, 0);
			break;
		case -94:
			startFade(false, 0);
			break;
		case -93:
		case 2:
		{
			// Rows: unit id, target x, target y and a flag. Flag 1 makes that unit active;
			// otherwise the last unit becomes active. Each unit gets its route from findRoute,
			// which can be null, and -93 also sets running.
			byte[][] rows = (byte[][])this.pendingEvents.elementAt(0);
			boolean activeChosen = false;
			Unit unit = null;
			for (int i = 0; i < rows.length; i++) {
				byte[] row = rows[i];
				unit = map.getUnit(row[0]);
				if (row[3] == 1) {
					if (this.activeUnit != null) {
						this.activeUnit.selected = false;
					}
					this.activeUnit = unit;
					unit.setActive(false);
					activeChosen = true;
				}
				unit.setPath(findRoute(unit, row[1], row[2]));
				if (command == -93) {
					unit.running = true;
				}
			}
			if (!activeChosen) {
				this.activeUnit = unit;
			}
			enterScriptState();
			this.pendingEvents.removeElementAt(0);
			break;
		}
		default:
			break;
		}
		// Clearing the guard and resetting waitTicks starts this command's wait in updateScript.
		eventBusy = false;
		this.lastCommand = command;
		this.waitTicks = 0;
	}

}
