import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that joins the program: it reads keys and touches for MenuScreen and the board,
 * plays the games (Board, MoveGenerator, Searcher, BluetoothLink), keeps the options and saved
 * games in records, and paints through GameLoop.
 */
public final class Game extends Canvas implements Runnable {
	// Rules, read by MoveGenerator, Searcher and BluetoothLink. The tiles (selectedSlot) pick the
	// rule set: 0 long-range kings, 1 short kings, 2 long-range kings and chains that may stop
	// after any jump.
	static int longKings = 1, searchDepth = 3, level, difficulty = 1, muted = 1;
	static byte moveMode = 1, captureRule, linkRuleSet, playerNumber, turnOwner;
	/** 1 draws the board turned, the light side at the bottom. */
	static byte boardTurned = 1;
	static boolean recordSnapshots;
	static MoveGenerator[] moveGenerators;
	static byte selectedSlot, startLevel;
	/** inLevel is 1 during a level game; activeCount counts the search and a Bluetooth game. */
	static int inLevel, activeCount, lastSlot;

	static int viewWidth, viewHeight, midiSlot;
	static long frameTime;
	/** The display blends alpha, so boxes are filled see-through. */
	static boolean useSoftFill;
	static Image tintStrip;
	static int tintColor;

	// Pointer: pointerPressed, isTapped and pointerReleased hold for the frame after the event.
	static int pointerX, pointerY, pressX, pressY;
	static boolean pointerDown, pointerPressed, pointerReleased, tapped;
	static boolean pendingPress, pendingTap, pendingRelease;
	static long pressTime;

	/** Nothing here can pay: purchased stays false and no extras are unlocked. */
	static boolean purchased, extraUnlocked, hasExtrasFlag;
	/**
	 * A game left by the in-game Exit waits in the record recordPrefix + "cont" until it is resumed
	 * or finished; the menu's slot, level and new-game items bring it back first while it waits.
	 */
	static boolean hasSaveData;
	/** soundOn is 1 while the sound is on. */
	static int langIndex, musicVolume = 7, soundOn;
	static String siteUrl, recordPrefix = "chk";
	static String[] saveFilesA, saveFilesB;

	static final int[] OPTION_SCREENS = {300, 500, 500, 500, 500};
	static final int[] OPTION_ITEMS = {304, 501, 502, 503, 505};
	static final int[] OPTION_DEFAULTS = {0, 0, 1, 0, 7};

	int languageCount;
	int[] languageIds;
	boolean boardShown, active, resumed, actionReady, blockInput;
	/**
	 * fadeTimer dims the board while the in-game menu opens; pageFrames counts the frames since a
	 * menu page opened, and the board's cursor blinks by it; resumed (Resume) sounds the click.
	 */
	int pendingAction, queuedAction, lastAction, actionTimer, fadeTimer, pageFrames;
	String[] nameStore = new String[1];
	int[] options = new int[5];
	boolean keyHeld;
	long lastFrame;

	MenuScreen menu;
	GameLoop loop;
	Searcher searcher;
	BluetoothLink link;

	/** mode: 0 against the computer, 1 two players, 2 over Bluetooth. */
	Board position;
	Vector history = new Vector();
	int historyPos, moveCount, mode, mySide, gameSerial;
	boolean playing, menuOpen, thinking, named;
	Board computerMove;
	int cursorX = 3, cursorY = 5, picked = -1, boardX, boardY, square;

