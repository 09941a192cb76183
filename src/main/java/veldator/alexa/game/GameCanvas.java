package veldator.alexa.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.veldator.j2me.util.KeyMapper;

public final class GameCanvas extends Canvas implements Runnable {

    /* ---------- STATIC FIELDS ---------- */

    // Keyboard mapping for text input (multi-tap)
    public static char[][] multiTapChars;

    // Music file names for background tracks
    public static final String[] musicFiles;

    // Current screen state
    public static byte screenState = 0;   // 0 = intro, 1 = menu, 2 = game, 3 = splash
    public static byte nextScene;        // queued scene change
    public static byte nextSceneArg;
    public static boolean sceneChangePending = false;

    // Cheat codes
    public static final int[][] cheatCodes;
    public static byte cheatIndex;
    public static byte cheatStep;
    public static boolean[] cheatUnlocked;

    // Menu frame animation
    private int cursorX;
    private int cursorY;
    private byte animPhase;
    private long phaseStartTime;

    // Menu state
    public static byte menuId = 0;

    // Selection bar colour cycle
    private int[] shadeRangeA = new int[] { 44, 83 };
    private int[] shadeRangeB = new int[] { 38, 97 };
    private int[] altShadeRangeA = new int[] { 64, 100 };
    private int[] altShadeRangeB = new int[] { 45, 100 };
    private long barTimestamp;

    // Logos (baibao, meng, Veldator)
    static Image logoImage;
    static Image baibaoLogoImage;
    static Image mengLogoImage;

    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static int logoWidth = 126;

    static Image veldatorImage;
    public static int veldatorX;
    public static int veldatorY;
    public static int veldatorWidth;
    public static int veldatorHeight;

    public static int wipeProgress;
    public static long stateTimer;
    public static int introStage = 0;
    private long splashStartTime;

    // Localization strings
    public static String[] localizedStrings;

    // Core graphics
    public static BitmapFont font;
    public static Image menuBackground;
    public static Image splashImage;   // splash screen background
    public static Image loseImage;      // game over
    public static Image winImage;       // ending

    // Level components
    public static GameLogic gameLogic;

    // Offscreen rendering (double-buffer for gameplay)
    public static Image offscreenImage;
    public static int offscreenCellsW;
    public static int offscreenCellsH;

    public static Graphics offscreenGraphics;

    // Progress flags
    public static byte unlockedLevels = 1;

    public static Tileset[] tilesets;
    public static TileMap tileMap;
    public static MapItem[] mapItems;

    public static byte levelIndex;
    public static int score = 0;
    public static byte difficulty = 3;

    // Animations
    public static AejPlayer introAnim;
    public static AejPlayer bgAnim;
    public static AejPlayer levelAnimA;
    public static AejPlayer levelAnimB;
    public static AejPlayer stageAnim;
    public static AejPlayer endingAnim;
    public static AejPlayer displayAnim;   // HUD / display overlay
    public static AejPlayer portraitAnim;  // face portrait animation

    // Per-tileset stage animation files
    public static final String[] stageFiles;

    public static final String[] endingFiles;

    public static byte endingIndex;

    // Menus
    public static byte menuFlags = 0;
    public static short[][] menuItems;

    public short[] currentMenuItems;
    public int firstVisible = 0;
    public int lastVisible = 0;
    public int selectedIndex = 0;
    public int listY;

    public byte[] savedMenuIds = new byte[4];
    public byte[] savedMenuFlags = new byte[4];
    public byte[] savedMenuPos = new byte[4];
    public int menuStackDepth = -1;

    // Loading
    public static int loadProgress = 0;
    public static int loadMax = 0;
    public static boolean loading = false;

    // Multi-tap text input
    public static final StringBuffer inputText;

    // Key state
    public static boolean[] keyDown;
    public static byte[] keyHits;
    public static byte[] keyPending;
    public static long lastKeyTime;
    public static int multiTapIndex;
    public static int lastKey;
    public static int maxInputLength = 8;
    public static boolean textInputMode = false;

    public DialogPanel dialog = null;

    public static GameCanvas instance;

    public boolean menuAssetsLoaded = false;
    private boolean levelLoaded;
    private boolean uiLoaded;

    public static boolean waitingForKey = false;

    boolean transitionDone = false;

    int frameCounter = 0;
    int[] hitRects = new int[] { 0, 288, 120, 32, 120, 288, 120, 32, 0, 0, 120, 32, 120, 0, 120, 32
    };
    public static long gameTime = 0L;

    public static boolean storyStarted = false;
    public static boolean running = false;
    public static boolean frameRendered = false;

    public static long lastSoundTime = 0L;
    public static long totalElapsed = 0L;
    public static long lastFrameTime;
    public static int tickAccumulator;
    public static int ticksThisFrame;
    
    /* ---------- CHEAT HANDLING ---------- */

    private static void updateCheatInput() {
        if (screenState != 3) return; // only active on the splash screen

        int keyPressed = -1;
        for (int i = 0; i < 20; i++)
            if (keyHits[i] > 0) keyPressed = i;

        if (keyPressed == -1) return;

        if (cheatCodes[cheatIndex][cheatStep] == keyPressed) {
            cheatStep++;
            if (cheatStep == cheatCodes[cheatIndex].length) {
                switch (cheatIndex) {
                    case 0: 
                        unlockedLevels = 8; 
                        System.out.println("CHEAT_UNLOCK_LEVELS"); 
                        break;
                    case 1: 
                        System.out.println("CHEAT_GOD_MODE"); 
                        break;
                    case 2: 
                        System.out.println("CHEAT_ALL_WEAPONS"); 
                        break;
                    case 3: 
                        System.out.println("CHEAT_UNLIMITED_AMMO"); 
                        break;
                    case 4: 
                        System.out.println("CHEAT_FAKE_HIGHSCORES"); 
                        break;
                }
                cheatUnlocked[cheatIndex] = true;
                cheatStep = 0;
                cheatIndex = 0;
            }
        } else {
            cheatIndex = 0; cheatStep = 0;
            // try to match other codes
            for (int i = 0; cheatCodes[cheatIndex][cheatStep] != keyPressed && i < 5; i++)
                cheatIndex = (byte) ((cheatIndex + 1) % 5);
            if (cheatCodes[cheatIndex][cheatStep] == keyPressed) { cheatStep = (byte) (cheatStep + 1); }
            else { cheatIndex = 0; cheatStep = 0; }
        }
    }

    private static void resetCheats() {
        if (cheatUnlocked == null) cheatUnlocked = new boolean[cheatCodes.length];
        for (int i = 0; i < cheatUnlocked.length; i++) cheatUnlocked[i] = false;
        cheatIndex = 0; cheatStep = 0;
    }

