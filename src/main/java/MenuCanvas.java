/*
 * Draws and drives the main menu, a scrolling text page and short messages on one full-screen
 * canvas. keyPressed checks the loading, splash and message states before it handles select, back
 * and cursor movement. paint draws the splash first, then the info text, then the menu or the
 * message. Menu choices call into the shared GameScreen to start, load or save a game and to
 * switch the display to it. Info text is wrapped through GameScreen's shared text slot, so showing
 * it overwrites texts[0] and textOffset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MenuCanvas extends GameCanvas {
	/**
	 * Game screen to go back to, or null before a game exists. resetMenu uses it to relabel item 0
	 * and to enable item 2.
	 */
	public Displayable resumeScreen;
	public static Image cursorImage;
	public static Image splashImage;
	public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public Image tileImage;

	public String[] menuItems = { "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出游戏" };
	public int selectedIndex;
	/**
	 * Index that the cursor skips and that paint greys out; -1 means no item is disabled.
	 */
	public int disabledIndex = -1;
	public boolean messageShown = false;
	public String messageTitle;
	public String messageDetail;
	public String infoText;
	public Displayable returnScreen;
	/**
	 * Number of wrapped lines skipped at the top of the info text.
	 */
	public int scrollOffset;
	/**
	 * Set by paint: it becomes false once more than five lines were drawn, and only then may
	 * select or down scroll further.
	 */
	public boolean hasMoreLines;
	public boolean showingStatus = false;
	public String statusText = "";
	public static boolean alertFlag;

	public MenuCanvas() {
		super(false);
		this.setFullScreenMode(true);
	}

	/**
	 * With no game to resume, item 2, which saves, is disabled; with one, every item is enabled.
	 */
	public void resetMenu() {
		this.selectedIndex = 0;
		if(null != this.resumeScreen) {
			this.disabledIndex = -1;
			this.menuItems[0] = "继续游戏";
		} else {
			this.menuItems[0] = "开始游戏";
			this.disabledIndex = 2;
		}
	}
	/**
	 * Replaces the menu with this text from its first line. A null returnTo makes the back key
	 * redraw the menu instead of switching screens.
	 */
	public void showInfo(String info, Displayable returnTo) {
		this.infoText = new StringBuffer().append(info).append("\r\n").toString();
		this.returnScreen = returnTo;
		this.scrollOffset = 0;
		this.repaint();
	}

	/**
	 * Each early branch consumes the key: keys are ignored while loading, and any key closes the
	 * splash or the message. Code -21 does not return, so it also falls through to the cursor
	 * movement below.
	 */
	public void keyPressed(int keyCode) {
		if(GameMidlet.loading) {
			return;
		} else if(splashImage != null) {
			splashImage = null;
			this.repaint();
			System.gc();
			return;
		} else if(this.messageShown) {
			this.messageShown = false;
			this.repaint();
			return;
		} else if((Canvas.KEY_NUM5 == keyCode) || (-22 == keyCode) || (-20 == keyCode)) {
			// On the menu, select runs the item under the cursor. On an info page it scrolls one
			// line, but only while the last paint drew more than five lines.
			if(this.infoText == null) {
				this.activateItem(this.selectedIndex);
			} else if(!this.hasMoreLines) {
				++(this.scrollOffset);
			}
			this.repaint();
			return;
		} else if(-21 == keyCode) {
			if(this.infoText != null) {
				this.infoText = null;
				if(this.returnScreen != null) {
					GameScreen.display.setCurrent(this.returnScreen);
					this.tileImage = null;
				} else {
					this.repaint();
				}
			} else if(null != this.resumeScreen) {
				GameScreen.display.setCurrent(this.resumeScreen);
				this.tileImage = null;
			}
		}
		// Movement skips disabledIndex and wraps. For example, with disabledIndex 2, down from 1
		// gives 2, which is skipped to 3; up from 0 gives -1, which wraps to 5. On an info page
		// the cursor stays put and only scrollOffset moves.
		int gameAction = this.getGameAction(keyCode);
		if((Canvas.UP == gameAction) || (Canvas.LEFT == gameAction)) {
			if(this.infoText == null) {
				--(this.selectedIndex);
			}
			if(this.selectedIndex == this.disabledIndex) {
				--(this.selectedIndex);
			}
			if(this.selectedIndex < 0) {
				this.selectedIndex = this.menuItems.length - 1;
			}
			if(this.selectedIndex == this.disabledIndex) {
				--(this.selectedIndex);
			}
			if(this.scrollOffset > 0) {
				--(this.scrollOffset);
			}
		} else if((Canvas.DOWN == gameAction) || (Canvas.RIGHT == gameAction)) {
			if(this.infoText == null) {
				++(this.selectedIndex);
			}
			if(this.selectedIndex == this.disabledIndex) {
				++(this.selectedIndex);
			}
			if(this.selectedIndex > this.menuItems.length - 1) {
				this.selectedIndex = 0;
			}
			if(this.selectedIndex == this.disabledIndex) {
				++(this.selectedIndex);
			}
			if(!this.hasMoreLines) {
				++(this.scrollOffset);
			}
		}
		this.repaint();
	}

	/**
	 * Acts on the item at selectedIndex.
	 */
	public void activateItem(int index) {
		if(this.selectedIndex == 0) {
			if(null == this.resumeScreen) {
				// A new game resets and reloads the shared GameScreen, then shows the start text
				// with the game as its return screen, so leaving that text enters the game.
				GameMidlet.midletInstance.gameModel.resetState();
				GameMidlet.midletInstance.gameModel.reset();
				GameMidlet.midletInstance.gameModel.loadSprites();
				this.showInfo(GameMidlet.startText, GameMidlet.midletInstance.gameModel);
				GameMidlet.midletInstance.gameModel.clearState();
			} else {
				GameScreen.display.setCurrent(this.resumeScreen);
			}
		}
		if(this.selectedIndex == 1) {
			if(GameScreen.instance.loadGame()) {
				GameScreen gameModel = null;
				// Loading reuses the paused game screen when one exists, and otherwise the one
				// created at start-up.
				if(null == this.resumeScreen) {
					gameModel = GameMidlet.midletInstance.gameModel;
				} else {
					gameModel = (GameScreen)this.resumeScreen;
				}
				// Keep the loaded camera and facing across the scene rebuild
				short cameraX = GameScreen.cameraX;
				short cameraY = GameScreen.cameraY;
				short facing = GameScreen.facing;
				gameModel.enterScene(gameModel.entryId, gameModel.stage);
				gameModel.resetEvents();
				GameScreen.cameraX = cameraX;
				GameScreen.cameraY = cameraY;
				GameScreen.facing = facing;
				GameScreen.gameOver = false;
				GameScreen.selectWeaponImage();
				GameScreen.sceneReady = true;
				// The timer restarts only when the loaded state carries paused time.
				if(GameScreen.pausedTime != 0L) {
					GameScreen.timerStarted = 1;
				}
				GameScreen.display.setCurrent(gameModel);
				this.tileImage = null;
			} else {
				this.messageShown = true;
				this.messageTitle = "无可用的记录！";
				this.messageDetail = "";
			}
		}
		if(this.selectedIndex == 2) {
			// Saving runs only when a game can be resumed; otherwise a status with empty text is
			// flagged.
			if(null != this.resumeScreen) {
				this.messageShown = true;
				if(GameScreen.instance.saveGame()) {
					this.messageTitle = "保存成功！";
					this.messageDetail = "";
				} else {
					this.messageTitle = "保存失败！";
					this.messageDetail = "请释放存储空间";
				}
			} else {
				this.showingStatus = true;
				this.statusText = "";
				this.repaint();
			}
		}
		if(this.selectedIndex == 3) {
			this.showInfo(GameMidlet.helpText, null);
		}
		if(this.selectedIndex == 4) {
			this.showInfo(GameMidlet.companyText, null);
		}
		if(this.selectedIndex == 5) {
			// destroyApp does nothing here, so notifyDestroyed is what ends the MIDlet.
			GameMidlet.midletInstance.destroyApp(false);
			GameMidlet.midletInstance.notifyDestroyed();
		}
	}

	/**
	 * Each time the canvas is shown again, any leftover message is cleared.
	 */
	public final void showNotify() {
		System.gc();
		this.messageShown = false;
	}

	public final void hideNotify() {
	}

	public void paint(Graphics g) {
		g.setFont(MenuCanvas.menuFont);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// Returning early here keeps the menu from being drawn under the splash.
		if(splashImage != null) {
			g.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			if(alertFlag) {
				g.setColor(0xFF0000);
			}
			return;
		}
		// The cursor and tile images are fetched again on every paint.
		cursorImage = GameScreen.loadImage(19);
		this.tileImage = GameScreen.loadImage(3);
		// Tile the background and border with 16x16 cells
		for(int i = 0; i < this.getWidth() / 16 + 1; ++i) {
			for(int j = 0; j < this.getHeight() / 16 + 1; ++j) {
				g.setClip(i * 16, j * 16, 16, 16);
				g.drawImage(this.tileImage, i * 16 - 16, j * 16 - 16, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(i * 16, 0, 16, 16);
			g.drawImage(this.tileImage, i * 16 - 16, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(i * 16, this.getHeight() - 16, 16, 16);
			g.drawImage(this.tileImage, i * 16 - 16, this.getHeight() - 16 - 32, Graphics.TOP | Graphics.LEFT);
		}

		for(int i = 0; i < this.getHeight() / 16 + 1; ++i) {
			g.setClip(0, i * 16, 16, 16);
			g.drawImage(this.tileImage, 0, i * 16 - 16, Graphics.TOP | Graphics.LEFT);
			g.setClip(this.getWidth() - 16, i * 16, 16, 16);
			g.drawImage(this.tileImage, this.getWidth() - 16 - 32, i * 16 - 16, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, 16, 16);
		g.drawImage(this.tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(this.getWidth() - 16, 0, 16, 16);
		g.drawImage(this.tileImage, this.getWidth() - 16 - 32, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, this.getHeight() - 16, 16, 16);
		g.drawImage(this.tileImage, 0, this.getHeight() - 16 - 32, Graphics.TOP | Graphics.LEFT);
		g.setClip(this.getWidth() - 16, this.getHeight() - 16, 16, 16);
		g.drawImage(this.tileImage, this.getWidth() - 16 - 32, this.getHeight() - 16 - 32, Graphics.TOP | Graphics.LEFT);
		// The text and the menu are clipped to a 12-pixel side margin and an 8-pixel top margin.
		g.setClip(12, 8, this.getWidth() - 24, this.getHeight() - 16);
		if(this.infoText != null) {
			int count = 0;
			int line = 0;
			// Wrap the info text line by line, skipping the lines scrolled past
			GameScreen.texts[0] = this.infoText;
			GameScreen.textOffset = 0;
			while(!GameScreen.textFinished(0)) {
				String str = GameScreen.nextTextLine(0, this.getWidth() - 24 + 3);
				// Lines before scrollOffset are wrapped but not drawn, so line counts only visible
				// lines. Rows sit the font height minus 3 apart.
				if(count >= scrollOffset) {
					g.drawString(str, 12, 8 + line * (MenuCanvas.menuFont.getHeight() - 3), Graphics.TOP | Graphics.LEFT);
					++line;
				}
				++count;
			}
			if(line > 5) {
				hasMoreLines = false;
			} else {
				hasMoreLines = true;
			}
			return;
		}
		if(!messageShown) {
			for(int i = 0; i < this.menuItems.length; ++i) {
				if(i == this.disabledIndex) {
					g.setColor(0xA0A0A0);
				} else {
					g.setColor(0xCFA431);
				}
				// Box i sits at y 9+16i and measures 88 by 13 pixels, so the cursor at y 11+16i
				// lands inside the selected box.
				g.fillRect(20, 9 + i * 16, 0x58, 13);
				g.setColor(0xCFA431);
				g.drawRect(20, 9 + i * 16, 0x58, 13);
				g.setColor(0);
				g.setFont(MenuCanvas.menuFont);
				g.drawString(this.menuItems[i], 38, 8 + i * 16 + 1, Graphics.TOP | Graphics.LEFT);
			}

			g.drawImage(cursorImage, 22, 10 + this.selectedIndex * 16 + 1, Graphics.TOP | Graphics.LEFT);
		} else {
			// The message screen shows the title, the detail and a return prompt over the tiled
			// background.
			g.setColor(0xFFFFFF);
			g.drawString(this.messageTitle, this.getWidth() / 2, 35, Graphics.HCENTER | Graphics.TOP);
			g.drawString(this.messageDetail, this.getWidth() / 2, 55, Graphics.HCENTER | Graphics.TOP);
			g.drawString("按任意键返回", this.getWidth() / 2, this.getHeight() - 50, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