	public final void startGame() {
		if (this.menu != null) {
			Display.getDisplay(NET_Lizard.app).setCurrent(this);
			return;
		}
		this.setFullScreenMode(true);
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		ResourceLoader.initialize();
		this.languageIds = new int[10];
		for (int id = 0; id < 10; ++id) {
			if (ResourceLoader.instance.resourceSize(new StringBuffer().append("/").append(id).append("/menu_s").toString()) > 0) {
				this.languageIds[this.languageCount++] = id;
			}
		}
		byte[] cfg = Resources.readRecord(new StringBuffer().append(recordPrefix).append("cfg").toString());
		for (int i = 0; i < this.options.length; ++i) {
			this.options[i] = cfg != null && cfg.length > i ? cfg[i] : OPTION_DEFAULTS[i];
		}
		if (this.options[0] >= this.languageCount) {
			this.options[0] = 0;
		}
		this.useLanguage(this.options[0]);
		MenuScreen.loadFonts();
		siteUrl = NET_Lizard.app.getAppProperty("MIDlet-Info-URL");
		useSoftFill = Display.getDisplay(NET_Lizard.app).numAlphaLevels() > 2;
		saveFilesA = new String[3];
		for (int i = 0; i < 3; ++i) {
			saveFilesA[i] = new StringBuffer().append(recordPrefix).append("s").append(i + 1).toString();
		}
		saveFilesB = saveFilesA;
		moveGenerators = new MoveGenerator[7];
		for (int i = 0; i < moveGenerators.length; ++i) {
			moveGenerators[i] = new MoveGenerator();
		}
		this.searcher = new Searcher(this);
		Resources.images.put("arl", loadImage("/arl.png"));
		Resources.images.put("arr", loadImage("/arr.png"));
		byte[] name = Resources.readRecord(new StringBuffer().append(recordPrefix).append("nm").toString());
		try {
			this.nameStore[0] = new String(name, "UTF-8");
		} catch (Exception e) {
		}
		hasSaveData = Resources.readRecord(this.contName()) != null;
		this.menu = new MenuScreen();
		this.menu.init(this);
		for (int i = 0; i < this.options.length; ++i) {
			this.menu.setValue(OPTION_SCREENS[i], OPTION_ITEMS[i], this.options[i]);
			if (i != 3) {
				this.applyOption(i);
			}
		}
		soundOn = this.options[3];
		SoundPlayer2.volume = soundOn * musicVolume * 10;
		this.active = true;
		this.menu.openScreenSimple(99);
		this.loop = new GameLoop(this);
		Display.getDisplay(NET_Lizard.app).setCurrent(this);
		this.loop.start();
		this.loop.requestRedraw();
	}

	/**
	 * One frame: frame time, input, the menu's or the board's step, painting.
	 */
	final void redraw() {
		long now = System.currentTimeMillis();
		frameTime = this.lastFrame == 0 ? 33 : now - this.lastFrame;
		if (frameTime > 200) {
			frameTime = 200;
		}
		this.lastFrame = now;
		pointerPressed = pendingPress;
		pendingPress = false;
		tapped = pendingTap;
		pendingTap = false;
		pointerReleased = pendingRelease;
		pendingRelease = false;
		this.readInput();
		if (!this.active) {
			// The input of this frame ended the program: nothing more runs.
			this.loop.running = false;
			SoundPlayer2.stopAll();
			if (this.link != null) {
				this.link.abort();
			}
			NET_Lizard.shutdown();
			return;
		}
		if (this.boardShown && !this.playing) {
			// A menu item turned boardShown on: the interrupted game comes back.
			this.loadFile(this.contName(), null);
			if (!this.playing) {
				this.boardShown = false;
			}
		}
		if (!this.boardShown || this.menuOpen) {
			this.menu.tick();
		}
		if (this.playing && !this.menuOpen) {
			this.step();
		}
		activeCount = (this.thinking ? 1 : 0) + (this.playing && this.mode == 2 ? 1 : 0);
		++this.pageFrames;
		// The frame asks for the next one itself, paced by its painting: the host may drop or merge a
		// repaint, so a chain of frames that waited for every paint could stop.
		this.repaint();
		this.serviceRepaints();
		this.loop.requestRedraw();
	}

	protected final void paint(Graphics graphics) {
		if (this.menu == null) {
			return;
		}
		if (this.boardShown && !this.menuOpen) {
			this.paintBoard(graphics);
		} else {
			this.menu.paint(graphics);
		}
	}

	protected final void sizeChanged(int width, int height) {
		viewWidth = MenuScreen.screenWidth = width;
		viewHeight = MenuScreen.screenHeight = height;
	}