    /* ---------- INITIALIZATION ---------- */

    public GameCanvas(GameMIDlet midlet) {
        instance = this;
        setFullScreen();
        resetCheats();
    }

	private void setFullScreen() {
		setFullScreenMode(true);
	}

	private void loadLogos() {
		loading = true;
		loadMax = 3;
		loadProgress = 0;
		updateLoadProgress();
		veldatorImage = AssetLoader.getInstance().loadImage("veldator.png");
		veldatorWidth = veldatorImage.getWidth();
	    veldatorHeight = veldatorImage.getHeight();
		veldatorX = 120 - (veldatorWidth >> 1);
		veldatorY = 160 - (veldatorHeight >> 1);
		updateLoadProgress();
		if (GameMIDlet.showZedLogo) {
			logoImage = AssetLoader.getInstance().loadImage("zed.png");
		} else {
			logoImage = veldatorImage;
			logoWidth = logoImage.getWidth();
		}
		mengLogoImage = AssetLoader.getInstance().loadImage("mengLogo.png");
		baibaoLogoImage = AssetLoader.getInstance().loadImage("baibaoLogo.png");
		logoHeight = logoImage.getHeight();
		logoX = 120 - (logoWidth >> 1);
		logoY = 160 - (logoHeight >> 1);
		updateLoadProgress();
		loading = false;
	}

	private static void releaseLogos() {
		veldatorImage = null;
		logoImage = null;
		mengLogoImage = null;
		baibaoLogoImage = null;
		GameLogic.freeMemory();
	}

	private static void loadMusic() {
		SoundManager.getInstance().load(musicFiles[0]);
		SoundManager.getInstance().load(musicFiles[1]);
	}

	private void loadIntroAssets() {
		font = BitmapFont.load(AssetLoader.getInstance().loadBytes("BitMap.bin"));
		introAnim = new AejPlayer(AssetLoader.getInstance().loadBytes("01.aej"), -1);
		introAnim.setAnimation(2);
		introAnim.replaceColor(1, 0xff009900, 39168);
		loadMusic();
	}

	private void loadMenuAssets() {
		if (menuAssetsLoaded) {
			return;
		}
		loading = true;
		if (introAnim != null) {
			introAnim.setAnimation(2);
		}
		loadMax = 3;
		loadProgress = 0;
		updateLoadProgress();
		updateLoadProgress();
		menuBackground = AssetLoader.getInstance().loadImage("m_bg.png");
		splashImage = AssetLoader.getInstance().loadImage("splash.png");
		loseImage = AssetLoader.getInstance().loadImage("lose.png");
		winImage = AssetLoader.getInstance().loadImage("win.png");
		updateLoadProgress();
		updateLoadProgress();
		menuAssetsLoaded = true;
		loading = false;
	}

	private void updateLoadProgress() {
		if (loading) {
			loadProgress++;
			repaint();
			serviceRepaints();
		}
	}

	private void unloadMenuAssets() {
		menuBackground = null;
		splashImage = null;
		loseImage = null;
		winImage = null;
		GameLogic.freeMemory();
		menuAssetsLoaded = false;
	}

	private void startLevel(byte level) {
		loading = true;
		introAnim.setAnimation(2);
		loadMax = 10;
		loadProgress = 0;
		loadLevelTiles(level);
		loadLevelSprites();
		introAnim.setAnimation(0);
		loading = false;
		lastFrameTime = System.currentTimeMillis();
	}

	private void loadLevelTiles(byte level) {
		if (!levelLoaded) {
			int[] stageColors = new int[1];
			tileMap = TileMap.load("level" + level + ".map");
			updateLoadProgress();
			if (tilesets == null) {
				tilesets = new Tileset[2];
			}
			updateLoadProgress();
			for (byte i = 0; i < 2; i++) {
				tilesets[i] = new Tileset("tileset" + tileMap.getTilesetId(i) + ".png", tileMap.getWidth(), tileMap.getHeight());
				Tileset.loadInfo("graphicSet" + tileMap.getTilesetId(i) + ".nfo", tilesets[i]);
				updateLoadProgress();
			}
			switch (levelIndex) {
				case 0:
				case 1:
				case 2:
				case 3:
					levelAnimA = new AejPlayer(AssetLoader.getInstance().loadBytes("03.aej"), stageColors, false, 3000);
					break;
				default:
					levelAnimA = new AejPlayer(AssetLoader.getInstance().loadBytes("04.aej"), stageColors, false, 3000);
					break;
			}
			switch (levelIndex) {
				case 2:
					levelAnimB = new AejPlayer(AssetLoader.getInstance().loadBytes("05.aej"), -1);
					break;
				case 7:
					levelAnimB = new AejPlayer(AssetLoader.getInstance().loadBytes("06.aej"), -1);
					break;
				default:
					levelAnimB = null;
					break;
			}
			switch (tileMap.getTilesetId((byte) 0)) {
				default:
				case 0:
				case 1:
					endingIndex = 0;
					break;
				case 2:
				case 3:
					endingIndex = 1;
					break;
				case 4:
				case 5:
					endingIndex = 2;
					break;
			}
			endingAnim = new AejPlayer(AssetLoader.getInstance().loadBytes(endingFiles[endingIndex]), stageColors, false, -1);
			mapItems = TileMap.loadItems("level" + level + ".map.items");
			switch (levelIndex) {
				case 2:
					GameLogic.spawnObject(498, 501, (byte) 39, (byte) 1);
					break;
				case 7:
					GameLogic.spawnObject(378, 222, (byte) 40, (byte) 0);
					break;
			}
			stageAnim = new AejPlayer(AssetLoader.getInstance().loadBytes(stageFiles[endingIndex]), stageColors, false, -1);
			updateLoadProgress();
			levelLoaded = true;
		} else {
			for (int i = 0; i < 5; i++) {
				updateLoadProgress();
			}
		}
	}

	private void loadLevelSprites() {
		if (!uiLoaded) {
			int[] stageColors = new int[1];
			createOffscreen(240, GameLogic.viewHeight, (byte) 20, (byte) 20);
			updateLoadProgress();
			if (gameLogic == null) {
				gameLogic = new GameLogic();
			}
			GameLogic.setMap(tileMap.getBackgroundLayer(), tileMap.getForegroundLayer(), tileMap.getWidth(), tileMap.getHeight());
			gameLogic.init();
			updateLoadProgress();
			displayAnim = new AejPlayer(AssetLoader.getInstance().loadBytes("display.aej"), stageColors, false, -1);
			updateLoadProgress();
			portraitAnim = new AejPlayer(AssetLoader.getInstance().loadBytes("portraits.aej"), stageColors, false, 1000);
			bgAnim = new AejPlayer(AssetLoader.getInstance().loadBytes("02.aej"), stageColors, false, 10000);
			updateLoadProgress();
			uiLoaded = true;
			updateLoadProgress();
		} else {
			for (int i = 0; i < 5; i++) {
				updateLoadProgress();
			}
		}
	}

