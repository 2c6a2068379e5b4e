/*
 * Runs the game's front end as one screen driven by a byte state: logos, a title, a scrolling
 * carousel menu with a settings sublist, high scores with three-letter name entry, help and about
 * pages, and a level picker or gallery. update() first reads keys and changes state, then animates
 * whatever state is now current, and ends by advancing timer, which paint() uses for blinking.
 * paint() draws only from fields that update() leaves, and clears opening after each drawn frame
 * so the full redraw happens once per state change. load() must run before paint() and update(),
 * which use the sprite sets, texts and letter table it loads; unload() drops them again.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu extends Screen {

    /**
     * Values of state; MENU_INTRO only loads the logo images and moves on, and MENU_START_GAME
     * only hands over to App.game, so neither is ever painted.
     */
    static final byte MENU_INTRO = 0;
    static final byte MENU_TITLE = 1;
    static final byte MENU_MAIN = 2;
    static final byte MENU_HIGH = 3;
    static final byte MENU_HELP = 4;
    static final byte MENU_ABOUT = 5;
    static final byte MENU_LOGOS = 6;
    static final byte MENU_NAME = 7;
    static final byte MENU_GALLERY = 8;
    static final byte MENU_LEVEL_SELECT = 9;
    static final byte MENU_START_GAME = 10;
    /**
     * Kept apart from 0 to 10; it sets App.loading for one update and then takes nextState, so the
     * loading screen is painted in between.
     */
    static final byte STATE_MENU_FADEOUT = 100;

    /**
     * Rows above this y hold the header drawn on the opening frame; later MENU_MAIN and MENU_HIGH
     * frames clear only below it, so the header stays from that first frame.
     */
    static final short MENU_SCROLL_OFFSET = 94;

    /**
     * Read only by STATE_MENU_FADEOUT; both paths that leave for the game set it to
     * MENU_START_GAME.
     */
    private byte nextState;
    private byte state = 0;
    private byte headerSprite;
    private Geometry menuFrames = new Geometry();
    private String[] menuTexts;
    public byte selected = 0;
    /**
     * Pixel centre of the selected line in a strip where item n sits n lines down; cursorY eases
     * toward cursorTarget by 3 per update, and menu choices are read only while the two are equal.
     * cursorTarget moves a line per key press and is never wrapped, so it can run past the list;
     * paint() maps any strip row back to an item with a modulo.
     */
    private int cursorY;
    private int cursorTarget;
    /**
     * The visible list is menuTexts[firstItem] to menuTexts[firstItem + itemCount - 1]: 0 to 7 for
     * the main list and 9 to 13 for settings.
     */
    private byte firstItem;
    private byte itemCount;
    /**
     * Characters offered in name entry, loaded from /chname; nameLetters holds three indexes into
     * it, nameSlot the slot being edited and letter the index currently shown in that slot.
     */
    private byte[] letters;
    private int letter;
    private byte[] nameLetters;
    private byte nameSlot;
    private byte keyDelay;
    /**
     * Per-world preview frames for the picker, created fresh on entry and released when the world
     * changes so paint() reloads them; coverImage is the image shown for an index at or above
     * App.unlockedLevels.
     */
    private Geometry previewSprites;
    private Image coverImage;
    private byte levelIndex;
    /**
     * Top of the 300 pixel tall preview; on shorter screens it stays between height - 300 and 0.
     */
    private short previewY;
    /**
     * Set by each transition, by enter() and by visibilityChanged(); while it is true paint()
     * fills the whole screen and draws the header, snaps the brackets to the selection, then
     * clears it.
     */
    private boolean opening;
    private int timer;
    /**
     * Number of walkers on the main menu, 0 to 4; 0 makes the next MENU_MAIN update spawn the
     * first one.
     */
    private int spawnCount;
    private Geometry walkerFrames = new Geometry();
    private MapLoader anims = new MapLoader();
    private SpriteList actors = new SpriteList(4);
    private int borderFrame;
    private int bracketFrame;
    /**
     * Bracket positions easing toward selLeft and selRight, which paint() sets 5 pixels outside
     * either end of the selected item's text.
     */
    private int highlightLeft;
    private int highlightRight;
    private int selLeft;
    private int selRight;
    /**
     * Header y and fall speed for the title bounce; titleY starts 100 pixels above the top edge.
     */
    private byte titleY = -100;
    private byte titleSpeed = 0;
    private byte pictureFrame;
    private int scrollY;
    private int scrollSpeed;
    private Image mainLogo;
    /**
     * Updates the logos wait once both small images have settled; set in MENU_INTRO.
     */
    private int logoRest;
    private Image smallLogo;
    /**
     * Offsets below the main logo's top and fall speeds of the two small images dropped onto it.
     */
    private int firstLogoY;
    private int firstLogoSpeed;
    private int secondLogoY;
    private int secondLogoSpeed;

    /**
     * Resets the menu for a new visit, starts the title music and switches to name entry when a
     * new score ranks.
     */
    public final boolean enter() {
        System.gc();
        this.timer = 0;
        this.spawnCount = 0;
        // Keeps the last selected item but returns to the main list of eight items.
        this.setCursor(0, 8, this.selected);
        // Clears keys so a press held over from the previous screen does not act here.
        GameCore.core.keys = 0;
        ranking:
        {
            // rank becomes the first index whose score the new one beats strictly. Example: scores
            // 500, 300, 100 and score 400 give rank 1; a tie with 300 gives rank 2. If it beats
            // none, rank ends at App.highScores.length, the labelled break skips name entry and
            // state is left as it was.
            if(App.score != 0) {
                App.rank = 0;
                do {
                    if(App.rank >= App.highScores.length) {
                        break ranking;
                    }
                    if(App.score > App.highScores[App.rank]) {
                        break;
                    }
                    App.rank++;
                } while(true);
                this.keyDelay = 0;
                this.nameSlot = 0;
                this.letter = 0;
                // Name entry starts on slot 0 with letter index 0 and no repeat delay.
                this.state = MENU_NAME;
            }
        }
        App.playMusic("/title.mid", 1);
        this.opening = true;
        App.loading = false;
        return true;
    }

    public final void exit() {
        this.actors.clear();
    }

    /**
     * Loads the menu sprites, the walker sprites and then their animations, which are built on
     * walkerFrames and so must come after them, plus the menu texts and the name letter table. The
     * frames paint() uses are looked up once here by id.
     */
    public final void load() {
        super.load();
        try {
            System.gc();
            this.menuFrames.load("/menu.s");
            this.walkerFrames.load("/e2.s", 199, 212);
            System.gc();
            this.anims.load("/e2.a", this.walkerFrames);
            System.gc();
        } catch(Exception e) {}
        this.pictureFrame = (byte)this.menuFrames.indexOf(100);
        this.headerSprite = (byte)this.menuFrames.indexOf(2);
        this.borderFrame = this.menuFrames.indexOf(21);
        this.bracketFrame = this.menuFrames.indexOf(11);
        this.menuTexts = App.loadText("/menu.txt", null, 0);
        this.letters = GameCore.core.loadBytes("/chname");
        this.nameLetters = new byte[3];
    }

    /**
     * Releases both sprite sets, clears each animation's steps before dropping the array, then
     * drops the name tables; load() must run again before the menu is used.
     */
    public final void unload() {
        super.unload();
        this.menuFrames.release();
        this.walkerFrames.release();
        MapLoader anims = this.anims;
        if(anims.animations != null) {
            for(int i = anims.animations.length - 1; i >= 0; i--) {
                anims.animations[i].steps = null;
                anims.animations[i] = null;
            }
            anims.animations = null;
        }
        anims.frameSet = null;
        this.letters = null;
        this.nameLetters = null;
    }

    /**
     * On hiding, music stops; on showing, it restarts and opening forces a full redraw.
     */
    public final void visibilityChanged(boolean isOn) {
        if(isOn) {
            App.playMusic("/title.mid", 1);
            this.opening = true;
        } else {
            App.stopMusic();
        }
        // musicPending is true exactly while the screen is hidden.
        GameCore.core.musicPending = !isOn;
    }

    /**
     * Only name entry reacts to a fresh press here; every other state reads GameCore.core.keys in
     * update().
     */
    public final void keyPressed() {
        if(this.state == MENU_NAME) {
            if((GameCore.core.keys & 0xc0c) != 0) {
                this.keyDelay = 0;
            }
        }
    }

    /**
     * Selects a list range and snaps cursorY and cursorTarget together to the centre of line sel,
     * so switching lists does not animate. Example: maxHeight 12 and sel 9 give 9 * 12 + 6 = 114.
     */
    private void setCursor(int first, int count, int sel) {
        this.firstItem = (byte)first;
        this.itemCount = (byte)count;
        this.selected = (byte)sel;
        this.cursorTarget = this.cursorY = sel * App.font.maxHeight + (App.font.maxHeight >> 1);
    }

    // Draws each glyph with a small random jitter; a '´' places the glyph at accentIndex over the next character.
    private static void drawText(Graphics g, String str, int x, int y, BitmapFont font) {
        // accent is set by a '´' and applied to the next glyph drawn, then reset; the accent
        // character itself takes no advance.
        int accent = 0;
        // The caller's clip is saved and restored before each glyph, since every glyph narrows it
        // to its own cell.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int index = 0;
        for(int i = str.length(); i != 0; i--) {
            char ch;
            if((ch = str.charAt(index)) == '´') {
                accent = 1;
            } else {
                int drawX = x + App.random(2);
                int drawY = y + App.random(2);
                // Per glyph, glyphData holds [0] and [1] its position in font.image, [2] and [3]
                // its width and height, [4] its offset below y and [5] its advance. Clipping to
                // the cell and shifting the whole sheet by -[0], -[1] puts just that glyph at the
                // pen.
                short glyph = font.charIndex[ch];
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(drawX, drawY + font.glyphData[glyph + 4], font.glyphData[glyph + 2], font.glyphData[glyph + 3]);
                g.drawImage(font.image, drawX - font.glyphData[glyph], drawY + font.glyphData[glyph + 4] - font.glyphData[glyph + 1], 0);
                if(accent != 0) {
                    // The accent is offset by the difference in advance between this glyph and the
                    // glyph at accentIndex. Example: advances 8 and 4 shift it 4 pixels right.
                    int accentX = drawX + font.glyphData[glyph + 5] - font.glyphData[font.accentIndex + 5];
                    int accentY = drawY + font.glyphData[font.accentIndex + 4];
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.clipRect(accentX, accentY, font.glyphData[font.accentIndex + 2], font.glyphData[font.accentIndex + 3]);
                    g.drawImage(font.image, accentX - font.glyphData[font.accentIndex], accentY - font.glyphData[font.accentIndex + 1], 0);
                    accent = 0;
                }
                // The pen moves by the glyph's own advance only.
                x += font.glyphData[glyph + 5];
            }
            index++;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the current state from fields set in update(); while App.loading it draws only the
     * loading screen and leaves opening set.
     */
    public final void paint(Graphics g) {
        if(App.loading) {
            App.drawLoading(g);
        } else {
            int width = GameCore.core.getWidth();
            int height = GameCore.core.getHeight();
            int lineHeight = App.font.maxHeight;
            int halfLine = lineHeight >> 1;
            g.setClip(0, 0, width, height);
            switch(this.state) {
                case MENU_TITLE:
                    g.setColor(3485569);
                    g.fillRect(0, 0, width, height);
                    this.menuFrames.draw(g, this.pictureFrame, width >> 1, height, 0);
                    this.menuFrames.draw(g, this.headerSprite, width >> 1, this.titleY, 0);
                    // The prompt shows while timer & 31 is below 15, that is 15 of every 32
                    // frames.
                    if((this.timer & 31) < 15) {
                        App.font.drawString(g, App.texts[7], width >> 1, height - 32, 1);
                    }
                    break;
                case MENU_MAIN:
                case MENU_HIGH:
                    g.setColor(3485569);
                    // Only the opening frame clears the whole screen and draws the header; later
                    // frames clear from MENU_SCROLL_OFFSET down.
                    if(this.opening) {
                        g.fillRect(0, 0, width, height);
                    } else {
                        g.fillRect(0, MENU_SCROLL_OFFSET, width, height - MENU_SCROLL_OFFSET);
                    }
                    if(this.opening) {
                        this.menuFrames.draw(g, this.headerSprite, width >> 1, 2, 0);
                    }
                    if(this.state == MENU_MAIN) {
                        this.actors.draw(g);
                        int viewHeight;
                        // The window is at most five lines, less when the screen below the 120
                        // pixel top band is shorter, and is centred at centerY = (height + 120) /
                        // 2. Example: height 208 and lines of 12 give 60 and 164.
                        if((viewHeight = height - 120 - 3) > lineHeight * 5) {
                            viewHeight = lineHeight * 5;
                        }
                        int centerY = height + 120 >> 1;
                        g.setClip(0, centerY - (viewHeight >> 1), width, viewHeight);
                        // first is the strip row one above the top visible line and lineY its
                        // screen y, so row r is drawn at centerY - cursorY + r * lineHeight and
                        // the cursor line's centre falls on centerY. Example: lineHeight 12 and
                        // cursorY 30, item 2, give first -1 and row 2 at centerY - 6. Seven lines
                        // cover the window and the part-lines at its edges.
                        int first = (this.cursorY - ((lineHeight << 1) + halfLine)) / lineHeight - 1;
                        int lineY = centerY - this.cursorY + first * lineHeight;
                        for(int line = 0; line <= 6; line++) {
                            int item;
                            // Java's % keeps the sign of the dividend, so a negative remainder is
                            // shifted up by itemCount. Example: first 9, count 5, offset -2 gives
                            // -2, then 3, then item 12.
                            if((item = (first - this.firstItem + line) % this.itemCount) < 0) {
                                item += this.itemCount;
                            }
                            item += this.firstItem;
                            String s = this.menuTexts[item];
                            switch(item) {
                                // Items 9 to 11 show their setting. menuTexts needs entries 15 to
                                // 19, and App.controlMode must stay within 0 to 2.
                                case 9:
                                    s = s + (App.musicOn ? this.menuTexts[15] : this.menuTexts[16]);
                                    break;
                                case 10:
                                    s = s + (App.soundOn ? this.menuTexts[15] : this.menuTexts[16]);
                                    break;
                                case 11:
                                    s = s + this.menuTexts[17 + App.controlMode];
                                    break;
                                default:
                                    break;
                            }
                            int textWidth = App.font.stringWidth(s);
                            int textX = width - textWidth >> 1;
                            // Only the selected line, and only once the cursor has settled, is
                            // drawn with jitter through drawText().
                            if(item == this.selected && this.cursorTarget == this.cursorY) {
                                drawText(g, s, textX, lineY, App.font);
                            } else {
                                App.font.drawString(g, s, textX, lineY, 0);
                            }
                            // Records the bracket target; on the opening frame the brackets start
                            // there instead of easing in.
                            if(item == this.selected) {
                                this.selLeft = textX - 5;
                                this.selRight = textX + textWidth + 5;
                                if(this.opening) {
                                    this.highlightLeft = this.selLeft;
                                    this.highlightRight = this.selRight;
                                }
                            }
                            lineY += lineHeight;
                        }
                        // Border sprites are tiled every 176 pixels along the top and bottom of
                        // the window.
                        for(int borderX = 0; borderX < width; borderX += 176) {
                            this.menuFrames.draw(g, this.borderFrame, borderX, centerY - (viewHeight >> 1), 0);
                            this.menuFrames.draw(g, this.borderFrame + 1, borderX, centerY + (viewHeight >> 1), 0);
                        }
                        // The brackets ease in by App.approach with 4; once the left one has
                        // arrived, both pulse outward by timer & 3, that is 0 to 3 pixels.
                        this.highlightLeft = App.approach(this.highlightLeft, this.selLeft, 4);
                        this.highlightRight = App.approach(this.highlightRight, this.selRight, 4);
                        int left = this.highlightLeft;
                        int right = this.highlightRight;
                        if(this.highlightLeft == this.selLeft) {
                            left -= this.timer & 3;
                            right += this.timer & 3;
                        }
                        this.menuFrames.draw(g, this.bracketFrame, left, centerY, 0);
                        this.menuFrames.draw(g, this.bracketFrame + 1, right, centerY, 0);
                    }
                    if(this.state == MENU_HIGH) {
                        App.font.drawString(g, App.texts[14], width >> 1, 99, 1);
                        int rowY = 99 + (lineHeight + 3);
                        // Three rows are listed; the row equal to App.rank blinks on the same 15
                        // of 32 frames as the title prompt, and leaving this screen sets rank to
                        // -1 so no row blinks.
                        for(int row = 0; row < 3; row++) {
                            if(row != App.rank || (this.timer & 31) < 15) {
                                App.font.drawString(g, App.highScoreNames[row], 30, rowY, 0);
                                App.font.drawString(g, " " + App.highScores[row], width - 30, rowY, 2);
                            }
                            rowY += lineHeight + 2;
                        }
                    }
                    break;
                case MENU_HELP:
                case MENU_ABOUT:
                    // App.drawPage draws the text given to App.setText at scrollY; help gets
                    // borders at top and bottom, about only at the top, with the picture drawn at
                    // y height + 40.
                    App.drawPage(g, 0, 0, this.scrollY, 3485569);
                    for(int borderX = 0; borderX < width; borderX += 176) {
                        this.menuFrames.draw(g, this.borderFrame, borderX, 0, 0);
                        if(this.state == MENU_HELP) {
                            this.menuFrames.draw(g, this.borderFrame + 1, borderX, height - 1, 0);
                        }
                    }
                    if(this.state == MENU_ABOUT) {
                        this.menuFrames.draw(g, this.pictureFrame, width >> 1, height + 40, 0);
                    }
                    break;
                case MENU_LOGOS: {
                    Image logo = this.mainLogo;
                    Image small = this.smallLogo;
                    int sw = GameCore.core.getWidth();
                    int sh = GameCore.core.getHeight();
                    // The main logo is centred, and the two small images sit at x offsets 103 and
                    // 137 from its left edge, at the bouncing offsets from updateLogos().
                    int xs = (sw - logo.getWidth()) >> 1;
                    int ys = (sh - logo.getHeight()) >> 1;
                    g.setColor(0xff6600);
                    g.fillRect(0, 0, sw, sh);
                    g.drawImage(logo, xs, ys, 0);
                    g.drawImage(small, xs + 103, ys + this.firstLogoY, 0);
                    g.drawImage(small, xs + 137, ys + this.secondLogoY, 0);
                    break;
                }
                case MENU_NAME: {
                    g.setColor(3485569);
                    g.fillRect(0, 0, width, height);
                    this.menuFrames.draw(g, this.headerSprite, width >> 1, 2, 0);
                    App.font.drawString(g, App.texts[10], width >> 1, height - 5, 33);
                    // Three slots are centred using the width of 'W' for each. Slots before
                    // nameSlot are always drawn; the current one shows while a key in mask 0xc0c
                    // is held, otherwise on 3 of every 8 frames; every slot has an underscore 2
                    // pixels lower.
                    int charWidth = App.font.charWidth('W');
                    int charX = width - 3 * charWidth >> 1;
                    for(int slot = 0; slot < 3; slot++) {
                        if(slot < this.nameSlot || slot == this.nameSlot && ((GameCore.core.keys & 0xc0c) != 0 || (this.timer & 7) < 3)) {
                            App.font.drawChar(g, (char)this.letters[this.nameLetters[slot]], charX, 104, 0);
                        }
                        App.font.drawChar(g, '_', charX, 106, 0);
                        charX += charWidth;
                    }
                    break;
                }
                case MENU_GALLERY:
                case MENU_LEVEL_SELECT: {
                    g.setColor(3485569);
                    g.fillRect(0, 0, width, height);
                    // levelIndex counts levels in worlds of six: index 13 gives world 3, stage 2.
                    int world = this.levelIndex / 6 + 1;
                    int stage = this.levelIndex % 6 + 1;
                    if(this.levelIndex < App.unlockedLevels) {
                        // Indexes below App.unlockedLevels draw the world's preview frames, loaded
                        // on first paint from /t<world>.s; frames 0 to length - stage are drawn,
                        // so each later stage draws one frame fewer. Example: 8 frames and stage 2
                        // draw frames 0 to 6.
                        if(this.previewSprites.frames == null) {
                            try {
                                System.gc();
                                this.previewSprites.load("/t" + world + ".s");
                            } catch(IOException ioexception) {}
                        }
                        int lastPart = this.previewSprites.frames.length - stage;
                        for(int part = 0; part <= lastPart; part++) {
                            this.previewSprites.draw(g, part, width - 176 >> 1, this.previewY, 0);
                        }
                    } else {
                        // Any other index draws one cover image per world, loaded on first paint
                        // with loadImage from the world's .i and .1 files.
                        if(this.coverImage == null) {
                            try {
                                System.gc();
                                this.coverImage = this.previewSprites.loadImage("/" + world + "b.i", "/" + world + "b.1");
                            } catch(IOException ioexception1) {}
                        }
                        g.drawImage(this.coverImage, width - 176 >> 1, this.previewY, 0);
                    }
                    if(this.state == MENU_LEVEL_SELECT) {
                        App.font.drawString(g, App.texts[15], width >> 1, 5, 1);
                    }
                    // The label uses App.texts[0] in level select and App.texts[11] in the
                    // gallery.
                    App.font.drawString(g, "< " + App.texts[this.state == MENU_LEVEL_SELECT ? 0 : 11] + world + "-" + stage + " >", width >> 1, height - 5, 33);
                    break;
                }
                default:
                    break;
            }
            // Cleared after every painted frame, so the full redraw happens once per transition.
            this.opening = false;
        }
    }

    /**
     * Runs two passes: the first switch reads GameCore.core.keys and changes state, the second
     * animates the resulting state in the same call, so a new state gets its first animation step
     * before it is painted.
     */
    public final void update() {
        switch(this.state) {
            case MENU_TITLE:
                // Any key leaves the title for the main list.
                if(GameCore.core.keys != 0) {
                    GameCore.core.keys = 0;
                    this.opening = true;
                    this.state = MENU_MAIN;
                }
                break;
            case MENU_MAIN:
                // Choices act only once the cursor has settled; keys in mask 0x3010 select the
                // current item.
                if(this.cursorTarget == this.cursorY && (GameCore.core.keys & 0x3010) != 0) {
                    switch(this.selected) {
                        case 1:
                            if(App.game.suspended) {
                                // Leaving takes two updates. STATE_MENU_FADEOUT sets App.loading
                                // and moves to nextState, and MENU_START_GAME then switches the
                                // screen.
                                this.state = STATE_MENU_FADEOUT;
                                this.nextState = MENU_START_GAME;
                                break;
                            }
                            // nothing to resume: fall through to level selection
                        case 0:
                        case 4: {
                            // Screens at least 300 pixels tall centre the preview. Example: height
                            // 320 gives previewY 10.
                            if(300 > GameCore.core.getHeight()) {
                                this.previewY = 0;
                            } else {
                                this.previewY = (short)(GameCore.core.getHeight() - 300 >> 1);
                            }
                            if(this.selected == 0) {
                                // Item 0 starts at index App.unlockedLevels while below 30, else
                                // at 0; items 1 and 4 start at 0.
                                this.levelIndex = App.unlockedLevels < 30 ? App.unlockedLevels : (byte)0;
                            } else {
                                this.levelIndex = 0;
                            }
                            this.previewSprites = new Geometry();
                            this.coverImage = null;
                            // Item 4 opens the gallery; items 0 and 1 open level select.
                            this.state = this.selected == 4 ? MENU_GALLERY : MENU_LEVEL_SELECT;
                            break;
                        }
                        case 2:
                            // Item 2 opens the settings sublist, items 9 to 13, on item 9; item 13
                            // returns to the main list on item 2.
                            this.setCursor(9, 5, 9);
                            break;
                        case 3:
                            this.state = MENU_HIGH;
                            break;
                        case 5: {
                            System.gc();
                            String[] lines = App.loadText("/help.txt", App.font, GameCore.core.getWidth() - 5);
                            App.setText(lines, GameCore.core.getWidth(), GameCore.core.getHeight());
                            GameCore.core.keys = 0;
                            this.scrollSpeed = 0;
                            this.scrollY = 0;
                            this.opening = true;
                            this.state = MENU_HELP;
                            break;
                        }
                        case 6: {
                            System.gc();
                            String[] lines = App.loadText("/about.txt", App.font, GameCore.core.getWidth() - 5);
                            App.setText(lines, GameCore.core.getWidth(), GameCore.core.getHeight());
                            GameCore.core.keys = 0;
                            this.scrollY = GameCore.core.getHeight();
                            this.opening = true;
                            this.state = MENU_ABOUT;
                            break;
                        }
                        case 7:
                            App.stopMusic();
                            App.saveSettings();
                            // Music is stopped and settings saved before GameCore.core.exit(true).
                            GameCore.core.exit(true);
                            break;
                        case 9:
                            App.musicOn = !App.musicOn;
                            if(App.musicOn) { // if music is on
                                App.playMusic("/title.mid", 1);
                            } else {
                                App.stopMusic();
                            }
                            break;
                        case 10:
                            GameCore.core.keys = 0;
                            App.soundOn = !App.soundOn;
                            break;
                        case 11:
                            // Cycles 0, 1, 2 and back to 0, the range paint() needs for
                            // menuTexts[17 + controlMode].
                            App.controlMode = (byte)((App.controlMode + 1) % 3);
                            break;
                        case 12:
                            // With App.unlockedLevels at 0, item 0 then starts at index 0 and the
                            // picker offers only index 0.
                            App.unlockedLevels = 0;
                            break;
                        case 13:
                            this.setCursor(0, 8, 2);
                            break;
                        default:
                            break;
                    }
                    // Keys are cleared after any choice so one press acts once.
                    GameCore.core.keys = 0;
                }
                break;
            case MENU_HIGH:
            case MENU_HELP:
            case MENU_ABOUT:
                // A key in mask 0x7010 returns to the main list; App.rank becomes -1 so the newly
                // entered score stops blinking, and the records are saved.
                if((GameCore.core.keys & 0x7010) != 0) {
                    GameCore.core.keys = 0;
                    this.opening = true;
                    App.rank = -1;
                    App.saveRecords();
                    this.state = MENU_MAIN;
                }
                break;
            case MENU_NAME:
                if((GameCore.core.keys & 0x3010) != 0) {
                    GameCore.core.keys = 0;
                    // Confirming slot 0 or 1 moves to the next slot and starts it on the same
                    // letter; confirming slot 2 stores the score and name.
                    if(this.nameSlot < 2) {
                        this.nameLetters[++this.nameSlot] = (byte)this.letter;
                    } else {
                        // shift lower scores down to make room for the new entry
                        for(int p = (App.highScores.length - 1); p > App.rank; p--) {
                            App.highScores[p] = App.highScores[(p - 1)];
                            App.highScoreNames[p] = App.highScoreNames[(p - 1)];
                        }
                        // Example: with three entries and rank 1, entry 1 is copied to 2, then the
                        // new score and name go to 1 and the old last entry drops off.
                        App.highScores[App.rank] = App.score;
                        App.highScoreNames[App.rank] = "" + (char)this.letters[this.nameLetters[0]] + (char)this.letters[this.nameLetters[1]] + (char)this.letters[this.nameLetters[2]];
                        this.opening = true;
                        this.state = MENU_HIGH;
                    }
                } else if((GameCore.core.keys & 0x4000) != 0) {
                    GameCore.core.keys = 0;
                    if(this.nameSlot > 0) {
                        // Back clears the current slot to entry 0 of letters and returns the
                        // letter to that of the previous slot.
                        this.nameLetters[this.nameSlot--] = 0;
                        this.letter = this.nameLetters[this.nameSlot];
                    }
                }
                break;
            case MENU_GALLERY:
            case MENU_LEVEL_SELECT: {
                // Indexes 0 to min(29, App.unlockedLevels) are offered; the top one, when it
                // equals unlockedLevels, shows the cover image.
                byte maxLevel = (byte)Math.min(29, App.unlockedLevels);
                if((GameCore.core.keys & 0x404) != 0) {
                    if(App.unlockedLevels > 5) {
                        // Stepping back from a world's first stage changes world, so the previews
                        // are released and paint() loads the other world's file; with five or
                        // fewer unlocked every offered index is in world 1.
                        if((this.levelIndex % 6) == 0) {
                            this.previewSprites.release();
                        }
                    }
                    if(--this.levelIndex < 0) {
                        this.levelIndex = maxLevel;
                    }
                    // The new index drops whichever resource it does not use; the one it does use
                    // is loaded lazily in paint().
                    if(this.levelIndex < App.unlockedLevels) {
                        this.coverImage = null;
                    } else {
                        this.previewSprites.release();
                    }
                    GameCore.core.keys = 0;
                } else if((GameCore.core.keys & 0x808) != 0) {
                    if(++this.levelIndex > maxLevel) {
                        this.levelIndex = 0;
                    }
                    if(App.unlockedLevels > 5) {
                        // Example: index 5 to 6 moves from world 1 to world 2, so the previews are
                        // released.
                        if((this.levelIndex % 6) == 0) {
                            this.previewSprites.release();
                        }
                    }
                    if(this.levelIndex < App.unlockedLevels) {
                        this.coverImage = null;
                    } else {
                        this.previewSprites.release();
                    }
                    GameCore.core.keys = 0;
                } else if((GameCore.core.keys & 0x7010) != 0) {
                    if(this.previewSprites != null) {
                        this.previewSprites.release();
                        this.previewSprites = null;
                    }
                    this.coverImage = null;
                    this.opening = true;
                    if(this.state == MENU_LEVEL_SELECT && ((GameCore.core.keys & 0x3010) != 0)) {
                        // level and subLevel repeat paint()'s world and stage split of levelIndex.
                        App.game.level = (byte)(this.levelIndex / 6 + 1);
                        App.game.subLevel = (byte)(this.levelIndex % 6 + 1);
                        App.game.suspended = false;
                        this.state = STATE_MENU_FADEOUT;
                        this.nextState = MENU_START_GAME;
                    } else {
                        this.state = MENU_MAIN;
                    }
                    GameCore.core.keys = 0;
                }
                break;
            }
            case MENU_START_GAME:
                // State is reset to the main list before switching, so returning to this screen
                // shows the menu.
                this.state = MENU_MAIN;
                GameCore.core.setScreen(App.game);
                break;
            case STATE_MENU_FADEOUT:
                // App.loading makes paint() draw the loading screen; enter() clears it again.
                App.loading = true;
                this.state = this.nextState;
                break;
            default:
                break;
        }
        switch(this.state) {
            case MENU_INTRO:
                try {
                    this.mainLogo = Image.createImage("/m.png");
                    this.smallLogo = Image.createImage("/p.png");
                } catch(Exception e) {}
                this.firstLogoY = -100;
                this.firstLogoSpeed = 0;
                this.secondLogoY = -150;
                this.secondLogoSpeed = 0;
                // logoRest is two times 1000 / frameTime: frameTime 50 gives 40 updates.
                this.logoRest = 2 * (1000 / GameCore.core.frameTime);
                this.state = MENU_LOGOS;
                break;
            case MENU_TITLE:
                // Same bounce for the header: titleY starts at -100 and stops at 2 with two thirds
                // of its speed. Example: speed 15 becomes -10.
                this.titleSpeed++;
                if((this.titleY += this.titleSpeed) > 2) {
                    this.titleY = 2;
                    this.titleSpeed = (byte)((-this.titleSpeed << 1) / 3);
                }
                break;
            case MENU_MAIN: {
                if(this.spawnCount == 0) {
                    // First walker: animation 301 at x -120, y 110, moving 512 units per update,
                    // which is 2 pixels since positions are read shifted right by 8.
                    short spawned = this.actors.spawn(this.anims, -1, 301, -120, 110, 1, 0, 3);
                    this.actors.setVelocity(spawned, 512, 0);
                    this.spawnCount++;
                }
                this.cursorY = App.approach(this.cursorY, this.cursorTarget, 3);
                if(this.cursorTarget == this.cursorY) {
                    if((GameCore.core.keys & 0x101) != 0) {
                        // Selection wraps within the list while cursorTarget keeps moving a line.
                        // Example: in list 0 to 7 a step forward from item 7 selects 0 and aims at
                        // strip row 8, which paint() draws as item 0.
                        if(--this.selected < this.firstItem) {
                            this.selected = (byte)(this.firstItem + this.itemCount - 1);
                        }
                        this.cursorTarget -= App.font.maxHeight;
                    } else if((GameCore.core.keys & 0x202) != 0) {
                        if(++this.selected >= this.firstItem + this.itemCount) {
                            this.selected = this.firstItem;
                        }
                        this.cursorTarget += App.font.maxHeight;
                    }
                }
                this.actors.update();
                boolean turned = false;
                // Only the leader, index 0, drives the parade: each time it turns it adds a walker
                // while fewer than four are out, and with four it clears them all so spawnCount 0
                // restarts with one walker.
                for(int i = 0; i < this.spawnCount; i++) {
                    Actor actor = this.actors.actors[i];
                    if(actor.state == 2) {
                        // turn around once the actor has left the screen by more than 120 pixels
                        if(actor.xPos >> 8 < -120 || (actor.xPos >> 8) > GameCore.core.getWidth() + 120) {
                            actor.velocityX = -actor.velocityX;
                            actor.flags ^= 1;
                            this.actors.actors[i].velocityX = actor.velocityX;
                            this.actors.actors[i].flags = actor.flags;
                            if(i == 0) {
                                if(this.spawnCount < 4) {
                                    turned = true;
                                } else {
                                    this.actors.clear();
                                    this.spawnCount = 0;
                                }
                            }
                        }
                    }
                    // When the fourth actor is about to join, every actor already present speeds
                    // up by 512 units (2 pixels per frame) in its own direction and steps its
                    // animation every 2 ticks.
                    if(turned && this.spawnCount == 3) {
                        actor.velocityX += App.sign(actor.velocityX) << 1 << 8;
                        actor.ticksPerStep = 2;
                    }
                }
                if(turned) {
                    Actor leader = this.actors.actors[0];
                    // The new actor is placed a gap behind the last one, on the side set by the
                    // leader's flags bit. The fourth actor uses animation 300, sits 5 pixels
                    // higher and has a gap of 25.
                    int lastX = this.actors.actors[this.spawnCount - 1].xPos >> 8;
                    int lastY = this.actors.actors[this.spawnCount - 1].yPos >> 8;
                    int gap;
                    int animId;
                    int ticksPerStep;
                    if(this.spawnCount == 3) {
                        gap = 25;
                        animId = 300;
                        ticksPerStep = 2;
                        lastY -= 5;
                    } else {
                        gap = 20;
                        animId = 301;
                        ticksPerStep = 3;
                    }
                    int spawnX;
                    if((leader.flags & 1) != 0) {
                        spawnX = lastX + gap;
                    } else {
                        spawnX = lastX - gap;
                    }
                    // The newcomer's flags bit is the opposite of the leader's new one, and its
                    // velocity is the leader's negated, which is the direction the leader had
                    // before turning in this update.
                    short spawned = this.actors.spawn(this.anims, -1, animId, spawnX, lastY, leader.flags ^ 1, 0, ticksPerStep);
                    this.actors.setVelocity(spawned, -leader.velocityX, leader.velocityY);
                    this.spawnCount++;
                }
                break;
            }
            case MENU_HELP: {
                // Keys change a scroll speed by 1, up to 5 either way; with no key it decays by 1
                // toward 0. scrollY is then kept between minus the text's overflow and 0. Example:
                // 40 lines of 12 on a 320 pixel screen give -160 to 0.
                if((GameCore.core.keys & 0x202) != 0) {
                    this.scrollSpeed = App.clamp(this.scrollSpeed - 1, -5, 5);
                } else if((GameCore.core.keys & 0x101) != 0) {
                    this.scrollSpeed = App.clamp(this.scrollSpeed + 1, -5, 5);
                } else {
                    this.scrollSpeed -= App.sign(this.scrollSpeed);
                }
                this.scrollY += this.scrollSpeed;
                int textHeight = App.textLines * App.font.maxHeight;
                int minScroll;
                if(textHeight <= GameCore.core.getHeight()) {
                    minScroll = 0;
                } else {
                    minScroll = -(textHeight - GameCore.core.getHeight());
                }
                this.scrollY = App.clamp(this.scrollY, minScroll, 0);
                break;
            }
            case MENU_ABOUT:
                // The page starts one screen low, scrollY = height, and rises 1 pixel per update
                // until scrollY reaches -(textLines - 4) lines: 20 lines of 12 stop at -192.
                if(this.scrollY > -(App.textLines - 4) * App.font.maxHeight) {
                    this.scrollY--;
                }
                break;
            case MENU_LOGOS:
                this.updateLogos();
                break;
            case MENU_NAME:
                // keyDelay gives a five-frame delay between letter steps while a key is held.
                // keyPressed() resets it to 0 so a fresh press acts at once.
                if(this.keyDelay > 0) {
                    this.keyDelay--;
                }
                if(this.keyDelay == 0) {
                    if((GameCore.core.keys & 0x404) != 0) {
                        // Letters wrap at both ends of the table, and each step is written
                        // straight into the current slot.
                        if(--this.letter < 0) {
                            this.letter = this.letters.length - 1;
                        }
                        this.nameLetters[this.nameSlot] = (byte)this.letter;
                        this.keyDelay = 5;
                    } else if((GameCore.core.keys & 0x808) != 0) {
                        if(++this.letter >= this.letters.length) {
                            this.letter = 0;
                        }
                        this.nameLetters[this.nameSlot] = (byte)this.letter;
                        this.keyDelay = 5;
                    }
                }
                break;
            case MENU_GALLERY:
            case MENU_LEVEL_SELECT:
                // the 300 pixel tall preview only scrolls on shorter screens
                if(300 > GameCore.core.getHeight()) {
                    if((GameCore.core.keys & 0x101) != 0) {
                        // previewY stays between h - 300 and 0, so the preview never leaves a gap
                        // at either edge.
                        this.previewY = (short)App.approach(this.previewY, 0, 3);
                    } else if((GameCore.core.keys & 0x202) != 0) {
                        this.previewY = (short)App.approach(this.previewY, GameCore.core.getHeight() - 300, 3);
                    }
                }
                break;
            default:
                break;
        }
        this.timer++;
    }

    /**
     * Drops both small logos with speed capped at 9 and a bounce at offset 13 that keeps three
     * quarters of the speed, reversed: 9 becomes -27 / 4 = -6. Integer division settles them,
     * since speed 1 bounces to -3 / 4 = 0, leaving offset 13 and speed 0 after each update. While
     * both rest so, logoRest counts down; reaching 0 or any key frees both images and shows the
     * title.
     */
    private void updateLogos() {
        if(++this.firstLogoSpeed > 9) {
            this.firstLogoSpeed = 9;
        }
        if((this.firstLogoY += this.firstLogoSpeed) > 13) {
            this.firstLogoY = 13;
            this.firstLogoSpeed = -this.firstLogoSpeed * 3 / 4;
        }
        if(++this.secondLogoSpeed > 9) {
            this.secondLogoSpeed = 9;
        }
        if((this.secondLogoY += this.secondLogoSpeed) > 13) {
            this.secondLogoY = 13;
            this.secondLogoSpeed = -this.secondLogoSpeed * 3 / 4;
        }
        if(this.firstLogoY == 13 && this.firstLogoSpeed == 0 && this.secondLogoY == 13 && this.secondLogoSpeed == 0) {
            this.logoRest--;
        }
        if(this.logoRest == 0 || GameCore.core.keys != 0) {
            this.smallLogo = null;
            this.mainLogo = null;
            GameCore.core.keys = 0;
            this.state = MENU_TITLE;
        }
    }
}