	// ========== INPUT ==========
	/**
	 * Actions as keypad codes: KEY_NUM2 up, KEY_NUM8 down, KEY_NUM4 left, KEY_NUM6 right,
	 * KEY_NUM5 select; 1 is back.
	 */
	protected final void keyPressed(int keyCode) {
		int action = 0;
		if (keyCode == -6 || keyCode == -7 || keyCode == -8) {
			action = 1;
		} else {
			try {
				switch (this.getGameAction(keyCode)) {
					case UP:
						action = KEY_NUM2;
						break;
					case DOWN:
						action = KEY_NUM8;
						break;
					case LEFT:
						action = KEY_NUM4;
						break;
					case RIGHT:
						action = KEY_NUM6;
						break;
					case FIRE:
						action = KEY_NUM5;
				}
			} catch (Exception e) {
			}
		}
		if (action == 0) {
			return;
		}
		this.keyHeld = true;
		this.blockInput = false;
		this.pendingAction = action;
		this.queueAction(action);
		this.actionReady = true;
	}

	protected final void keyReleased(int keyCode) {
		this.keyHeld = false;
		this.blockInput = false;
		this.pendingAction = 0;
		this.lastAction = 0;
		this.actionTimer = 0;
	}

	protected final void pointerPressed(int x, int y) {
		pointerX = pressX = x;
		pointerY = pressY = y;
		pointerDown = true;
		pendingPress = true;
		pressTime = System.currentTimeMillis();
	}

