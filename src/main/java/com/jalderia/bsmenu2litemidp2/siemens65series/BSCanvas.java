/*
 * Provides a full-screen canvas whose behaviour depends on `type`. It can step through a sequence
 * of splash frames, show the top-score screen, run new-game, next-level, save, load and
 * MIDlet-load work off the UI thread, or act as a base game canvas whose game hooks here do
 * nothing or return defaults. The meaning of `contents` changes with `type`, and most navigation
 * goes back through `bsMenu`. It also offers shared helpers for sound, vibration, fonts, word
 * wrapping, cheat key sequences and random numbers.
 */
package com.jalderia.bsmenu2litemidp2.siemens65series;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class BSCanvas extends Canvas implements Runnable, PlayerListener{
	public Command GAME_ENDED = new Command("", Command.SCREEN, 0);
	public Command DISPLAY_CANVAS = new Command("", Command.SCREEN, 0);
	public Command LEVEL_ENDED = new Command("", Command.SCREEN, 0);
	
	public static int BSCANVAS_FRAME_SHOWER = 1;
	public static int BSCANVAS_CANVAS = 2;
	public static int BSCANVAS_TOP_SCORE = 3;
	public static int BSCANVAS_NEW_GAME = 4;
	public static int BSCANVAS_NEXT_LEVEL = 5;
	public static int BSCANVAS_LOAD_GAME = 6;
	public static int BSCANVAS_SAVE_GAME = 7;
	public static int BSCANVAS_LOAD_MIDLET = 10;
	
	/**
	 * Chooses which branch `paint`, `run`, `keyPressed` and `unloadContent` take.
	 */
	public int type = BSCANVAS_CANVAS;
	public final int BSG_OPTIONS_LAYOUT_LEFT = -1;
	public final int BSG_OPTIONS_LAYOUT_RIGHT = -4;
	public int KEY_OPTIONS = BSG_OPTIONS_LAYOUT_RIGHT;
	public Object contents;
	public BSMenu bsMenu;
	public CommandListener commandListener;
	public int score;
	public boolean paused;
	public boolean demo;
	public byte langA[];
	public String[] langT;
	public Thread thread;
	public boolean soundOn, soundPlaying, vibrateOn;
	/**
	 * Each row is one cheat's key codes, and `keySequence` is a rolling buffer as long as the
	 * longest row.
	 */
	public int[][] cheats;
	public int[] keySequence;
	public int currentKey;
	public Random random;

public BSCanvas(){
	// The seed comes from the clock, so each canvas gets a different sequence.
	random = new Random((new Date()).getTime());
	setFullScreenMode(true);
}

public BSCanvas(BSMenu bs, int type, Object contents){
	random = new Random((new Date()).getTime());
	bsMenu = bs;
	this.type = type;
	this.contents = contents;
	setFullScreenMode(true);
}

public void showNotify(){
	if(type == BSCANVAS_FRAME_SHOWER){
		// Starting a new thread only when none is running keeps repeated showNotify calls from
		// playing the frames twice at once.
		if(thread == null || !thread.isAlive()){
			thread = new Thread(this);
			thread.start();
		}
	}
}

public void completeBSCanvasSetup(Gauge gauge){
	
}

protected void paint(Graphics g){
	if(type == BSCANVAS_FRAME_SHOWER){
		// contents: [0] frames, [1] background colours, [2] current frame index, [3] frame delay
		int i = (Integer)((Object[])contents)[2];
		g.setColor(((int[])((Object[])contents)[1])[i]);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(((Image[])((Object[])contents)[0])[i], getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
	}else if(type == BSCANVAS_TOP_SCORE){
		bsMenu.drawTopScore(g);
	}
}

public void run(){
	if(type == BSCANVAS_FRAME_SHOWER){
		// The current index is stored back into `contents` so that `paint`, which runs on another
		// thread, draws the frame just chosen.
		for(int i = 0; i < ((Image[])((Object[])contents)[0]).length; i++){
			((Object[])contents)[2] = new Integer(i);
			repaint();
			try{
				Thread.sleep(((Integer)((Object[])contents)[3]).intValue());
			}catch(InterruptedException ex){
				
			}
		}
		// Once the last frame has had its delay, control returns to the main menu and the frame
		// data is released.
		bsMenu.loadMainMenuList();
		bsMenu.unloadFrameShower();
	}else if((type == BSCANVAS_NEW_GAME || type == BSCANVAS_NEXT_LEVEL || type == BSCANVAS_SAVE_GAME || type == BSCANVAS_LOAD_GAME || type == BSCANVAS_LOAD_MIDLET) && thread == null){
		// first call only starts a worker thread, which then does the actual loading
		thread = new Thread(this);
		thread.start();
	}else{
		// This branch runs on the worker thread started above, because `thread` is no longer null,
		// so the long work stays off the caller's thread.
		if(type == BSCANVAS_NEW_GAME){
			bsMenu.canvas.startGame(bsMenu.difficulty, (Gauge)contents);
		}else if(type == BSCANVAS_NEXT_LEVEL){
			bsMenu.canvas.nextLevel((Gauge)contents);
		}else if(type == BSCANVAS_SAVE_GAME){
			// Graphics are dropped before saving, and data is dropped after the write whether or
			// not it succeeds.
			bsMenu.canvas.unloadGraphics();
			if(bsMenu.writeRecord("Save", bsMenu.canvas.saveGame((Gauge)contents))){
				bsMenu.canvas.unloadData();
				// After a successful save, the `words[1]` entry is added at the top of the main
				// menu only if it is not already there, so it never appears twice.
				if(bsMenu.stringIndex(bsMenu.mainMenuListStrings, bsMenu.words[1]) == -1){
					bsMenu.mainMenuListStrings = bsMenu.insertString(bsMenu.mainMenuListStrings, bsMenu.words[1], 0);
				}
				bsMenu.loadMainMenuList();
			}else{
				bsMenu.canvas.unloadData();
				bsMenu.displayNext = bsMenu.MAIN_MENU_LIST;
				bsMenu.loadInfoForm(bsMenu.words[14], bsMenu.words[29]);
			}
			bsMenu.unloadProgressBar();
		}else if(type == BSCANVAS_LOAD_GAME){
			try{
				bsMenu.canvas.loadGame(bsMenu.readRecord("Save"), (Gauge)contents);
				bsMenu.display.setCurrent(bsMenu.canvas);
				bsMenu.unloadProgressBar();
			}catch(Exception e){
				// Any failure while reading or loading deletes the `Save` store and removes its
				// menu entry, so a broken save is not offered again.
				try{
					RecordStore.deleteRecordStore("Save");
				}catch(Exception et){}
				bsMenu.mainMenuListStrings = bsMenu.removeString(bsMenu.mainMenuListStrings, bsMenu.words[1]);
				bsMenu.displayNext = bsMenu.MAIN_MENU_LIST;
				bsMenu.loadInfoForm(bsMenu.words[14], bsMenu.words[28]);
			}
		}else if(type == BSCANVAS_LOAD_MIDLET){
			bsMenu.loadMIDLet((Gauge)contents);
		}
	}
}

public void keyPressed(int keyCode){
	// On the top-score screen any key returns to the main menu.
	if(type == BSCANVAS_TOP_SCORE){
		bsMenu.loadMainMenuList();
		bsMenu.unloadTopScoreCanvas();
	}else if(type == BSCANVAS_CANVAS){
		// Game canvases open the in-game menu only when a subclass allows it, since the base
		// `allowOptionsButton` always returns false.
		if(keyCode == KEY_OPTIONS && allowOptionsButton()){
			bsMenu.loadInGameMenuList();
		}
	}
}

public void startGame(int difficulty, Gauge gauge){

}

public void nextLevel(Gauge gauge){

}

public byte[] saveGame(Gauge gauge){
	return null;
}

public void loadGame(byte[] data, Gauge gauge) throws Exception{

}

public boolean allowOptionsButton(){
	return false;
}

public void unloadGraphics(){

}

public void unloadData(){

}

public void unloadContent(){
	if(type == BSCANVAS_FRAME_SHOWER){
		// Each image slot is cleared first, then every slot of the outer array, so nothing held by
		// `contents` stays referenced.
		for(int i = 0; i < ((Image[])((Object[])contents)[0]).length; i++){
			((Image[])((Object[])contents)[0])[i] = null;
		}
		for(int i = 0; i < ((Object[])contents).length; i++){
			((Object[])contents)[i] = null;
		}
	}else{
		contents = null;
	}
}

public void playSound(Object sound){
	try{
		if(soundOn){
			// The `soundPlaying` flag lets only one resource sound play at a time; a second string
			// request is ignored until `playerUpdate` clears the flag.
			if(sound instanceof String && !soundPlaying){
				soundPlaying = true;
				// A string names a MIDI resource at the root of the application's resources, while
				// a `Player` passed in is simply restarted.
				Player p = Manager.createPlayer(getClass().getResourceAsStream("/" + (String)sound), "audio/midi");
				p.addPlayerListener(this);
				p.start();
			}else if(sound instanceof Player){
				((Player)sound).start();
			}
		}
	}catch(Exception ex){
		// If creating or starting the player fails, the flag is reset so later sounds are not
		// blocked.
		soundPlaying = false;
	}
}

public synchronized void playerUpdate(Player p, String event, Object eventData){
	// Closing the player at end of media raises the CLOSED event, and that event is what clears
	// `soundPlaying`.
	if(event == PlayerListener.END_OF_MEDIA){
		p.close();
	}
	if(event == PlayerListener.CLOSED){
		soundPlaying = false;
	}
}

public void playTone(int tone, int duration, int volume){
	try{
		if(soundOn){
			Manager.playTone(tone, duration, volume);
		}
	}catch(Exception ex){}
}

public void vibrate(int intensity, int duration){
	vibrate(intensity, duration, false);
}

public void vibrate(int intensity, int duration, boolean ignoreOnOff){
	try{
		// Only the duration reaches `Display.vibrate`, and `ignoreOnOff` bypasses the user's
		// vibration setting.
		if(vibrateOn || ignoreOnOff){
			bsMenu.display.vibrate(duration);
		}
	}catch(Exception ex){}
}

public void setLights(boolean on){

}

public Font getFont(int fontType){
	// Masks split one bit set into face, style and size. For example,
	// FACE_PROPORTIONAL|STYLE_BOLD|SIZE_SMALL is 64|1|8 = 73, which gives face 64, style 1 and
	// size 8.
	return Font.getFont((fontType & (Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL)), (fontType & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED)), (fontType & (Font.SIZE_SMALL | Font.SIZE_MEDIUM | Font.SIZE_LARGE)));
}

public String replaceString(String text, String replace, String with){
	// Only the first occurrence is replaced; text without `replace` comes back unchanged.
	if(text.indexOf(replace) != -1){
		return text.substring(0, text.indexOf(replace)) + with + text.substring(text.indexOf(replace) + replace.length(), text.length());
	}
	return text;
}

public String[] wordWrap(String text, Font font, int maxWidth){
	Vector strings = new Vector(20);
	String line = "";
	String word;
	int lineWidth = 0;
	int spaceWidth = font.stringWidth(" ");
	// The trailing space lets the loop take the last word, since each pass cuts text at the next
	// space.
	text += " ";
	while(text.indexOf(" ") != -1){
		word = text.substring(0, text.indexOf(" "));
		int wordWidth = font.stringWidth(word);
		text = text.substring(text.indexOf(" ") + 1);
		// Example with 5px characters, a 3px space and maxWidth 20: for "ab cd", "ab" fits at 10,
		// then "cd" needs 10+3+10 = 23, so "ab" is emitted and "cd" starts the next line. Empty
		// text yields an empty array.
		if(lineWidth + (line.length() > 0 ? spaceWidth : 0) + wordWidth <= maxWidth){
			line += (line.length() > 0 ? " " : "") + word;
		}else if(wordWidth > maxWidth){
			// word wider than a whole line: break it character by character
			if(line.length() > 0){
				strings.addElement(line);
			}
			line = "";
			line += word.charAt(0);
			lineWidth = font.stringWidth(line);
			// The last partial piece stays in `line`, so following words can continue on it.
			for(int i = 1; i < word.length(); i++){
				if(lineWidth + font.stringWidth("" + word.charAt(i)) <= maxWidth){
					line += word.charAt(i);
				}else{
					strings.addElement(line);
					line = "";
					line += word.charAt(i);
				}
				lineWidth = font.stringWidth(line);
			}
		}else{
			strings.addElement(line);
			line = word;
		}
		lineWidth = font.stringWidth(line);
	}
	if(line.length() > 0){
		strings.addElement(line);
	}
	String[] wrappedString = new String[strings.size()];
	strings.copyInto(wrappedString);
	return wrappedString;
}

public void addCheat(int[] keySequence){
	int[][] tempCheats;
	if(cheats != null){
		// The array grows by one row per cheat, copying the existing rows.
		tempCheats = new int[cheats.length + 1][];
		for(int i = 0; i < cheats.length; i++){
			tempCheats[i] = cheats[i];
		}
		tempCheats[cheats.length] = keySequence;
		cheats = tempCheats;
	}else{
		cheats = new int[][]{keySequence};
		this.keySequence = new int[keySequence.length];
	}
	// The shared buffer is widened to the longest cheat so every cheat can be compared against the
	// most recent keys.
	if(keySequence.length > this.keySequence.length){
		this.keySequence = new int[keySequence.length];
	}
}

public void addCheat(String sequence){
	// letters map to the phone keypad keys they are printed on
	int[] keys = new int[sequence.length()];
	for(int i = 0; i < keys.length; i++){
		// Characters other than digits, letters, '*' and '#' leave 0 in their slot.
		if(sequence.charAt(i) == '0') keys[i] = KEY_NUM0;
		if(sequence.charAt(i) == '1') keys[i] = KEY_NUM1;
		if(sequence.charAt(i) == '2' || (sequence.charAt(i) >= 'a' && sequence.charAt(i) <= 'c') || (sequence.charAt(i) >= 'A' && sequence.charAt(i) <= 'C')){
			keys[i] = KEY_NUM2;
		}
		if(sequence.charAt(i) == '3' || (sequence.charAt(i) >= 'd' && sequence.charAt(i) <= 'f') || (sequence.charAt(i) >= 'D' && sequence.charAt(i) <= 'F')){
			keys[i] = KEY_NUM3;
		}
		if(sequence.charAt(i) == '4' || (sequence.charAt(i) >= 'g' && sequence.charAt(i) <= 'i') || (sequence.charAt(i) >= 'G' && sequence.charAt(i) <= 'I')){
			keys[i] = KEY_NUM4;
		}
		if(sequence.charAt(i) == '5' || (sequence.charAt(i) >= 'j' && sequence.charAt(i) <= 'l') || (sequence.charAt(i) >= 'J' && sequence.charAt(i) <= 'L')){
			keys[i] = KEY_NUM5;
		}
		if(sequence.charAt(i) == '6' || (sequence.charAt(i) >= 'm' && sequence.charAt(i) <= 'o') || (sequence.charAt(i) >= 'M' && sequence.charAt(i) <= 'O')){
			keys[i] = KEY_NUM6;
		}
		// P to S and W to Z each span four letters, as on a phone keypad.
		if(sequence.charAt(i) == '7' || (sequence.charAt(i) >= 'p' && sequence.charAt(i) <= 's') || (sequence.charAt(i) >= 'P' && sequence.charAt(i) <= 'S')){
			keys[i] = KEY_NUM7;
		}
		if(sequence.charAt(i) == '8' || (sequence.charAt(i) >= 't' && sequence.charAt(i) <= 'v') || (sequence.charAt(i) >= 'T' && sequence.charAt(i) <= 'V')){
			keys[i] = KEY_NUM8;
		}
		if(sequence.charAt(i) == '9' || (sequence.charAt(i) >= 'w' && sequence.charAt(i) <= 'z') || (sequence.charAt(i) >= 'W' && sequence.charAt(i) <= 'Z')){
			keys[i] = KEY_NUM9;
		}
		if(sequence.charAt(i) == '*') keys[i] = KEY_STAR;
		if(sequence.charAt(i) == '#') keys[i] = KEY_POUND;
	}
	addCheat(keys);
}

public int getCheat(int keyCode){
	int cheat = -1;
	
	// Keys are recorded only while paused; otherwise -1 is returned at once.
	if(paused){
		keySequence[currentKey] = keyCode;
		currentKey++;
		for(int c = 0; c < cheats.length; c++){
			// Only cheats no longer than the keys typed so far are tested, each against the latest
			// keys.
			if(cheats[c].length <= currentKey){
				cheat = c;
				for(int i = 0; i < cheats[c].length; i++){
					if(cheats[c][i] != keySequence[currentKey - cheats[c].length + i]){
						cheat = -1;
					}
				}
				// A match resets the buffer and unpauses the game. With `currentKey` now 0, later
				// cheats are skipped, so the index of the first matching cheat is returned.
				if(cheat != -1){
					currentKey = 0;
					bsMenu.setPaused(false);
					bsMenu.canvas.showNotify();
				}
			}
		}
		if(currentKey == keySequence.length){
			// buffer full: drop the oldest key
			currentKey--;
			for(int c = 0; c < keySequence.length - 1; c++){
				keySequence[c] = keySequence[c + 1];
			}
		}
	}
	return cheat;
}

public int getRandom(int range){
	int i = random.nextInt();
	// Negative values map to -(i+1), so Integer.MIN_VALUE becomes Integer.MAX_VALUE with no
	// overflow, and the result is always 0 to range-1.
	if(i < 0) i = -(i + 1);
	// Any range above zero works; zero throws ArithmeticException. With range 4 the divisor is
	// 536870912, so i = 1000000000 gives 1 and Integer.MAX_VALUE gives 3.
	return i / (Integer.MAX_VALUE / range + 1);
}

}