	private static void createOffscreen(int width, int height, byte tileWidth, byte tileHeight) {
		offscreenCellsW = width / tileWidth + (width % tileWidth == 0 ? 1 : 2);
		offscreenCellsH = height / tileHeight + (height % tileHeight == 0 ? 1 : 2);
		offscreenImage = Image.createImage(offscreenCellsW * tileWidth, offscreenCellsH * tileHeight);
		offscreenGraphics = offscreenImage.getGraphics();
	}

	private static void releaseOffscreen() {
		offscreenImage = null;
		offscreenGraphics = null;
	}

	private void unloadLevel() {
		unloadSprites();
		unloadLevelData();
	}

	private void unloadLevelData() {
		if (levelLoaded) {
			tileMap = null;
			mapItems = null;
			tilesets = null;
			levelAnimA = null;
			levelAnimB = null;
			stageAnim = null;
			levelLoaded = false;
			GameLogic.freeMemory();
		}
	}

	private void unloadSprites() {
		if (uiLoaded) {
			releaseOffscreen();
			gameLogic = null;
			bgAnim = null;
			portraitAnim = null;
			displayAnim = null;
			uiLoaded = false;
			GameLogic.freeMemory();
		}
	}

	private static void loadStrings() {
		localizedStrings = readLines("lang.dat");
	}

	private static String replaceAll(String source, String find, String replace) {
		if (source.length() == 0) {
			return source;
		}
		int len1 = find.length();
		if (len1 == 0) {
			return source;
		}
		StringBuffer strB = new StringBuffer();
		int pos = 0;
		while ((pos = source.indexOf(find)) != -1) {
			if (pos != 0) {
				strB.append(source.substring(0, pos) + replace);
			} else {
				strB.append(replace);
			}
			source = source.substring(pos + len1);
		}
		strB.append(source);
		return strB.toString();
	}

