/*
 * Runs the game as a MIDlet around the BSCanvas passed in, and makes itself that canvas's bsMenu
 * and command listener. On first start it shows a gauge form and runs a BSCanvas loader on it.
 * loadMIDLet, given such a gauge, reads the texts, the Settings record and whether a Save store
 * exists, then hands the screen to a splash BSCanvas. The menus and the info form send their
 * selections to commandAction, which switches screens, sets the difficulty or the options, and
 * starts more loaders for new, continued, saved or next-level races. Sound, vibration and the
 * per-cup top scores share one record, written on exit and read back at start.
 */
package com.jalderia.bsmenu2litemidp2.siemens65series;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The framework's MIDlet: start-up, menus, options, top scores and the record stores around a
 * game's BSCanvas.
 */
public class BSMenu extends MIDlet implements CommandListener{
	/**
	 * Value of displayNext that makes the info form's OK return to the main menu.
	 */
	public static int MAIN_MENU_LIST = 1;

	public BSCanvas canvas;
	public Display display;
	public List mainMenuList;
	public String[] mainMenuListStrings;
	public String[] words;
	// the best score of each cup, one byte per cup: cup n in bits n*8 to n*8+7
	public int topScore;
	public Object topScoreSound;
	/**
	 * Index of the cup chosen from cupList: 0, 1 or 2.
	 */
	public int difficulty;
	/**
	 * Chooses the screen that follows the info form; only MAIN_MENU_LIST is acted on in
	 * commandAction.
	 */
	public int displayNext;

