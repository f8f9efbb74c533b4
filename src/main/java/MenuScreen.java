/*
 * Runs the game's menus: loadMenu reads per-group item tables (label, action id, kind, argument)
 * from resources, and openScreen(id) picks the group whose header id matches, recomputes item
 * visibility, layout and widths, and points the current-group aliases at that group's rows. Each
 * frame tick advances timers and animations and paint draws background, header and the screen's
 * list, name keyboard or scrolling text panel. Key handlers move the selection and onSelect
 * dispatches on screen id and item action id, often through the shared Game engine (boardShown,
 * pendingAction, actionTimer, lastAction). init reads fontMain, so loadFonts must have run first,
 * and init must run before any other instance method.
 */
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size and fonts are static so the static drawing helpers can clip to the screen;
 * everything else is per-instance menu state.
 */
public final class MenuScreen {
	/**
	 * Copied from Game.viewWidth and Game.viewHeight in init, so they are zero until init has run.
	 */
	public static int screenHeight, screenWidth;
	/**
	 * drawBorder draws one outline per entry, each one pixel further in, so four entries give four
	 * nested rectangles, outermost first.
	 */
	static final int[] borderColors;
	/**
	 * Filled by loadFonts, which falls back from one font to another so none stays null when at
	 * least one font resource exists; text screens use fontSmall.
	 */
	static TextFont fontLarge, fontMain, fontSmall;
	/**
	 * Set on screen 99 from engine.checkExtras; once true, openScreen makes rows taller by half a
	 * menu-bar image height minus 2.
	 */
	static boolean hasExtras = false;

	Game engine;
	/**
	 * menuItems is the same array as itemLabels[curGroup], so label writes through either one are
	 * seen by both; textLines and capitalRows are the name keyboard rows.
	 */
	String[] textLines, capitalRows, texts, menuItems;
	/**
	 * stringTable rows are choice lists addressed by item arguments; row 22 is rebuilt once in
	 * openScreen as the list of language names.
	 */
	String[][] stringTable, itemLabels;
	/**
	 * Aliases of the current group's rows in itemIds, itemKinds, itemArgs and itemIndices, reset
	 * by openScreen; writing through them (screens 210 and 360 do) changes the shared tables.
	 */
	short[] itemActions, itemTypes, itemParams, itemChoices;
	/**
	 * Indexed [group][item]. Item 0 of each group is a header: itemIds[g][0] is the screen id
	 * openScreen searches for, and its kind, argument and visibility steer the whole screen.
	 */
	short[][] visibility, itemIds, itemKinds, itemArgs, itemIndices;
	/**
	 * keyRepeat, arrowRepeat, arrowHold and arrowPress hold milliseconds counted down by
	 * Game.frameTime in tick; pageStates keeps each group's last selectedIndex; itemOffsets1 and
	 * itemWidths1 hold three ints per row with 8 fraction bits.
	 */
	int[] angles, keyRepeat, arrowRepeat, pageStates, itemWidths1, itemOffsets1, arrowHold;
	/**
	 * Index 0 is the left option arrow and 1 the right; a positive value nudges the arrow of the
	 * selected row.
	 */
	int[] arrowPress = new int[2];
	Image backgroundImage, titleImage, buttonBackground, buttonImage, scrollArrowImage, spriteSheet;
	Image markLeft, markMid, markRight, logoImage, previewImage, languageImage;
	Image[] bubbleImages, groupDisabledImages, groupEnabledImages, cursorImages, statusImages, arrowImages;
	byte[] spriteTable;
	char[] inputChars;
	String titleText;
	TextFont activeFont, textFont;
	Hashtable imageMap;
	boolean useWheel, flagToggled, scrolling, dragHeld, listDragging, hasScrollBar;
	/**
	 * selectedIndex and scrollTop count visible items from 1, not raw array slots; currentIndex
	 * and firstVisibleIndex turn such a position back into an array index.
	 */
	int menuHeight, itemCount, screenId, nextState, curGroup, savedGroup, selectedIndex, scrollTop;
	int swayPhase, targetX, curX, targetY, centerX, curY;
	int barHeight, scrollTarget, scrollPos, scrollSpeed;
	int pageRows, maxPage, maxPageAlt;
	int layoutMode, arrowOffset, bottomY, targetSlide, slideOffset, tabIndex, tabStep;
	/**
	 * yShift slides the list up from yShiftStart at yShiftSpeed per tick;
	 * rowAnim/rowState/rowTarget and scrollAnimX/scrollTargetX are stepped by animStep in
	 * animateScroll.
	 */
	int yShiftStart, yShift, yShiftSpeed, animStep, rowState, rowTarget, rowMax, scrollTargetX, rowAnim, scrollAnimX;
	int mode, rowHeight, textOffset, textSpeed, textPause;
	/**
	 * boxWidth swings between boxWidthMin and boxWidthMax toward boxTarget, which tick flips at
	 * each end.
	 */
	int boxWidth, boxWidthMax, boxWidthMin, boxStep, boxTarget, menuWidth, maxItemWidth;
	int listWidth, layoutVariant, wideLayout, panelHeight, panelWidth, panelPad, timerValue, listTop;
	int visibleLines, firstLine, charWidth, cursorBlink, cursorHold, charIndex, lineIndex, captionWidth;
	int keyboardWidth, inputLimit, inputLength, blinkStep;
	int dragAccum, logoTarget, logoOffset, visibleCount, bubbleCount, dragPos, textDragPos, prevScreenId;
	/**
	 * textScroll is the text panel's scroll in pixels; textVelocity is added to it every tick and
	 * textDir is the held direction, cleared after each updateTextBox.
	 */
	int textFlags, lineGap, dragOffset, textScroll = 0, textVelocity = 0, textDir = 0, textPad;

	static {
		borderColors = new int[]{0, 16777215, 16751616, 0};
	}

	/**
	 * Only sets start values; init(Game) must run before any other instance method, because the
	 * menu tables and the engine are set there.
	 */
	public MenuScreen() {
		this.arrowHold = new int[]{0, 0};
		this.arrowRepeat = new int[]{0, 0};
		this.cursorHold = 0;
		this.textPause = 0;
		this.listDragging = false;
		this.scrollAnimX = 0;
		this.scrollTargetX = 0;
		this.angles = new int[]{0, 0, 0, 0};
		this.swayPhase = 0;
		this.keyRepeat = new int[]{0, 0, 0, 0};
	}

	/**
	 * The header item's argument picks what the back action does: a positive value opens that
	 * screen, a negative one runs a per-screen exit, and zero returns to the previous screen only
	 * on the confirm screen 600 or a text screen.
	 */
	final void handleAction() {
		if (this.itemParams[0] > 0) {
			this.openScreenSimple(this.itemParams[0]);
			return;
		}
		if (this.itemParams[0] < 0) {
			// Leaving the main screen 200 asks for confirmation first: screen 600 with nextState
			// 1, which item 601 there turns into engine.quit.
			if (this.screenId == 200) {
				this.openScreenSimple(600);
				this.nextState = 1;
			} else if (this.screenId == 450) {
				this.openScreenSimple(200);
			} else {
				// Screens other than 200, 450, 700 and 900 ignore a negative back argument; 700
				// closes the in-game menu.
				if (this.screenId != 700) {
					if (this.screenId == 900) {
						String name;
						// Typed characters become the name as they stand; an empty entry gets a
						// stamp of the form DD.MM.YYYY HH:MM.
						if (this.inputLength > 0) {
							name = new String(this.inputChars, 0, this.inputLength);
						} else {
							// without a typed name the current date and time is used
							String stamp = "";
							Calendar calendar = Calendar.getInstance();
							int day = calendar.get(Calendar.DAY_OF_MONTH);
							// Calendar.MONTH counts from 0, so 1 is added; day 5, month index 2,
							// hour 9, minute 7 give "05.03.", the year, then " 09:07".
							int month = calendar.get(Calendar.MONTH) + 1;
							int year = calendar.get(Calendar.YEAR);
							int hour = calendar.get(Calendar.HOUR_OF_DAY);
							int minute = calendar.get(Calendar.MINUTE);
							if (day < 10) {
								stamp = new StringBuffer().append(stamp).append("0").toString();
							}
							stamp = new StringBuffer().append(stamp).append(day).append(".").toString();
							if (month < 10) {
								stamp = new StringBuffer().append(stamp).append("0").toString();
							}
							stamp = new StringBuffer().append(stamp).append(month).append(".").toString();
							stamp = new StringBuffer().append(stamp).append(year).append(" ").toString();
							if (hour < 10) {
								stamp = new StringBuffer().append(stamp).append("0").toString();
							}
							stamp = new StringBuffer().append(stamp).append(hour).append(":").toString();
							if (minute < 10) {
								stamp = new StringBuffer().append(stamp).append("0").toString();
							}
							name = new StringBuffer().append(stamp).append(minute).toString();
						}
						// The name goes into slot 0 of the engine's name store and is saved before
						// recorded level 1 starts; the menu then returns to screen 200.
						Game.storeText(name, 0, this.engine.nameStore);
						this.engine.saveName();
						this.playLevel(0, true);
						this.openScreenSimple(200);
					}
					return;
				}
				this.engine.closeGameMenu();
			}
		} else if (this.screenId == 600 || this.screenId > 1000) {
			this.openScreenSimple(this.prevScreenId);
		}
	}

	/**
	 * A non-null image replaces the menu background for this call only; the bottom placement over
	 * the board still measures backgroundImage.
	 */
	final void paintBackground(Graphics graphics, Image image) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Image background = this.backgroundImage;
		if (image != null) background = image;