	protected final void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		// A short press released near where it began is a tap; a move was a drag, and a held
		// press (on a text screen's scroll bar) is neither.
		if (pointerDown && Math.abs(x - pressX) < 10 && Math.abs(y - pressY) < 10 && System.currentTimeMillis() - pressTime < 500) {
			pendingTap = true;
		}
		pointerDown = false;
		pendingRelease = true;
	}

	final void queueAction(int action) {
		this.queuedAction = action;
	}

	/**
	 * A queued action runs once; a held key then repeats until a handler blocks input.
	 */
	private void readInput() {
		int action = 0;
		if (this.actionReady) {
			this.actionReady = false;
			action = this.queuedAction;
			if (!this.keyHeld) {
				this.pendingAction = 0;
			}
		} else if (this.keyHeld && !this.blockInput) {
			action = this.pendingAction;
		}
		if (action != 0) {
			if (this.boardShown && !this.menuOpen) {
				this.boardAction(action);
			} else {
				this.menuAction(action);
			}
			this.lastAction = action;
		}
		if (this.actionTimer > 0) {
			this.actionTimer = (int) (this.actionTimer - frameTime);
		}
	}

	private void menuAction(int action) {
		switch (action) {
			case KEY_NUM2:
				this.menu.onUpHeld();
				break;
			case KEY_NUM8:
				this.menu.onDownHeld();
				break;
			case KEY_NUM4:
				this.menu.onLeftPress();
				break;
			case KEY_NUM6:
				this.menu.onRightPress();
				break;
			case KEY_NUM5:
				this.menu.onSelect();
				break;
			case 1:
				this.blockInput = true;
				this.menu.handleAction();
		}
	}

	private void boardAction(int action) {
		this.blockInput = true;
		switch (action) {
			case KEY_NUM2:
				this.cursorY = Math.max(0, this.cursorY - 1);
				break;
			case KEY_NUM8:
				this.cursorY = Math.min(7, this.cursorY + 1);
				break;
			case KEY_NUM4:
				this.cursorX = Math.max(0, this.cursorX - 1);
				break;
			case KEY_NUM6:
				this.cursorX = Math.min(7, this.cursorX + 1);
				break;
			case KEY_NUM5:
				this.pickSquare(this.cursorX, this.cursorY);
				break;
			case 1:
				this.openGameMenu();
		}
	}

	static void clearInput() {
		tapped = false;
		pointerPressed = false;
		pointerDown = false;
		pointerReleased = false;
	}

	private static boolean inside(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** The pointer was pressed and released in the area. */
	static boolean isTapped(int x, int y, int w, int h) {
		return tapped && inside(pressX, pressY, x, y, w, h);
	}

	/** The pointer is down in the area now. */
	static boolean isHovered(int x, int y, int w, int h) {
		return pointerDown && inside(pointerX, pointerY, x, y, w, h);
	}

	/** The pointer is down after a press in the area. */
	static boolean isDragArea(int x, int y, int w, int h) {
		return pointerDown && inside(pressX, pressY, x, y, w, h);
	}

	// ========== IMAGES ==========
	static Image loadImage(String name) {
		try {
			return ResourceLoader.loadImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Shrinks an image wider than the screen to the screen's width.
	 */
	static Image prepareImage(Image image) {
		if (image == null || image.getWidth() <= viewWidth) {
			return image;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] source = new int[w * h];
		image.getRGB(source, 0, w, 0, 0, w, h);
		int nh = h * viewWidth / w;
		int[] target = new int[viewWidth * nh];
		for (int y = 0; y < nh; ++y) {
			for (int x = 0; x < viewWidth; ++x) {
				target[y * viewWidth + x] = source[(y * h / nh) * w + x * w / viewWidth];
			}
		}
		return Image.createRGBImage(target, viewWidth, nh, true);
	}

	/** Fills the area with the colour at the alpha (0-255), blended over what is drawn. */
	static void fillTinted(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int argb = (alpha > 255 ? 255 : alpha) << 24 | color & 0xffffff;
		if (tintStrip == null || tintStrip.getWidth() < w || tintColor != argb) {
			int[] row = new int[w < viewWidth ? viewWidth : w];
			for (int i = 0; i < row.length; ++i) {
				row[i] = argb;
			}
			tintStrip = Image.createRGBImage(row, row.length, 1, true);
			tintColor = argb;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, w, h);
		for (int i = 0; i < h; ++i) {
			graphics.drawImage(tintStrip, x, y + i, 20);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// ========== MENU CALLBACKS ==========
	/**
	 * Reads the options from the menu and applies those that changed; they are kept in the record
	 * recordPrefix + "cfg". Also follows a Bluetooth link that is being set up.
	 */
	final void refresh() {
		if (soundOn != this.options[3]) {
			this.menu.setValue(500, 503, soundOn);
		}
		boolean changed = false;
		for (int i = 0; i < this.options.length; ++i) {
			int value = this.menu.getIndexValue(OPTION_SCREENS[i], OPTION_ITEMS[i]);
			if (value >= 0 && value != this.options[i]) {
				this.options[i] = value;
				this.applyOption(i);
				changed = true;
			}
		}
		if (changed) {
			byte[] cfg = new byte[this.options.length];
			for (int i = 0; i < cfg.length; ++i) {
				cfg[i] = (byte) this.options[i];
			}
			writeRecord(new StringBuffer().append(recordPrefix).append("cfg").toString(), cfg);
		}
		if (this.link != null && !this.playing) {
			if (this.menu.screenId != 350) {
				this.link.abort();
				this.link = null;
			} else if (this.link.status == 1) {
				this.startLinkGame();
			} else {
				this.menu.menuItems[1] = this.menu.stringTable[9][this.link.status < 0 ? 2 : 0];
			}
		}
	}

	private void applyOption(int i) {
		int value = this.options[i];
		switch (i) {
			case 0:
				if (value != langIndex) {
					this.useLanguage(value);
					this.menu.loadMenu("menu");
					for (int k = 0; k < this.options.length; ++k) {
						this.menu.setValue(OPTION_SCREENS[k], OPTION_ITEMS[k], this.options[k]);
					}
					this.menu.openScreenSimple(this.menu.screenId);
				}
				break;
			case 1:
				captureRule = (byte) value;
				break;
			case 2:
				difficulty = value;
				if (inLevel == 0) {
					searchDepth = 1 + 2 * value;
				}
				break;
			case 3:
				soundOn = value;
				this.applySound();
				break;
			case 4:
				musicVolume = value;
				SoundPlayer2.volume = soundOn * musicVolume * 10;
				SoundPlayer2.applyVolume();
		}
	}

	/** The texts of the language are read from its folder, named by its id. */
	private void useLanguage(int index) {
		langIndex = index;
		ResourceLoader.textFolder = new StringBuffer().append("/").append(this.languageIds[index]).append("/").toString();
	}

	private void applySound() {
		SoundPlayer2.volume = soundOn * musicVolume * 10;
		muted = 1 - soundOn;
		if (soundOn == 1) {
			// The worker would otherwise start the click slot first and stop the music.
			SoundPlayer2.pendingTrack = -1;
			SoundPlayer2.playTrack(0);
		} else {
			SoundPlayer2.stopAll();
		}
	}

	/** The sound prompt's yes: the sound goes on with the music. */
	final void turnSoundOn() {
		soundOn = this.options[3] = 1;
		this.menu.setValue(500, 503, 1);
		this.applySound();
	}

	/** Resets the options to their defaults and drops their record; the sound stays as it is. */
	final void resetOptions() {
		deleteRecord(new StringBuffer().append(recordPrefix).append("cfg").toString());
		for (int i = 0; i < this.options.length; ++i) {
			if (i != 3) {
				this.menu.setValue(OPTION_SCREENS[i], OPTION_ITEMS[i], OPTION_DEFAULTS[i]);
				this.options[i] = OPTION_DEFAULTS[i];
				this.applyOption(i);
			}
		}
	}

	/** Applies the rule set of the chosen tile. */
	final void applyRuleSet() {
		longKings = selectedSlot == 1 ? 0 : 1;
		moveMode = (byte) (selectedSlot == 2 ? 0 : 1);
		recordSnapshots = selectedSlot == 2;
	}

	final boolean checkExtras() {
		return extraUnlocked;
	}

	/** Drops the picked piece (-1) or picks the square index (y * 8 + x). */
	final void setPicked(int index) {
		this.picked = index;
	}

	final int headerHeight() {
		return MenuScreen.fontMain.lineHeight() + 6;
	}

	/** Ends the program (the in-game Exit); a game on the board waits in chkcont for Continue. */
	final void quit() {
		if (this.playing) {
			this.storeInterrupted();
		}
		this.active = false;
	}

	/**
	 * Leaves the board for the menu screen (the in-game Main menu and Settings, confirmed on 600):
	 * the game on the board is given up, whatever save says; only Exit keeps it.
	 */
	final void goTo(int screen, boolean save) {
		this.leaveBoard();
		this.menu.openScreen(screen, false);
	}

	final void openSettings() {
		this.goTo(500, true);
	}

	/** Closes the in-game menu. */
	final void closeGameMenu() {
		this.menuOpen = false;
	}

	private void openGameMenu() {
		this.menuOpen = true;
		this.fadeTimer = 250;
		this.menu.openScreen(700, false);
	}

	// ========== HISTORY ==========
	/** One move back; against the computer, back to the player's turn. */
	final void historyBack() {
		this.stepHistory(-1);
	}

	final void historyForward() {
		this.stepHistory(1);
	}

	private void stepHistory(int step) {
		int end = step < 0 ? 0 : this.history.size() - 1;
		do {
			if (this.historyPos != end) {
				this.historyPos += step;
			}
		} while (this.mode == 0 && this.historyPos != end && ((byte[]) this.history.elementAt(this.historyPos))[64] == 0);
	}

	/** The history starts anew from the position on the board. */
	private void newHistory() {
		this.history.removeAllElements();
		this.history.addElement(this.record());
		this.historyPos = 0;
	}

	/** Puts the chosen history position on the board. */
	final void showHistoryPosition() {
		byte[] cells = (byte[]) this.history.elementAt(this.historyPos);
		this.position = new Board(cells, cells[64] != 0);
		this.position.recount();
		this.picked = -1;
	}

	// ========== GAMES ==========
	/**
	 * 0 against the computer, 1 two players on this phone. A game started from the menu plays by
	 * the player's own Captures and Strength options, whatever a loaded or link game left.
	 */
	final void startGame(int gameMode) {
		inLevel = 0;
		this.applyOption(1);
		this.applyOption(2);
		this.named = false;
		this.newGame(gameMode);
	}

	final void startLevelGame(boolean recorded) {
		inLevel = 1;
		this.applyOption(1);
		this.applyOption(2);
		level = startLevel;
		searchDepth = 2 * startLevel - 1;
		this.named = recorded;
		this.newGame(0);
	}

	private void newGame(int gameMode) {
		this.applyRuleSet();
		this.mode = gameMode;
		boardTurned = 1;
		this.position = new Board();
		this.newHistory();
		this.moveCount = 0;
		this.enterBoard();
	}

	private void enterBoard() {
		this.playing = true;
		this.boardShown = true;
		this.menuOpen = false;
		this.picked = -1;
		this.computerMove = null;
		++this.gameSerial;
		hasSaveData = false;
		deleteRecord(this.contName());
		this.menu.unloadImages(true);
	}

	private void leaveBoard() {
		this.playing = false;
		this.boardShown = false;
		this.menuOpen = false;
		++this.gameSerial;
		if (this.link != null) {
			this.link.abort();
			this.link = null;
		}
	}

	private boolean humanTurn() {
		int side = this.position.lightPlays ? 0 : 1;
		return !this.thinking && (this.mode == 1 || this.mode == 0 && side == 0 || this.mode == 2 && side == this.mySide);
	}

	/** The board's step: the computer's search, taps on the board, the Bluetooth frames. */
	private void step() {
		if (this.resumed) {
			this.resumed = false;
			SoundPlayer2.playClick();
		}
		if (this.computerMove != null) {
			Board move = this.computerMove;
			this.computerMove = null;
			this.makeMove(move);
			if (!this.playing) {
				return;
			}
		}
		if (this.mode == 0 && !this.position.lightPlays && !this.thinking) {
			this.thinking = true;
			new Thread(this).start();
		}
		if (tapped) {
			this.layoutBoard();
			if (pressY < this.headerHeight()) {
				this.openGameMenu();
				return;
			}
			int sx = (pressX - this.boardX) / this.square;
			int sy = (pressY - this.boardY) / this.square;
			if (pressX >= this.boardX && pressY >= this.boardY && sx < 8 && sy < 8) {
				this.cursorX = sx;
				this.cursorY = sy;
				this.pickSquare(sx, sy);
			}
		}
		if (this.mode == 2 && this.playing) {
			this.exchangeFrames();
		}
	}

	/** The computer's search, off the painting thread. */
	public final void run() {
		int serial = this.gameSerial;
		int depth = searchDepth;
		Board start = this.position;
		Board move = null;
		try {
			int index = this.searcher.pickMove(start);
			Board chosen = moveGenerators[depth + 1].snapshots[index];
			move = new Board(chosen.getCells(), chosen.lightPlays);
		} catch (Exception e) {
		}
		if (serial == this.gameSerial) {
			this.computerMove = move;
		}
		this.thinking = false;
	}

	/**
	 * Picks the player's piece on the screen square, or moves the picked piece there when one of
	 * the generated positions has it there; any other square is refused.
	 */
	private void pickSquare(int sx, int sy) {
		if (!this.humanTurn()) {
			return;
		}
		int x = boardTurned == 1 ? 7 - sx : sx;
		int y = boardTurned == 1 ? 7 - sy : sy;
		int cell = this.position.getCode(x, y);
		if (cell != 0 && Board.isLightPiece(cell) == this.position.lightPlays) {
			this.picked = (y << 3) + x;
			return;
		}
		if (this.picked < 0) {
			return;
		}
		int number = this.position.getPieceNumber(this.picked & 7, this.picked >> 3);
		MoveGenerator generator = moveGenerators[0];
		generator.generateMoves(this.position);
		for (int i = 0; i < generator.snapshotCount; ++i) {
			if (generator.snapshots[i].getPieceNumber(x, y) == number) {
				this.makeMove(generator.snapshots[i]);
				return;
			}
		}
	}

	/** Puts the position on the board, keeps it in the history and ends a finished game. */
	final void makeMove(Board next) {
		int before = this.pieces();
		this.position = new Board(next.getCells(), next.lightPlays);
		this.position.recount();
		if (this.pieces() < before) {
			SoundPlayer2.vibrateShort();
		}
		while (this.history.size() > this.historyPos + 1) {
			this.history.removeElementAt(this.history.size() - 1);
		}
		this.history.addElement(this.record());
		this.historyPos = this.history.size() - 1;
		++this.moveCount;
		this.picked = -1;
		this.checkEnd();
	}

	private int pieces() {
		return this.position.getLightMen() + this.position.getLightKings() + this.position.getDarkMen() + this.position.getDarkKings();
	}

	/** A side with no piece or no move has lost; the result shows on screen 450. */
	private void checkEnd() {
		int result = -1;
		if (Board.isWon(this.position)) {
			result = 4;
		} else if (Board.isLost(this.position)) {
			result = 5;
		} else {
			moveGenerators[0].generateMoves(this.position);
			if (moveGenerators[0].snapshotCount == 0) {
				result = this.position.lightPlays ? 5 : 4;
			}
		}
		if (result >= 0) {
			this.finish(result);
		}
	}

	/** Shows the text of row 5 on the result screen and leaves the board. */
	private void finish(int text) {
		if (this.mode == 2 && this.link != null && this.link.connected && text != 6) {
			// The other phone gets the last board before the link closes.
			this.sendBoard();
			for (int i = 0; i < 50 && !this.link.frameOk && this.link.connected; ++i) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
		}
		this.leaveBoard();
		this.menu.itemLabels[this.group(450)][1] = this.menu.stringTable[5][text];
		this.menu.openScreenSimple(450);
	}

	private int group(int screen) {
		for (int i = 0; i < this.menu.itemIds.length; ++i) {
			if (this.menu.itemIds[i][0] == screen) {
				return i;
			}
		}
		return 0;
	}

	// ========== BLUETOOTH ==========
	/** 0 hosts, 1 joins a game; screen 350 shows the link's status until the board comes. */
	final void openLink(int role) {
		this.applyRuleSet();
		linkRuleSet = selectedSlot;
		playerNumber = 0;
		turnOwner = 0;
		level = startLevel;
		boardTurned = 1;
		// Bytes 0-8 settings, 9-72 the board, 73 the side to move, 74-75 the move count.
		this.link = new BluetoothLink(76);
		this.link.isServer = role == 0;
		this.link.start();
		this.menu.openScreenSimple(350);
	}

	/** The host plays playerNumber's side; the joining phone takes the host's rules. */
	final void startLinkGame() {
		this.mySide = this.link.isServer ? playerNumber : 1 - playerNumber;
		if (!this.link.isServer) {
			selectedSlot = linkRuleSet;
			boardTurned = (byte) (1 - boardTurned);
		}
		byte turned = boardTurned;
		inLevel = 0;
		this.named = false;
		this.newGame(2);
		boardTurned = turned;
		this.position.lightPlays = turnOwner == 0;
		this.history.setElementAt(this.record(), 0);
	}

	/**
	 * Once the link has exchanged a frame: takes the other phone's board when it has more moves,
	 * then sends this board. A lost link ends the game.
	 */
	final void exchangeFrames() {
		if (!this.link.connected) {
			this.finish(6);
			return;
		}
		if (!this.link.frameOk) {
			return;
		}
		byte[] in = this.link.inBuffer;
		int count = (in[74] & 255) << 8 | in[75] & 255;
		if (count > this.moveCount) {
			byte[] cells = new byte[64];
			System.arraycopy(in, 9, cells, 0, 64);
			Board next = new Board(cells, in[73] != 0);
			this.moveCount = count - 1;
			this.makeMove(next);
			if (!this.playing) {
				return;
			}
		}
		this.sendBoard();
	}

	private void sendBoard() {
		byte[] out = this.link.outBuffer;
		System.arraycopy(this.position.getCells(), 0, out, 9, 64);
		out[73] = (byte) (this.position.lightPlays ? 1 : 0);
		out[74] = (byte) (this.moveCount >> 8);
		out[75] = (byte) this.moveCount;
		this.link.frameOk = false;
	}

	// ========== RECORDS ==========
	private String contName() {
		return new StringBuffer().append(recordPrefix).append("cont").toString();
	}

	/**
	 * Cells 0-63, the side to move, the mode, the rule set, the capture rule, the search depth,
	 * inLevel, the level and the name flag.
	 */
	private byte[] record() {
		byte[] data = new byte[72];
		System.arraycopy(this.position.getCells(), 0, data, 0, 64);
		data[64] = (byte) (this.position.lightPlays ? 1 : 0);
		data[65] = (byte) (this.mode == 0 ? 0 : 1);
		data[66] = selectedSlot;
		data[67] = captureRule;
		data[68] = (byte) searchDepth;
		data[69] = (byte) inLevel;
		data[70] = startLevel;
		data[71] = (byte) (this.named ? 1 : 0);
		return data;
	}

	private void storeInterrupted() {
		writeRecord(this.contName(), this.record());
		hasSaveData = true;
	}

	/** Saves into the slot the game came from or was saved to, else the first free one. */
	final void saveGame() {
		int slot = lastSlot - 1;
		for (int i = 0; slot < 0 && i < saveFilesA.length; ++i) {
			if (Resources.readRecord(saveFilesA[i]) == null) {
				slot = i;
			}
		}
		this.saveSlot(slot < 0 ? 0 : slot);
	}

	final void saveSlot(int slot) {
		writeRecord(saveFilesB[slot], this.record());
		lastSlot = slot + 1;
		this.closeGameMenu();
	}

	/** Puts the saved game (the record, or the data when given) on the board. */
	final void loadFile(String name, byte[] data) {
		if (data == null) {
			data = Resources.readRecord(name);
		}
		if (data == null || data.length < 72) {
			return;
		}
		this.mode = data[65];
		selectedSlot = data[66];
		this.applyRuleSet();
		captureRule = data[67];
		searchDepth = data[68];
		inLevel = data[69];
		startLevel = data[70];
		level = startLevel;
		this.named = data[71] != 0;
		boardTurned = 1;
		this.position = new Board(data, data[64] != 0);
		this.position.recount();
		this.newHistory();
		lastSlot = 0;
		for (int i = 0; i < saveFilesA.length; ++i) {
			if (saveFilesA[i].equals(name)) {
				lastSlot = i + 1;
			}
		}
		this.enterBoard();
	}

	static void storeText(String text, int index, String[] store) {
		store[index] = text;
	}

	/** Writes the player's name. */
	final void saveName() {
		try {
			writeRecord(new StringBuffer().append(recordPrefix).append("nm").toString(), this.nameStore[0].getBytes("UTF-8"));
		} catch (Exception e) {
		}
	}

	static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	// ========== BOARD ==========
	private void layoutBoard() {
		int top = this.headerHeight();
		int height = viewHeight - top;
		if (inLevel != 0 && Loader.areaHeight > 0) {
			top = Loader.areaTop;
			height = Loader.areaHeight;
		}
		this.square = (viewWidth < height ? viewWidth : height) >> 3;
		this.boardX = viewWidth - (this.square << 3) >> 1;
		this.boardY = top + (height - (this.square << 3) >> 1);
	}

	/** The board, drawn by code, with its header: whose move it is, the level and the name. */
	final void paintBoard(Graphics graphics) {
		this.layoutBoard();
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(0x101820);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		int s = this.square;
		for (int sy = 0; sy < 8; ++sy) {
			for (int sx = 0; sx < 8; ++sx) {
				int x = boardTurned == 1 ? 7 - sx : sx;
				int y = boardTurned == 1 ? 7 - sy : sy;
				int px = this.boardX + sx * s;
				int py = this.boardY + sy * s;
				graphics.setColor((x + y & 1) == 0 ? 0x8a5a2b : 0xe8cf9c);
				graphics.fillRect(px, py, s, s);
				if (this.picked == (y << 3) + x) {
					graphics.setColor(0x30c030);
					graphics.fillRect(px + 1, py + 1, s - 2, s - 2);
				}
				int cell = this.position.getCode(x, y);
				if (cell != 0) {
					graphics.setColor(Board.isLightPiece(cell) ? 0xf4f4f4 : 0x202020);
					graphics.fillArc(px + 3, py + 3, s - 6, s - 6, 0, 360);
					graphics.setColor(0x808080);
					graphics.drawArc(px + 3, py + 3, s - 6, s - 6, 0, 360);
					if (Board.isKing(cell)) {
						graphics.setColor(0xe0a010);
						graphics.fillArc(px + s / 3, py + s / 3, s - 2 * (s / 3), s - 2 * (s / 3), 0, 360);
					}
				}
			}
		}
		if ((this.pageFrames & 8) == 0) {
			graphics.setColor(0xff3020);
			graphics.drawRect(this.boardX + this.cursorX * s, this.boardY + this.cursorY * s, s - 1, s - 1);
		}
		String[] texts = this.menu.stringTable[5];
		StringBuffer header = new StringBuffer();
		if (this.named && this.nameStore[0] != null) {
			header.append(this.nameStore[0]).append(", ");
		}
		if (inLevel != 0) {
			header.append(texts[3]).append(" ").append(startLevel).append(", ");
		}
		header.append(this.thinking ? texts[2] : texts[this.position.lightPlays ? 0 : 1]);
		MenuScreen.fontMain.drawText(graphics, header.toString(), 4, 3, 20);
		if (this.menuOpen) {
			// The board dims while the in-game menu slides in.
			int alpha = 96 - (this.fadeTimer > 0 ? this.fadeTimer * 96 / 250 : 0);
			fillTinted(graphics, 0, 0, viewWidth, viewHeight, 0, alpha);
		}
	}
}
