/*
 * Runs the whole application screen as a state machine on screenState: title loading, sound
 * prompt, main menu, help, music setting, credits, save-slot choice, level loading, story scrolls,
 * the battle and game over. run() is the game loop, at about 20 frames per second. Each frame it
 * handles the latest key action, advances the current state by the frame counter tick, then
 * repaints and waits out the rest of 50 ms. keyPressed only stores a mapped action code, which
 * handleInput consumes on the next frame, and setState resets tick so each state's timed steps
 * count from its entry. Static helpers draw boxes, sprites, outlined text and glyph lines, load
 * images and raw resources, recolor indexed PNG palettes, parse offset tables and control a
 * looping MIDI player.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Only its class is used, as the anchor for getResourceAsStream in loadRawResource and
	 * initMusic; the paths start with "/" so they resolve from the resource root.
	 */
	private static String resourceAnchor = "   ";
	/**
	 * Current screen: 0 title loading, 1 sound prompt, 2 main menu, 3 help, 4 level loading, 5
	 * battle, 6 scroll of storyTexts[4], 7 credits, 8 music setting, 9 story scroll before a
	 * battle, 10 save-slot choice, 12 game over; paint, updateState and handleInput all switch on
	 * it.
	 */
	private short screenState;
	/**
	 * Set by setState; only the menu entry reads it, to start music when arriving from the sound
	 * prompt.
	 */
	private short prevState;
	private Image titleImage;
	private Image helpImage;
	/**
	 * Indexed by menuCursor in state 2; the order matches the select switch in handleInput, where
	 * 0 exits and 5 starts a new game.
	 */
	private String[] menuItems = new String[] { "EXIT", "CREDITS", "HELP", "SETTING", "CONTINUE", "START" };
	/**
	 * Frames left before a released key's action is dropped: keyReleased sets 2, run counts it
	 * down and clears keyCode at 0, and keyPressed resets it to 0 so a fresh press is not cleared.
	 */
	private byte idleTimer;
	/**
	 * Loaded at tick 44 of the title state; drawSprite reads from it, so sprites need that step to
	 * have run.
	 */
	private static Image background;
	/**
	 * How level loading restores the game: 0 new game, 1 chosen save slot, 2 next stage after a
	 * won battle.
	 */
	private int menuMode;
	/**
	 * Two slots as [stage, turn, stage, turn], with stage -1 meaning empty; created at tick 11 of
	 * the title state, so the slot screen relies on the title having run.
	 */
	private int[] saveSlots;
	private static byte phase = 0;
	/**
	 * Paired by index with targetColors: recolorPng replaces a palette entry equal to
	 * sourceColors[c] with targetColors[c].
	 */
	private static final int[] sourceColors = new int[] { 0x1056, 0x276f, 0x549a, 0xc72b1, 0x3dacdd, 0x99ddff };
	private static final int[] targetColors = new int[] {
			0x560000, 0x6f0000, 0x9a0000, 0xb10c0c, 0xdd3d3d, 0x99ddff };
	/**
	 * Pairs of x and y for the credits line drawing; paint scales both by 3 and measures y upward
	 * from row 80.
	 */
	private static final byte[] waveData = new byte[] { 7, 0, 8, 1, 9, 0, 11, 0, 12, -1, 13, 10, 14, -3, 15, 0, 17, 0, 19, 2, 21, 0, 28, 0 };
	/**
	 * Number of credit lines shown in each credits phase; the running sum gives each phase's first
	 * line, so the total must stay within the lines split from helpTexts[14].
	 */
	private static final byte[] waveSteps = new byte[] { 1, 1, 3, 1, 3, 1, 2, 1 };
	/**
	 * Indexed table: 0 help title, 1 and 3 help menu choices, 2 basic operation text, 4 to 13
	 * handbook title and body pairs (even index title, next index body), 14 credits, 15 and 16 the
	 * ON and OFF labels.
	 */
	private String[] helpTexts = new String[] {
	"HELP", // 0
			"BASIC OPERATION",
			"$Left Soft Key: &Menu / Confirm " + "$Right Soft Key: &Cancel "
					+ "$Number Key 0: &Information "
					+ "&&$^CURSOR OPERATION " + "$*Upper Navigation Key"
					+ " / Number Key 2: &Up " + "$Lower Navigation Key"
					+ " / Number Key 8: &Down " + "$Left Navigation Key"
					+ " / Number Key 4: &Left " + "$Right Navigation Key"
					+ " / Number Key 6: &Right " + "$Center Key"
					+ " / Number Key 5: &Select / confirm " + "&$^COMBAT OPERATIONS MENU "
					+ "$*Upper Navigation Key / Number Key 2: &Attack "
					+ "$Left Navigation Key / Number Key 4: &Skill "
					+ "$Right Navigation Key / Number Key 6: &Property "
					+ "$Lower Navigation Key / Number Key 8: &Rest ",

			"BATTLEFIELD $HANDBOOK", // 3
			"BATTLE $EFFECTIVENESS", // 4
			"$^SOLDIERS' EFFECTIVENESS $*"
			+ "Reflect the offensive and defensive ability of your army."
					+ " &$#FORCE: $*The number of soldiers in the army. The higher the number, the stronger it is."
					+ " &$#COMMAND: $*The military officer's ability to control the army. The higher the command ability, the stronger Battle effectiveness."
					+ " &$#MORALE: $*Morale increases with the destruction of the enemy, however Morale will decrease when a retreat occurs or your army is defeated."
					+ " &$#BATTLEFIELD EXPERIENCE: $*Battlefield experience for new soldiers is zero. Veteran soldiers experience is based on battle experience per battalion."
					+ " &$^MILITARY OFFICER SKILL $*Each military officer has a certain amount of skill which limits the type of military force they can use. Each military officer has a set number of physical force points. Every time an officer uses physical force then points are required to start the battle. If the officer's physical force points falls below the minimum required to start a battle, the battle will not commence. ",
			"EXPERIENCE $UPGRADE", // 6
			"$For every 100 experience points gained a unit will increase a level. ",
			"INTRODUCTION OF $MILITARY UNITS ", // 8
			"$^INFANTRY: $*Has the advantage over Archers."
			+ " &$^HALBERDIER: $*Has the advantage over cavalry units."
					+ " &$^ARCHERS: $*Adapt at moving in mountain areas and forest lands, have the advantage over halberdier and cavalry."
					+ " &$^SPEAR CAVALRY: $*Affected by mountain areas, has the advantage over infantry."
					+ " &$^ARCHER CAVALRY: $*Affected by mountain areas, has the advantage over halberdier."
					+ " &$^GIANTS: $*Have strong adaptability against a variety of enemy units and terrain. ",
			"PROVISIONS $AND GRANARIES ", // 10
			"$^PROVISIONS: $*Dictates the amount of rounds an army can operate, when the provisions are exhausted the army will lose the ability to move for the rest of the campaign. There are two types of provisions Rolling provisions and Granary provisions."
			+ " &$^GRANARIES: $*A storage facility for a large amount of provisions. This facility can be used to replenish an army. After the granary is exhausted, rolling provisions can be used. ",
			"PK", // 12
			"$You can invite an opponent's military officer to a duel. "
			+ "The loser will have to leave the battlefield immediately."
									+ " &$^MILITARY FORCE: $*Chance of "
									+ "inflicting damage to opponent."
									+ " &$^PHYSICAL FORCE: $*Chance of probability of hit. ",
									"$#PLANNING: *Dana Frost "
									+ "$#CODER: *Evan Reed "
									+ "$#ART: *Nora Blake "
									+ "$#ART: *Iris Hale "
									+ "$#ART: *Tara Quinn "
									+ "$#MUSIC: *Owen Marsh "
									+ "$#TESTING: *Paul Grant "
									+ "$#TESTING: *Ruth Lane "
									+ "$#TESTING: *Cole Avery "
									+ "$#PRODUCER: *Mia Stone "
									+ "$#NORTHWIND STUDIO PRESENTS "
									+ "$*www.northwind.example ", // 14
									"ON", // 15
									"OFF" // 16
	};

	/**
	 * Help page shown: 0 help menu, 1 basic operation text, 3 handbook list, 4 to 12 (even) a
	 * handbook entry whose body is helpPage + 1.
	 */
	private int helpPage;

	/**
	 * Entries 0 to 3 are shown before stages 0, 6, 11 and 13 through level loading; entry 4 is
	 * scrolled by state 6.
	 */
	private String[] storyTexts = new String[] {
			"$A military wizard of his generation - Han Xin, joined Liu Bang "
					+ "after fleeing from Xiang Yu. Wanting more recognition "
					+ "he expected he could have great accomplishment, however, "
					+ "he couldn't achieve it. Han Xin left with much apathy "
				+ "and hatred but Xiao He - the most important officer "
					+ "of Liu Bang, discovered his betrayal and pursed him himself. "
				+ "This became the famous historical event:\"The moonlight chase "
					+ "of Han Xin\". &$Under the strong suggestion of the Xiao He, "
					+ "Liu Bang appointed Han Xin as commander-in-chief of "
				+ "his armed forces, in order to prepare for the war of "
					+ "central plains. The four years of Chu-Han contention was "
					+ "about to being. ",
			"$After got the message of the fall of Peng city to the enemy, "
					+ "Xiang Yu was so angry, he left Long Qie to settle the "
					+ "situation of Qi. Taking 3 million soldiers with him "
					+ "and met with Fan Zeng to attack Peng city, since Liu "
					+ "Bang had been turn his brain by victory he had no "
					+ "chance to defense, the situation turned against him "
				+ "immediately, the Han army fled. ",
				"$Under the suggestion of Zhang Liang, Liu Bang sent Sui He "
					+ "on a diplomatic mission to Jiujiang City, to meet Ying "
					+ "Bu and to oppose Xiang Yu, in order to shift his "
					+ "national strength. &$Sui He caught Ying Bu's animosity "
					+ "and was able to persuade him, the success turned the "
				+ "balance into Liu Bang's favor. ",
				"$Han Xin started the war in the east in Qi, the king of Qi "
					+ "asked for help from Xiang Yu, Long Qie took 20 million "
					+ "men to help Qi. The Han army could not continue against "
					+ "Long Qie for long since they are only 5 million men, "
					+ "the only way to win the war is to use a better strategy. "
				+ "Han Xin set a trap at Wei River, the rest of the military "
					+ "force of Long Qie was surrounded and trapped. ",
					"$Liu Bang was proclaimed emperor on February of 202 BC and "
					+ "called \"Han Gaozu\", the empire was called \"Han\" which "
					+ "the capital was set up in Luoyang. " };
	public static Font baseFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Current text split into lines of glyph bytes by TextRenderer.splitLines, shared by help
	 * pages, credits and both story scrolls; several states treat a null here as their text being
	 * finished.
	 */
	private byte[][] pageImages;
	/**
	 * Cleared only by shutdown, which ends the run loop.
	 */
	private static boolean running = true;
	/**
	 * While true, run only yields, so tick, input and painting are all frozen.
	 */
	private boolean paused = false;
	/**
	 * Reused per state: save slot 0 or 1 in state 10, first visible line on help text pages, and
	 * the first visible handbook title index (4 to 10) in the handbook list.
	 */
	private int selected;
	/**
	 * Main menu item 0 to 5 (starting on START), help menu choice 0 or 1, or handbook entry 0 to
	 * 4.
	 */
	private int menuCursor = 5;
	/**
	 * 8 lines per page in help; 14 in the story scroll, whose ring buffer holds one row more.
	 */
	private short linesPerPage;
	private static boolean soundOn;
	/**
	 * Created on the first level load and kept for later loads.
	 */
	private BattleGame game;
	/**
	 * Set when the battle opens help, so help's back action returns to the battle instead of the
	 * menu.
	 */
	private boolean confirmPending;
	/**
	 * Ring buffer image for the story scroll, in rows of 12 pixels; scrollGraphics draws into it
	 * and bgHeight and bgWidth cache its size.
	 */
	Image scrollBuffer;
	Graphics scrollGraphics;
	int bgHeight;
	int bgWidth;
	/**
	 * Frames since the last setState; all timed steps compare against it.
	 */
	private long tick;
	/**
	 * Becomes 1 once crcTable has been built.
	 */
	private static int crcReady = 0;
	private static long[] crcTable;
	/**
	 * Latest action from keyToAction, or -1 for none; handleInput consumes and resets it.
	 */
	private int keyCode = -1;
	/**
	 * Shared MIDI player; null until initMusic succeeds and again after releaseMusic.
	 */
	public static Player music;

	public static byte getPhase() {
			return phase;
			}

	/**
	 * Draws consecutive glyph lines from startIdx down a box of the given height, stopping when
	 * the lines run out or the next one would not fit.
	 */
	private static void drawPageLines(Graphics g, byte[][] pages, int x, int y,
			int height, int spacing, int startIdx, int anchor) {
		int lineH = 9 + spacing;
		int font = 0;
		// With height 102 and spacing 4, as drawHelpPage passes, lines start at 0, 13, up to 91,
		// and the ninth at 104 is skipped, giving the 8 lines linesPerPage expects.
		for (int baseY = 0; baseY + 9 < height && startIdx < pages.length; baseY += lineH) {
			// The int drawGlyphs returns is passed into the next call, carrying its state from
			// line to line.
			font = TextRenderer.drawGlyphs(g, font, pages[startIdx++], x, y + baseY, anchor);
		}
	}

	/**
	 * Reads the stage and turn of each save from record store "ki": 6 records hold one save, 12
	 * hold two. Slot one takes its stage from the first byte of record 1 and its turn from the
	 * last byte of record 6, and slot two uses records 7 and 12 the same way. Any other count
	 * leaves the -1 markers, and a store error is printed and ignored.
	 */
	private void loadSaveSlots() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ki", true);
			int count = rs.getNumRecords();
			byte[] rec;
			if (count == 6) {
				saveSlots[0] = rs.getRecord(1)[0];
				rec = rs.getRecord(6);
				saveSlots[1] = rec[rec.length - 1];
			} else if (count == 12) {
				saveSlots[0] = rs.getRecord(1)[0];
				rec = rs.getRecord(6);
				saveSlots[1] = rec[rec.length - 1];
				saveSlots[2] = rs.getRecord(7)[0];
				rec = rs.getRecord(12);
				saveSlots[3] = rec[rec.length - 1];
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws lines with a fixed 12-pixel step (spacing 3) from a y that may be negative, for the
	 * scrolling text of state 6.
	 */
	private static void drawPageScrolled(Graphics g, byte[][] pages, int x,
			int y, int spacing, int startIdx, int anchor) {
		int lineH = 9 + spacing;
		g.setColor(16777215);
		// Lines above the top are skipped by index rather than drawn: y -38 with lineH 12 adds 3
		// to startIdx and leaves y -2, so the partly visible line starts just above the screen.
		if (y < 0) {
			startIdx -= y / lineH;
			y %= lineH;
		}
		// Stops once a line would start at or below the 160-pixel screen bottom, or the lines run
		// out.
		for (int baseY = 0; baseY + y < 160 && startIdx < pages.length; baseY += lineH) {
			TextRenderer.drawGlyphs(g, 0, pages[startIdx++], x, y + baseY, anchor);
		}
	}

	/**
	 * Draws the text shifted one pixel left, right, up and down in outlineColor, then the text
	 * itself on top in fillColor, giving a one-pixel outline.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int fillColor, int outlineColor, int anchor) {
		g.setColor(outlineColor);
		for (int dx = -1; dx < 2; ++dx) {
			g.drawString(text, x + dx, y, anchor);
		}
		for (int dy = -1; dy < 2; ++dy) {
			g.drawString(text, x, y + dy, anchor);
		}
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Loads the title image before entering state 0, whose paint shows it during the first 55
	 * frames.
	 */
	public MainCanvas() {
		this.titleImage = MainCanvas.loadImage(12);
		this.setState((short) 0);
	}

	/**
	 * Draws only the current state from tick and the state fields; every change of state happens
	 * in updateState and handleInput.
	 */
	@Override
	public final void paint(Graphics g) {
		g.setFont(baseFont);
		switch (this.screenState) {
			case 1: {
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				TextRenderer.drawString(g, 1, "ENABLE SOUND?",
						64, 80, Graphics.TOP | Graphics.HCENTER);
				TextRenderer.drawString(g, 0, "YES", 4,
						156, Graphics.BOTTOM | Graphics.LEFT);
				TextRenderer.drawString(g, 0, "NO", 124,
						156, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			case 12: {
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				// Fades in from black: tick 20 gives 5 * 0x111111 = 0x555555, and from tick 60 on
				// the min holds it at white.
				drawOutlinedText(g, "GAME OVER", 64, 80, Math.min(
						0xFFFFFF, (int) this.tick / 4 * 0x111111), 0, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 0: {
				// From frame 55 nothing is drawn here; the switch to the sound prompt follows at
				// tick 63.
				if (this.tick >= 55L) break;
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				g.drawImage(this.titleImage, 0, 16, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 3: {
				this.drawHelpPage(g);
				break;
			}
			case 5: {
				this.game.paint(g);
				break;
			}
			case 4: {
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				g.setColor(7585317);
				// The bar grows one pixel per frame inside the 80-pixel frame, and the state ends
				// at tick 80.
				g.fillRect(24, 151, (int) this.tick + 1, 4);
				g.setColor(16777215);
				g.drawRect(24, 151, 80, 4);
				TextRenderer.drawString(g, 1,
						"HAN DYNASTY II", 64, 80, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 2: {
				g.drawImage(this.helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(16777215);
				// Left and right arrows beside the item name, for the left and right keys that
				// cycle menuCursor.
				g.fillTriangle(24, 127, 30, 133, 30, 121);
				g.fillTriangle(104, 127, 98, 133, 98, 121);
				TextRenderer.drawString(g, 1,
						this.menuItems[this.menuCursor], 64, 125, Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case 6: {
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				if (this.pageImages == null) break;
				// One pass scrolls the 160-pixel screen plus 12 pixels per line at one pixel every
				// two frames; 20 lines make 400 pixels, ending after tick 800, which updateState
				// checks.
				int scrollTotal = 160 + 12 * this.pageImages.length;
				int scrolledY = 160 - (int) (this.tick / 2L) % scrollTotal;
				MainCanvas.drawPageScrolled(g, this.pageImages, 8, scrolledY,
						3, 0, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 9: {
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				if (this.scrollBuffer == null) break;
				// The buffer scrolls up one pixel per frame from the bottom. While its top is
				// below the screen top after the first 160 frames, a copy drawn one buffer height
				// above fills the gap, so rows rewritten in the ring wrap round.
				int drawY = 160 - (int) this.tick % this.bgHeight;
				if (drawY > 0 && this.tick > 160L) {
					g.drawImage(this.scrollBuffer, 8, drawY - this.bgHeight, Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(this.scrollBuffer, 8, drawY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 8: {
				MainCanvas.drawBoxFlagged(g, 0, 0, 128, 160, true, 0);
				TextRenderer.drawString(g, 1, "MUSIC", 64, 80,
						Graphics.TOP | Graphics.RIGHT);
				if (soundOn) {
					TextRenderer.drawString(g, 1,
						this.helpTexts[15], 74, 80, Graphics.TOP | Graphics.LEFT);
					break;
				}
				TextRenderer.drawString(g, 1,
						this.helpTexts[16], 74, 80, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 7: {
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				// Width of the line drawing is three times the last x in waveData: 3 * 28 = 84,
				// placed from x (128 - 84) / 2 = 22.
				int stepRange = 3 * MainCanvas.waveData[MainCanvas.waveData.length - 2];
				// Each of the eight phases takes the drawing time, 84 / 5 = 16 frames, plus 75
				// frames of text: 91 frames, for a cycle of 728.
				int phaseLen = stepRange / 5 + 75;
				int frameInPhase = (int) (this.tick
					% (phaseLen * waveSteps.length) % phaseLen);
				// During the drawing frames the clip widens by 5 pixels per frame to reveal the
				// polyline, drawn twice one pixel apart. The segment crossing the clip edge is
				// still drawn, and the loop stops there.
				if (frameInPhase <= stepRange / 5) {
					g.setColor(37119);
					int x = (128 - stepRange) / 2;
					int prevX = x;
					int prevY = 80;
					g.setClip(x, 0, frameInPhase * 5, 160);
					for (int n = 0; n < waveData.length / 2; ++n) {
						int curX = x + 3 * waveData[n * 2];
						int curY = 80 - 3 * waveData[n * 2 + 1];
						g.drawLine(prevX, prevY, curX, curY);
						g.drawLine(prevX, prevY + 1, curX, curY + 1);
						if (curX >= frameInPhase * 5 + x) break;
						prevX = curX;
						prevY = curY;
					}
					return;
				} else if (frameInPhase - stepRange / 5 < 16) {
					g.setColor((frameInPhase - stepRange / 5) * 1118481);
				} else if (frameInPhase - stepRange / 5 < 60) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0xFFFFFF
						- (-59 + (frameInPhase - stepRange / 5)) * 1118481);
				}
					int textIdx = 0;
					for (int p = 0; p < tick % (phaseLen * waveSteps.length)
							/ phaseLen; ++p) {
						textIdx += waveSteps[p];
					}
					int lines = waveSteps[(int) (tick % (phaseLen * waveSteps.length)
							/ phaseLen)];
					// Centres the block vertically with 13-pixel spacing: 3 lines take 9 + 2 * 13
					// = 35 pixels and start at (160 - 35) / 2 = 62.
					int textY = (160 - (9 + (lines - 1) * 13)) / 2;
					for (int l = 0; l < lines; ++l) {
						TextRenderer.drawGlyphs(g, 0, this.pageImages[textIdx + l], 64, textY + l * 13, Graphics.TOP | Graphics.HCENTER);
					}
				break;
			}
			case 10: {
				MainCanvas.drawBoxFlagged(g, 0, 0, 128, 160, true, 0);
				// The outer shift of -8 and each slot's -5 - n * 5 are undone inside and after the
				// loop, so the origin is back at 0 when the case ends.
				g.translate(0, -8);
				for (int n = 0; n < 2; ++n) {
					g.setColor(16777215);
					g.translate(0, -5 - n * 5);
					if (saveSlots[n * 2] == -1) {
						TextRenderer.drawString(g, 0, "Empty",
							64, n * 160 / 2 + 20 + 9 + 4, Graphics.TOP | Graphics.HCENTER);
					} else {
						// Displays the stored stage shifted: up to 18 it shows one more (5 shows
						// 6), and above 18 it shows three less (20 shows 17).
						int disp = saveSlots[n * 2] > 18
							? saveSlots[n * 2] - 3 : saveSlots[n * 2] + 1;
						TextRenderer.drawString(g, 0, "   " + disp, 64,
							n * 160 / 2 + 20 + 9 + 5, Graphics.TOP | Graphics.LEFT);
						// A non-zero turn is printed beside "Turn"; zero shows "Prelude" instead.
						if (saveSlots[n * 2 + 1] != 0) {
							TextRenderer.drawString(g, 0,
								"   " + saveSlots[n * 2 + 1], 64,
								n * 160 / 2 + 20 + 26 + 1, Graphics.TOP | Graphics.LEFT);
						}
						TextRenderer.drawString(g, 0, "Campaign", 64,
							n * 160 / 2 + 20 + 9 + 4, Graphics.TOP | Graphics.RIGHT);
						TextRenderer.drawString(g, 0,
							saveSlots[n * 2 + 1] == 0 ? "Prelude" : "Turn", 64,
							n * 160 / 2 + 20 + 26, Graphics.TOP | (saveSlots[n * 2 + 1] == 0 ? Graphics.HCENTER : Graphics.RIGHT));
					}
					if (n == selected) {
						// The selected slot's frame switches between two colours every 5 frames.
						g.setColor(tick % 10L < 5L ? 16711680 : 16699249);
					} else {
						g.setColor(8947848);
					}
					g.setClip(0, 0, 128, 160);
					g.fillRect(124, 24 + n * 160 / 2, -16, 2);
					g.fillRect(118, 24 + n * 160 / 2, 2, 35);
					g.fillRect(10, 59 + n * 160 / 2, 110, 2);
					g.fillRect(10, 24 + n * 160 / 2, 2, 35);
					g.fillRect(10, 24 + n * 160 / 2, 10, 2);
					if (n == selected) {
						TextRenderer.drawString(g, 2,
							"PROGRESS" + (n == 0 ? " ONE" : " TWO"), 24,
							n * 160 / 2 + 20, Graphics.TOP | Graphics.LEFT);
					} else {
						TextRenderer.drawString(g, 1,
							"PROGRESS" + (n == 0 ? " ONE" : " TWO"), 24,
							n * 160 / 2 + 20, Graphics.TOP | Graphics.LEFT);
					}
					g.translate(0, 5 + n * 5);
				}
				g.translate(0, 8);
				break;
			}
		}
	}

	/**
	 * Renders help by helpPage: the two-choice menu on page 0, a two-title window over the
	 * handbook on page 3, and otherwise paged text from pageImages with a page counter.
	 */
	private void drawHelpPage(Graphics g) {
		MainCanvas.drawBoxFlagged(g, 0, 0, 128, 160, false, 0);
		TextRenderer.drawText(g, 1, this.helpTexts[this.helpPage], 8, 8, Graphics.TOP | Graphics.LEFT);
		if (this.helpPage == 0) {
			TextRenderer.drawString(g,
				this.menuCursor == 0 ? 2 : 1, this.helpTexts[1], 64, 50, Graphics.TOP | Graphics.HCENTER);
			TextRenderer.drawText(g, this.menuCursor == 0 ? 1 : 2,
				this.helpTexts[3], 64, 110, Graphics.BOTTOM | Graphics.HCENTER);
		} else if (this.helpPage == 3) {
			// Shows the titles at selected and selected + 2, which are even helpTexts indexes from
			// 4 to 12; boxIdx maps 4 to entry 0, 6 to 1 and so on, and is compared with menuCursor
			// to highlight.
			int end = Math.min(14, this.selected + 4);
			for (int i = this.selected; i < end; i += 2) {
				int boxIdx = (i - 4) / 2;
				TextRenderer.drawText(g, boxIdx == this.menuCursor ? 2 : 1,
					this.helpTexts[i], 64, ((i - this.selected) / 2 + 1) * 160 / 3, Graphics.TOP | Graphics.HCENTER);
			}
			g.setClip(0, 0, 128, 160);
			g.setColor(16777215);
			// The arrows show only when more titles lie beyond the window: below while selected is
			// under 10, and above once it passes 4.
			if (this.selected < 10) {
				g.fillTriangle(58, 155, 52, 149, 64, 149);
			}
			if (this.selected > 4) {
				g.fillTriangle(70, 149, 64, 155, 76, 155);
			}
		} else {
			g.setClip(0, 0, 128, 160);
			MainCanvas.drawPageLines(g, this.pageImages, 8, 38, 102, 4, this.selected, Graphics.TOP | Graphics.LEFT);
			// Page number is the first visible line divided by linesPerPage, plus one, over the
			// line count rounded up; 20 lines with selected 8 show "2 / 3".
			TextRenderer.drawString(g,
				0,
				this.selected / this.linesPerPage
						+ 1
						+ " / "
						+ (this.pageImages.length / this.linesPerPage
								+ (this.pageImages.length % this.linesPerPage == 0 ? 0 : 1)), 64, 156, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public static void drawBoxFlagged(Graphics g, int x, int y, int w, int h, boolean active, int fillColor) {
		MainCanvas.drawBox(g, x, y, w, h, fillColor);
	}

	/**
	 * Resets the clip to the whole screen, then draws a 4-pixel border (a black line, two lines in
	 * a light colour, a black line) and fills the inside; a 128 by 160 box gets a 120 by 152 fill
	 * at (4, 4).
	 */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int fillColor) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(14668714);
		g.drawRect(1 + x, 1 + y, w - 3, h - 3);
		g.drawRect(2 + x, 2 + y, w - 5, h - 5);
		g.setColor(0);
		g.drawRect(3 + x, 3 + y, w - 7, h - 7);
		g.setColor(fillColor);
		g.fillRect(4 + x, 4 + y, w - 8, h - 8);
	}

	/**
	 * Cuts from the static background image, so that image must have been loaded by the title
	 * state.
	 */
	public static void drawSprite(Graphics g, int srcX, int srcY, int w, int h, int flags, int dstX, int dstY) {
		MainCanvas.drawSpriteAt(g, MainCanvas.background, srcX, srcY, w, h, flags, dstX, dstY);
	}

	/**
	 * Takes a w by h region at (srcX, srcY) of src by clipping to the destination rectangle and
	 * drawing the whole image offset so that region lands at (dstX, dstY). The clip is left set
	 * afterwards.
	 */
	public static void drawSpriteAt(Graphics g, Image src, int srcX, int srcY, int w, int h, int flags, int dstX, int dstY) {
		int sx = srcX;
		int sy = srcY;
		g.setClip(dstX, dstY, w, h);
		if (flags == 0) {
			g.drawImage(src, dstX - sx, dstY - sy, Graphics.TOP | Graphics.LEFT);
		} else {
			// A flip mirrors the whole image, so the source offset is mirrored too: image width
			// 64, srcX 8 and w 16 give sx 40.
			if ((flags & DirectGraphics.FLIP_HORIZONTAL) != 0) {
				sx = src.getWidth() - sx - w;
			}
			if ((flags & DirectGraphics.FLIP_VERTICAL) != 0) {
				sy = src.getHeight() - sy - h;
			}
			DirectUtils.getDirectGraphics(g).drawImage(src, dstX - sx, dstY - sy, 0, flags);
		}
	}

	/**
	 * Clears a 128-wide band from centerY - 9 to centerY + 10 and draws the glyph line centred
	 * with its top at centerY - 4; the clip stays on the band.
	 */
	public static void drawPageBox(Graphics g, byte[] data, int centerY) {
		g.setColor(0);
		g.setClip(0, centerY - 4 - 5, 128, 9 + 5 * 2);
		g.fillRect(0, centerY - 4 - 5, 128, 9 + 5 * 2);
		TextRenderer.drawGlyphs(g, 0, data, 64, centerY - 4, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Same band as drawPageBox, but draws a String through TextRenderer.drawString.
	 */
	public static void drawTextBox(Graphics g, String text, int centerY) {
		g.setColor(0);
		g.setClip(0, centerY - 4 - 5, 128, 9 + 5 * 2);
		g.fillRect(0, centerY - 4 - 5, 128, 9 + 5 * 2);
		TextRenderer.drawString(g, 0, text, 64,
				centerY - 4, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Switches state, records the previous one and restarts tick at 0, then prepares what the new
	 * state needs before its first frame. Callers set fields such as menuCursor after this call
	 * because some entries reset them.
	 */
	private void setState(short newState) {
		this.prevState = this.screenState;
		this.screenState = newState;
		this.tick = 0L;
		switch (this.screenState) {
			case 0: {
				break;
			}
			case 1: {
				break;
			}
			case 2: {
				if (this.helpImage == null) {
					this.helpImage = MainCanvas.loadImage(0);
				}
				// Music starts only when the menu is entered from the sound prompt with sound on;
				// other returns to the menu leave the player as it is.
				if (this.prevState != 1 || !soundOn) break;
				MainCanvas.playMusic();
				break;
			}
			case 3: {
				this.helpPage = 0;
				this.menuCursor = 0;
				this.linesPerPage = 8;
				break;
			}
			case 6: {
				this.pageImages = TextRenderer.splitLines(0,
						this.storyTexts[4], 118);
				break;
			}
			case 7: {
				this.pageImages = TextRenderer.splitLines(0,
						this.helpTexts[14], 128);
				break;
			}
			case 8: {
				break;
			}
			case 9: {
				// With no story lines the buffer is not built, and updateState moves on to the
				// battle at tick 12.
				if (this.pageImages == null) break;
				this.linesPerPage = 14;
				// Fifteen rows of 12 pixels, 112 by 180; line i is written into row i mod 15.
				this.scrollBuffer = Image.createImage(112,
						12 * (this.linesPerPage + 1));
				this.scrollGraphics = this.scrollBuffer.getGraphics();
				this.bgHeight = this.scrollBuffer.getHeight();
				this.bgWidth = this.scrollBuffer.getWidth();
				this.scrollGraphics.fillRect(0, 0, this.bgWidth, this.bgHeight);
				TextRenderer.drawGlyphs(this.scrollGraphics, 0, this.pageImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 10: {
				this.selected = 0;
				// Needs saveSlots, which the title state creates.
				this.loadSaveSlots();
				break;
			}
			case 12: {
				break;
			}
		}
	}

	/**
	 * Game loop. Each frame runs input, then the update, then the repaint; serviceRepaints waits
	 * for the paint before tick advances. When shutdown clears running, the loop ends and
	 * Kiel.instance.destroyApp(true) is called.
	 */
	@Override
	public final void run() {
		long frameStart = System.currentTimeMillis();
		while (MainCanvas.running) {
			if (this.paused) {
				Thread.yield();
				continue;
			} else {
				// Two frames after a key release the pending action is dropped, unless another
				// press reset the timer.
				if (this.idleTimer > 0 && --this.idleTimer == 0) {
					this.keyCode = -1;
				}
			}
			this.handleInput();
			this.updateState();
			this.repaint();
			this.serviceRepaints();
			++this.tick;
			// Yields until 50 ms have passed since the frame began, capping the loop at about 20
			// frames per second; a slower frame just starts the next at once.
			while (System.currentTimeMillis() - frameStart < 50L) {
				Thread.yield();
			}
			frameStart = System.currentTimeMillis();
		}
		Kiel.instance.destroyApp(true);
	}

	/**
	 * Runs the timed work of the current state, mostly by comparing tick with fixed frame numbers
	 * and switching state when a step is done.
	 */
	private void updateState() {
		switch (this.screenState) {
			case 0: {
				// Loading is spread over frames 11 to 44 while the title shows, then the sound
				// prompt follows at 63.
				if (this.tick == 11L) {
					this.saveSlots = new int[] { -1, -1, -1, -1 };
				} else if (this.tick == 22L) {
					this.helpImage = MainCanvas.loadImage(0);
				} else if (this.tick == 33L) {
				} else if (this.tick == 44L) {
					MainCanvas.background = MainCanvas
							.loadImage(31);
				} else if (this.tick == 63L) {
					this.titleImage = null;
					this.setState((short) 1);
				}
				break;
			}
			case 1: {
				break;
			}
			case 2: {
				break;
			}
			case 4: {
				// Loading runs one step every 11 frames while paint shows the bar. menuMode
				// chooses how: 0 starts stage 0 and resets, 1 uses the slot's stage and loads its
				// save, passing whether its turn is non-zero, and 2 moves on to the next stage.
				if (this.tick == 11L) {
					this.helpImage = null;
					if (this.game == null) {
						this.game = new BattleGame();
					}
					if (this.menuMode == 0) {
						this.game.setStage(0);
					} else if (this.menuMode == 1) {
						this.game.setStage(this.saveSlots[this.selected * 2]);
					}
					this.game.initBoard();
				} else if (this.tick == 22L) {
					this.game.loadData();
					if (this.menuMode == 0) {
						this.game.resetState();
					} else if (this.menuMode == 1) {
						this.game.loadSave(this.selected,
								this.saveSlots[this.selected * 2 + 1] != 0);
					} else if (this.menuMode == 2) {
						this.game.startNextStage();
					}
				} else if (this.tick == 33L) {
					this.game.loadImages();
				} else if (this.tick == 44L) {
					BattleGame.clearDisplay();
				} else if (this.tick == 55L) {
					BattleGame.releaseResources();
				} else if (this.tick == 66L) {
					// Picks the story shown before the battle: only stages 0, 6, 11 and 13 have
					// one, and only when not loading a save; otherwise pageImages is null and
					// state 9 passes straight to the battle.
					if (this.menuMode == 1) {
						this.pageImages = null;
					} else if (this.game.getStage() == 0) {
						this.pageImages = TextRenderer.splitLines(0, this.storyTexts[0], 112);
					} else if (this.game.getStage() == 6) {
						this.pageImages = TextRenderer.splitLines(0, this.storyTexts[1], 112);
					} else if (this.game.getStage() == 11) {
						this.pageImages = TextRenderer.splitLines(0, this.storyTexts[2], 112);
					} else if (this.game.getStage() == 13) {
						this.pageImages = TextRenderer.splitLines(0, this.storyTexts[3], 112);
					} else {
						this.pageImages = null;
					}
				} else if (this.tick == 80L) {
					this.setState((short) 9);
				}
				break;
			}
			case 5: {
				// Maps the battle's reported result to a screen change, and only when none applies
				// advances the battle by one update.
				int res = this.game.getBattleState();
				if (res == 2) {
					this.setState((short) 12);
				} else if (res == 6) {
					this.setState((short) 2);
					this.menuCursor = 4;
				} else if (res == 3) {
					this.setState((short) 6);
				} else if (res == 1) {
					this.menuMode = 2;
					this.setState((short) 4);
				} else if (res == 5) {
					// The first result 5 opens help with confirmPending set. If 5 is still
					// reported after returning from help, the battle is set to 19 and the flag
					// cleared, so help does not reopen.
					if (!this.confirmPending) {
						this.setState((short) 3);
						this.confirmPending = true;
					} else {
						this.game.setState(19);
						this.confirmPending = false;
					}
				} else {
					this.game.update();
				}
				break;
			}
			case 6: {
				// Stays until the text has fully scrolled past, or leaves at once when a cancel
				// cleared pageImages; the menu then opens on START.
				if (this.pageImages != null
						&& this.tick / 2L <= 160
								+ this.pageImages.length * 12) break;
				this.pageImages = null;
				this.setState((short) 2);
				this.menuCursor = 5;
				break;
			}
			case 9: {
				// Every 12 frames the ring row about to scroll in is cleared and the next line
				// written into it, with blank rows after the last line. Once linesPerPage more
				// rows have passed, the text is off screen and the battle starts.
				if (this.tick % 12L != 0L) break;
				int lineIdx = (int) (this.tick / 12L);
				if (this.pageImages == null || lineIdx > this.linesPerPage + this.pageImages.length) {
					this.pageImages = null;
					this.scrollBuffer = null;
					this.setState((short) 5);
					break;
				}
				this.scrollGraphics.setClip(0, 12 * (lineIdx % (1 + this.linesPerPage)), this.bgWidth, 12);
				this.scrollGraphics.fillRect(0, 12 * (lineIdx % (1 + this.linesPerPage)), this.bgWidth, 12);
				if (lineIdx < this.pageImages.length) {
					TextRenderer.drawGlyphs(this.scrollGraphics, 0,
							this.pageImages[lineIdx], 0, 12 * (lineIdx % (1 + this.linesPerPage)), Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 10: {
				break;
			}
			case 12: {
				// Game over lasts until tick 61, then the menu opens on CONTINUE.
				if (this.tick <= 60L) break;
				this.pageImages = null;
				this.setState((short) 2);
				this.menuCursor = 4;
				break;
			}
		}
	}

	/**
	 * Loads "/<resId>.png"; on failure it prints the trace and returns null, so callers must allow
	 * a null image.
	 */
	public static Image loadImage(int resId) {
		Image img = null;
		try {
			img = Image.createImage("/" + resId + ".png");
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return img;
	}

	public static Image imageFromBytes(byte[] src) {
		return Image.createImage(src, 0, src.length);
	}

	// Replaces matching palette colours of an indexed PNG and recomputes the PLTE chunk CRC.
	public static Image recolorPng(byte[] src) {
		// The length is kept before the edits, because src itself is changed in place and then
		// decoded.
		int length = src.length;
		try {
			// Byte 25 is the colour type in a PNG's header chunk; only palette images (type 3) are
			// recolored, and others give null.
			if (src[25] != 3) {
				return null;
			}
			int plteStart = 0;
			int plteLen = 0;
			// Looks for the PLTE chunk type; if none is found plteStart stays 0, reading src[-4]
			// throws, and the catch returns null.
			for (int i = 25; i < src.length; ++i) {
				if (src[i] == 80 && src[i + 1] == 76 && src[i + 2] == 84
						&& src[i + 3] == 69) {
					plteStart = i;
					break;
				}
			}
			// The four bytes before the type hold the chunk's data length, big-endian.
			plteLen = src[plteStart - 4] << 24 & 0xFF000000
					| src[plteStart - 4 + 1] << 16 & 0xFF0000
					| src[plteStart - 4 + 2] << 8 & 0xFF00
					| src[plteStart - 4 + 3] & 0xFF;
			int offset = 4;
			// The first step of 4 skips the type to the first palette entry, and later steps of 3
			// move entry by entry; the loop ends before the 4-byte CRC after the data.
			for (int i = plteStart; i + offset < plteStart + 4 + plteLen; i += offset, offset = 3) {
				for (int c = 0; c < sourceColors.length; ++c) {
					if (src[i + offset] == MainCanvas.extractColorByte(sourceColors[c], 0)
							&& src[i + offset + 1] == MainCanvas.extractColorByte(sourceColors[c], 1)
							&& src[i + offset + 2] == MainCanvas.extractColorByte(sourceColors[c], 2)) {
						// plteStart + idx equals i + offset. Setting c past the end stops the
						// search at the first match, so a replaced entry is not matched again by a
						// later source colour.
						int idx = i + offset - plteStart;
						src[plteStart + idx] = MainCanvas.extractColorByte(targetColors[c], 0);
						src[plteStart + idx + 1] = MainCanvas.extractColorByte(targetColors[c], 1);
						src[plteStart + idx + 2] = MainCanvas.extractColorByte(targetColors[c], 2);
						c = sourceColors.length + 1;
					}
				}
			}
			// The CRC covers the chunk type and data and is written big-endian in the four bytes
			// after the data, as PNG requires once the palette has changed.
			int crcOffset = plteStart + plteLen + 4;
			int crc = MainCanvas.crc32(src, plteStart, plteStart + plteLen + 4);
			src[crcOffset] = (byte) (crc >>> 24);
			src[crcOffset + 1] = (byte) (crc >>> 16);
			src[crcOffset + 2] = (byte) (crc >>> 8);
			src[crcOffset + 3] = (byte) crc;
			return Image.createImage(src, 0, length);
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Table-driven CRC-32 over data[start..end), as used by PNG, building the table on first use;
	 * the & 0xFF turns each sign-extended byte into an 8-bit table index.
	 */
	private static int crc32(byte[] data, int start, int end) {
		if (crcReady == 0) {
			MainCanvas.initCrc();
		}
		long crc = 0xFFFFFFFFL;
		for (int i = start; i < end; ++i) {
			crc = crcTable[(int) ((crc ^ (long) data[i]) & 0xFFL)]
					^ crc >> 8;
		}
		return (int) (crc ^ 0xFFFFFFFFL);
	}

	/**
	 * Builds the 256-entry table for the reflected polynomial 0xEDB88320 by eight shift-and-xor
	 * steps per entry.
	 */
	private static void initCrc() {
		crcTable = new long[256];
		for (int i = 0; i < 256; ++i) {
			long c = i;
			for (int k = 0; k < 8; ++k) {
				c = (c & 1L) == 1L ? 0xEDB88320L
						^ c >> 1 : c >> 1;
			}
			crcTable[i] = c;
		}
		crcReady = 1;
	}

	/**
	 * Reads resource "/<16 + resId>.png" whole into an array of a fixed size taken from sizes, for
	 * resId 0 to 7; readFully needs the exact count, so each size must match its file. Any
	 * failure, including a resId outside the table, prints the trace and returns null.
	 */
	public static byte[] loadRawResource(int resId) {
		short[] sizes = new short[] { 2410, 2375, 2681, 2782, 2583, 2645, 2315, 2077 };
		try {
			InputStream is = resourceAnchor.getClass().getResourceAsStream("/" + (16 + resId) + ".png");
			byte[] data = new byte[sizes[resId]];
			new DataInputStream(is).readFully(data);
			is.close();
			System.gc();
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps key codes to the actions used by handleInput and BattleGame.onKey. The navigation codes
	 * -1 to -4, or digits 2, 8, 4 and 6, give 0 to 3 (up, down, left, right), and soft keys -6 and
	 * -7 give 4 and 5. Centre or 5 gives 7, 0 gives 6, star 8, pound 9, and anything else -1.
	 */
	private static int keyToAction(int keyCode) {
		switch (keyCode) {
			case -7: {
				return 5;
			}
			case -6: {
				return 4;
			}
			case -5:
			case KEY_NUM5: {
				return 7;
			}
			case -4:
			case KEY_NUM6: {
				return 3;
			}
			case -3:
			case KEY_NUM4: {
				return 2;
			}
			case -2:
			case KEY_NUM8: {
				return 1;
			}
			case -1:
			case KEY_NUM2: {
				return 0;
			}
			case KEY_POUND: {
				return 9;
			}
			case KEY_STAR: {
				return 8;
			}
			case KEY_NUM0: {
				return 6;
			}
		}
		return -1;
	}

	/**
	 * Consumes the pending action for the current state and clears keyCode, so each press acts
	 * once; in the battle keyCode becomes whatever onKey returns.
	 */
	private void handleInput() {
		switch (this.screenState) {
			case 1: {
				// Action 4 matches YES, drawn on the left, and action 5 matches NO, on the right.
				if (this.keyCode == 4) {
					soundOn = true;
					this.setState((short) 2);
				} else if (this.keyCode == 5) {
					soundOn = false;
					this.setState((short) 2);
				}
				this.keyCode = -1;
				break;
			}
			case 2: {
				// Left steps forward through menuItems and right steps back, wrapping: right from
				// 0 gives (0 + 5) % 6 = 5.
				if (this.keyCode == 2) {
					this.menuCursor = (this.menuCursor + 1) % 6;
				} else if (this.keyCode == 3) {
					this.menuCursor = (this.menuCursor + 5) % 6;
				} else if (this.keyCode == 7) {
					switch (this.menuCursor) {
						case 0: {
							MainCanvas.shutdown();
							break;
						}
						case 1: {
							this.setState((short) 7);
							break;
						}
						case 2: {
							this.setState((short) 3);
							break;
						}
						case 3: {
							this.setState((short) 8);
							break;
						}
						case 5: {
							this.menuMode = 0;
							this.setState((short) 4);
							break;
						}
						case 4: {
							this.setState((short) 10);
							break;
						}
					}
				}
				this.keyCode = -1;
				break;
			}
			case 3: {
				if (this.keyCode == 0) {
					// In the help and handbook menus, or on a text page already at its first page,
					// up moves the cursor; otherwise it turns back one page of linesPerPage lines.
					if (this.helpPage != 1 && this.helpPage <= 3
							|| this.selected - this.linesPerPage < 0) {
						if (this.helpPage == 0) {
							this.menuCursor = (this.menuCursor + 1) % 2;
						} else if (this.helpPage == 3 && this.menuCursor > 0
								&& --this.menuCursor < (this.selected - 4)
										/ 2) {
							--this.selected;
							--this.selected;
						}
					} else {
						this.selected -= this.linesPerPage;
					}
				} else if (this.keyCode == 1) {
					// Down moves the cursor in menus, or when the next page would start past the
					// last line; otherwise it turns forward one page.
					if (this.helpPage != 1 && this.helpPage <= 3
							|| this.selected + this.linesPerPage > this.pageImages.length - 1) {
						if (this.helpPage == 0) {
							this.menuCursor = (this.menuCursor + 1) % 2;
						} else if (this.helpPage == 3 && this.menuCursor < 4
								&& ++this.menuCursor > (this.selected - 4)
										/ 2 + 1) {
							++this.selected;
							++this.selected;
						}
					} else {
						this.selected += this.linesPerPage;
					}
				} else if (this.keyCode == 5) {
					if (this.helpPage == 0) {
						if (this.confirmPending) {
							this.setState((short) 5);
						} else {
							this.setState((short) 2);
							this.menuCursor = 2;
						}
					} else if (this.helpPage > 3) {
						this.helpPage = 3;
						// Back from an entry to the list; menuCursor still holds the entry, and
						// the window puts it on top where possible, so cursor 4 gives min(12, 10)
						// = 10.
						this.selected = Math.min(this.menuCursor * 2 + 4, 10);
					} else {
						// Back from page 1 or 3 to the help menu, with the cursor on the matching
						// choice: 1 / 2 = 0, 3 / 2 = 1.
						this.menuCursor = this.helpPage / 2;
						this.helpPage = 0;
					}
				} else if (this.keyCode == 7) {
					if (this.helpPage == 0) {
						// Choice 0 opens page 1 with helpTexts[2] split into 112-pixel lines;
						// choice 1 opens the handbook list with its window at index 4.
						this.helpPage = 1 + this.menuCursor * 2;
						this.menuCursor = 0;
						if (this.helpPage != 1) {
							this.selected = 4;
						} else {
							this.pageImages = TextRenderer.splitLines(0,
									this.helpTexts[this.helpPage + 1], 112);
							this.selected = 0;
						}
					} else if (this.helpPage == 3) {
						// Opens the chosen entry, so cursor 2 gives page 8 with body helpTexts[9];
						// menuCursor is kept for the way back.
						this.helpPage = this.menuCursor * 2 + 4;
						this.pageImages = TextRenderer.splitLines(0,
								this.helpTexts[this.helpPage + 1], 112);
						this.selected = 0;
					}
				}
				this.keyCode = -1;
				break;
			}
			case 5: {
				this.keyCode = this.game.onKey(this.keyCode);
				break;
			}
			case 6: {
				if (this.keyCode == 5) {
					if (this.screenState == 12) {
						this.tick = 60L;
					}
					// Clearing the lines makes updateState leave the scroll on its next frame.
					this.pageImages = null;
				}
				this.keyCode = -1;
				break;
			}
			case 12:
			case 9: {
				// In state 12 this sets tick to 60 so the next update returns to the menu; in
				// state 9 clearing pageImages ends the scroll at the next 12-frame step.
				if (this.keyCode == 5) {
					if (this.screenState == 12) {
						this.tick = 60L;
					}
					this.pageImages = null;
				}
				this.keyCode = -1;
				break;
			}
			case 7: {
				if (this.keyCode == 5) {
					this.setState((short) 2);
				}
				this.keyCode = -1;
				break;
			}
			case 8: {
				if (this.keyCode == 7) {
					MainCanvas.toggleSound();
				} else if (this.keyCode == 5) {
					this.setState((short) 2);
				}
				this.keyCode = -1;
				break;
			}
			case 10: {
				// Up or down toggles between the two slots, and select loads only a non-empty one.
				if (this.keyCode == 0 || this.keyCode == 1) {
					this.selected ^= 1;
				} else if (this.keyCode == 5) {
					this.setState((short) 2);
				} else if (this.keyCode == 7
						&& this.saveSlots[this.selected * 2] != -1) {
					this.menuMode = 1;
					this.setState((short) 4);
				}
				this.keyCode = -1;
				break;
			}
			default: {
				this.keyCode = -1;
				break;
			}
		}
	}

	/**
	 * Stops and releases the player only when sound is on, since with sound off no started player
	 * remains; then clears running so run exits.
	 */
	private static void shutdown() {
		if (soundOn) {
			MainCanvas.stopMusic();
			MainCanvas.releaseMusic();
		}
		MainCanvas.running = false;
	}

	@Override
	public final void keyPressed(int keyCode) {
		// Cancels any pending drop from an earlier release, so this action waits for handleInput.
		this.idleTimer = 0;
		this.keyCode = MainCanvas.keyToAction(keyCode);
	}

	@Override
	public final void keyReleased(int keyCode) {
		this.idleTimer = 2;
	}

	/**
	 * Combines two booleans into DirectGraphics flip flags for drawSpriteAt, where 0 takes the
	 * plain Graphics path.
	 */
	public static int flipFlags(boolean flipH, boolean flipV) {
		if (flipH) {
			return flipV ? DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL : DirectGraphics.FLIP_HORIZONTAL;
		}
		return flipV ? DirectGraphics.FLIP_VERTICAL : 0;
	}

	/**
	 * Reads a table of offsets: a count, then count + 1 big-endian shorts, then the data. The
	 * record's size is the next offset minus its own. The stream skips the remaining table entries
	 * and then offset bytes, so it ends at the record's start. With count 3 and index 1, it reads
	 * entries 1 and 2 and skips entry 3.
	 */
	public static int readRecordSize(DataInputStream dis, int index) throws Exception {
		short count = MainCanvas.readVarShort(dis);
		dis.skip(index * 2);
		int offset = MainCanvas.readUShort(dis);
		int size = MainCanvas.readUShort(dis) - offset;
		dis.skip((count - index - 1) * 2);
		dis.skip(offset);
		return size;
	}

	// One byte when the high bit is clear, otherwise 15 bits spread over two bytes.
	public static short readVarShort(DataInputStream dis) throws Exception {
		int b0 = dis.readUnsignedByte();
		if ((b0 & 128) == 0) {
			return (short) (b0 & 127);
		}
		int b1 = MainCanvas.readUByte(dis);
		// Bytes 0x81 and 0x02 give (1 << 8) + 2 = 258, and the largest value is 32767.
		return (short) (((b0 & 127) << 8) + b1);
	}

	public static int readUShort(DataInputStream dis) throws Exception {
		return dis.readUnsignedShort();
	}

	public static int readUByte(DataInputStream dis) throws Exception {
		return dis.readUnsignedByte();
	}

	/**
	 * Channel 0 gives bits 16 to 23, 1 bits 8 to 15, 2 bits 0 to 7 and any other 0; 0x123456 gives
	 * 0x12, 0x34 and 0x56. The byte cast makes values over 127 negative, as src bytes are when
	 * compared in recolorPng.
	 */
	private static byte extractColorByte(int color, int channel) {
		int val = 0;
		switch (channel) {
			case 0: {
				val = (color & 0xFF0000) >> 16;
				break;
			}
			case 1: {
				val = (color & 0xFF00) >> 8;
				break;
			}
			case 2: {
				val = color & 0xFF;
				break;
			}
		}
		return (byte) val;
	}

	/**
	 * Builds the player once from "/3.mid" and takes it to the prefetched state, looping without
	 * end; any failure is swallowed and leaves music null.
	 */
	private static void initMusic() {
		if (music == null) {
			try {
				InputStream is = resourceAnchor.getClass().getResourceAsStream("/3.mid");
				music = Manager.createPlayer(is, "audio/midi");
				music.realize();
				music.prefetch();
				music.setLoopCount(-1);
				is.close();
				System.gc();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Starts only from the prefetched state, so a player already running is left alone; exceptions
	 * are ignored.
	 */
	private static void playMusic() {
		if (music == null) {
			MainCanvas.initMusic();
		}
		try {
			if (music.getState() == Player.PREFETCHED) {
				music.start();
			}
		} catch (Exception ex) {
		}
	}

	private static void stopMusic() {
		if (music != null) {
			try {
				music.stop();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Closing frees the player, and nulling it makes the next playMusic build a new one.
	 */
	private static void releaseMusic() {
		if (music != null) {
			music.close();
			music = null;
		}
	}

	/**
	 * Turning sound off releases the player entirely, so turning it on again reloads the MIDI
	 * file.
	 */
	public static void toggleSound() {
		soundOn = !soundOn;
		if (soundOn) {
			MainCanvas.playMusic();
		} else {
			MainCanvas.stopMusic();
			MainCanvas.releaseMusic();
		}
	}

	public static boolean isSoundOn() {
		return soundOn;
	}
}