		try {
			if (this.engine.boardShown) {
				// Over the board the background sits on the bottom edge and is pushed down by
				// yShift while sliding in.
				graphics.drawImage(background, screenWidth >> 1, screenHeight - this.backgroundImage.getHeight() + this.yShift, 17);
				return;
			}
			graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
			// On screens under 160 pixels high the title header is left off the name keyboard
			// screen 900 to leave room for the keys.
			if (screenHeight < 160) {
				if (this.screenId != 900) paintHeader(graphics);
			} else paintHeader(graphics);
			paintBubbles(graphics);
			if (this.logoImage != null) graphics.drawImage(this.logoImage, screenWidth >> 1, screenHeight - this.logoOffset, 17);
		} catch (Exception _ex) {
			if (this.engine.boardShown) {
				graphics.setColor(0);
				Game.fillTinted(graphics, 0, screenHeight - this.menuHeight + this.yShift, screenWidth, this.menuHeight, 0, 128);
				return;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Each bubble image circles a centre half a screen below the bottom edge, with the radius
	 * shrinking by a quarter of each image's height for the next ring.
	 */
	final void paintBubbles(Graphics graphics) {
		if (this.bubbleImages == null) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int centerX = screenWidth >> 1;
		int baseY = screenHeight + (screenHeight >> 1);
		int radius = screenHeight;
		for (int index = 0; index < this.bubbleCount; ++index) {
			int dx = Resources.orbitX(radius, this.angles[index]);
			int dy = Resources.orbitY(radius, this.angles[index]);
			graphics.drawImage(this.bubbleImages[index], centerX + dx, baseY + dy, 3);
			// Images after the first also get bubbleCount-1 copies trailing at 90 degree steps;
			// with three bubbles and angle 30 the copies sit at 300 and 210.
			if (index > 0) {
				for (int k = 0; k < this.bubbleCount - 1; ++k) {
					int angle;
					if ((angle = this.angles[index] - (k + 1) * 90) < 0) {
						angle += 360;
					}
					int dx2 = Resources.orbitX(radius, angle);
					int dy2 = Resources.orbitY(radius, angle);
					graphics.drawImage(this.bubbleImages[index], centerX + dx2, baseY + dy2, 3);
				}
			}
			radius -= this.bubbleImages[index].getHeight() >> 2;
		}
	}

	/**
	 * The image holds three tile-wide columns: left cap, middle and right cap. With half set, only
	 * each half of the image counts as one frame and count picks the frame, offsetting the source
	 * by count frame widths.
	 */
	static void drawTiledBar(Graphics graphics, int x, int y, int width, Image image, boolean half, int count) {
		int tile = image.getWidth() / 3;
		if (half) {
			tile = (image.getWidth() >> 1) / 3;
		}
		int height = image.getHeight();
		int fullWidth = image.getWidth();
		if (half) {
			fullWidth = image.getWidth() >> 1;
		}
		// Example: image 60 wide with half and count 1 gives fullWidth 30, tile 10 and offset -30,
		// so the left cap comes from source x 30, the right cap from x 50 and the middle fill from
		// x 40.
		int offset = -fullWidth * count;
		int left = x - (width >> 1);
		int top = y - (image.getHeight() >> 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawClipped(graphics, image, left, top, offset, 0, tile, height, 20);
		drawClipped(graphics, image, left + width - tile, top, -fullWidth + tile + offset, 0, tile, height, 20);
		// The middle tiles are clipped to the space between the caps so the last tile cannot cover
		// the right cap; this clip is left in place on return, so callers set their own clip
		// afterwards.
		graphics.setClip(left + tile, top, width - (tile << 1), height);
		int rightEdge = left + width - tile;
		for (int px = left + tile; px < rightEdge; px += tile) {
			drawClipped(graphics, image, px, top, -tile + offset, 0, tile, height, 20);
		}
	}

	/**
	 * With useSoftFill the box is blended with the given alpha; otherwise it is filled solid only
	 * when alpha is above 255, so the callers' alphas of 64 and 128 draw outlines alone.
	 */
	static void drawBorder(Graphics graphics, int x, int y, int width, int height, int fill, int alpha) {
		if (Game.useSoftFill) {
			Game.fillTinted(graphics, x, y, width, height, fill, alpha);
		} else {
			if (alpha > 255) {
				int oldColor = graphics.getColor();
				graphics.setColor(fill);
				graphics.fillRect(x, y, width, height);
				graphics.setColor(oldColor);
			}
		}
		// Each pass shrinks the rectangle by one pixel on every side, and the graphics colour is
		// left at the last border colour.
		for (int idx = 0; idx < borderColors.length; ++idx) {
			graphics.setColor(borderColors[idx]);
			graphics.drawRect(x, y, width, height);
			++x;
			++y;
			width -= 2;
			height -= 2;
		}
	}

	/**
	 * Screens 300 and 320: an optional language row whose two tap zones step Game.langIndex
	 * forward or back through stringTable[22], then a row of three group tiles where a tap picks
	 * Game.selectedSlot, then the item list.
	 */
	private void paintTilesAndList(Graphics graphics) {
		int y, x;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int height = this.titleImage.getHeight();
		int avail = this.listTop - height;
		int used = 0;
		if (this.groupEnabledImages != null) {
			used = used + this.groupEnabledImages[0].getHeight();
		}
		if (this.languageImage != null) {
			used = used + this.languageImage.getHeight();
		}
		// The vertical space between the title and the list, minus the rows' heights, is split in
		// three and one share separates the language row from the tiles.
		int gap = (avail - used) / 3;
		y = height;
		int spacing = 0;
		int groupWidth = 0;
		if (this.groupEnabledImages != null) {
			int tripleWidth = this.groupEnabledImages[0].getWidth() * 3;
			// Spacing is a quarter of the width left beside three tiles, at most half a tile;
			// width 240 with 50-pixel tiles gives (240 - 150) >> 2 = 22, a group width of 194 and
			// a start x of 23.
			if ((spacing = screenWidth - tripleWidth >> 2) > this.groupEnabledImages[0].getWidth() >> 1) {
				spacing = this.groupEnabledImages[0].getWidth() >> 1;
			}
			groupWidth = this.groupEnabledImages[0].getWidth() * 3 + spacing * 2;
		}
		int startX = screenWidth - groupWidth >> 1;
		x = startX;
		int rowY = y;
		if (this.languageImage != null) {
			graphics.drawImage(this.languageImage, screenWidth >> 1, rowY, 17);
			if (Game.isTapped(screenWidth >> 1, rowY, this.languageImage.getWidth(), this.languageImage.getHeight())) {
				int slot;
				// Language stepping wraps: with three languages, index 2 goes to 0 forward and
				// index 0 goes to 2 backward; the new value is stored as option 304 of screen 300
				// and labels are rebuilt at once.
				if ((slot = Game.langIndex + 1) >= this.stringTable[22].length) {
					slot = 0;
				}
				this.setValue(300, 304, slot);
				this.refreshLabels();
				Game.clearInput();
			}
			if (Game.isTapped((screenWidth >> 1) - this.languageImage.getWidth(), rowY, this.languageImage.getWidth(), this.languageImage.getHeight())) {
				int slot;
				if ((slot = Game.langIndex - 1) < 0) {
					slot = this.stringTable[22].length - 1;
				}
				this.setValue(300, 304, slot);
				this.refreshLabels();
				Game.clearInput();
			}
			rowY = rowY + gap + this.languageImage.getHeight();
		}
		if (this.groupEnabledImages != null) {
			for (int idx = 0; idx < 3; ++idx) {
				if (Game.isTapped(x, rowY, this.groupEnabledImages[idx].getWidth(), this.groupEnabledImages[idx].getHeight())) {
					// Picking a tile applies the engine's rules for that slot before the labels
					// are refreshed, since option labels can depend on it.
					Game.selectedSlot = (byte) idx;
					this.engine.applyRuleSet();
					this.refreshLabels();
				}
				if (Game.selectedSlot == idx) {
					graphics.drawImage(this.groupEnabledImages[idx], x, rowY, 20);
				} else graphics.drawImage(this.groupDisabledImages[idx], x, rowY, 20);
				x += spacing + this.groupDisabledImages[idx].getWidth();
			}
		}
		this.paintItemList(graphics, true);
	}

	/**
	 * Draws sprite frames 2 and 3 of the sprite sheet as bottom-left and bottom-right corner
	 * arrows, inset by a quarter of each frame's width and resting on the bottom edge.
	 */
	final void paintSideArrows(Graphics graphics, boolean left, boolean right) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (left) {
			drawSpriteAligned(graphics, this.spriteSheet, this.spriteTable, 2, readByte(this.spriteTable, 2, 2) >> 2, screenHeight - readByte(this.spriteTable, 2, 3), 20);
		}
		if (right) {
			drawSpriteAligned(graphics, this.spriteSheet, this.spriteTable, 3, screenWidth - (readByte(this.spriteTable, 3, 2) >> 2), screenHeight - readByte(this.spriteTable, 3, 3), 24);
		}
	}

	/**
	 * Maps a 1-based visible position to an array index by skipping hidden items. With visibility
	 * [0,1,0,1,1], position 2 gives 3, the second visible item; a visible item must exist at or
	 * after the result.
	 */
	private int firstVisibleIndex(int index) {
		int result = index, limit = index;
		for (int idx = 1; idx < limit; ++idx) {
			if (this.visibility[curGroup][idx] == 0) {
				++result;
				limit++;
			}
		}
		for (; this.visibility[curGroup][result] == 0; ++result) ;
		return result;
	}

	/**
	 * Lays out the visible window of the current group centred between listTop and bottomY, draws
	 * each row's bar and label, turns taps and drags into selections and queued key codes, and
	 * draws the up and down scroll arrows when not all items fit.
	 */
	private void paintItemList(Graphics graphics, boolean drawAll) {
		int arrowsWidth, textShift, visibleRows = 0;
		int firstIndex;
		// Counts entries from the first shown one, stopping at visibleCount, to size and centre
		// the block of rows.
		for (int idx = firstIndex = this.firstVisibleIndex(this.scrollTop); idx < this.menuItems.length; ++idx) {
			++visibleRows;
			if (visibleRows >= this.visibleCount) break;
		}
		int row = 0;
		int rowStepHalf = fontMain.lineHeight() >> 1;
		int rowStep = this.rowHeight + rowStepHalf;
		// Example: listTop 80, bottomY 300, four rows, rowHeight 20 and a 16-pixel line give
		// rowStep 28 and listY = 80 + 110 - 56 + 12 = 146, plus yShift during the slide-in.
		int listY = this.listTop + (this.bottomY - this.listTop >> 1) - (visibleRows * rowStep >> 1) + (fontMain.lineHeight() - (fontMain.lineHeight() >> 2)) + this.yShift;
		int itemX = screenWidth;
		int boxW;
		// The framing box is the widest bar plus a 12-pixel margin, never wider than the screen.
		if ((boxW = this.boxWidthMax + 12) > screenWidth) {
			boxW = screenWidth;
		}
		int span = visibleRows * rowStep;
		int boxH, boxY;
		// When items are hidden below or above, the box grows to hold the scroll arrows; otherwise
		// it adds only a quarter row step.
		if (this.visibleCount < this.itemCount) {
			boxH = span + (this.rowHeight + (this.scrollArrowImage.getHeight() >> 1));
		} else {
			boxH = span + (rowStep >> 2);
		}
		boxY = this.listTop + (this.bottomY - this.listTop >> 1) - (boxH >> 1);
		if (drawAll) {
			drawBorder(graphics, screenWidth - boxW >> 1, boxY, boxW, boxH + 3, 0xffffff, 128);
		}
		for (int idx = firstIndex; idx < this.menuItems.length; ++idx) {
			if (this.visibility[this.curGroup][idx] > 0) {
				int itemY = listY + rowStep * row + ((this.rowHeight - fontMain.lineHeight() >> 1) + 1);
				int itemCx = screenWidth >> 1;
				// Over the board, the bar comes from frame 0 (selected) or frame 1 of the
				// two-frame preview image; otherwise the selected row uses markMid at the pulsing
				// boxWidth and the others markLeft at boxWidthMin.
				if (this.engine.boardShown) {
					int cx = screenWidth >> 1;
					if (row == this.selectedIndex - this.scrollTop) {
						drawTiledBar(graphics, cx, itemY, this.boxWidth, this.previewImage, true, 0);
					} else {
						drawTiledBar(graphics, cx, itemY, this.boxWidthMin, this.previewImage, true, 1);
					}
				} else {
					if (row == this.selectedIndex - this.scrollTop) {
						this.paintImageCentered(graphics, screenWidth >> 1, itemY - (this.markMid.getHeight() >> 1), this.boxWidth, this.markMid);
					} else {
						this.paintImageCentered(graphics, screenWidth >> 1, itemY - (this.markMid.getHeight() >> 1), this.boxWidthMin, this.markLeft);
					}
				}
				// The hit area is a quarter taller than the row. Dragging over a row only moves
				// the selection, while a tap also queues a key code that the engine later feeds to
				// the key handlers.
				int hitH = this.rowHeight + (this.rowHeight >> 2);
				if (Game.isDragArea(itemCx - (this.boxWidth >> 1), itemY - (hitH >> 1), this.boxWidth, hitH)) {
					this.selectedIndex = this.scrollTop + row;
					this.updateFocus();
				}
				if (Game.isTapped(itemCx - (this.boxWidth >> 1), itemY - (hitH >> 1), this.boxWidth, hitH)) {
					this.selectedIndex = this.scrollTop + row;
					this.updateFocus();
					int itemIdx = this.currentIndex();
					// On option items, a tap left of centre queues KEY_NUM4 and right of centre
					// KEY_NUM6. Any other item queues KEY_NUM5.
					if (itemTypes[itemIdx] != 2 && itemTypes[itemIdx] != 3) {
						this.engine.pendingAction = Canvas.KEY_NUM5;
						this.engine.queueAction(Canvas.KEY_NUM5);
						this.engine.actionReady = true;
					} else {
						if (Game.pointerX < itemCx) {
							this.engine.pendingAction = Canvas.KEY_NUM4;
							this.engine.queueAction(Canvas.KEY_NUM4);
							this.engine.actionReady = true;
						} else {
							this.engine.pendingAction = Canvas.KEY_NUM6;
							this.engine.queueAction(Canvas.KEY_NUM6);
							this.engine.actionReady = true;
						}
					}
				}
				int textAnchor = 3;
				// Layout mode 1 (screen 500) left-aligns labels at the bar's left edge with anchor
				// LEFT|VCENTER and keeps itemX as the right edge for the level bars.
				if (this.layoutMode == 1) {
					itemCx = (screenWidth >> 1) - (this.boxWidthMin - (this.boxWidthMin >> 4) >> 1);
					itemX = screenWidth - itemCx - 3;
					textAnchor = 6;
				}
				if (this.layoutVariant == 1) {
					itemY = this.itemOffsets1[row * 3] >> 8;
				} else if (this.layoutVariant == 2) {
					itemCx = this.itemOffsets1[row * 3] >> 8;
				}
				// Alternative positions come from the fixed-point arrays with the fraction bits
				// shifted off; openScreen resets layoutVariant and mode to 0.
				if (this.mode == 2 && this.flagToggled) {
					itemCx = this.itemWidths1[row * 3] >> 8;
				}
				graphics.setClip(0, 0, Game.viewWidth, Game.viewHeight);
				int shift = 0;
				// Only the selected row moves by textOffset, the marquee offset stepped below.
				if (row == this.selectedIndex - this.scrollTop) {
					shift = this.textOffset;
				}
				if (this.itemTypes[idx] != 2 && this.itemTypes[idx] != 3) {
					fontMain.drawText(graphics, this.menuItems[idx], itemCx + shift, itemY, textAnchor);
				} else {
					if (this.layoutMode == 1) {
						this.paintItemWithBars(graphics, itemCx, itemX - 1, itemY, idx, row == this.selectedIndex - this.scrollTop, this.boxWidthMin - (this.boxWidthMin >> 4) - 3);
					} else if (this.wideLayout == 1) {
						// Wide layout clips an option's text to the space between its arrows.
						// Example: boxWidthMin 160 and 8-pixel arrows give avail 120; a 150-pixel
						// label gets textShift 15, so its left edge starts at the clip edge.
						arrowsWidth = this.arrowImages[0].getWidth() << 2;
						int avail = this.boxWidthMin - arrowsWidth - (arrowsWidth >> 2);
						textShift = 0;
						int textW = fontMain.stringWidth(this.menuItems[idx]);
						if (avail < textW) {
							textShift = textW - avail >> 1;
						}
						graphics.setClip(itemCx - (avail >> 1) - 1, 0, avail + 2, screenHeight);
						fontMain.drawText(graphics, this.menuItems[idx], itemCx + shift + textShift, itemY, textAnchor);
						this.paintScrollArrows(graphics, itemCx + 1, itemY, avail + this.arrowImages[0].getWidth(), row == this.selectedIndex - this.scrollTop);
						// The selected label's marquee moves half a space width per paint; at
						// -(textW - avail) it turns and waits 500 ms, at 0 it turns and waits 750
						// ms, the wait being counted down in tick.
						if (row == this.selectedIndex - this.scrollTop && avail < textW && this.textPause <= 0) {
							this.textOffset += this.textSpeed * (fontMain.glyphWidth(' ') >> 1);
							if (this.textOffset < -(textW - avail)) {
								if (this.textSpeed < 0) {
									this.textSpeed = 1;
								} else if (this.textSpeed > 0) {
									this.textSpeed = -1;
								}
								this.textOffset = -(textW - avail);
								this.textPause = 500;
							}
							if (this.textOffset > 0) {
								if (this.textSpeed < 0) {
									this.textSpeed = 1;
								} else if (this.textSpeed > 0) {
									this.textSpeed = -1;
								}
								this.textOffset = 0;
								this.textPause = 750;
							}
						}
					}
				}
				++row;
				if (row >= this.visibleCount) break;
			}
		}
		// Drag scrolling only applies when items are hidden and the press began inside the box.
		// Every rowHeight of travel moves scrollTop by one within 1 and itemCount - visibleCount +
		// 1, pulling the selection back into view; dragging downward scrolls toward the top.
		if (this.visibleCount < this.itemCount) {
			if (Game.pointerDown) {
				int dragStep = this.rowHeight;
				int dragDelta = 0;
				if (Game.pointerPressed) {
					this.dragPos = Game.pointerY;
					this.dragAccum = 0;
					this.listDragging = Game.isDragArea(screenWidth - boxW >> 1, boxY, boxW, boxH + 3);
				} else {
					dragDelta = Game.pointerY - this.dragPos;
					this.dragPos = Game.pointerY;
				}
				if (this.listDragging) {
					this.dragAccum += dragDelta;
					if (this.dragAccum > dragStep) {
						this.dragAccum -= dragStep;
						--this.scrollTop;
						if (this.scrollTop < 1) this.scrollTop = 1;
						if (this.selectedIndex > this.scrollTop + this.visibleCount - 1) {
							this.selectedIndex = this.scrollTop + this.visibleCount - 1;
						}
					}
					if (this.dragAccum < -dragStep) {
						this.dragAccum += dragStep;
						++this.scrollTop;
						if (this.scrollTop > this.itemCount - (this.visibleCount - 1)) {
							this.scrollTop = this.itemCount - (this.visibleCount - 1);
						}
						if (this.selectedIndex < this.scrollTop) {
							this.selectedIndex = this.scrollTop;
						}
					}
				}
			}
			// The arrows sit just outside the rows actually drawn; each tap zone is two row
			// heights wide and one high, and a tap acts like holding the matching key.
			int centerXv = screenWidth >> 1;
			int spacingRow = this.rowHeight;
			int halfSpacing = this.rowHeight >> 2;
			int baseY = this.listTop + (this.bottomY - this.listTop >> 1);
			int topArrowY = baseY - (row * rowStep >> 1);
			int bottomArrowY = baseY - (row * rowStep >> 1) + row * rowStep;
			int offsetUp = 0;
			// While arrowRepeat is running the arrow is pushed outward by arrowOffset pixels as
			// press feedback.
			if (this.arrowRepeat[0] > 0) {
				offsetUp = this.arrowOffset;
			}
			int upY = topArrowY - offsetUp - (this.scrollArrowImage.getHeight() >> 1) + 2;
			if (Game.isTapped(centerXv - spacingRow, upY - (spacingRow >> 1) - halfSpacing - (spacingRow >> 4), spacingRow << 1, spacingRow)) {
				this.onUpHeld();
			}
			// scrollArrowImage holds the up arrow in its top half and the down arrow in its
			// bottom half. Each arrow is clipped to its own half.
			graphics.setClip(centerXv - (this.scrollArrowImage.getWidth() >> 1), upY, this.scrollArrowImage.getWidth(), this.scrollArrowImage.getHeight() >> 1);
			graphics.drawImage(this.scrollArrowImage, centerXv, upY, 17);
			int offsetDown = 0;
			if (this.arrowRepeat[1] > 0) {
				offsetDown = this.arrowOffset;
			}
			int downY = bottomArrowY + offsetDown + (this.scrollArrowImage.getHeight() >> 1) - 3;
			if (Game.isTapped(centerXv - spacingRow, downY - (spacingRow >> 1) + halfSpacing + (spacingRow >> 4), spacingRow << 1, spacingRow)) {
				this.onDownHeld();
			}
			graphics.setClip(centerXv - (this.scrollArrowImage.getWidth() >> 1), downY, this.scrollArrowImage.getWidth(), this.scrollArrowImage.getHeight() >> 1);
			// The down arrow is the lower half of the image, so the image is drawn half its height
			// higher and the clip shows only the part below downY.
			graphics.drawImage(this.scrollArrowImage, centerXv, downY - (this.scrollArrowImage.getHeight() >> 1), 17);
		}
	}

	/**
	 * Takes a top y and passes the bar's centre line to drawTiledBar, using frame 0 of the whole
	 * image.
	 */
	private void paintImageCentered(Graphics graphics, int x, int y, int width, Image image) {
		drawTiledBar(graphics, x, y + (image.getHeight() >> 1), width, image, false, 0);
	}

	/**
	 * A header of kind 3 marks a screen that handles the left key itself (tabs on 300, key cursor
	 * on 900); elsewhere left steps the selected option item back one choice.
	 */
	final void onLeftPress() {
		this.engine.blockInput = true;
		this.arrowPress[0] = 150;
		this.resetSwing();
		if (this.itemTypes[0] == 3) {
			switch (this.screenId) {
				case 300:
					// A new tab move starts only after the previous slide has finished (tabStep
					// 0); tab index wraps within 0 to 4.
					if (this.tabStep == 0) {
						--this.tabIndex;
						if (this.tabIndex < 0) {
							this.tabIndex = 4;
						}
						this.tabStep = -256;
					}
					break;
				case 900:
					// The key cursor ignores presses while engine.actionTimer is positive; a key
					// that differs from engine.lastAction also arms a 500 ms timer before the next
					// move.
					if (this.engine.actionTimer <= 0) {
						if (this.engine.lastAction != this.engine.pendingAction) {
							this.engine.actionTimer = 500;
						}
						--this.charIndex;
						if (this.charIndex < 0) {
							this.charIndex = 0;
						}
					}
					// The keyboard screen clears blockInput again after its own move.
					this.engine.blockInput = false;
			}
		} else {
			int index = this.currentIndex();
			if (this.itemTypes[index] == 2 || this.itemTypes[index] == 3) {
				this.changeOption(this.curGroup, index, -1);
				return;
			}
		}
		if (this.useWheel) {
			this.keyRepeat[2] = 150;
		}
	}

	/**
	 * Mirror of onLeftPress: tabs move forward, the key cursor moves right, and option items step
	 * forward one choice.
	 */
	final void onRightPress() {
		this.engine.blockInput = true;
		this.arrowPress[1] = 150;
		this.resetSwing();
		if (this.itemTypes[0] == 3) {
			switch (this.screenId) {
				case 300:
					if (this.tabStep == 0) {
						++this.tabIndex;
						if (this.tabIndex > 4) {
							this.tabIndex = 0;
						}
						this.tabStep = 256;
					}
					break;
				case 900:
					if (this.engine.actionTimer <= 0) {
						if (this.engine.lastAction != this.engine.pendingAction) {
							this.engine.actionTimer = 500;
						}
						++this.charIndex;
						// The cursor stops at the last key of its row, since the last row can be
						// shorter than the others.
						if (this.charIndex >= this.textLines[this.lineIndex].length()) {
							this.charIndex = this.textLines[this.lineIndex].length() - 1;
						}
					}
					this.engine.blockInput = false;
			}
		} else {
			int index = this.currentIndex();
			if (this.itemTypes[index] == 2 || this.itemTypes[index] == 3) {
				this.changeOption(this.curGroup, index, 1);
				return;
			}
		}
		if (this.useWheel) {
			this.keyRepeat[3] = 150;
		}
	}

	/**
	 * Any non-zero mode takes a first select to set flagToggled and swallows later ones;
	 * openScreen sets mode 0, so normally this falls through.
	 */
	final void onSelect() {
		if (this.mode != 0 && !this.flagToggled) {
			this.flagToggled = true;
			return;
		}
		if (this.mode != 0 && this.flagToggled) {
			return;
		}
		this.engine.blockInput = true;
		// On text screens select acts as back through handleAction; a tap anywhere on a text panel
		// queues this select.
		if (this.screenId > 1000) {
			this.handleAction();
			return;
		} else {
			this.resetSwing();
			if (this.itemTypes[0] == 3) {
				switch (this.screenId) {
					case 90:
						this.openScreenSimple(200);
						break;
					case 99:
						this.returnToMain();
						break;
					case 900:
						// Name keyboard: the last key of the last row deletes one character; any
						// other key appends, within 16 characters and while the typed width stays
						// a line height short of inputLimit. The width is measured before the new
						// character is added.
						char ch = this.textLines[this.lineIndex].charAt(this.charIndex);
						int textW = this.activeFont.charsWidth(this.inputChars, 0, this.inputLength);
						if (this.lineIndex == this.textLines.length - 1 && this.charIndex == this.textLines[this.lineIndex].length() - 1) {
							--this.inputLength;
							if (this.inputLength < 0) {
								this.inputLength = 0;
							}
							// cursorHold shows the pressed key frame for three ticks.
							this.cursorHold = 3;
						} else if (this.inputLength < 16 && textW < this.inputLimit - this.activeFont.lineHeight()) {
							// The first character comes from capitalRows at the same position.
							// Later characters come from textLines.
							if (this.inputLength == 0) {
								this.inputChars[this.inputLength] = this.capitalRows[this.lineIndex].charAt(this.charIndex);
							} else {
								this.inputChars[this.inputLength] = ch;
							}
							++this.inputLength;
							this.cursorHold = 3;
						}
				}
			} else {
				// Ordinary screens: kind 1 opens the item's argument as a screen, option kinds 2
				// and 3 step forward, and anything else is dispatched on screen id and item action
				// id.
				int index = this.currentIndex();
				short action = this.itemActions[index];
				if (this.itemTypes[index] == 1) {
					this.openScreenSimple(this.itemParams[index]);
				} else {
					if (this.itemTypes[index] == 2 || this.itemTypes[index] == 3) {
						this.changeOption(this.curGroup, index, 1);
						// Stepping forward on select also runs the right-arrow press feedback.
						this.arrowPress[1] = 150;
					} else {
						switch (this.screenId) {
							case 100:
								switch (action) {
									// On screen 100, item 101 sets the player volume to ten times
									// Game.musicVolume and opens 200 with sound turned on; item
									// 102 turns sound off and opens 200 silently.
									case 101:
										SoundPlayer2.volume = Game.musicVolume * 10;
										SoundPlayer2.applyVolume();
										this.openScreen(200, true);
										break;
									case 102:
										Game.soundOn = 0;
										this.openScreen(200, false);
								}
								break;
							case 200:
								switch (action) {
									case 290:
										this.engine.boardShown = true;
										SoundPlayer2.playClick();
										break;
									case 299:
										this.openScreenSimple(600);
										this.nextState = 1;
								}
								break;
							case 210:
								// Actions 211 to 213 pick slot 0 to 2. When Game.hasSaveData is
								// set only boardShown is set and a click plays; otherwise the
								// screen opened from decides: 340 loads saveFilesA[slot], 310
								// saves into the slot.
								int choice = -1;
								switch (action) {
									case 211:
										choice = 0;
										break;
									case 212:
										choice = 1;
										break;
									case 213:
										choice = 2;
								}
								if (choice >= 0) {
									if (Game.hasSaveData) {
										this.engine.boardShown = true;
										SoundPlayer2.playClick();
									} else {
										if (this.prevScreenId == 340) {
											this.engine.loadFile(Game.saveFilesA[choice], null);
										} else {
											if (this.prevScreenId == 310) {
												this.engine.saveSlot(choice);
											}
										}
									}
								}
								break;
							case 300:
								switch (action) {
									case 301:
										this.engine.openLink(0);
										break;
									case 302:
										this.engine.openLink(1);
								}
								break;
							case 310:
								switch (action) {
									case 312:
										this.engine.saveGame();
								}
								break;
							case 320:
								switch (action) {
									case 321:
										// Actions 321 and 322 start game 0 or 1 from slot 0,
										// unless Game.hasSaveData is set and a slot above 0 is
										// chosen, in which case only boardShown is set.
										if (Game.hasSaveData && Game.selectedSlot > 0) {
											this.engine.boardShown = true;
											SoundPlayer2.playClick();
										} else {
											Game.lastSlot = 0;
											this.engine.startGame(0);
										}
										break;
									case 322:
										if (Game.hasSaveData && Game.selectedSlot > 0) {
											this.engine.boardShown = true;
											SoundPlayer2.playClick();
										} else {
											Game.lastSlot = 0;
											this.engine.startGame(1);
										}
								}
								break;
							case 410:
								break;
							case 420:
								switch (action) {
									// Screen 420 starts levels 1 to 3 recorded; screen 430 starts
									// them plainly unless Game.hasSaveData is set.
									case 421:
										this.playLevel(0, true);
										break;
									case 422:
										this.playLevel(1, true);
										break;
									case 423:
										this.playLevel(2, true);
								}
								break;
							case 430:
								switch (action) {
									case 431:
										if (Game.hasSaveData) {
											this.engine.boardShown = true;
											SoundPlayer2.playClick();
										} else {
											this.playLevel(0, false);
										}
										break;
									case 432:
										if (Game.hasSaveData) {
											this.engine.boardShown = true;
											SoundPlayer2.playClick();
										} else {
											this.playLevel(1, false);
										}
										break;
									case 433:
										if (Game.hasSaveData) {
											this.engine.boardShown = true;
											SoundPlayer2.playClick();
										} else {
											this.playLevel(2, false);
										}
								}
								break;
							case 450:
								this.openScreenSimple(200);
								break;
							case 500:
								switch (action) {
									case 504:
										this.openScreenSimple(600);
										this.nextState = 6;
								}
								break;
							case 600:
								// Screen 600 confirms an action queued in nextState by the screen
								// that opened it: 1 quits, 2 goes to 200, 5 opens settings, 6
								// resets options and shows screen 90; item 602 returns to the
								// previous screen.
								switch (action) {
									case 601:
										switch (this.nextState) {
											case 1:
												this.engine.quit();
												break;
											case 2:
												this.engine.goTo(200, true);
												break;
											case 5:
												this.engine.openSettings();
												break;
											case 6:
												this.engine.resetOptions();
												this.openScreenSimple(90);
										}
										break;
									case 602:
										this.openScreenSimple(prevScreenId);
								}
								break;
							case 700:
								switch (action) {
									// Screen 700: 701 closes the menu and marks the game resumed,
									// 704/705/750 go through the confirm screen, and 706/707 step
									// back or forward through the engine's history.
									case 701:
										this.engine.closeGameMenu();
										this.engine.resumed = true;
										break;
									case 704:
										this.openScreenSimple(600);
										this.nextState = 2;
										break;
									case 705:
										this.openScreenSimple(600);
										this.nextState = 1;
										break;
									case 706:
										this.engine.historyBack();
										this.engine.showHistoryPosition();
										break;
									case 707:
										this.engine.historyForward();
										this.engine.showHistoryPosition();
										break;
									case 750:
										this.openScreenSimple(600);
										this.nextState = 5;
								}
						}
					}
				}
			}
		}
	}

	/**
	 * Guarded by the same actionTimer rule as the key cursor. On screen 900 the cursor moves down
	 * a row, scrolling the row window and clamping the column to the shorter last row; elsewhere
	 * the selection moves down and wraps from itemCount to 1.
	 */
	private void onDownKey() {
		if (this.engine.actionTimer <= 0) {
			if (this.engine.lastAction != this.engine.pendingAction) {
				this.engine.actionTimer = 500;
			}
			switch (this.screenId) {
				case 99:
					break;
				case 900:
					++this.lineIndex;
					if (this.lineIndex >= this.textLines.length) {
						this.lineIndex = this.textLines.length - 1;
					}
					// firstLine follows the cursor so the current row stays inside the
					// visibleLines window.
					if (this.lineIndex >= this.firstLine + this.visibleLines) {
						++this.firstLine;
					}
					int length = this.textLines[this.lineIndex].length();
					if (this.charIndex >= length) {
						this.charIndex = length - 1;
					}
					this.arrowRepeat[1] = 150;
					break;
				default:
					this.arrowRepeat[1] = 150;
					++this.selectedIndex;
					if (this.selectedIndex > this.itemCount) {
						this.selectedIndex = 1;
					}
					// After moving, the scroll window is adjusted, the highlight slide retargeted
					// and the marquee restarted for the new row.
					this.clampScroll();
					this.updateFocus();
					this.resetSwing();
			}
		}
	}

	/**
	 * Up mirrors onDownKey and wraps from 1 to itemCount; on screen 900 the column needs no clamp,
	 * because every row above the last holds a full perLine keys.
	 */
	private void onUpKey() {
		if (this.engine.actionTimer <= 0) {
			if (this.engine.lastAction != this.engine.pendingAction) {
				this.engine.actionTimer = 500;
			}
			switch (this.screenId) {
				case 99:
					break;
				case 900:
					this.arrowRepeat[0] = 150;
					--this.lineIndex;
					if (this.lineIndex < 0) {
						this.lineIndex = 0;
					}
					if (this.lineIndex < this.firstLine) {
						this.firstLine = this.lineIndex;
					}
					break;
				default:
					this.arrowRepeat[0] = 150;
					--this.selectedIndex;
					if (this.selectedIndex < 1) {
						this.selectedIndex = this.itemCount;
					}
					this.clampScroll();
					this.updateFocus();
					this.resetSwing();
			}
		}
	}

	/**
	 * Starts an accelerating move of scrollPos from 0 toward amount large-font lines; openScreen
	 * passes 0.
	 */
	private void resetSlide(int amount) {
		this.scrollPos = 0;
		this.scrollSpeed = 4;
		this.scrollTarget = fontLarge.lineHeight() * amount;
	}

	/**
	 * Restarts the selected label's marquee at offset 0, heading left, with no pause.
	 */
	private void resetSwing() {
		this.textOffset = 0;
		this.textSpeed = -1;
		this.textPause = 0;
	}

	/**
	 * On text screens a held key only sets textDir for updateTextBox to accelerate the scroll;
	 * elsewhere it moves the selection.
	 */
	final void onDownHeld() {
		if (this.screenId > 1000) {
			this.textDir = 1;
		} else {
			this.onDownKey();
		}
		if (this.useWheel) {
			this.keyRepeat[1] = 150;
		}
		if (this.hasScrollBar) {
			this.arrowHold[1] = 150;
		}
	}

	final void onUpHeld() {
		if (this.screenId > 1000) {
			this.textDir = -1;
		} else {
			this.onUpKey();
		}
		if (this.useWheel) {
			this.keyRepeat[0] = 150;
		}
		if (this.hasScrollBar) {
			this.arrowHold[0] = 150;
		}
	}

	/**
	 * findItemY returns -1 for rows outside the window, which leaves the target alone. When the
	 * same key repeats (lastAction equals pendingAction) the highlight jumps straight to the row
	 * instead of sliding.
	 */
	private void updateFocus() {
		int itemY;
		if ((itemY = this.findItemY(this.selectedIndex - this.scrollTop)) > 0) {
			this.targetSlide = itemY;
		}
		if (this.engine.lastAction == this.engine.pendingAction && itemY > 0) {
			this.slideOffset = itemY;
		}
	}

	/**
	 * Finds the group whose header id equals group and the item whose action id equals index, then
	 * stores value as its choice; unknown ids are ignored. Example: setValue(300, 304, 2) selects
	 * choice 2 of option 304 on screen 300.
	 */
	public final void setValue(int group, int index, int value) {
		int groupIdx = -1;
		int itemIdx = -1;
		for (int idx = 0; idx < this.itemIds.length; ++idx) {
			if (this.itemIds[idx][0] == group) {
				groupIdx = idx;
				break;
			}
		}
		if (groupIdx < 0) {
			return;
		}
		for (int idx = 1; idx < this.itemIds[groupIdx].length; ++idx) {
			if (this.itemIds[groupIdx][idx] == index) {
				itemIdx = idx;
				break;
			}
		}
		if (itemIdx < 0) {
			return;
		}
		this.itemIndices[groupIdx][itemIdx] = (short) value;
	}

	/**
	 * Switches to screen id screen: reloads images, recomputes sizes, looks up the group, applies
	 * per-screen setup, recomputes visibility and paging, then sizes the bars. An id with no group
	 * returns after the images and panel sizes change, keeping the old screenId.
	 */
	public final void openScreen(int screen, boolean soundOn) {
		this.engine.applyRuleSet();
		Game.clearInput();
		this.textOffset = 0;
		this.textSpeed = -1;
		this.resetSwing();
		// The old group's selection is saved before curGroup changes, so returning to it restores
		// the cursor.
		this.pageStates[this.curGroup] = this.selectedIndex;
		this.engine.pageFrames = 0;
		this.scrollAnimX = 0;
		this.scrollTargetX = 0;
		this.unloadImages(false);
		this.loadImages(screen);
		this.centerX = screenWidth >> 1;
		this.curY = 0;
		this.targetY = this.curY;
		this.curX = 0;
		this.targetX = this.curX;
		// Row height follows the menu bar image: a quarter taller over the board, and taller still
		// when extras exist.
		this.rowHeight = this.markLeft.getHeight();
		if (this.engine.boardShown && !hasExtras) {
			this.rowHeight = this.markLeft.getHeight() * 5 >> 2;
		}
		if (hasExtras) {
			this.rowHeight += (this.markLeft.getHeight() >> 1) - 2;
		}
		this.useWheel = false;
		this.hasScrollBar = false;
		int fit = screenWidth;
		if (screenHeight < fit) {
			fit = screenHeight;
		}
		// Scrollbar width is the smaller screen side over 64, at least 3 (4 on screens wider than
		// 176) and at most 6; a 240x320 screen gives 3, raised to 4.
		this.listWidth = fit >> 6;
		int minCol = 3;
		if (screenWidth > 176) {
			minCol = 4;
		}
		if (this.listWidth < minCol) {
			this.listWidth = minCol;
		}
		if (this.listWidth > 6) {
			this.listWidth = 6;
		}
		// barHeight is the taller of the two corner-arrow sprite frames; if the table cannot be
		// read the previous value is kept.
		try {
			this.barHeight = readByte(this.spriteTable, 3, 3);
			if (readByte(this.spriteTable, 2, 3) > this.barHeight) {
				this.barHeight = readByte(this.spriteTable, 2, 3);
			}
		} catch (Exception e) {
		}
		this.panelPad = 2;
		// Example: 240x320 with listWidth 4 and barHeight 20 gives panelWidth 240 - 12 - 4 = 224
		// and panelHeight 320 - 80 - 30 - 4 = 206.
		this.panelWidth = screenWidth - this.listWidth * 3 - (this.panelPad << 1);
		this.panelHeight = screenHeight - (screenHeight >> 2) - (this.barHeight * 3 >> 1) - (this.panelPad << 1);
		this.engine.setPicked(-1);
		int groupIdx = -1;
		for (int idx = 0; idx < this.itemIds.length; ++idx) {
			if (this.itemIds[idx][0] == screen) {
				groupIdx = idx;
				break;
			}
		}
		if (groupIdx < 0) {
			return;
		}
		if (soundOn) {
			this.engine.turnSoundOn();
		}
		this.layoutVariant = 0;
		this.mode = 0;
		this.layoutMode = 0;
		this.maxItemWidth = 0;
		// Keeps the selection of the group being left, read before curGroup is replaced.
		this.savedGroup = this.pageStates[this.curGroup];
		this.flagToggled = false;
		// prevScreenId is taken before screenId changes; back items and the save slot screen
		// depend on it.
		this.prevScreenId = this.screenId;
		this.screenId = screen;
		this.curGroup = groupIdx;
		this.nextState = 0;
		this.menuItems = this.itemLabels[this.curGroup];
		this.itemActions = this.itemIds[this.curGroup];
		this.itemTypes = this.itemKinds[this.curGroup];
		this.itemParams = this.itemArgs[this.curGroup];
		this.itemChoices = this.itemIndices[this.curGroup];
		// The list starts below a quarter of the screen, below the title image if there is one, or
		// below the engine's header over the board.
		this.listTop = screenHeight >> 2;
		if (this.titleImage != null) {
			this.listTop = this.titleImage.getHeight();
		}
		if (this.engine.boardShown) {
			this.listTop = this.engine.headerHeight();
		}
		// bottomY keeps the list above the corner arrows, using the average of the two frames'
		// heights and a quarter of the scroll-arrow image.
		this.bottomY = screenHeight - (readByte(this.spriteTable, 2, 3) + readByte(this.spriteTable, 3, 3) >> 1) - (this.scrollArrowImage.getHeight() >> 2);
		this.arrowOffset = 1;
		this.yShift = 0;
		this.yShiftStart = 0;
		this.yShiftSpeed = 0;
		this.menuHeight = screenHeight;
		// Over the board the menu is only as tall as its background image, when one is loaded, and
		// the slide-in speed is a quarter of that height.
		if (this.engine.boardShown) {
			this.menuHeight = screenHeight - (screenHeight >> 2);
			this.menuHeight = screenHeight - this.engine.headerHeight();
			if (this.backgroundImage != null) {
				this.menuHeight = this.backgroundImage.getHeight();
			}
			this.yShiftStart = this.menuHeight;
			this.yShiftSpeed = this.menuHeight >> 2;
		}
		this.wideLayout = 0;
		// The language name list is built once from stringTable[20] through engine.languageIds;
		// with one language it holds just the first name.
		if (this.stringTable[22].length < 2) {
			if (this.engine.languageCount > 1) {
				this.stringTable[22] = new String[this.engine.languageCount];
				for (int idx = 0; idx < this.engine.languageCount; ++idx) {
					this.stringTable[22][idx] = this.stringTable[20][this.engine.languageIds[idx]];
				}
			} else {
				this.stringTable[22] = new String[1];
				this.stringTable[22][0] = this.stringTable[20][0];
			}
		}
		this.selectedIndex = this.pageStates[this.curGroup];
		switch (screen) {
			case 90:
				this.timerValue = 1000;
				this.titleText = this.stringTable[26][0];
				break;
			case 99: {
				// Screen 99 is skipped in favour of 100 when there are no extras and the offer is
				// not needed.
				hasExtras = this.engine.checkExtras();
				int showOffer = !Game.purchased ? 1 : 0;
				if (!hasExtras && showOffer == 0) {
					this.openScreenSimple(100);
					return;
				}
				if (this.titleImage != null) {
					// The title starts one title height above the screen; curX and targetX are set
					// equal here, so only screen 200 slides the button in.
					this.curY = -this.titleImage.getHeight();
				}
				if (this.buttonImage != null) {
					this.curX = (screenWidth >> 1) + (screenWidth >> 1);
				}
				this.targetY = this.curY;
				this.targetX = this.curX;
				this.statusImages = new Image[2];
				if (showOffer != 0) {
					this.statusImages[0] = Game.loadImage("/obn0.png");
				}
				if (hasExtras) {
					this.statusImages[1] = Game.loadImage("/obn1.png");
				}
				this.timerValue = 3000;
				break;
			}
			case 100:
				if (this.titleImage != null) {
					this.curY = -this.titleImage.getHeight();
				}
				if (this.buttonImage != null) {
					this.curX = (screenWidth >> 1) + (screenWidth >> 1);
				}
				this.targetY = this.curY;
				this.targetX = this.curX;
				this.selectedIndex = 2;
				break;
			case 200: {
				if (this.logoImage != null) {
					this.logoTarget = this.logoImage.getHeight() + 2;
					this.logoOffset = 0;
				}
				// Entering screen 200 resets the in-game menu 700 to its first item.
				int gameGroup = -1;
				for (int idx = 0; idx < this.itemIds.length; ++idx) {
					if (this.itemIds[idx][0] == 700) {
						gameGroup = idx;
						break;
					}
				}
				if (gameGroup >= 0) {
					this.pageStates[gameGroup] = 1;
				}
				if (this.titleImage != null) {
					this.curY = -this.titleImage.getHeight();
				}
				// The header slides down to y 0 and the button in from the right, starting one
				// button width plus two background tiles away.
				this.targetY = 0;
				this.curX = 0;
				if (this.buttonImage != null) {
					this.curX += this.buttonImage.getWidth();
				}
				if (this.buttonBackground != null) {
					this.curX += this.buttonBackground.getWidth() / 3 << 1;
				}
				this.targetX = 0;
				break;
			}
			case 210:
				// Screen 210's back target is the screen it was opened from: 310 Save or 340 Load.
				this.itemParams[0] = (short) this.prevScreenId;
				break;
			case 220:
			case 310:
			case 340:
			case 350:
			case 410:
			case 420:
			case 430:
			case 450:
				break;
			// Screens 300 and 320 reserve space for the title, tile row and language row; listTop
			// is recomputed below once the item count is known.
			case 300:
			case 320:
				this.wideLayout = 1;
				this.listTop = this.titleImage.getHeight();
				if (this.groupEnabledImages != null) {
					this.listTop += this.groupEnabledImages[0].getHeight();
				}
				if (this.languageImage != null) {
					this.listTop += this.languageImage.getHeight();
				}
				break;
			case 360:
				this.itemTypes[0] = 1;
				// Screen 360's back target becomes the screen it was opened from; coming back from
				// one of its text screens keeps it.
				if (this.prevScreenId < 1000) {
					this.itemParams[0] = (short) this.prevScreenId;
				}
				break;
			case 500:
				this.layoutMode = 1;
				break;
			case 600:
				this.pageStates[this.curGroup] = 1;
				this.selectedIndex = 1;
				break;
			// Screen 700 fills the bottom menuHeight pixels of the screen.
			case 700:
				this.listTop = screenHeight - this.menuHeight;
				this.bottomY = screenHeight;
				this.wideLayout = 1;
				break;
			case 900:
				this.setupKeyboard();
				break;
			case 1200:
				this.showText(ResourceLoader.instance.readPlainText("cr"), this.panelWidth, this.panelHeight);
				break;
			case 1400:
				// When the platform accepts the request the engine is stopped and no layout
				// follows; on failure a text screen shows a message with the address.
				try {
					NET_Lizard.app.platformRequest(Game.siteUrl);
					this.engine.active = false;
					return;
				} catch (Exception e) {
					this.showText(new StringBuffer().append(this.stringTable[15][0]).append(Game.siteUrl).toString(), this.panelWidth, this.panelHeight);
					break;
				}
			case 1500:
				this.showText(ResourceLoader.instance.readPlainText("hl1"), this.panelWidth, this.panelHeight);
				break;
			case 1600:
				this.showText(ResourceLoader.instance.readPlainText("hl2"), this.panelWidth, this.panelHeight);
				break;
			case 1700:
				this.showText(ResourceLoader.instance.readPlainText("hl3"), this.panelWidth, this.panelHeight);
				break;
			case 1800:
				if (!Game.purchased) {
					this.showText(ResourceLoader.instance.readPlainText("mp"), this.panelWidth, this.panelHeight);
				}
				break;
			// Screen ids not listed here stop before visibility and layout are recomputed.
			default:
				return;
		}
		int rowStep = this.rowHeight + (fontMain.lineHeight() >> 1);
		int listArea = this.bottomY - this.listTop - 10;
		this.resetSlide(0);
		// Visibility is recomputed from the current game state on every open and written into the
		// shared table.
		short[] shown = this.visibility[this.curGroup];
		for (int idx = 0; idx < shown.length; ++idx) {
			switch (this.itemActions[idx]) {
				case 304:
				case 327:
				case 710:
					shown[idx] = (short) (this.engine.languageCount > 1 ? 1 : 0);
					break;
				case 504:
					shown[idx] = 0;
					if (Resources.readRecord(new StringBuffer().append(Game.recordPrefix).append("cfg").toString()) != null) {
						shown[idx] = 1;
					}
					break;
				case 703:
					shown[idx] = 1;
					if (this.engine.boardShown && Game.inLevel != 0) {
						shown[idx] = 0;
					}
					break;
				default:
					break;
			}
			if (this.itemActions[idx] == 291) {
				shown[idx] = (short) (Game.siteUrl != null ? 1 : 0);
			}
			if (this.itemActions[idx] == 275) {
				shown[idx] = (short) (Game.purchased ? 0 : 1);
			}
			if (this.itemActions[idx] == 290) {
				shown[idx] = (short) (Game.hasSaveData ? 1 : 0);
			}
			if (this.itemActions[idx] == 503) {
				shown[idx] = 1;
			}
			if (this.itemActions[idx] == 276) {
				shown[idx] = 1;
			}
			if (this.itemActions[idx] == 501 || this.itemActions[idx] == 502) {
				shown[idx] = (short) (Game.hasExtrasFlag ? 0 : 1);
			}
			if (this.itemActions[idx] == 203) {
				if (!this.hasSaves(false)) {
					shown[idx] = 0;
				} else {
					shown[idx] = 1;
				}
			}
			// Slot items 211 to 213 appear only if the record for that slot exists: saveFilesA
			// when coming from 340, saveFilesB when coming from 310.
			if (this.prevScreenId == 340) {
				if (this.itemActions[idx] == 211) {
					shown[idx] = 0;
					if (Resources.readRecord(Game.saveFilesA[0]) != null) {
						shown[idx] = 1;
					}
				}
				if (this.itemActions[idx] == 212) {
					shown[idx] = 0;
					if (Resources.readRecord(Game.saveFilesA[1]) != null) {
						shown[idx] = 1;
					}
				}
				if (this.itemActions[idx] == 213) {
					shown[idx] = 0;
					if (Resources.readRecord(Game.saveFilesA[2]) != null) {
						shown[idx] = 1;
					}
				}
			}
			if (this.prevScreenId == 310) {
				if (this.itemActions[idx] == 211) {
					shown[idx] = 0;
					if (Resources.readRecord(Game.saveFilesB[0]) != null) {
						shown[idx] = 1;
					}
				}
				if (this.itemActions[idx] == 212) {
					shown[idx] = 0;
					if (Resources.readRecord(Game.saveFilesB[1]) != null) {
						shown[idx] = 1;
					}
				}
				if (this.itemActions[idx] == 213) {
					shown[idx] = 0;
					if (Resources.readRecord(Game.saveFilesB[2]) != null) {
						shown[idx] = 1;
					}
				}
			}
			// History items 706 and 707 show when Game.inLevel is 0 and Game.activeCount is 0;
			// with inLevel 1 the value 1 - inLevel hides them.
			if (this.itemActions[idx] == 707) {
				shown[idx] = (short) (1 - Game.inLevel);
				if (Game.inLevel == 0) {
					shown[idx] = 1;
					if (Game.activeCount > 0) {
						shown[idx] = 0;
					}
				}
			}
			if (this.itemActions[idx] == 706) {
				shown[idx] = (short) (1 - Game.inLevel);
				if (Game.inLevel == 0) {
					shown[idx] = 1;
					if (Game.activeCount > 0) {
						shown[idx] = 0;
					}
				}
			}
			if (this.itemActions[idx] == 250) {
				shown[idx] = 0;
				if (Game.extraUnlocked) {
					shown[idx] = 1;
				}
			}
		}
		// pageRows is how many row steps fit in the list area; maxPage leaves one row for the
		// arrows. A list area of 210 with rowStep 28 gives 7 and 6.
		this.scrollTop = 1;
		this.pageRows = listArea / rowStep;
		this.maxPage = this.pageRows - 1;
		this.maxPageAlt = this.pageRows - 1;
		this.countVisible();
		this.clampScroll();
		this.refreshLabels();
		// Screens 300 and 320 anchor the list to bottomY and grow it upward by the rows shown plus
		// arrow room.
		if (this.screenId == 300 || this.screenId == 320) {
			int rows = this.itemCount;
			if (rows > this.pageRows) {
				rows = this.maxPage;
			}
			int extra;
			if (this.visibleCount < this.itemCount) {
				extra = 10 + (this.rowHeight + (this.scrollArrowImage.getHeight() >> 1));
			} else {
				extra = 10 + (rowStep >> 2);
			}
			this.listTop = this.bottomY - (rows * rowStep + extra);
		}
		// The highlight starts three lines below its row and slides up to it in tick.
		if (this.itemTypes[0] != 3) {
			this.slideOffset = this.findItemY(this.selectedIndex - this.scrollTop);
			this.targetSlide = this.slideOffset;
			this.slideOffset += fontMain.lineHeight() * 3;
		}
		int minWidth = 0;
		// Narrow layout widens each option item by its level bar and arrows and forces at least
		// seven eighths of the screen; wide layout uses the widest choice text plus both arrows.
		if (this.wideLayout == 0) {
			for (int idx = 1; idx < this.itemTypes.length; ++idx) {
				int w;
				if ((this.itemTypes[idx] == 2 || this.itemTypes[idx] == 3) && (w = this.itemExtraWidth(idx)) > this.maxItemWidth) {
					this.maxItemWidth = w;
					minWidth = screenWidth - (screenWidth >> 3);
				}
			}
		} else {
			for (int idx = 1; idx < this.itemTypes.length; ++idx) {
				int w;
				if ((this.itemTypes[idx] == 2 || this.itemTypes[idx] == 3) && (w = this.itemMaxWidth(idx)) > this.maxItemWidth) {
					this.maxItemWidth = w;
				}
			}
			minWidth = this.maxItemWidth;
		}
		this.menuWidth = 0;
		int widest = 0;
		for (int idx = 1; idx < this.menuItems.length; ++idx) {
			int w = fontMain.stringWidth(this.menuItems[idx]);
			if (this.wideLayout == 0) {
				if (this.itemTypes[idx] == 2 || this.itemTypes[idx] == 3) {
					int extraW = this.itemExtraWidth(idx);
					if (w < extraW) {
						w = extraW;
					}
				}
			} else if (this.itemTypes[idx] == 2 || this.itemTypes[idx] == 3) {
				int optionW = this.itemMaxWidth(idx);
				if (w < optionW) {
					w = optionW;
				}
			}
			if (widest < w) {
				widest = w;
			}
		}
		if (this.menuWidth < widest) {
			this.menuWidth = widest + fontMain.lineHeight();
			if (this.menuWidth > screenWidth) {
				this.menuWidth = screenWidth;
			}
		}
		if (this.menuWidth < minWidth) {
			this.menuWidth = minWidth;
		}
		// The text width is capped at three quarters of the screen before the bar caps are added.
		int maxWidth = screenWidth - (screenWidth >> 2);
		if (this.menuWidth > maxWidth) {
			this.menuWidth = maxWidth;
		}
		// boxWidth pulses between boxWidthMin and boxWidthMax in steps of a quarter of their
		// difference, at least 1. Widths 150 and 180 give steps of 7.
		this.boxWidthMin = this.menuWidth + (this.markLeft.getWidth() >> 2);
		this.menuWidth += this.markLeft.getWidth() + (this.markLeft.getWidth() >> 1);
		if (this.menuWidth > screenWidth) {
			this.menuWidth = screenWidth;
		}
		this.boxWidthMax = this.menuWidth;
		this.boxWidth = this.boxWidthMin;
		this.boxTarget = this.boxWidthMax;
		this.boxStep = this.boxWidthMax - this.boxWidthMin >> 2;
		if (this.boxStep < 1) {
			this.boxStep = 1;
		}
		this.rowTarget = 1;
		this.textSpeed = -1;
	}

	/**
	 * Opens a screen without turning sound on.
	 */
	public final void openScreenSimple(int screen) {
		this.openScreen(screen, false);
	}

	/**
	 * Goes to 200 when Game.hasExtrasFlag is set, otherwise to 100, and clears pending input.
	 */
	private void returnToMain() {
		if (Game.hasExtrasFlag) {
			this.openScreenSimple(200);
		} else {
			this.openScreenSimple(100);
		}
		Game.clearInput();
	}

	/**
	 * With all false only per-screen images are dropped. With all true the shared background and
	 * title art go too.
	 */
	final void unloadImages(boolean all) {
		if (all) {
			this.backgroundImage = null;
			this.spriteSheet = null;
			this.titleImage = null;
			this.buttonBackground = null;
			this.buttonImage = null;
			this.logoImage = null;
			this.bubbleImages = null;
		}
		this.groupEnabledImages = null;
		this.groupDisabledImages = null;
		this.languageImage = null;
		this.cursorImages = null;
		this.previewImage = null;
	}

	/**
	 * Counts visible items from index 1, giving the upper bound for selectedIndex.
	 */
	private void countVisible() {
		this.itemCount = 0;
		for (int idx = 1; idx < this.visibility[this.curGroup].length; ++idx) {
			if (this.visibility[this.curGroup][idx] > 0) {
				++this.itemCount;
			}
		}
	}

	/**
	 * Steps several out-and-back animations by animStep. scrollAnimX and scrollPos, on reaching
	 * their targets, set the target to 0 and return; rowAnim grows to rowMax, flips rowState to
	 * rowTarget, then shrinks to 0.
	 */
	private void animateScroll() {
		if (this.scrollAnimX < this.scrollTargetX) {
			this.scrollAnimX += this.animStep;
			if (this.scrollAnimX >= this.scrollTargetX) {
				this.scrollAnimX = this.scrollTargetX;
				this.scrollTargetX = 0;
			}
		}
		if (this.scrollAnimX > this.scrollTargetX) {
			this.scrollAnimX -= this.animStep;
			if (this.scrollAnimX <= this.scrollTargetX) {
				this.scrollAnimX = this.scrollTargetX;
			}
		}
		if (this.rowState != this.rowTarget && this.rowAnim < this.rowMax) {
			this.rowAnim += this.animStep;
			if (this.rowAnim >= this.rowMax) {
				this.rowAnim = this.rowMax;
				this.rowState = this.rowTarget;
			}
		}
		if (this.rowState == this.rowTarget && this.rowAnim > 0) {
			this.rowAnim -= this.animStep;
			if (this.rowAnim <= 0) {
				this.rowAnim = 0;
			}
		}
		// scrollPos accelerates by one pixel per tick on the way out and returns at the speed it
		// reached.
		if (this.scrollPos < this.scrollTarget) {
			this.scrollPos += this.scrollSpeed;
			++this.scrollSpeed;
			if (this.scrollPos >= this.scrollTarget) {
				this.scrollPos = this.scrollTarget;
				this.scrollTarget = 0;
			}
		} else {
			if (this.scrollPos > this.scrollTarget) {
				this.scrollPos -= this.scrollSpeed;
				if (this.scrollPos <= this.scrollTarget) {
					this.scrollPos = this.scrollTarget;
				}
			}
		}
	}

	/**
	 * Rebuilds option labels from current choices; screens with a kind-3 header keep their labels
	 * as loaded.
	 */
	private void refreshLabels() {
		if (this.itemTypes[0] == 3) return;
		for (int idx = 1; idx < this.menuItems.length; ++idx) {
			switch (this.itemTypes[idx]) {
				case 2:
					this.menuItems[idx] = this.stringTable[this.itemParams[idx]][this.itemChoices[idx]];
					break;
				case 3:
					short packed;
					// Links pack the item in the low byte and the group in the high byte; 517
					// means group 2, item 5.
					int itemIdx = (packed = this.itemParams[idx]) & 0xFF;
					int rowIdx = packed >> 8;
					this.menuItems[idx] = this.stringTable[this.itemArgs[rowIdx][itemIdx]][this.itemIndices[rowIdx][itemIdx]];
					break;
				case 4:
					// Kind 4 shows "prefix value suffix" from the option row's first two strings,
					// so "A" and "B" with value 3 give "A 3B".
					this.menuItems[idx] = new StringBuffer().append(this.stringTable[this.itemParams[idx]][0]).append(" ").append(this.itemChoices[idx]).append(this.stringTable[this.itemParams[idx]][1]).toString();
					break;
				case 5:
					short packed2;
					int itemIdx2 = (packed2 = this.itemParams[idx]) & 0xFF;
					int rowIdx2 = packed2 >> 8;
					this.menuItems[idx] = new StringBuffer().append(this.stringTable[this.itemArgs[rowIdx2][itemIdx2]][0]).append(" ").append(this.itemIndices[rowIdx2][itemIdx2]).append(this.stringTable[this.itemArgs[rowIdx2][itemIdx2]][1]).toString();
			}
		}
	}

	/**
	 * The header drops by an eighth of the title height per tick and the button moves left by a
	 * sixteenth of the width; once the button has arrived swayPhase cycles 0 to 8 for paintHeader.
	 */
	private void animateCursor() {
		int step = screenHeight >> 4;
		if (this.titleImage != null) {
			step = this.titleImage.getHeight() >> 3;
		}
		if (this.curY < this.targetY) {
			this.curY += step;
			if (this.curY > this.targetY) {
				this.curY = this.targetY;
			}
		}
		if (this.curX == this.targetX) {
			this.swayPhase += 1;
			if (this.swayPhase > 8) {
				this.swayPhase = 0;
			}
		} else {
			if (this.curX > this.targetX) {
				int shift = screenWidth >> 4;
				this.curX -= shift;
				if (this.curX < this.targetX) {
					this.curX = this.targetX;
				}
			}
		}
	}

	/**
	 * Per-frame update: engine refresh, bubbles and logo, screen timers, countdowns, slides, the
	 * width pulse, text scroll and header motion. Timers subtract Game.frameTime, so they count
	 * milliseconds.
	 */
	public final void tick() {
		this.engine.refresh();
		this.advanceAngles();
		if (this.logoImage != null && this.logoOffset < this.logoTarget) {
			int step;
			if ((step = this.logoImage.getHeight() >> 2) < 1) {
				step = 1;
			}
			this.logoOffset += step;
			if (this.logoOffset >= this.logoTarget) {
				this.logoOffset = this.logoTarget;
			}
		}
		if (this.screenId == 99) {
			if (this.timerValue > 0) {
				// Screens 90 and 99 move on once timerValue reaches 0.
				this.timerValue = (int) (this.timerValue - Game.frameTime);
			}
			if (this.timerValue <= 0) {
				this.returnToMain();
			}
		}
		if (this.screenId == 90) {
			if (this.timerValue > 0) {
				this.timerValue = (int) (this.timerValue - Game.frameTime);
			}
			if (this.timerValue <= 0) {
				this.openScreenSimple(200);
			}
		}
		// textPause holds the marquee still at each end.
		if (this.textPause > 0) {
			this.textPause = (int) (this.textPause - Game.frameTime);
		}
		if (this.cursorHold > 0) {
			--this.cursorHold;
		}
		if (this.yShift > 0) {
			this.yShift -= this.yShiftSpeed;
			if (this.yShift < 0) this.yShift = 0;
		}
		// The box width pulses between its limits, reversing at each end; with equal limits it
		// stops.
		if (this.boxWidth < this.boxTarget) {
			this.boxWidth += this.boxStep;
			if (this.boxWidth >= this.boxTarget) {
				this.boxWidth = this.boxTarget;
				if (this.boxTarget == this.boxWidthMin) {
					this.boxTarget = this.boxWidthMax;
				} else if (this.boxTarget == this.boxWidthMax) {
					this.boxTarget = this.boxWidthMin;
				}
			}
		} else if (this.boxWidth > this.boxTarget) {
			this.boxWidth -= this.boxStep;
			if (this.boxWidth <= this.boxTarget) {
				this.boxWidth = this.boxTarget;
				if (this.boxTarget == this.boxWidthMin) {
					this.boxTarget = this.boxWidthMax;
				} else if (this.boxTarget == this.boxWidthMax) {
					this.boxTarget = this.boxWidthMin;
				}
			}
		}
		// The highlight moves two lines per tick toward its target, without overshoot.
		if (this.slideOffset != this.targetSlide) {
			int slideStep = fontMain.lineHeight() * 2;
			if (this.slideOffset > this.targetSlide) {
				this.slideOffset -= slideStep;
				if (this.slideOffset < this.targetSlide) this.slideOffset = this.targetSlide;
			}
			if (this.slideOffset < this.targetSlide) {
				this.slideOffset += slideStep;
				if (this.slideOffset > this.targetSlide) this.slideOffset = this.targetSlide;
			}
		}
		this.animateScroll();
		if (this.screenId == 700) {
			this.engine.fadeTimer = (int) (this.engine.fadeTimer - Game.frameTime);
		}
		if (this.screenId > 1000) {
			this.updateTextBox();
		}
		// On text screens arrowHold[1] is re-armed to 150 whenever it runs out.
		if (this.screenId > 1000 && this.arrowHold[1] <= 0) {
			this.arrowHold[1] = 150;
		}
		for (int idx = 0; idx < 2; ++idx) {
			if (this.arrowHold[idx] > 0) {
				this.arrowHold[idx] = (int) (this.arrowHold[idx] - Game.frameTime);
			}
		}
		for (int idx = 0; idx < 2; ++idx) {
			if (this.arrowRepeat[idx] > 0) {
				this.arrowRepeat[idx] = (int) (this.arrowRepeat[idx] - Game.frameTime);
			}
		}
		// Counters already below zero are reset to 0 before the countdown, so they never drift
		// further negative.
		for (int idx = 0; idx < 2; ++idx) {
			if (this.arrowPress[idx] < 0) {
				this.arrowPress[idx] = 0;
			}
		}
		for (int idx = 0; idx < 2; ++idx) {
			if (this.arrowPress[idx] > 0) {
				this.arrowPress[idx] = (int) (this.arrowPress[idx] - Game.frameTime);
			}
		}
		for (int idx = 0; idx < 4; ++idx) {
			if (this.keyRepeat[idx] > 0) {
				this.keyRepeat[idx] = (int) (this.keyRepeat[idx] - Game.frameTime);
			}
		}
		this.animateCursor();
	}

	/**
	 * Only panels set up with flag 4 (showText) scroll. Velocity follows held keys up to 15 pixels
	 * per tick and eases back to 1 when idle, so text drifts up slowly by itself.
	 */
	private void updateTextBox() {
		if ((this.textFlags & 4) > 0) {
			int panelW = this.panelWidth;
			int panelH = this.panelHeight;
			// This geometry must match paintTextScreen. With a 320-high screen and panelH 206,
			// topY = (120 + 34) >> 1 = 77.
			int topY = ((screenHeight >> 2) * 3 >> 1) + (screenHeight - (screenHeight >> 2) - panelH) >> 1;
			int barY = topY + (screenHeight - this.barHeight - (this.barHeight >> 1) - topY - panelH >> 1);
			int columnW = (screenWidth - panelW - this.listWidth) / 3;
			int gapX = columnW;
			int startX = columnW;
			int afterX = columnW + panelW;
			int thumbX = startX + (panelW + gapX);
			// The thumb is an eighth of the panel; the track maps textScroll over totalH, so with
			// panelH 206 the thumb is 25 high on a 181-pixel track.
			int thumbH = panelH >> 3;
			int trackH = panelH - thumbH;
			int totalH = this.texts.length * (fontMain.lineHeight() + this.lineGap) + panelH + fontMain.lineHeight();
			int thumbY = barY + this.textScroll * trackH / totalH;
			this.textVelocity += this.textDir;
			// Velocity is never left at 0 while no key is held.
			if (this.textVelocity == 0) {
				if (this.textDir < 0) this.textVelocity = -1;
				if (this.textDir >= 0) this.textVelocity = 1;
			}
			if (this.textVelocity > 15) this.textVelocity = 15;
			if (this.textVelocity < -15) this.textVelocity = -15;
			if (this.textDir == 0) {
				if (this.textVelocity > 1) --this.textVelocity;
				if (this.textVelocity < 1) ++this.textVelocity;
			}
			int dragDelta = 0;
			if (Game.pointerDown) {
				if (Game.pointerPressed) {
					this.textDragPos = Game.pointerY;
					this.dragHeld = false;
					// A press left of the scrollbar drags the text itself; a press on the bar
					// either grabs the thumb or, above or below it, sets full speed toward that
					// side.
					this.scrolling = Game.isDragArea(0, 0, afterX, screenHeight);
					if (!this.scrolling && Game.isDragArea(thumbX, barY, this.listWidth, panelH)) {
						this.scrolling = false;
						if (Game.isDragArea(thumbX, thumbY, this.listWidth, thumbH)) {
							this.dragHeld = true;
							this.dragOffset = Game.pointerY - thumbY;
						} else {
							if (Game.isDragArea(thumbX, barY, this.listWidth, thumbY - barY)) {
								this.textVelocity = -15;
							}
							if (Game.isDragArea(thumbX, thumbY + thumbH, this.listWidth, barY + panelH - thumbY + thumbH)) {
								this.textVelocity = 15;
							}
						}
					}
				} else {
					dragDelta = -(Game.pointerY - this.textDragPos);
					this.textDragPos = Game.pointerY;
				}
				if (this.scrolling) {
					this.textVelocity = dragDelta;
					if (this.textVelocity > 15) this.textVelocity = 15;
					if (this.textVelocity < -15) this.textVelocity = -15;
				}
				if (this.dragHeld) {
					int newY;
					if ((newY = Game.pointerY - this.dragOffset) < barY) {
						newY = barY;
					}
					if (newY + thumbH > barY + panelH) {
						newY = barY + panelH - thumbH;
					}
					// Dragging the thumb maps its position back to a scroll value, the inverse of
					// the thumb placement.
					this.textScroll = (newY - barY) * totalH / trackH;
				}
			}
			if (this.dragHeld) {
				this.textVelocity = 0;
			}
			this.textScroll += this.textVelocity;
		}
		if (Game.pointerReleased && this.dragHeld) {
			this.dragHeld = false;
		}
		if (!this.dragHeld) {
			// Once the text has scrolled past its end plus textPad it wraps back to the start;
			// negative scroll is clamped to 0.
			if (this.textScroll >= this.texts.length * (this.textFont.lineHeight() + this.lineGap) + this.textPad + this.textFont.lineHeight()) {
				this.textScroll = 0;
			}
			if (this.textScroll < 0) {
				this.textScroll = 0;
			}
		}
		this.textDir = 0;
	}

	/**
	 * Sets visibleCount to all visible items or to a page; screen 700 uses maxPageAlt. scrollTop
	 * then moves so the selection lies in [scrollTop, scrollTop + visibleCount - 1]; visibleCount
	 * 6, scrollTop 1 and selection 8 give scrollTop 3.
	 */
	private void clampScroll() {
		int count = 0;
		for (int idx = 0; idx < this.visibility[this.curGroup].length; ++idx) {
			if (this.visibility[this.curGroup][idx] > 0) {
				++count;
			}
		}
		if (count > this.pageRows) {
			if (this.screenId == 700 && count < this.maxPageAlt) {
				this.visibleCount = count;
			} else {
				this.visibleCount = this.screenId == 700 ? this.maxPageAlt : this.maxPage;
			}
		} else {
			this.visibleCount = count;
		}
		if (this.selectedIndex > this.scrollTop + this.visibleCount - 1) {
			while (this.selectedIndex > this.scrollTop + this.visibleCount - 1) {
				++this.scrollTop;
			}
		}
		if (this.selectedIndex < this.scrollTop) {
			while (this.selectedIndex < this.scrollTop) {
				--this.scrollTop;
			}
		}
	}

	/**
	 * On menu screens this maps selectedIndex to an array index like firstVisibleIndex; text
	 * screens use selectedIndex unchanged.
	 */
	private int currentIndex() {
		int t;
		int index = t = this.selectedIndex;
		if (this.screenId < 1000) {
			for (int idx = 1; idx < index; ++idx) {
				if (this.visibility[this.curGroup][idx] == 0) {
					++t;
					++index;
				}
			}
			for (; this.visibility[this.curGroup][t] == 0; ++t) ;
			return t;
		} else {
			return t;
		}
	}

	public final int getIndexValue(int group, int index) {
		int groupIdx = -1, itemIdx = -1;
		for (int idx = 0; idx < this.itemIds.length; ++idx) {
			if (this.itemIds[idx][0] == group) {
				groupIdx = idx;
				break;
			}
		}
		if (groupIdx < 0) {
			return -1;
		}
		for (int idx = 1; idx < this.itemIds[groupIdx].length; ++idx) {
			if (this.itemIds[groupIdx][idx] == index) {
				itemIdx = idx;
				break;
			}
		}
		if (itemIdx < 0) {
			return -1;
		}
		return this.itemIndices[groupIdx][itemIdx];
	}

	// ========== STATIC UTILITIES ==========
	static final int readByte(byte[] frames, int frame, int offset) {
		return frames[frame * 6 + offset] & 0xFF;
	}

	/**
	 * Main font uses the plain resource names, the large font "2" with spacing -2, and "3" is
	 * loaded only when no main font exists. Each missing font falls back to another loaded one,
	 * and the main font is always set to spacing 1 and scale 1.
	 */
	static void loadFonts() {
		if (fontMain == null && hasFonts("")) {
			fontMain = TextFont.load("", "");
		}
		if (fontLarge == null) {
			if (hasFonts("2")) {
				fontLarge = TextFont.load("2", "2");
				fontLarge.spacing = -2;
				if (fontMain == null) {
					fontMain = fontLarge;
				}
			} else {
				fontLarge = fontMain;
			}
		}
		fontSmall = fontMain;
		if (fontSmall == null) {
			if (hasFonts("3")) {
				fontSmall = TextFont.load("3", "3");
				fontSmall.spacing = 1;
				if (fontMain == null) {
					fontMain = fontSmall;
				}
				if (fontLarge == null) {
					fontLarge = fontSmall;
				}
			} else {
				fontSmall = fontMain;
			}
		}
		fontMain.spacing = 1;
		fontMain.scale = 1;
	}

	// ========== PAINT ==========
	public final void paint(Graphics graphics) {
		// Over the board, the board is painted under the menu. Screen 90 draws only its text,
		// without side arrows.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (this.engine.boardShown) {
			this.engine.paintBoard(graphics);
		}
		this.paintBackground(graphics, null);
		// Screen 100 shows only the left corner arrow and screen 700 draws its list without the
		// box or corner arrows.
		if (this.screenId < 1000) {
			switch (this.screenId) {
				case 90:
					this.paintStartText(graphics);
					return;
				case 99:
					this.paintOffer(graphics);
					break;
				case 100:
					this.paintItemList(graphics, !this.engine.boardShown);
					this.paintSideArrows(graphics, true, false);
					break;
				case 300:
				case 320:
					this.paintTilesAndList(graphics);
					this.paintSideArrows(graphics, true, true);
					break;
				case 700:
					this.paintItemList(graphics, false);
					break;
				case 900:
					this.paintKeyboard(graphics);
					this.paintSideArrows(graphics, true, true);
					break;
				default:
					this.paintItemList(graphics, !this.engine.boardShown);
					this.paintSideArrows(graphics, true, true);
			}
		} else if (this.screenId > 1000) {
			this.paintTextScreen(graphics);
			this.paintSideArrows(graphics, true, true);
		}
	}

	/**
	 * Draws only a w by h window of the image, placed at x, y with the Graphics anchor bits
	 * HCENTER, VCENTER, RIGHT and BOTTOM, and shifted by ox, oy within the image. The window is
	 * intersected with the current clip, and the clip is restored afterwards.
	 */
	private static void drawClipped(Graphics graphics, Image image, int x, int y, int ox, int oy, int w, int h, int align) {
		int alignX = 0, alignY = 0;
		if ((align & Graphics.BOTTOM) > 0) {
			alignY = 0 - h;
		}
		if ((align & Graphics.VCENTER) > 0) {
			alignY -= h >> 1;
		}
		if ((align & Graphics.RIGHT) > 0) {
			alignX = 0 - w;
		}
		if ((align & Graphics.HCENTER) > 0) {
			alignX -= w >> 1;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int drawX = x + alignX;
		int drawY = y + alignY;
		int cx = drawX, cy = drawY, cw = w, ch = h;
		// Example: a 30-wide window at x -10 under a clip starting at 0 keeps 20 pixels starting
		// at x 0.
		if (cx < clipX) {
			cw -= clipX - drawX;
			cx = clipX;
		}
		if (cx + cw > clipX + clipWidth) {
			cw = clipX + clipWidth - cx;
		}
		if (cy < clipY) {
			ch -= clipY - drawY;
			cy = clipY;
		}
		if (cy + ch > clipY + clipHeight) {
			ch = clipY + clipHeight - cy;
		}
		graphics.setClip(cx, cy, cw, ch);
		graphics.drawImage(image, drawX + ox, drawY + oy, 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Clips to the frame's width and height at its offset position and draws the sheet shifted so
	 * the frame's source corner lands there; the old clip is restored.
	 */
	static final void drawSprite(Graphics graphics, Image image, byte[] frames, int frame, int x, int y) {
		int base = frame * 6;
		int px = x + frames[base + 4];
		int py = y + frames[base + 5];
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(px, py, frames[base + 2], frames[base + 3]);
		graphics.drawImage(image, px - (frames[base] & 0xFF), py - (frames[base + 1] & 0xFF), 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Like drawSprite, but anchored with the Graphics bits BOTTOM, VCENTER, RIGHT and HCENTER, and
	 * the frame window is also intersected with the current clip.
	 */
	static final void drawSpriteAligned(Graphics graphics, Image image, byte[] frames, int frame, int x, int y, int align) {
		int offX = 0, offY = 0;
		int spriteW = readByte(frames, frame, 2);
		int spriteH = readByte(frames, frame, 3);
		if ((align & Graphics.BOTTOM) > 0) {
			offY = 0 - spriteH;
		}
		if ((align & Graphics.VCENTER) > 0) {
			offY -= spriteH >> 1;
		}
		if ((align & Graphics.RIGHT) > 0) {
			offX = 0 - spriteW;
		}
		if ((align & Graphics.HCENTER) > 0) {
			offX -= spriteW >> 1;
		}
		int base = frame * 6;
		int px = x + frames[base + 4];
		int py = y + frames[base + 5];
		int drawX = px + offX;
		int drawY = py + offY;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int cx = drawX, cy = drawY;
		if (cx < clipX) {
			spriteW -= clipX - cx;
			cx = clipX;
		}
		if (cy < clipY) {
			spriteH -= clipY - cy;
			cy = clipY;
		}
		if (cx + spriteW > clipX + clipWidth) {
			spriteW -= cx + spriteW - (clipX + clipWidth);
		}
		if (cy + spriteH > clipY + clipHeight) {
			spriteH -= cy + spriteH - (clipY + clipHeight);
		}
		graphics.setClip(cx, cy, spriteW, spriteH);
		graphics.drawImage(image, drawX - (frames[base] & 0xFF), drawY - (frames[base + 1] & 0xFF), 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Any press over the screen leaves the start text for the main menu.
	 */
	private void paintStartText(Graphics graphics) {
		if (Game.isHovered(0, 0, screenWidth, screenHeight)) {
			this.returnToMain();
			Game.clearInput();
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		fontMain.drawText(graphics, this.titleText, screenWidth >> 1, screenHeight >> 1, 3);
	}

	/**
	 * Screen 99: a heading line and one row per loaded status image with its caption, centred
	 * above bottomY; any press leaves for the main menu.
	 */
	private void paintOffer(Graphics graphics) {
		if (Game.isHovered(0, 0, screenWidth, screenHeight)) {
			this.returnToMain();
			Game.clearInput();
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int count = 0;
		for (int idx = 0; idx < this.statusImages.length; ++idx) {
			if (this.statusImages[idx] != null) {
				++count;
			}
		}
		int lineH = fontMain.lineHeight();
		// The first loaded image sets the row height; either of the two may be missing.
		Image rowImage = this.statusImages[this.statusImages[0] != null ? 0 : 1];
		if (rowImage.getHeight() > lineH) {
			lineH = rowImage.getHeight();
		}
		// Rows are one and a half lines apart; the block height counts the heading plus one spare
		// step.
		int step = lineH + (lineH >> 1);
		int total = step * count + fontMain.lineHeight() + step;
		int startY = (this.bottomY - total >> 1) + (step >> 1);
		fontMain.drawText(graphics, this.stringTable[24][0], screenWidth >> 1, startY, 3);
		int rowY = startY + step;
		int iconX = screenWidth >> 4;
		for (int idx = 0; idx < this.statusImages.length; ++idx) {
			if (this.statusImages[idx] != null) {
				graphics.drawImage(this.statusImages[idx], iconX, rowY, 6);
				fontMain.drawText(graphics, new StringBuffer().append(" ").append(this.stringTable[24][1 + idx]).toString(), iconX + this.statusImages[idx].getWidth(), rowY, 6);
				rowY += step;
			}
		}
	}

	/**
	 * The title is drawn at centerX, curY; the button sits two thirds down the title, offset by
	 * curX, with one of three background frames behind it.
	 */
	final void paintHeader(Graphics graphics) {
		int unit = this.buttonBackground.getWidth() / 3;
		int height = this.buttonBackground.getHeight();
		graphics.drawImage(this.titleImage, this.centerX, this.curY, 17);
		int bx = this.centerX + (this.titleImage.getWidth() >> 1) - (this.buttonImage.getWidth() >> 1) - (unit >> 1) + this.curX;
		int by = this.titleImage.getHeight() / 3 * 2;
		graphics.drawImage(this.buttonImage, bx, by, 3);
		int swayAmount;
		// swayPhase 0 to 8 halved gives 0 to 4, folded back above 2, so frames go
		// 0,0,1,1,2,2,1,1,0.
		if ((swayAmount = this.swayPhase >> 1) > 2) {
			swayAmount = 2 - (swayAmount - 2);
		}
		drawClipped(graphics, this.buttonBackground, bx - (unit >> 1) - (this.buttonImage.getWidth() >> 1), by, -swayAmount * unit, 0, unit, height, 3);
	}

	/**
	 * The left arrow is right-anchored at the left end and the right arrow left-anchored at the
	 * right end; a pressed arrow moves inward by arrowOffset on the selected row.
	 */
	private void paintScrollArrows(Graphics graphics, int x, int y, int width, boolean selected) {
		int half = width >> 1;
		int top = y - (this.arrowImages[0].getHeight() >> 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int offLeft = 0;
		if (this.arrowPress[0] > 0 && selected) offLeft = this.arrowOffset;
		graphics.drawImage(this.arrowImages[0], x - half + offLeft, top, 24);
		int offRight = 0;
		if (this.arrowPress[1] > 0 && selected) offRight = -this.arrowOffset;
		graphics.drawImage(this.arrowImages[1], x - half + offRight + width, top, 20);
	}

	/**
	 * Draws the label and, for options with more than two choices, a level bar of up to 5 rising
	 * segments with filled = segs * choice / (choices - 1); 11 choices at choice 4 fill 2 of 5.
	 */
	private void paintItemWithBars(Graphics graphics, int x, int right, int y, int idx, boolean selected, int maxW) {
		fontMain.drawText(graphics, this.menuItems[idx], x, y, 6);
		int group = this.curGroup;
		int itemIdx = idx;
		if (this.itemTypes[idx] == 3) {
			short packed;
			itemIdx = (packed = this.itemParams[idx]) & 0xFF;
			group = packed >> 8;
		}
		short args = this.itemArgs[group][itemIdx];
		short ind = this.itemIndices[group][itemIdx];
		int segs;
		if ((segs = this.stringTable[args].length - 1) > 1) {
			int segCount = segs;
			if (segs > 5) {
				segs = 5;
			}
			int segW, segH, gapH, lineHeight, maxBarW;
			if ((segW = fontMain.glyphWidth(' ') >> 1) < 4) segW = 4;
			if ((segH = fontMain.lineHeight() / segs) < 3) {
				segH = 3;
			}
			if ((gapH = (fontMain.lineHeight() - segH) / segs) < 1) {
				gapH = 1;
			}
			lineHeight = fontMain.lineHeight();
			// Nothing past the label is drawn when the bars, both arrows and the label do not fit
			// in maxW.
			if (maxW <= (maxBarW = segW * segs) + (this.arrowImages[0].getWidth() + this.arrowImages[0].getWidth()) + fontMain.stringWidth(this.menuItems[idx])) {
				return;
			}
			this.paintScrollArrows(graphics, right - this.maxItemWidth + (this.maxItemWidth >> 1), y, this.maxItemWidth, selected);
			int barX = right - this.maxItemWidth + 2;
			int barH = segH;
			int barBase = y + (lineHeight >> 1) - 1;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int filled = segs * ind / segCount;
			for (int seg = 0; seg < segs; ++seg) {
				graphics.setColor(0);
				graphics.drawRect(barX, barBase - barH, segW, barH);
				if (seg < filled) {
					graphics.setColor(0xffffff);
					graphics.fillRect(barX, barBase - barH, segW, barH);
				}
				barX += segW + 2;
				if ((barH += gapH) > lineHeight) barH = lineHeight;
			}
		}
	}

	/**
	 * Width the level bar and two arrows add to an option item in narrow layout; wide layout adds
	 * 0.
	 */
	private int itemExtraWidth(int idx) {
		int rowIdx = this.curGroup;
		int itemIdx = idx;
		if (this.itemTypes[idx] == 3) {
			short packed;
			itemIdx = (packed = this.itemParams[idx]) & 0xFF;
			rowIdx = packed >> 8;
		}
		short args = this.itemArgs[rowIdx][itemIdx];
		int extra = 0;
		if (this.wideLayout == 0) {
			int segs;
			if ((segs = this.stringTable[args].length - 1) > 5) {
				segs = 5;
			}
			int segW;
			if ((segW = fontMain.glyphWidth(' ') >> 1) < 4) segW = 4;
			extra = segW * segs + (this.arrowImages[0].getWidth() + this.arrowImages[0].getWidth());
		}
		return extra;
	}

	/**
	 * Widest choice text of the option plus two arrow widths, following a link for kind 3.
	 */
	private int itemMaxWidth(int idx) {
		int rowIdx = this.curGroup;
		int itemIdx = idx;
		if (this.itemTypes[idx] == 3) {
			short packed;
			itemIdx = (packed = this.itemParams[idx]) & 0xFF;
			rowIdx = packed >> 8;
		}
		short args = this.itemArgs[rowIdx][itemIdx];
		int length = this.stringTable[args].length;
		int maxW = 0;
		for (int line = 0; line < length; ++line) {
			int w;
			if ((w = fontMain.stringWidth(this.stringTable[args][line])) > maxW) {
				maxW = w;
			}
		}
		return maxW + (this.arrowImages[0].getWidth() << 1);
	}

	/**
	 * Bubble i turns i + 1 degrees per tick and wraps at 360, so inner bubbles circle faster.
	 */
	private void advanceAngles() {
		if (this.bubbleImages == null) {
			return;
		}
		int step = 1;
		for (int idx = 0; idx < this.bubbleCount; ++idx) {
			this.angles[idx] += step;
			if (this.angles[idx] > 359) {
				this.angles[idx] -= 360;
			}
			++step;
		}
	}

	// ========== NAME KEYBOARD ==========
	private void paintKeyboard(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int charW;
		int lineH = charW = this.charWidth;
		if (screenHeight > 220) {
			lineH = lineH + 2;
		}
		int rowH = lineH;
		int listTopV = this.listTop;
		int bottomV = this.bottomY;
		int areaH = bottomV - listTopV;
		int top = listTopV;
		int textW = this.textLines[0].length() * charW;
		int boxW = textW + 10;
		int visCount;
		if ((visCount = this.visibleLines) < this.textLines.length) {
			visCount = visCount + 1;
		}
		int lines = visCount * rowH + 6;
		int decor = this.markLeft.getHeight() * 3;
		if (screenHeight > 220) {
			decor += this.markLeft.getHeight();
		}
		int gap = (areaH - (decor + lines)) / 4;
		int inputY = top + gap;
		int capBase = inputY + rowH - (this.markLeft.getHeight() >> 2);
		int titleW = this.activeFont.stringWidth(new StringBuffer().append(this.stringTable[6][0]).append("  ").toString());
		if (this.captionWidth > titleW) {
			titleW = this.captionWidth + 8;
		}
		if (titleW > screenWidth) {
			titleW = screenWidth - 2;
		}
		if (this.captionWidth > titleW) {
			this.captionWidth = titleW - 10;
		}
		drawBorder(graphics, (screenWidth >> 1) - (titleW >> 1), capBase - (decor >> 1) - 1, titleW, decor, 0xffffff, 64);
		this.paintCaption(graphics, inputY, this.captionWidth, this.captionWidth - this.activeFont.stringWidth(this.stringTable[6][0]) >> 1, this.stringTable[6][0], this.markMid, 0);
		int inputRowY = inputY + rowH;
		String typed = new String(this.inputChars, 0, this.inputLength);
		this.paintCaption(graphics, inputRowY, this.captionWidth, (this.captionWidth >> 1) - (this.activeFont.stringWidth(typed) >> 1), typed, this.markMid, 1);
		// cursorBlink grows by 32 per paint; the underscore shows from 255 and, once above 256 + 2
		// * blinkStep (340), it drops by 340, so it shows for about 4 paints out of 11.
		if (this.cursorBlink >= 255) {
			if (this.inputLength < 16) {
				int cursorX = (screenWidth >> 1) - (this.activeFont.stringWidth(typed) >> 1) + this.activeFont.stringWidth(typed) + 1;
				graphics.setColor(0xffffff);
				this.activeFont.drawText(graphics, "_", cursorX, inputRowY + (this.markLeft.getHeight() - this.activeFont.lineHeight() >> 1), 20);
			}
			if (this.cursorBlink > 256 + this.blinkStep * 2) {
				this.cursorBlink -= 256 + this.blinkStep * 2;
			}
		}
		this.cursorBlink += 32;
		int listRowY;
		int bodyY = listRowY = inputRowY + rowH + gap + (rowH >> 1);
		int visibleNow = this.visibleLines;
		drawBorder(graphics, (screenWidth >> 1) - (boxW >> 1), listRowY - 4, boxW, lines, 0, 64);
		// Arrows are drawn and their zones tested only when key rows are hidden; hovering over one
		// acts like holding that key.
		if (visibleNow < this.textLines.length) {
			bodyY += charW >> 1;
			int cx = screenWidth >> 1;
			int ax = this.rowHeight;
			int arrowHalf = this.rowHeight >> 2;
			int upTop = listRowY - 4 + (charW >> 1);
			int downTop = listRowY - 4 + lines - (charW >> 1);
			int offUp = 0;
			if (this.arrowRepeat[0] > 0) offUp = this.arrowOffset;
			int upCenterY = upTop - offUp - (this.scrollArrowImage.getHeight() >> 1);
			if (Game.isHovered(cx - (ax >> 1), upCenterY - (ax >> 1) - arrowHalf, ax, ax)) {
				this.onUpHeld();
			}
			graphics.setClip(cx - (this.scrollArrowImage.getWidth() >> 1), upCenterY, this.scrollArrowImage.getWidth(), this.scrollArrowImage.getHeight() >> 1);
			graphics.drawImage(this.scrollArrowImage, cx, upCenterY + (this.scrollArrowImage.getHeight() >> 1), 3);
			int offDown = 0;
			if (this.arrowRepeat[1] > 0) offDown = this.arrowOffset;
			int downCenterY = downTop + offDown;
			if (Game.isHovered(cx - (ax >> 1), downCenterY - (ax >> 1) + arrowHalf, ax, ax)) {
				this.onDownHeld();
			}
			graphics.setClip(cx - (this.scrollArrowImage.getWidth() >> 1), downCenterY, this.scrollArrowImage.getWidth(), this.scrollArrowImage.getHeight() >> 1);
			graphics.drawImage(this.scrollArrowImage, cx, downCenterY, 3);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int lineY = bodyY + (charW >> 1);
		for (int line = 0; line < visibleNow; ++line) {
			graphics.setColor(0x2477ba);
			int lineX = (screenWidth >> 1) - (textW >> 1) + (charW >> 1);
			int textIndex = this.firstLine + line;
			for (int ch = 0; ch < this.textLines[textIndex].length(); ++ch) {
				char charAt;
				// The '<' key is drawn as 'C'.
				if ((charAt = this.textLines[textIndex].charAt(ch)) == '<') {
					charAt = 'C';
				}
				// Tapping a key moves the cursor there and queues KEY_NUM5, so the key is typed
				// through onSelect.
				if (Game.isTapped(lineX - (this.charWidth >> 1), lineY - (rowH >> 1), this.charWidth, rowH)) {
					this.charIndex = ch;
					this.lineIndex = textIndex;
					this.engine.pendingAction = Canvas.KEY_NUM5;
					this.engine.queueAction(Canvas.KEY_NUM5);
					this.engine.actionReady = true;
				}
				if (textIndex == this.lineIndex && ch == this.charIndex) {
					graphics.setColor(0xffffff);
					int cursorFrame = 0;
					if (this.cursorHold > 0) {
						cursorFrame = 2;
					}
					graphics.drawImage(this.cursorImages[cursorFrame], lineX, lineY, 3);
				} else {
					graphics.drawImage(this.cursorImages[1], lineX, lineY, 3);
				}
				this.activeFont.drawChar(graphics, charAt, lineX, lineY, 3);
				lineX += this.charWidth;
			}
			lineY += rowH;
		}
	}

	/**
	 * Draws a full-frame bar centred on the screen and the text from the bar's left edge plus x,
	 * centred vertically and moved down by dy.
	 */
	private void paintCaption(Graphics graphics, int y, int w, int x, String text, Image image, int dy) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int left = (screenWidth >> 1) - (w >> 1);
		drawTiledBar(graphics, screenWidth >> 1, y + (image.getHeight() >> 1), w, image, false, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (text != null) {
			this.activeFont.drawText(graphics, text, left + x, y + (image.getHeight() - this.activeFont.lineHeight() >> 1) + dy, 20);
		}
	}

	// ========== TEXT SCREEN ==========
	private void paintTextScreen(Graphics graphics) {
		// A tap anywhere queues KEY_NUM5, which onSelect turns into the back action for text
		// screens.
		if (Game.isTapped(0, 0, screenWidth, screenHeight)) {
			this.engine.pendingAction = Canvas.KEY_NUM5;
			this.engine.queueAction(Canvas.KEY_NUM5);
			this.engine.actionReady = true;
			Game.clearInput();
		}
		int panelW = this.panelWidth;
		int panelH = this.panelHeight;
		// The dark band runs from topY to above the corner arrows; the text panel is centred in it
		// with the scrollbar to its right, and the thumb uses the same mapping as updateTextBox.
		int topY = ((screenHeight >> 2) * 3 >> 1) + (screenHeight - (screenHeight >> 2) - panelH) >> 1;
		int bottomV = screenHeight - this.barHeight - (this.barHeight >> 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Game.fillTinted(graphics, 0, topY, screenWidth, bottomV - topY, 0, 128);
		int barY = topY + (bottomV - topY - panelH >> 1);
		int barX;
		int barStartX = barX = (screenWidth - panelW - this.listWidth) / 3;
		graphics.setClip(barStartX, barY, panelW, panelH);
		this.paintTextLines(graphics, barStartX, barY, panelW, panelH, barStartX);
		int afterX = barStartX + (panelW + barX);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xfbca5f);
		graphics.fillRect(afterX, barY, this.listWidth, panelH);
		graphics.setColor(0x8d1201);
		int thumbH = panelH >> 3;
		int trackH = panelH - thumbH;
		int totalH = this.texts.length * (fontMain.lineHeight() + this.lineGap) + panelH + fontMain.lineHeight();
		graphics.fillRect(afterX, barY + this.textScroll * trackH / totalH, this.listWidth, thumbH);
	}

	/**
	 * Lines start below the panel bottom (textFlags bit 2 starts them a panel higher) and move up
	 * as textScroll grows. A leading '/' right-aligns and '|' centres a line without its first
	 * character, and "<key>" shows the image stored under key instead.
	 */
	private void paintTextLines(Graphics graphics, int x, int y, int w, int h, int clipX) {
		int lineH = this.textFont.lineHeight();
		int baseY = y + h - (lineH >> 1);
		if ((this.textFlags & 2) > 0) {
			baseY -= h + (lineH >> 1);
		}
		int anchor = 0;
		int lineY = baseY - (this.textScroll - this.textFont.lineHeight());
		int lineX = x;
		graphics.setClip(clipX, y, w, h);
		try {
			for (int line = 0; line < this.texts.length; ++line) {
				Image image = null;
				int aligned = 0, drawXBase = lineX;
				String s = this.texts[line];
				char marker = '\0';
				// An empty line has no first character; the exception leaves the marker at '\0' so
				// the line is drawn plainly.
				try {
					marker = s.charAt(0);
				} catch (Exception e) {
				}
				int openIdx = s.indexOf("<", 0);
				int closeIdx = s.indexOf(">", 0);
				if (openIdx >= 0 && closeIdx >= 0) {
					image = (Image) this.imageMap.get(s.substring(openIdx + 1, closeIdx));
				}
				switch (marker) {
					case '/':
						anchor = Graphics.RIGHT;
						drawXBase = Game.viewWidth - lineX * 2;
						aligned = 1;
						break;
					case '|':
						anchor = Graphics.HCENTER;
						drawXBase = x + (w >> 1);
						aligned = 1;
						break;
				}
				if (image != null) {
					int imgY;
					// Images and text lines outside the panel are skipped; the loop still advances
					// lineY for them.
					if ((imgY = lineY + (this.textFont.lineHeight() >> 1)) - (image.getHeight() >> 1) < y + h && imgY + (image.getHeight() >> 1) > y) {
						if (aligned != 0) {
							graphics.drawImage(image, drawXBase, lineY + (this.textFont.lineHeight() >> 1), anchor | Graphics.VCENTER);
						} else {
							graphics.drawImage(image, drawXBase, lineY + (this.textFont.lineHeight() >> 1), 6);
						}
					}
				} else if (lineY < y + h && lineY > y - lineH) {
					if (aligned != 0) {
						this.textFont.drawTextRange(graphics, s, 1, this.texts[line].length() - 1, drawXBase, lineY, anchor | Graphics.TOP);
					} else {
						this.textFont.drawText(graphics, s, drawXBase, lineY, 0);
					}
				}
				lineY += this.textFont.lineHeight() + this.lineGap;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Steps an option's choice by delta with wrap-around: three choices at 2 plus 1 give 0, at 0
	 * minus 1 give 2. The new label is written to the item that was changed, even when the value
	 * lives in a linked item.
	 */
	private void changeOption(int group, int index, int delta) {
		if (this.itemKinds[group][index] != 2 && this.itemKinds[group][index] != 3) {
			return;
		}
		int targetGroup = group, targetItem = index;
		if (this.itemKinds[group][index] == 3) {
			short packed;
			targetItem = (packed = this.itemArgs[group][index]) & 0xFF;
			targetGroup = packed >> 8;
		}
		short args = this.itemArgs[targetGroup][targetItem];
		this.itemIndices[targetGroup][targetItem] += delta;
		if (this.itemIndices[targetGroup][targetItem] >= this.stringTable[args].length) {
			this.itemIndices[targetGroup][targetItem] = 0;
		}
		if (this.itemIndices[targetGroup][targetItem] < 0) {
			this.itemIndices[targetGroup][targetItem] = (short) (this.stringTable[args].length - 1);
		}
		this.itemLabels[group][index] = this.stringTable[args][this.itemIndices[targetGroup][targetItem]];
		this.engine.refresh();
	}

	/**
	 * Game.startLevel counts from 1; the loader gets the list area before a recorded or plain
	 * start, and a failure to set it is ignored.
	 */
	private void playLevel(int level, boolean recorded) {
		Game.startLevel = (byte) (level + 1);
		try {
			Loader.setArea(this.listTop, this.bottomY - this.listTop);
		} catch (Exception e) {
		}
		if (recorded) {
			Loader.startRecorded(null);
			return;
		}
		Loader.start(null);
	}

	/**
	 * Order matters: engine and screen size come first, then the tables, a provisional width and
	 * rowHeight, then screen 200; the row animation values are set after that open.
	 */
	public final void init(Game game) {
		this.engine = game;
		screenWidth = Game.viewWidth;
		screenHeight = Game.viewHeight;
		this.loadMenu("menu");
		this.tabIndex = 0;
		this.menuWidth = 0;
		int widest = 0;
		for (int group = 0; group < this.itemLabels.length; ++group) {
			for (int item = 0; item < this.itemLabels[group].length; ++item) {
				int w = fontMain.stringWidth(this.itemLabels[group][item]);
				if (widest < w) {
					widest = w;
				}
			}
		}
		if (this.menuWidth < widest) {
			this.menuWidth = widest + fontMain.lineHeight();
			if (this.menuWidth > screenWidth) {
				this.menuWidth = screenWidth;
			}
		}
		this.listTop = 0;
		this.bottomY = screenHeight;
		this.rowHeight = fontMain.lineHeight() * 2;
		this.openScreenSimple(200);
		this.rowAnim = fontLarge.lineHeight() + 1;
		this.rowMax = this.rowAnim + 2;
		this.rowTarget = 0;
		this.rowState = 0;
		this.animStep = fontLarge.lineHeight() >> 2;
		if (this.animStep < 1) {
			this.animStep = 1;
		}
		this.logoOffset = 0;
		this.logoTarget = 0;
	}

	/**
	 * Text screens use fontSmall with flag 4 so the panel scrolls; pad, the panel height, lets the
	 * text scroll fully out before wrapping.
	 */
	private void showText(String text, int width, int pad) {
		this.setText(text, width, pad, 4, fontSmall);
	}

	private void setText(String text, int width, int pad, int flags, TextFont font) {
		this.textFont = font;
		this.textFlags = flags;
		this.hasScrollBar = true;
		this.textScroll = 0;
		this.textVelocity = 1;
		this.textDir = 0;
		this.lineGap = 3;
		this.textPad = pad;
		this.texts = ResourceLoader.wrapText(text, this.textFont, width, true, false);
		this.imageMap = Resources.images;
	}

	/**
	 * Splits the key string into rows of perLine keys and the capitals string at the same
	 * positions. Width 228 with 19-pixel cells gives 12 per row, so 40 keys make 4 rows with 4 on
	 * the last. The capitals string must be at least as long.
	 */
	private void setupKeyboard() {
		this.activeFont = fontMain;
		if (screenHeight < 160) {
			this.listTop = fontMain.lineHeight();
		}
		this.firstLine = 0;
		this.visibleLines = 0;
		int width = screenWidth - (screenWidth >> 3);
		this.charWidth = this.cursorImages[2].getWidth() + 3;
		this.keyboardWidth = width;
		this.keyboardWidth = screenWidth - this.charWidth;
		this.captionWidth = this.activeFont.stringWidth(new StringBuffer().append(this.stringTable[6][0]).append("  ").toString());
		int minCaption;
		if ((minCaption = 16 * this.activeFont.glyphWidth('W') + 2) > this.captionWidth) {
			this.captionWidth = minCaption;
		}
		int perLine = this.keyboardWidth / this.charWidth;
		String keys = this.stringTable[7][0];
		String capitals = this.stringTable[8][0];
		int lineCount;
		if ((lineCount = keys.length() / perLine) * perLine < keys.length()) {
			lineCount++;
		}
		this.textLines = new String[lineCount];
		this.capitalRows = new String[lineCount];
		for (int line = 0; line < lineCount; ++line) {
			this.textLines[line] = new String();
			this.capitalRows[line] = new String();
			int end;
			if ((end = line * perLine + perLine) > keys.length()) {
				end = keys.length();
			}
			this.textLines[line] = new StringBuffer().append(this.textLines[line]).append(keys.substring(line * perLine, end)).toString();
			this.capitalRows[line] = new StringBuffer().append(this.capitalRows[line]).append(capitals.substring(line * perLine, end)).toString();
		}
		this.visibleLines = this.textLines.length;
		int rowH = this.charWidth;
		if (screenHeight > 220) {
			rowH += 2;
		}
		int decor = this.markLeft.getHeight() * 3;
		if (screenHeight > 220) {
			decor += this.markLeft.getHeight();
		}
		// visibleLines is the number of key rows that fit below the caption box, minus one for the
		// arrows when not all fit.
		this.visibleLines = (this.bottomY - this.listTop - decor) / rowH;
		if (this.visibleLines < this.textLines.length) {
			this.visibleLines--;
		} else {
			this.visibleLines = this.textLines.length;
		}
		this.inputChars = new char[16];
		this.inputLength = 0;
		this.cursorBlink = 0;
		this.inputLimit = this.keyboardWidth - fontMain.lineHeight();
		this.blinkStep = 42;
	}

	/**
	 * Loads only images not yet held; background, title, logo and bubbles are skipped while the
	 * board is shown, and per-screen images follow the screen id.
	 */
	final void loadImages(int screen) {
		if (this.backgroundImage == null) {
			if (this.engine.boardShown) {
				this.backgroundImage = null;
			} else {
				this.backgroundImage = null;
				this.backgroundImage = Game.loadImage("/or_0.jpg");
				if (this.backgroundImage == null) {
					this.backgroundImage = Game.loadImage("/or_0.png");
				}
				this.backgroundImage = Game.prepareImage(this.backgroundImage);
			}
		}
		if (!this.engine.boardShown && this.logoImage == null) {
			this.logoImage = Game.loadImage("/nln.png");
		}
		// Missing bubble files are skipped and the rest packed to the front; with none, bubbles
		// are off.
		if (!this.engine.boardShown && this.bubbleImages == null) {
			this.bubbleImages = new Image[4];
			this.bubbleCount = 0;
			for (int idx = 0; idx < 4; ++idx) {
				this.bubbleImages[this.bubbleCount] = Game.loadImage(new StringBuffer().append("/bb").append(idx).append(".png").toString());
				if (this.bubbleImages[this.bubbleCount] != null) {
					this.bubbleCount++;
				}
			}
			if (this.bubbleCount == 0) {
				this.bubbleImages = null;
			}
		}
		if (screen == 900) {
			this.cursorImages = new Image[3];
			this.cursorImages[0] = Game.loadImage("/nc1.png");
			this.cursorImages[1] = Game.loadImage("/nc2.png");
			this.cursorImages[2] = Game.loadImage("/nc3.png");
		}
		if (!this.engine.boardShown) {
			if (this.titleImage == null) {
				this.titleImage = Game.loadImage("/hname.png");
			}
			if (this.buttonImage == null) {
				this.buttonImage = Game.loadImage("/bt.png");
			}
			if (this.buttonBackground == null) {
				this.buttonBackground = Game.loadImage("/btia.png");
			}
		}
		if (this.markLeft == null) {
			this.markLeft = Game.loadImage("/ml1.png");
		}
		if (this.markMid == null) {
			this.markMid = Game.loadImage("/ml2.png");
		}
		if (this.markRight == null) {
			this.markRight = Game.loadImage("/ml3.png");
		}
		if (this.engine.boardShown) {
			if (this.previewImage == null) {
				this.previewImage = Game.loadImage(new StringBuffer().append("/qml").append(this.engine.languageIds[Game.langIndex]).append(".png").toString());
			}
			if (this.previewImage == null) {
				this.previewImage = Game.loadImage("/qml0.png");
			}
		}
		// The three group tiles are all-or-nothing: if any enabled or disabled tile is missing,
		// both arrays are dropped.
		if (screen == 300 || screen == 320) {
			this.groupEnabledImages = new Image[3];
			this.groupDisabledImages = new Image[3];
			for (int idx = 0; idx < 3; ++idx) {
				this.groupEnabledImages[idx] = Game.prepareImage(Game.loadImage(new StringBuffer().append("/mgl").append(idx).append(".png").toString()));
				this.groupDisabledImages[idx] = Game.prepareImage(Game.loadImage(new StringBuffer().append("/mgd").append(idx).append(".png").toString()));
				if (this.groupEnabledImages[idx] == null || this.groupDisabledImages[idx] == null) {
					this.groupEnabledImages = null;
					this.groupDisabledImages = null;
					break;
				}
			}
			if (this.engine.languageCount > 1) {
				this.languageImage = Game.prepareImage(Game.loadImage(new StringBuffer().append("/bgi_").append(this.engine.languageIds[Game.langIndex]).append(".png").toString()));
			} else {
				this.languageImage = null;
			}
		}
		if (this.scrollArrowImage == null) {
			this.scrollArrowImage = Game.loadImage("/ma.png");
		}
		if (this.spriteSheet == null) {
			this.spriteSheet = Game.loadImage("/te0.png");
		}
		if (this.spriteTable == null) {
			this.spriteTable = ResourceLoader.instance.readResource("te_c", -1);
		}
		if (this.arrowImages == null) {
			this.arrowImages = new Image[2];
			this.arrowImages[0] = Game.loadImage("/arl.png");
			this.arrowImages[1] = Game.loadImage("/arr.png");
		}
	}

	/**
	 * Returns the label y of visible row target using paintItemList's geometry without yShift, or
	 * -1 when the row is not in the window. It also reallocates itemWidths1 as zeros on each call.
	 */
	private int findItemY(int target) {
		int count = 0;
		int firstIndex;
		for (int idx = firstIndex = this.firstVisibleIndex(this.scrollTop); idx < this.menuItems.length; ++idx) {
			++count;
			if (count >= this.visibleCount) break;
		}
		this.itemWidths1 = new int[this.visibleCount * 3];
		int rowStep = (fontMain.lineHeight() >> 1) + this.rowHeight;
		int startY = this.listTop + (this.bottomY - this.listTop >> 1) - (count * rowStep >> 1) + (fontMain.lineHeight() - (fontMain.lineHeight() >> 2));
		int row = 0;
		int rowH = this.rowHeight;
		for (int idx = firstIndex; idx < this.menuItems.length; ++idx) {
			if (this.visibility[this.curGroup][idx] > 0) {
				if (row == target) {
					return startY + rowStep * row + (rowH - fontMain.lineHeight() >> 1);
				}
				++row;
				if (row >= this.visibleCount) {
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * With any set both save families are checked; otherwise only saveFilesA on screen 340 and
	 * only saveFilesB on screen 310.
	 */
	final boolean hasSaves(boolean any) {
		if (this.screenId == 340 || any) {
			for (int idx = 0; idx < Game.saveFilesA.length; ++idx) {
				if (Resources.readRecord(Game.saveFilesA[idx]) != null) {
					return true;
				}
			}
		}
		if (this.screenId == 310 || any) {
			for (int idx = 0; idx < Game.saveFilesB.length; ++idx) {
				if (Resources.readRecord(Game.saveFilesB[idx]) != null) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Each group row of the menu table holds four strings per item: label, action id, kind and
	 * argument. Item 0 and kind 6 items start hidden; every group's remembered selection starts at
	 * 1.
	 */
	final void loadMenu(String name) {
		String[][] table = ResourceLoader.instance.splitKeyValues(name);
		this.itemLabels = new String[table.length][];
		this.itemIds = new short[table.length][];
		this.itemKinds = new short[table.length][];
		this.itemArgs = new short[table.length][];
		this.itemIndices = new short[table.length][];
		this.visibility = new short[table.length][];
		this.pageStates = new int[table.length];
		for (int group = 0; group < table.length; ++group) {
			int count = table[group].length / 4;
			this.itemLabels[group] = new String[count];
			this.itemIds[group] = new short[count];
			this.itemKinds[group] = new short[count];
			this.itemArgs[group] = new short[count];
			this.itemIndices[group] = new short[count];
			this.visibility[group] = new short[count];
			this.pageStates[group] = 1;
			for (int item = 0; item < count; ++item) {
				this.itemLabels[group][item] = table[group][item * 4];
				this.itemIds[group][item] = Short.parseShort(table[group][item * 4 + 1]);
				this.itemKinds[group][item] = Short.parseShort(table[group][item * 4 + 2]);
				this.itemArgs[group][item] = Short.parseShort(table[group][item * 4 + 3]);
				this.itemIndices[group][item] = 0;
				if (item > 0 && this.itemKinds[group][item] != 6) {
					this.visibility[group][item] = 1;
				} else {
					this.visibility[group][item] = 0;
				}
			}
		}
		// links to items of other groups are stored as item index | group index << 8
		for (int group = 0; group < this.itemLabels.length; ++group) {
			for (int item = 0; item < this.itemLabels[group].length; ++item) {
				// For kinds 3 and 5 the argument names another item's action id and is replaced by
				// its packed position; the search starts at item 1 of each group and the last
				// match wins.
				if (this.itemKinds[group][item] == 3 || this.itemKinds[group][item] == 5) {
					for (int other = 0; other < this.itemLabels.length; ++other) {
						for (int otherItem = 1; otherItem < this.itemLabels[other].length; ++otherItem) {
							if (this.itemIds[other][otherItem] == this.itemArgs[group][item]) {
								this.itemArgs[group][item] = (short) ((otherItem & 0xFF) + ((other & 0xFF) << 8));
							}
						}
					}
				}
			}
		}
		this.stringTable = ResourceLoader.instance.splitKeyValues("menu_s");
	}

	/**
	 * A font exists only when both its "cf" and "fnt" resources for the suffix are non-empty; null
	 * counts as the empty suffix.
	 */
	private static boolean hasFonts(String suffix) {
		if (suffix == null) {
			suffix = "";
		}
		if (ResourceLoader.instance.resourceSize(new StringBuffer().append("cf").append(suffix).toString()) > 0
				&& ResourceLoader.instance.resourceSize(new StringBuffer().append("fnt").append(suffix).toString()) > 0) {
			return true;
		}
		return false;
	}
}