	/**
	 * One colour per splash frame; its length also sets how many splash images are loaded.
	 */
	private int[] frameColours;
	/**
	 * Makes sure the loading runs once, so a startApp after pauseApp resumes instead of reloading.
	 */
	private boolean started;
	/**
	 * Held only while a loader runs; unloadProgressBar drops it.
	 */
	private Form progressForm;
	private BSCanvas frameShower, topScoreCanvas;
	private List cupList, optionsList, inGameMenuList;
	private Form infoForm;

public BSMenu(BSCanvas canvas, boolean soundOn, boolean vibrateOn, int[] frameColours){
	this.canvas = canvas;
	this.frameColours = frameColours;
	// These defaults stand until loadMIDLet finds a Settings record to override them.
	canvas.soundOn = soundOn;
	canvas.vibrateOn = vibrateOn;
	canvas.bsMenu = this;
	canvas.commandListener = this;
}

public void startApp(){
	if(!started){
		started = true;
		display = Display.getDisplay(this);
		loadProgressBar(BSCanvas.BSCANVAS_LOAD_MIDLET);
	}
}

public void pauseApp(){
	// a race on screen comes back paused
	if(display.getCurrent() == canvas){
		// Any other screen stays as it is, since only the race canvas has a state to pause.
		setPaused(true);
	}
}

public void destroyApp(boolean unconditional){
	// Sound, vibration and topScore reach storage here and on the Exit entry; changing an option
	// does not save by itself.
	saveSettings();
}

/**
 * Shows a progress screen and starts a BSCanvas worker of the given type on its gauge.
 */
private void loadProgressBar(int type){
	// On the first load words is still null, so the gauge has no label and the form an empty
	// title.
	Gauge gauge = new Gauge(words == null ? null : words[17], false, 100, 0);
	progressForm = new Form(words == null ? "" : words[0]);
	progressForm.append(gauge);
	display.setCurrent(progressForm);
	// run() is called directly rather than on a new Thread, so the loader's work runs on this
	// thread before loadProgressBar returns.
	new BSCanvas(this, type, gauge).run();
}

public void unloadProgressBar(){
	progressForm = null;
}

/**
 * Reads the language texts, the settings and top scores, builds the main menu and shows the
 * splash frames.
 */
public void loadMIDLet(Gauge gauge){
	try{
		// Read one char at a time through a UTF-8 reader so non-ASCII texts decode correctly.
		InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/lang.txt"), "UTF-8");
		StringBuffer text = new StringBuffer();
		int c;
		while((c = reader.read()) != -1){
			text.append((char)c);
		}
		reader.close();
		// one entry a line: the words, a line "=", then the game's texts as "font text"
		Vector lines = new Vector();
		String rest = text.toString();
		// Any text after the last newline is not added, so the file must end with a newline for
		// its last line to count.
		while(rest.indexOf("\n") != -1){
			lines.addElement(rest.substring(0, rest.indexOf("\n")));
			rest = rest.substring(rest.indexOf("\n") + 1);
		}
		// Example: 40 lines with "=" at index 32 give 32 words and 40 - 32 - 1 = 7 game texts.
		int split = lines.indexOf("=");
		words = new String[split];
		canvas.langT = new String[lines.size() - split - 1];
		canvas.langA = new byte[canvas.langT.length];
		for(int i = 0; i < words.length; i++){
			words[i] = (String)lines.elementAt(i);
		}
		for(int i = 0; i < canvas.langT.length; i++){
			String line = (String)lines.elementAt(split + 1 + i);
			// The number before the first space is stored as a byte in langA; the rest of the line
			// becomes the text in langT.
			canvas.langA[i] = (byte)Integer.parseInt(line.substring(0, line.indexOf(" ")));
			canvas.langT[i] = line.substring(line.indexOf(" ") + 1);
		}
	}catch(Exception e){}
	gauge.setValue(30);

	try{
		// The read order must match saveSettings: two booleans, then the int. A missing store
		// throws, which keeps the defaults and a topScore of 0.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(readRecord("Settings")));
		canvas.soundOn = dis.readBoolean();
		canvas.vibrateOn = dis.readBoolean();
		topScore = dis.readInt();
	}catch(Exception e){}
	gauge.setValue(40);

	mainMenuListStrings = new String[]{words[2], words[31], words[3], words[4]};
	try{
		// Opening with create set to false throws when there is no Save store. The store is closed
		// at once because only its existence matters here.
		RecordStore.openRecordStore("Save", false).closeRecordStore();
		// Continue goes first, shifting the other entries down by one; commandAction therefore
		// matches entries by text, not index.
		mainMenuListStrings = insertString(mainMenuListStrings, words[1], 0);
	}catch(Exception e){}
	canvas.completeBSCanvasSetup(gauge);
	gauge.setValue(60);

	Image[] frames = new Image[frameColours.length];
	for(int i = 0; i < frames.length; i++){
		try{
			frames[i] = Image.createImage("/splash" + i + ".png");
		}catch(Exception e){
			// A blank 1x1 image takes the place of a missing file, so frames stays the same length
			// as frameColours.
			frames[i] = Image.createImage(1, 1);
		}
	}
	gauge.setValue(100);
	frameShower = new BSCanvas(this, BSCanvas.BSCANVAS_FRAME_SHOWER, new Object[]{frames, frameColours, new Integer(0), new Integer(1500)});
	display.setCurrent(frameShower);
	unloadProgressBar();
}

public void unloadFrameShower(){
	frameShower.unloadContent();
	frameShower = null;
}

public void loadMainMenuList(){
	mainMenuList = new List(words[0], List.IMPLICIT, mainMenuListStrings, null);
	mainMenuList.setCommandListener(this);
	display.setCurrent(mainMenuList);
}

public void loadInGameMenuList(){
	setPaused(true);
	// Entry order matters: commandAction maps index 0 to resume, 1 to save and any other to the
	// main menu.
	inGameMenuList = new List(words[0], List.IMPLICIT, new String[]{words[12], words[13], words[15]}, null);
	inGameMenuList.setCommandListener(this);
	display.setCurrent(inGameMenuList);
}

private void loadOptionsList(){
	// Rebuilt on each change so the labels show the current state: words[10] when a flag is on,
	// words[11] when it is off.
	optionsList = new List(words[3], List.IMPLICIT, new String[]{words[8] + ": " + (canvas.soundOn ? words[10] : words[11]), words[9] + ": " + (canvas.vibrateOn ? words[10] : words[11]), words[15]}, null);
	optionsList.setCommandListener(this);
	display.setCurrent(optionsList);
}

public void loadInfoForm(String title, String text){
	infoForm = new Form(title);
	infoForm.append(text);
	infoForm.addCommand(new Command(words[16], Command.OK, 0));
	infoForm.setCommandListener(this);
	display.setCurrent(infoForm);
}

public void drawTopScore(Graphics g){
	g.setColor(0xffffff);
	g.fillRect(0, 0, topScoreCanvas.getWidth(), topScoreCanvas.getHeight());
	g.setColor(0);
	for(int i = 0; i < 3; i++){
		// Byte i holds cup i's best. Example: topScore 0x0c0805 shows 5, 8 and 12, one line per
		// font height down from y = 2.
		g.drawString(words[5 + i] + ": " + ((topScore >> (i * 8)) & 255), 2, 2 + i * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
	}
}

public void unloadTopScoreCanvas(){
	topScoreCanvas = null;
}

public void setPaused(boolean paused){
	canvas.paused = paused;
}

public void commandAction(Command c, Displayable d){
	// The race's commands are matched by identity first, whatever displayable they come with.
	if(c == canvas.DISPLAY_CANVAS){
		display.setCurrent(canvas);
		unloadProgressBar();
	}else if(c == canvas.LEVEL_ENDED){
		loadProgressBar(BSCanvas.BSCANVAS_NEXT_LEVEL);
	}else if(d == null){
		// the game's other commands (GAME_ENDED and its own) show nothing here
	}else if(d == mainMenuList){
		String entry = mainMenuList.getString(mainMenuList.getSelectedIndex());
		if(entry.equals(words[1])){
			// Unpaused before loading, so the continued race starts running.
			setPaused(false);
			loadProgressBar(BSCanvas.BSCANVAS_LOAD_GAME);
		}else if(entry.equals(words[2])){
			cupList = new List(words[2], List.IMPLICIT, new String[]{words[5], words[6], words[7]}, null);
			cupList.setCommandListener(this);
			display.setCurrent(cupList);
		}else if(entry.equals(words[31])){
			display.setCurrent(topScoreCanvas = new BSCanvas(this, BSCanvas.BSCANVAS_TOP_SCORE, null));
		}else if(entry.equals(words[3])){
			loadOptionsList();
		}else if(entry.equals(words[4])){
			saveSettings();
			notifyDestroyed();
		}
	}else if(d == cupList){
		// The index of the selected cup becomes the difficulty read by the new-game loader.
		difficulty = cupList.getSelectedIndex();
		setPaused(false);
		loadProgressBar(BSCanvas.BSCANVAS_NEW_GAME);
	}else if(d == optionsList){
		int i = optionsList.getSelectedIndex();
		if(i == 0){
			canvas.soundOn = !canvas.soundOn;
		}else if(i == 1){
			canvas.vibrateOn = !canvas.vibrateOn;
		}
		if(i == 2){
			loadMainMenuList();
		}else{
			loadOptionsList();
		}
	}else if(d == inGameMenuList){
		int i = inGameMenuList.getSelectedIndex();
		if(i == 0){
			setPaused(false);
			display.setCurrent(canvas);
		}else if(i == 1){
			loadProgressBar(BSCanvas.BSCANVAS_SAVE_GAME);
		}else{
			// Leaving the race keeps it paused; the main menu is simply shown.
			loadMainMenuList();
		}
	}else if(d == infoForm){
		if(displayNext == MAIN_MENU_LIST){
			loadMainMenuList();
		}
	}
}

private void saveSettings(){
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);
	try{
		dos.writeBoolean(canvas.soundOn);
		dos.writeBoolean(canvas.vibrateOn);
		dos.writeInt(topScore);
	}catch(Exception e){}
	// The boolean from writeRecord is ignored, so a failed write leaves the previous record.
	writeRecord("Settings", baos.toByteArray());
}

/**
 * Replaces the record store's content with one record.
 */
public boolean writeRecord(String name, byte[] data){
	try{
		try{
			// Deleting the old store first means the new store holds just this record, which
			// readRecord expects at ID 1. A missing store is ignored. If a later step fails, false
			// is returned, and the old content is already gone.
			RecordStore.deleteRecordStore(name);
		}catch(Exception e){}
		RecordStore rs = RecordStore.openRecordStore(name, true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
		return true;
	}catch(Exception e){
		return false;
	}
}

/**
 * Throws when the record store or its record is missing.
 */
public byte[] readRecord(String name) throws Exception{
	RecordStore rs = RecordStore.openRecordStore(name, false);
	try{
		return rs.getRecord(1);
	}finally{
		// The store is closed even when getRecord throws, for example on a store without records.
		rs.closeRecordStore();
	}
}

public int stringIndex(String[] array, String s){
	for(int i = 0; i < array.length; i++){
		// The first equal entry wins; -1 means absent.
		if(array[i].equals(s)){
			return i;
		}
	}
	return -1;
}

/**
 * index may run from 0 to array.length. Example: inserting at 0 into four entries gives five, with
 * the old ones at 1 to 4.
 */
public String[] insertString(String[] array, String s, int index){
	String[] result = new String[array.length + 1];
	System.arraycopy(array, 0, result, 0, index);
	result[index] = s;
	System.arraycopy(array, index, result, index + 1, array.length - index);
	return result;
}

/**
 * Only the first occurrence is removed; when s is absent, the same array is returned.
 */
public String[] removeString(String[] array, String s){
	int index = stringIndex(array, s);
	if(index == -1){
		return array;
	}
	String[] result = new String[array.length - 1];
	System.arraycopy(array, 0, result, 0, index);
	System.arraycopy(array, index + 1, result, index, result.length - index);
	return result;
}
}