	private static String[] readLines(String filename) {
		String[] lines = null;
		try {
			byte[] data = AssetLoader.getInstance().loadBytes(filename);
			Vector vector = new Vector();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int value;
			while ((value = bais.read()) != -1) {
				if (value != '\n') {
					baos.write(value);
				}
				if (value == '\n') {
					vector.addElement(new String(baos.toByteArray(), "UTF-8"));
					baos.reset();
				}
			}
			lines = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++) {
				lines[i] = (String) vector.elementAt(i);
				lines[i] = replaceAll(lines[i], "^", "\n");
				if (lines[i].endsWith("\r")) {
					lines[i] = lines[i].substring(0, lines[i].length() - 1);
				}
			}
			bais.close();
			baos.close();
		} catch (Exception exception) {
			return null;
		}
		GameLogic.freeMemory();
		return lines;
	}

	private static final void writeCheats(DataOutputStream dos) {
		try {
			for (int i = 0; i < 5; i++) {
				dos.writeBoolean(cheatUnlocked[2] ? true : i == 0);
				dos.writeInt(cheatUnlocked[3] ? 99 : 0);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	public static final void saveGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("alexaDA", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) rs.deleteRecord(re.nextRecordId());

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(levelIndex);
			dos.writeByte(unlockedLevels);
			dos.writeInt(score);
			if (GameLogic.saveData != null) {
				GameLogic.saveData.write(dos);
			} else {
				writeCheats(dos);
			}
			byte[] data = baos.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }
	}

	private static boolean loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("alexaDA", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte[] data = re.nextRecord();
			rs.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			levelIndex = dis.readByte();
			unlockedLevels = dis.readByte();
			score = dis.readInt();
			if (GameLogic.saveData == null) GameLogic.saveData = new SaveData();
			GameLogic.saveData.read(dis);
			return true;
		} catch (Exception e) { return false; }
	}

	public final void hideNotify() {
		if (!GameMIDlet.paused) {
			SoundManager.getInstance().stop();
			GameMIDlet.paused = true;
			if ((gameLogic != null) && (screenState == 2) && (!loading)) {
				clearKeys();
				keyDown[5] = true;
			}
		}
	}

	public final void showNotify() {
		if (GameMIDlet.paused) {
			if ((screenState == 1) || (screenState == 3)) {
				SoundManager.getInstance().stop();
				waitingForKey = true;
			}
			if ((gameLogic != null) && (screenState == 2)
					&& (!loading)) {
				clearKeys();
				keyDown[5] = true;
			}
		}
		GameMIDlet.paused = false;
	}

	protected final void paint(Graphics g) {
		if (waitingForKey) {
			drawMenuBackground(g);
			String text = "按确定键继续游戏";
			int x = 64;
			int y = 160;
			for (int i = 0; i < text.length(); i++) {
				font.drawChar(g, text.charAt(i), x, y);
				if (x + 14 > 230) {
					x = 64;
					y += 14;
				} else {
					x += 14;
				}
			}
			return;
		}
		if (!running) {
			g.setColor(0xff000000);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		if (loading) {
			drawLoadingBar(g);
			if (loadProgress < loadMax) {
				return;
			}
			loading = false;
		}
		if (dialog != null) {
			drawMenuBackground(g);
			dialog.paint(g);
			return;
		}
		switch (screenState) {
			default:
				g.setColor(0xff000000);
				g.fillRect(0, 0, 240, 320);
				break;
			case 0:
				drawIntro(g);
				break;
			case 1:
				if (menuAssetsLoaded) {
					drawMenuBackground(g);
					drawMenu(g);
				}
				break;
			case 2:
				drawGameLayer(g);
				break;
			case 3:
				drawSplash(g);
				break;
			case 4:
				break;
		}
	}

	private static void drawSplash(Graphics g) {
		int mode = (int) (System.currentTimeMillis() / 100L % 3L);
		g.drawImage(splashImage, 0, 0, 20);
		switch (mode) {
			case 0:
				g.setClip(0, 0, 240, 320);
				font.drawTextBox(g, " - " + localizedStrings[48] + " - ", 0, 213, 240, 106, 3);
				break;
		}
	}

	private void drawIntro(Graphics g) {
		transitionDone = false;
		switch (introStage) {
			default:
				break;
			case 1:
				g.setColor(0xffffffff);
				g.fillRect(0, 0, 240, 320);
				frameCounter++;
				if (frameCounter > 90) {
					introStage = 3;
				} else if (frameCounter > 60) {
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.drawImage(veldatorImage, veldatorX, veldatorY, 20);
				} else if (frameCounter > 30){
				    g.drawImage(baibaoLogoImage, 120 - baibaoLogoImage.getWidth() / 2, 160 - baibaoLogoImage.getHeight() / 2, 0);
				} else {
					g.drawImage(mengLogoImage, 120 - mengLogoImage.getWidth() / 2, 160 - mengLogoImage.getHeight() / 2, 0);
				}
				break;
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(veldatorImage, veldatorX, veldatorY, 20);
				break;
			case 4:
				g.setColor(GameMIDlet.showZedLogo ? 0xff9ece0e : 0xffff9900);
				g.fillRect(0, 0, 240, 320);
				if (GameMIDlet.showZedLogo) {
					g.drawImage(logoImage, logoX, logoY, 20);
				}
				break;
			case 5:
				g.setColor(0xff000000);
				if (GameMIDlet.showZedLogo) {
					drawSlant(g, (logoX + logoWidth) - 24, logoY + logoHeight, 24);
				}
				g.drawLine(logoX - (wipeProgress >> 10), logoY, logoX + logoWidth + (wipeProgress >> 10), logoY);
				g.drawLine(logoX - (wipeProgress >> 10), logoY + logoHeight, logoX + logoWidth + (wipeProgress >> 10),
						logoY + logoHeight);
				g.drawLine(logoX, logoY - (wipeProgress >> 10), logoX, logoY + logoHeight + (wipeProgress >> 10));
				g.drawLine(logoX + logoWidth, logoY - (wipeProgress >> 10), logoX + logoWidth, logoY + logoHeight + (wipeProgress >> 10));
				break;
			case 6:
				g.setClip(0, 0, 240, 320);
				g.setColor(0xff000000);
				switch (wipeProgress) {
					default:
						break;
					case 0:
						g.fillRect(0, logoY + logoHeight, logoX, 320 - (logoY + logoHeight));
						break;
					case 1:
						g.fillRect(logoX, 0, logoWidth, logoY);
						break;
					case 2:
						g.fillRect(logoX + logoWidth, logoY + logoHeight, 240 - (logoX + logoWidth), 320 - (logoY + logoHeight));
						break;
					case 3:
						g.fillRect((logoX + logoWidth), 0, 240 - (logoX + logoWidth), logoY);
						break;
					case 4:
						g.fillRect(0, logoY, logoX, logoHeight);
						break;
					case 5:
						g.fillRect(logoX, logoY + logoHeight, logoWidth, 320 - (logoY + logoHeight));
						break;
					case 6:
						g.fillRect(0, 0, logoWidth, logoY);
						break;
					case 7:
						g.fillRect((logoX + logoWidth), logoY, 240 - (logoX + logoWidth), logoHeight);
						break;
				}
				break;
			case 7:
				g.setColor(0);
				drawGrid(g, logoX, logoY, logoImage.getWidth(), logoHeight);
				break;
			case 8:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(veldatorImage, veldatorX, veldatorY, 20);
				drawGrid(g, veldatorX, veldatorY, veldatorWidth, veldatorHeight);
				break;
		}
		transitionDone = true;
	}

	private static void drawSlant(Graphics g, int x, int y, int size) {
		for (int i = 0; i < size; i++) {
			g.drawLine(x + i, y - i, x + size, y - i);
		}
	}

	private static void drawGrid(Graphics g, int x, int y, int width, int height) {
		int rows = height >> 1;
		for (int i = 0; i < rows; i++) {
			g.drawLine(x, y + (i << 1), x + width, y + (i << 1));
		}
		int cols = width >> 1;
		for (int i = 0; i < cols; i++) {
			g.drawLine(x + (i << 1), y, x + (i << 1), y + height);
		}
	}

	private void drawMenu(Graphics g) {
		switch (animPhase) {
			case 0:
				g.setClip(0, 0, 240, cursorY + 1);
				drawSelectionFrame(g);
				drawCursor(g);
				return;
			case 1:
				g.setClip(0, 0, 240, cursorY + 1);
				drawSelectionFrame(g);
				drawCursor(g);
				drawTitle(g);
				return;
			case 2:
				g.setClip(0, 0, 240, cursorY + 1);
				drawSelectionFrame(g);
				drawCursor(g);
				drawTitle(g);
				return;
			case 3:
				g.setClip(0, 0, 240, cursorY + 1);
				drawSelectionFrame(g);
				drawCursor(g);
				break;
			case 4:
				g.setClip(0, 0, 240, 320);
				drawSelectionFrame(g);
				break;
			default:
				return;
		}
		drawTitle(g);
		drawMenuScreen(g);
	}

	private static void drawTitle(Graphics g) {
		font.drawTypedText(g, System.currentTimeMillis());
	}

	private static void drawStats(Graphics g) {
		int y = 100;
		for (int i = 0; i < 5; i++) {
			g.setClip(0, 0, 240, 320);
			font.drawString(g, localizedStrings[70 + i], 26, y, 20);
			switch (i) {
				default:
					break;
				case 0:
					font.drawString(g, "500", 210, y, 24);
					break;
				case 1:
					font.drawString(g, String.valueOf(GameLogic.getKills()), 210, y, 24);
					break;
				case 2:
					font.drawString(g, String.valueOf(GameLogic.getPickups()), 210, y, 24);
					break;
				case 3:
					font.drawString(g, String.valueOf(GameLogic.getPlaySeconds()), 210, y, 24);
					break;
				case 4:
					font.drawString(g, "" + score, 210, y, 24);
				}
			y += 30;
		}
		drawSoftKeys(g, menuFlags);
	}

	private final void drawMenuScreen(Graphics g) {
		switch (menuId) {
			default:
				drawItemList(g);
				break;
			case 12:
				drawStats(g);
		}
	}

	private final void drawItemList(Graphics g) {
		int y = listY;
		int offset = 14 - font.height >> 1;
		for (int i = firstVisible; i <= lastVisible; i++) {
			if (i == selectedIndex) {
				drawSelectionBar(g, 44, y - offset, 147);
			}
			g.setClip(0, 0, 240, 320);
			switch (menuId) {
				default:
					font.drawString(g, localizedStrings[currentMenuItems[i]], 120, y, 17);
					break;
				case 3:
					font.drawString(g, GameMIDlet.extraMenuLabels[i], 120, y, 17);
					break;
			}
			y += 30;
		}
		if (lastVisible < currentMenuItems.length - 1) {
			DialogPanel.drawScrollArrow(g, 0xffbdf747);
		}
		drawSoftKeys(g, menuFlags);
	}

	private final void drawSelectionFrame(Graphics g) {
		g.setColor(0xffb9f72a);
		g.drawRect(24, 41, cursorY < 57 ? cursorX - 24 + 1 : 188, cursorY < 57 ? cursorY - 41 : 16);
		g.drawRect(60, 57, 116, 18);
		g.drawRect(24, 75, 188, 204);
	}

	private final void drawCursor(Graphics g) {
		g.setColor(0xffb9f72a);
		g.drawRect(cursorX - 2, cursorY - 2, 4, 4);
		g.setColor(0xff7a9b2d);
		g.drawLine(0, cursorY, 240, cursorY);
		g.drawLine(cursorX, 0, cursorX, 320);
	}

	private static void drawMenuBackground(Graphics g) {
		if (menuBackground != null) {
			g.drawImage(menuBackground, 0, 0, 20);
		}
	}

	private void drawSelectionBar(Graphics g, int x, int y, int width) {
		long time = System.currentTimeMillis() - barTimestamp;
		int c1, f1, shade;
		switch (menuId) {
			default:
				c1 = GameLogic.interpolate(shadeRangeA[0], shadeRangeA[1], time, 1500L);
				f1 = GameLogic.interpolate(shadeRangeB[0], shadeRangeB[1], time, 1500L);
				if (time > 1500L) {
					barTimestamp = System.currentTimeMillis();
					GameLogic.swapPair(shadeRangeA);
					GameLogic.swapPair(shadeRangeB);
				}
				shade = 78;
				break;
			case 7:
				// locked levels use a different colour cycle
				if (selectedIndex >= unlockedLevels) {
					c1 = GameLogic.interpolate(altShadeRangeA[0], altShadeRangeA[1], time, 1500L);
					f1 = GameLogic.interpolate(altShadeRangeB[0], altShadeRangeB[1], time, 1500L);
					if (time > 1500L) {
						barTimestamp = System.currentTimeMillis();
						GameLogic.swapPair(altShadeRangeA);
						GameLogic.swapPair(altShadeRangeB);
					}
					shade = 0;
				} else {
					c1 = GameLogic.interpolate(shadeRangeA[0], shadeRangeA[1], time, 1500L);
					f1 = GameLogic.interpolate(shadeRangeB[0], shadeRangeB[1], time, 1500L);
					if (time > 1500L) {
						barTimestamp = System.currentTimeMillis();
						GameLogic.swapPair(shadeRangeA);
						GameLogic.swapPair(shadeRangeB);
					}
					shade = 78;
				}
				break;
		}
		g.setColor(GameLogic.toColor(shade, c1, f1));
		g.drawRect(x, y, width, 14);
		g.drawLine(25, y + 7, x, y + 7);
		g.drawLine(x + width, y + 7, 211, y + 7);
	}

	public static void drawSoftKeys(Graphics g, int flags) {
		g.setClip(0, 0, 240, 320);
		if ((flags & 1) == 1) {
			font.drawTextBox(g, localizedStrings[32], 2, 302, 68, 18, 3);
		}
		if ((flags & 2) == 2) {
			font.drawTextBox(g, localizedStrings[33], 170, 302, 68, 18, 3);
		}
		if ((flags & 4) == 4) {
			font.drawTextBox(g, localizedStrings[34], 170, 302, 68, 18, 3);
		}
		if ((flags & 8) == 8) {
			font.drawTextBox(g, localizedStrings[35], 170, 302, 68, 18, 3);
		}
	}

	private static void drawLoadingBar(Graphics g) {
		g.setColor(0xff000000);
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
		g.setColor(0xff000000);
		g.drawRect(2, 312, 236, 6);
		g.setColor(0xffb9f72a);
		g.fillRect(4, 314, loadProgress * (234 / loadMax), 2);
		if (introAnim != null) {
			introAnim.draw(g, 0, System.currentTimeMillis(), 120, 160, true);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (waitingForKey) {
			switch (KeyMapper.getAction(keyCode)) {
				case '\u0002':
					waitingForKey = false;
					SoundManager.getInstance().stop();
					playSound(0);
					break;
			}
			switch (keyCode) {
				default:
					break;
				case KEY_NUM5:
					waitingForKey = false;
					playSound(0);
				}
		} else if (running) {
			mapKey(keyCode, true);
			if (!textInputMode) {
				lastKeyTime = GameLogic.getTime();
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		if (running) {
			int action = mapKey(keyCode, false);
			switch (screenState) {
				default:
					break;
				case 2:
					gameLogic.onKeyReleased(action);
					break;
			}
		}
	}

	private static void drawGameLayer(Graphics g) {
		if (running) {
			if (gameLogic != null) {
				gameLogic.render(g, -gameLogic.getCameraX(), -gameLogic.getCameraY() + GameLogic.screenOffsetY);
			}
		}
	}

	private int hitRegion(int x, int y) {
		for (int i = 0; i < hitRects.length / 4; i++) {
			if (x >= hitRects[i * 4] && x <= hitRects[i * 4] + hitRects[i * 4 + 2]) {
				if (y >= hitRects[i * 4 + 1] && y <= hitRects[i * 4 + 1] + hitRects[i * 4 + 3]) {
					return i;
				}
			}
		}
		return -1;
	}

	public final void pointerPressed(int x, int y) {
	    int region = hitRegion(x, y);
	    int keyCode;
	    if (region == 0) {
	        keyCode = -6;
	    } else {
	        if (region != 1) return;
	        keyCode = -7;
	    }
	    keyPressed(keyCode);
	}
	
	public final void pointerReleased(int x, int y) {
	    int region = hitRegion(x, y);
	    int keyCode;
	    if (region == 0) {
	        keyCode = -6;
	    } else {
	        if (region != 1) return;
	        keyCode = -7;
	    }
	    keyReleased(keyCode);
	}
	
	private final void updateFrame() {
		gameTime += 30L;
		switch (screenState) {
			case 0:
				updateIntro();
				break;
			case 1:
				if (!waitingForKey) {
					if ((GameMIDlet.soundEnabled)
							&& (System.currentTimeMillis() - lastSoundTime > 1000L)) {
						playSound(0);
					}
				}
				if (sceneChangePending) {
					unloadLevel();
					loadMenuAssets();
					changeScene(nextScene, nextSceneArg);
					sceneChangePending = false;
					if (screenState != 1) {
						return;
					}
				}
				updateTitleAnim();
				handleMenuInput();
				break;
			case 2:
				if (!storyStarted) {
					playSound(1);
					storyStarted = true;
				}
				if ((GameMIDlet.soundEnabled)
						&& (System.currentTimeMillis() - lastSoundTime > 1000L)) {
					playSound(1);
				}
				gameLogic.update(30L);
				break;
			case 3:
				updateSplash();
				break;
		}
	}
	
	private final void updateSplash() {
		handleSplashKeys();
		if (gameTime - splashStartTime > 5000L) {
			screenState = 1;
			changeScene((byte) 0, (byte) 1);
			restartMenuAnim();
		}
	}

	private static void advanceStage(int step) {
		stateTimer = gameTime;
		introStage += step;
	}
	
	private void updateIntro() {
		switch (introStage) {
			case 0:
				loadIntroAssets();
				loadLogos();
				introStage++;
			case 1:
				break;
			case 2:
				if ((transitionDone) && (gameTime - stateTimer > 1000L)) {
					advanceStage(1);
					return;
				}
				break;
			case 3:
				releaseLogos();
				loadMenuAssets();
				loadStrings();
				changeScene((byte) 4, (byte) 1);
				screenState = 1;
				break;
			case 4:
				if ((transitionDone) && (gameTime - stateTimer > 1000L)) {
					if (GameMIDlet.showZedLogo) {
						advanceStage(1);
						return;
					}
					advanceStage(2);
					return;
				}
				break;
			case 5:
				wipeProgress += 1843;
				if (wipeProgress >> 10 > logoX && wipeProgress >> 10 > logoY) {
					advanceStage(1);
					wipeProgress = 0;
				}
				break;
			case 6:
				if ((transitionDone) && (gameTime - stateTimer > 100L)
						&& (wipeProgress < 8)) {
					wipeProgress += 1;
					stateTimer = gameTime;
				}
				if (GameMIDlet.showZedLogo) {
					if (wipeProgress >= 8 && gameTime - stateTimer > 1000L) {
						advanceStage(1);
						return;
					}
					break;
				}
				if (wipeProgress >= 8) {
					advanceStage(3);
					return;
				}
				break;
			case 7:
			case 8:
				if ((transitionDone) && (gameTime - stateTimer > 100L)) {
					advanceStage(1);
					return;
				}
				break;
		}
	}

	private static void processGameInput() {
		byte[] input = new byte[2];
		gameLogic.prepareInput();
		int keys = gameLogic.readInput(input);
		if (keys != 0) {
			gameLogic.applyInput(input);
		}
	}

	public static final void returnToMenu() {
		SoundManager.getInstance().stop();
		playSound(0);
		screenState = 1;
		sceneChangePending = true;
	}

	private void changeScene(byte id, byte flags) {
		switch (id) {
			case 8:
				int result = DialogPanel.show(1,
						0,
						localizedStrings[54].toCharArray(),
						localizedStrings[53].toCharArray(),
						font,
						this,
						3);
				if (result != 2) {
					changeScene((byte) 9, (byte) 1);
				}
				return;
			case 9:
				result = DialogPanel.show(1,
						0,
						localizedStrings[(56 + levelIndex)].toCharArray(),
						localizedStrings[55].toCharArray(),
						font,
						this,
						3);
				if (result != 2) {
					enterLevel();
				} else {
					changeScene((byte) 0, (byte) 1);
				}
				return;
			case 10:
				DialogPanel.showWithImage(0,
						5,
						localizedStrings[54].toCharArray(),
						localizedStrings[53].toCharArray(),
						font,
						this,
						3,
						loseImage);
				playSound(0);
				changeScene((byte) 0, (byte) 1);
				return;
			case 11:
				DialogPanel.showWithImage(0,
						4,
						(localizedStrings[28] + localizedStrings[29]).toCharArray(),
						localizedStrings[53].toCharArray(),
						font,
						this,
						3,
						winImage);
				resetCheats();
				SoundManager.getInstance().stop();
				playSound(0);
				changeScene((byte) 0, (byte) 1);
				return;
			case 12:
				selectedIndex = 0;
				firstVisible = 0;
				menuId = id;
				menuFlags = flags;
				break;
			default:
				if ((flags & 0x4) == 4) {
					pushMenu();
				} else {
					menuStackDepth = -1;
				}
				selectedIndex = 0;
				firstVisible = 0;
				menuId = id;
				currentMenuItems = menuItems[menuId];
				menuFlags = flags;
				updateListLayout();
				break;
		}
		restartMenuAnim();
	}
	
	private final void restartMenuAnim() {
		phaseStartTime = System.currentTimeMillis();
		animPhase = 0;
		cursorX = 24;
		cursorY = 41;
	}
	
	private final void showTitleText() {
		phaseStartTime = System.currentTimeMillis();
		animPhase = 4;
		cursorX = 212;
		cursorY = 279;
		String[] src;
		int index;
		switch (menuId) {
			case 0:
				src = localizedStrings;
				index = 0;
				break;
			case 3:
				src = GameMIDlet.extraMenuTitles;
				index = GameMIDlet.extraMenuTitleIndex;
				break;
			case 12:
				src = localizedStrings;
				index = 69;
				break;
			default:
				src = localizedStrings;
				index = menuId;
				break;
		}
		String text = src[index];
		font.setTypedText(text, 24, 41, 188, 16, 3);
		font.setTypingStart(phaseStartTime);
		font.setTypingSpeed(15);
	}
	
	private final void updateTitleAnim() {
		long now = System.currentTimeMillis();
		long t = now - phaseStartTime;
		switch (animPhase) {
		    case 0:                
		        if (t > 1000) {
		            animPhase = 1;
		            phaseStartTime = now;
		            String[] src;
		            int index;
		            switch (menuId) {
		                case 0:
		                    src = localizedStrings;
		                    index = 0;
		                    break;
		                case 3:
		                    src = GameMIDlet.extraMenuTitles;
		                    index = GameMIDlet.extraMenuTitleIndex;
		                    break;
		                case 12:
		                    src = localizedStrings;
		                    index = 69;
		                    break;
		                case 14:
		                    src = localizedStrings;
		                    index = 141;
		                    break;
		                default:
		                    src = localizedStrings;
		                    index = menuId;
		                    break;
		            }
		            String text = src[index];
		            cursorX = 212;
		            cursorY = 57;
		            font.setTypedText(text, 24, 41, 188, 16, 3);
		            font.setTypingStart(phaseStartTime);
		            font.setTypingSpeed(15);
		        } else {
		            cursorX = GameLogic.interpolate(24, 212, t, 1000L);
		            cursorY = GameLogic.interpolate(41, 57, t, 1000L);
		        }
		        break;                
		    case 1:                
		        if (t > 1000) {
		            animPhase = 2; phaseStartTime = now;
		        }
		        break;                
		    case 2:                
		        if (t > 1000) {
		            animPhase = 3; phaseStartTime = now;
		            cursorY = 279;
		        } else {
		            cursorY = GameLogic.interpolate(57, 279, t, 1000L);
		        }
		        break;                
		    case 3:                
		        if (t > 1) {
		            animPhase = 4; phaseStartTime = now;
		        }
		        break;
		}
	}

	private void popMenu() {
		firstVisible = (savedMenuPos[menuStackDepth] >> 4);
		selectedIndex = (savedMenuPos[menuStackDepth] & 0xf);
		menuId = savedMenuIds[menuStackDepth];
		currentMenuItems = menuItems[savedMenuIds[menuStackDepth]];
		menuFlags = savedMenuFlags[menuStackDepth];
		updateListLayout();
		restartMenuAnim();
		menuStackDepth--;
	}

	private void updateListLayout() {
		updateVisibleRange();
		int len = currentMenuItems.length;
		if (len > 6) {
			len = 6;
		}
		listY = 75 + (204 - ((len * 14 + (len - 1) * 16)) >> 1);
	}

	private void pushMenu() {
		menuStackDepth++;
		savedMenuIds[menuStackDepth] = menuId;
		savedMenuFlags[menuStackDepth] = menuFlags;
		savedMenuPos[menuStackDepth] = (byte) (firstVisible << 4);
		savedMenuPos[menuStackDepth] = (byte) (savedMenuPos[menuStackDepth] | selectedIndex & 0xf);
	}
	
	private void updateVisibleRange() {
		lastVisible = (firstVisible + 6) - 1 < currentMenuItems.length ? 
		firstVisible + 6 : currentMenuItems.length;
		lastVisible -= 1;
	}

	public static void playSound(int id) {
		if (GameMIDlet.soundEnabled) {
			SoundManager.getInstance().play(id);
			lastSoundTime = System.currentTimeMillis();
		}
	}

	private final void handleSplashKeys() {
		updateCheatInput();		
		if (keyHits[12] + keyHits[5] + keyHits[4] > 0) {
			screenState = 1;
			changeScene((byte) 0, (byte) 1);
			restartMenuAnim();
		}
	}

	private final void handleMenuInput() {
		int i;
		switch (animPhase) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (keyHits[5] > 0 || keyHits[4] > 0 || keyHits[12] > 0) {
					showTitleText();
				} else break;
				return;
			case 4:
				for (i = keyHits[0] + keyHits[9]; i-- > 0;) {
					selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
					if (selectedIndex > firstVisible) {
						continue;
					}
					firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
					updateVisibleRange();
				}
				for (i = keyHits[1] + keyHits[15]; i-- > 0;) {
					selectedIndex = selectedIndex + 1 < currentMenuItems.length ? selectedIndex + 1 : currentMenuItems.length - 1;
					if (selectedIndex < lastVisible || currentMenuItems.length <= lastVisible + 1) {
						continue;
					}
					firstVisible = 
					firstVisible + 1 < currentMenuItems.length - 6 ?
					firstVisible + 1 : currentMenuItems.length - 6;
					updateVisibleRange();
				}
				if ((keyHits[6] > 0) && (menuStackDepth >= 0) &&
				(menuId != 12)) {
					popMenu();
				}
				if (keyHits[5] > 0 || keyHits[4] > 0 || keyHits[12] > 0) {
					handleAction(currentMenuItems[selectedIndex]);
				}
		}
	}

	private final void enterLevel() {
		SoundManager.getInstance().stop();
		unloadMenuAssets();
		startLevel(levelIndex);
		GameLogic.saveData.applyTo(GameLogic.player, GameLogic.player);
		clearKeys();
		gameLogic.setState((byte) 2);
		screenState = 2;
		playSound(1);
	}

	private void handleAction(int id) {
	    byte scene;
	    byte arg = 1;

	    if (menuId == 3) {
	        scene = 4;
	    } else if (menuId == 12) {
	        if (levelIndex == 7) {
	            changeScene((byte) 11, (byte) 1);
	            nextScene = 11;
	            nextSceneArg = 1;
	            return;
	        }
	        levelIndex++;
	        scene = 9;
	    } else {
	        switch (id) {
	            case 17:
	                scene = 4; arg = 5;
	                break;
	            case 18:
	                scene = 3; arg = 5;
	                break;
	            case 7:
	                if (loadGame()) {
	                    scene = 1; arg = 5;
	                } else {
	                    scene = 7; arg = 5;
	                }
	                break;
	            case 8:
	                scene = 2; arg = 5;
	                break;
	            case 11:
	                scene = 5; arg = 5;
	                break;
	            case 14:
	                int result = DialogPanel.show(1, 0, localizedStrings[16].toCharArray(), null, font, this, 3);
	                if (result == 1) {
	                    GameMIDlet.deleteRecordStore("alexaDA");
	                    unlockedLevels = cheatUnlocked[0] ? (byte)8 : (byte)1;
	                    score = 0; levelIndex = 0; difficulty = 3;
	                    saveGame();
	                    changeScene((byte)7, (byte)5);
	                    savedMenuIds[menuStackDepth] = 0;
	                    savedMenuFlags[menuStackDepth] = 1;
	                    return;
	                }
	                popMenu();
	                return;
	            case 15:
	                changeScene((byte)7, (byte)5);
	                selectedIndex = unlockedLevels - 1;
	                if (selectedIndex >= 6) firstVisible = selectedIndex - 6 + 1;
	                updateListLayout();
	                return;
	            case 9:
	                scene = 6; arg = 5;
	                break;
	            case 12:
	                DialogPanel.show(1, 0, (localizedStrings[28]+localizedStrings[29]).toCharArray(), localizedStrings[12].toCharArray(), font, this, 3);
	                return;
	            case 13:
	                GameMIDlet.instance.exit();
	                return;
	            case 19:
	                GameMIDlet.soundEnabled = true;
	                playSound(screenState != 2 ? 0 : 1);
	                lastSoundTime = System.currentTimeMillis();
	                if (menuStackDepth >= 0) popMenu();
	                else { splashStartTime = gameTime; screenState = 3; }
	                return;
	            case 20:
	                GameMIDlet.soundEnabled = false;
	                SoundManager.getInstance().stop();
	                if (menuStackDepth >= 0) popMenu();
	                else { splashStartTime = gameTime; screenState = 3; }
	                return;
	            case 22: return;
	            case 21: return;
	            case 23:
	                DialogPanel.show(1, 0, localizedStrings[37].toCharArray(), localizedStrings[50].toCharArray(), font, this, 3);
	                return;
	            case 24:
	                DialogPanel.show(1, 0, localizedStrings[38].toCharArray(), localizedStrings[51].toCharArray(), font, this, 3);
	                return;
	            case 25:
	                DialogPanel.show(1, 0, localizedStrings[39].toCharArray(), localizedStrings[52].toCharArray(), font, this, 3);
	                return;
	            case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 47: {
	                if (selectedIndex < unlockedLevels) {
	                    levelIndex = (byte) selectedIndex;
	                    switch (levelIndex) {
	                        case 0: scene = 8; break;
	                        default: scene = 9; break;
	                    }
	                    break;
	                }
	                return;
	            }
	            case 31: {
	                unloadLevel();
	                loadMenuAssets();
	                screenState = 1;
	                menuStackDepth = -1;
	                changeScene((byte)0, (byte)1);
	                playSound(0);
	                return;
	            }
	            case 130:
	            case 131:
	            case 132:
	            case 133:
	            case 134: {
	                GameMIDlet.instance.selectExtraItem(id - 130);
	                return;
	            }
	            default:
	                return;
	        }
	    }
	    changeScene(scene, arg);
	}

	public final void run() {
		lastFrameTime = System.currentTimeMillis();
		tickAccumulator = 0;
		running = true;
		while (running) {
			frameRendered = false;
			tickAccumulator = (int) (tickAccumulator + frameDelta());
			ticksThisFrame = 0;
			while ((tickAccumulator > 30) && (running)) {
				
				flushKeys();
				updateFrame();
				tickAccumulator -= 30;
				ticksThisFrame++;
				frameRendered = true;
			}
			if (frameRendered) {
				if (screenState == 2) {
					processGameInput();
				}
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	static long frameDelta() {
        long t = System.currentTimeMillis();
        long dt = t - lastFrameTime;
        lastFrameTime = t;
        totalElapsed += dt;
        if (dt > 2000L) {
            GameLogic.lagDetected = true;
            GameLogic.resyncRequired = true;
        }
        return dt < 120L ? dt : 120L;
	}

	private static int keyToDigit(int keyCode) {
		switch (keyCode) {
			default:
				return -1;
			case KEY_NUM0:
				return 0;
			case KEY_NUM1:
				return 1;
			case KEY_NUM2:
				return 2;
			case KEY_NUM3:
				return 3;
			case KEY_NUM4:
				return 4;
			case KEY_NUM5:
				return 5;
			case KEY_NUM6:
				return 6;
			case KEY_NUM7:
				return 7;
			case KEY_NUM8:
				return 8;
			case KEY_NUM9:
				return 9;
			case KEY_STAR:
				return 10;
			case KEY_POUND:
				return 11;
		}
	}

	private static synchronized int mapKey(int keyCode, boolean pressed) {
		int action = -1;
		switch (KeyMapper.getAction(keyCode)) {
			case '\0':
				action = 5;
				break;
			case '\u0001':
				action = 6;
				break;
			case '\u0002':
				action = 4;
				break;
			case '\u0003':
				action = 3;
				break;
			case '\u0004':
				action = 2;
				break;
			case '\u0005':
				action = 0;
				break;
			case '\u0006':
				action = 1;
				break;
			case '\t':
				action = 19;
				break;
			default:
				break;
		}
		if (action == -1) {
			switch (keyCode) {
			case KEY_NUM0:
				action = 7;
				break;
			case KEY_NUM1:
				action = 8;
				break;
			case KEY_NUM2:
				action = 9;
				break;
			case KEY_NUM3:
				action = 10;
				break;
			case KEY_NUM4:
				action = 11;
				break;
			case KEY_NUM5:
				action = 12;
				break;
			case KEY_NUM6:
				action = 13;
				break;
			case KEY_NUM7:
				action = 14;
				break;
			case KEY_NUM8:
				action = 15;
				break;
			case KEY_NUM9:
				action = 16;
				break;
			case KEY_POUND:
				action = 17;
				break;
			case KEY_STAR:
				action = 18;
			}
		}
		if (action != -1) {
			keyDown[action] = pressed;
		}
		if (pressed) {
			if (action != -1) {
				keyPending[action]++;
			}
			if (textInputMode) {
				int digit;
				if (keyCode == 9 && inputText.length() > 0) {
					inputText.deleteCharAt(inputText.length() - 1);
				}
				if ((digit = keyToDigit(keyCode)) != -1) {
					if (action != -1) {
						keyPending[action]--;
					}
					long now = System.currentTimeMillis();
					char[] charset = multiTapChars[digit];
						if (charset.length != 0) {
							// repeated presses of the same key within 500 ms cycle through its letters
							if ((now - lastKeyTime < 500L) && (lastKey == keyCode)) {
								multiTapIndex = (multiTapIndex + 1) % charset.length;
								inputText.deleteCharAt(inputText.length() - 1);
							} else {
								multiTapIndex = 0;
							}
								
								if (inputText.length() < maxInputLength) {
									inputText.append(charset[multiTapIndex]);
									lastKeyTime = now;
									lastKey = keyCode;
								}
								
								}
							}
						}
		
		}
		return action;
    }
    
	public static final synchronized void flushKeys() {
		for (int i = 0; i < 20; i++) {
			keyHits[i] = 0;
		}
		for (int i = 0; i < 20; i++) {
			while (keyPending[i] > 0) {
				keyHits[i]++;
				keyPending[i]--;
			}
		}
	}

	private static void clearKeys() {
		for (int i = 0; i < 20; i++) {
			keyPending[i] = 0;
			keyHits[i] = 0;
			keyDown[i] = false; 
		}
	}
		
	static {
		multiTapChars = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
				{ 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' },
				{ 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' }, new char[0], new char[0] };
		musicFiles = new String[] { "music0.mid", "music1.mid" };
		stageFiles = new String[] { "07_1.aej", "07_2.aej", "07_3.aej" };
		endingFiles = new String[] { "08.aej", "09.aej", "10.aej" };
	menuItems = new short[][] { { 7, 17, 11, 12, 13 }, { 15, 14 }, {
		17, 18 }, GameMIDlet.extraMenuItems, { 19, 20 }, { 23, 24, 25 }, { 22, 21 },
		{ 40, 41, 42, 43, 44, 45, 46, 47 }, { 140 }, { 140 }, { 140 },
		{ 140 }, { 140 }, { 140 }, { 130, 131 } };
	inputText = new StringBuffer();
	keyDown = new boolean[20];
	keyHits = new byte[20];
	keyPending = new byte[20];
    cheatCodes = new int[][]{
		{ 8, 8, 8 },
		{ 10, 10, 10 },
		{ 14, 14, 14 },
		{ 16, 16, 16 },
		{ 7, 7, 7 }
    };
	}
}
