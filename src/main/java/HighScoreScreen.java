/*
 * Keeps a six-entry high score table in memory and in record 1 of a record store, and draws it
 * full screen. The constructor loads the table, or recreates the store with zero scores when it
 * does not hold exactly one record. submitScore inserts a score in descending order and shows a
 * name form. On OK the table is saved and shown, and a key press then leaves for the screen given
 * to submitScore or showReturn. showNotify loads the images on show and hideNotify drops them on
 * hide, so paint relies on them being loaded while the table is visible.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreScreen extends FullCn
        implements CommandListener {

    public final String recordStoreName = "Caveman HighScore";
    public final int maxEntries = 6;
    public Image background;
    public Image tile;
    public String[] names;
    public int[] scores;
    private Command okCommand = new Command("OK", Command.BACK, 1);
    public CavemanMidlet midlet;
    public Displayable returnScreen = null;
    /**
     * Slot that the pending name from the form is written to. submitScore sets it and
     * commandAction reads it.
     */
    public int editIndex;

    public HighScoreScreen(CavemanMidlet midlet) {
        this.midlet = midlet;
        names = new String[maxEntries];
        scores = new int[maxEntries];
        RecordStore recordStore = null;
        try {
	  recordStore = RecordStore.openRecordStore(recordStoreName, true);
	  // Any record count other than one, such as a new empty store, is treated as missing. The
	  // store is deleted and reseeded with a single record of six (0, "NEW") pairs.
	  if(recordStore.getNumRecords() != 1) {
	    recordStore.closeRecordStore();
	    RecordStore.deleteRecordStore(recordStoreName);
	    recordStore = RecordStore.openRecordStore(recordStoreName, true);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream output = new DataOutputStream(baos);
	    String defaultName = "NEW";
	    for(int i = 0; i < maxEntries; ++i) {
	      scores[i] = 0;
	      names[i] = defaultName;
	      output.writeInt(0);
	      output.writeUTF(defaultName);
	    }
	    byte[] data = baos.toByteArray();
	    recordStore.addRecord(data, 0, data.length);
	    recordStore.closeRecordStore();
	  } else {
	    // Record 1 holds six int/UTF pairs in table order, the same layout written when seeding
	    // and by commandAction.
	    ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
	    DataInputStream input = new DataInputStream(bais);
	    for(int i = 0; i < maxEntries; ++i) {
	      scores[i] = input.readInt();
	      names[i] = input.readUTF();
	    }
	    recordStore.closeRecordStore();
	  }
        } catch(Exception e) {
	  // On failure the entries read or set so far are kept, and the store is closed if it was
	  // opened.
	  System.out.println(e.toString());
	  e.printStackTrace();
	  if(recordStore != null) {
	    try { recordStore.closeRecordStore(); } catch (Exception ce) {}
	  }
        }
    }


    public void showNotify() {
        try {
            background = Image.createImage("/resources/highscores.png");
            tile = Image.createImage("/resources/highScoreTile.png");
        } catch (Exception e) {
	  e.printStackTrace();
	}
    }

    public void hideNotify() {
        // Dropping the images frees memory while the table is hidden. showNotify reloads them
        // before the next paint.
        background = null;
        tile = null;
        System.gc();
    }

    public TextField nameField;

    public void commandAction(Command c, Displayable d) {
        if(c == okCommand) {
            RecordStore recordStore = null;
            try {
                if(nameField.getString().length() > 0) {
                    names[editIndex] = nameField.getString();
                } else {
		  // An empty name is stored as a single space.
		  names[editIndex] = " ";
                }
                // The whole table is rewritten into record 1. If the save fails, the new entry
                // still remains in memory and the store is closed.
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(baos);
                for(byte i = 0; i < maxEntries; ++i) {
		  output.writeInt(scores[i]);
		  output.writeUTF(names[i]);
                }
                byte[] data = baos.toByteArray();
                recordStore.setRecord(1, data, 0, data.length);
                recordStore.closeRecordStore();
	    } catch (Exception e) {
	        System.out.println(e.toString());
	        e.printStackTrace();
	        if(recordStore != null) {
	            try { recordStore.closeRecordStore(); } catch (Exception ce) {}
	        }
            }
            // After saving, the table is shown. returnScreen was set by submitScore, so a key
            // press leaves for that screen.
            Display.getDisplay(midlet).setCurrent(this);
	}
    }

    public void paint(Graphics g) {
        int x = 5;
        int y = 5;
        g.setColor(0x0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(background, 0, 0,
        Graphics.TOP |Graphics.LEFT);
        // Entries start 36 pixels down (5 + 31), and each entry takes 15 pixels.
        y += 31;
        final int tileSize = 12;
        int columns, rows, rx, ry;
        columns = getWidth()/tileSize;
        // Tiles cover only the area below the background image. Counts round up so a partial last
        // column or row is still filled. For example, a width of 130 gives 10 full columns plus
        // one for the 10-pixel remainder.
        rows = (getHeight()-background.getHeight())/tileSize;
        if((getWidth() % tileSize) != 0) ++columns;
        if(((getHeight()-background.getHeight()) % tileSize) != 0) ++rows;
        rx = 0;
        for(byte column = 0; column < columns; ++column) {
	    ry = background.getHeight();
	    for(byte row = 0; row < rows; ++row) {
	        g.drawImage(tile, rx, ry, 
	        Graphics.TOP | Graphics.LEFT);
	        ry += tileSize;
		}
	    rx += tileSize;
	}

        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for(byte i = 0; i < maxEntries; ++i) {
	  g.drawString((i+1)+". "+names[i], x, y,
	  Graphics.TOP | Graphics.LEFT);
	  // Names are left-aligned and scores right-aligned, each 5 pixels in from its edge.
	  g.drawString(""+scores[i], getWidth()-x, y,
	  Graphics.TOP | Graphics.RIGHT);
	  y += 15;
        }
    }

    public void submitScore(int score, Displayable returnTo) {
        returnScreen = returnTo;
        // The score goes into the first slot it strictly beats, so a tie ranks below the older
        // entry. Lower entries shift down one place and the last one drops off. For example, 50
        // into 100, 80, 40, ... lands at index 2, and the old 40 moves to index 3.
        for(byte i = 0; i < maxEntries; ++i) {
	  if(score > scores[i]) {
	    for(byte c = (byte)(maxEntries-1); c > i; --c) {
	      scores[c] = scores[c-1];
	      names[c] = names[c-1];
            }
            editIndex = i;
            scores[i] = score;
            // Nothing is saved yet. Saving happens only when OK is chosen on this form.
            Form form = new Form("New high score!");
            nameField = new TextField("No."+(i+1)+" Score "+score, "",
            10, TextField.ANY);
            form.append(nameField);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(form);
            break;
	  }
        }
    }

    /**
     * Uses the same strict comparison as submitScore, so it returns true exactly when submitScore
     * would insert.
     */
    public boolean isHighScore(int score) {
        for(byte i = 0; i < maxEntries; ++i) {
	  if(score > scores[i]) {
	    return true;
	  }
        }
        return false;
    }

    public void showReturn(Displayable returnTo) {
        returnScreen = returnTo;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Any key returns to the screen remembered by submitScore or showReturn.
     */
    public void keyPressed(int keyCode) {
        Display.getDisplay(midlet).setCurrent(returnScreen);
    }
}
