/*
 * Runs the title sequence and main menu. On a first run it shows the brand logo, if that image
 * loads, then the publisher logo, then the splash. Otherwise it starts at the splash. A timer task
 * calls updateAnimation every 50 ms to advance these states, and paint draws the current one. The
 * constructor loads saved settings and the highest unlocked level from two record stores into
 * GameView, and builds the static menu and forms. New game or a chosen level moves to the slide
 * state, whose end stops the timer and starts the game through the midlet.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuScreen extends FullCn implements CommandListener {

  private byte state; // 0 = brand logo, 1 = publisher logo, 2 = splash, 3 = slide
  private Image publisherLogo;
  private Image brandLogo = null;
  private short height, width;

  public Command menuCommand = new Command("menu", Command.SCREEN, 1);
  public static Command backCommand = new Command("Back", Command.BACK, 1);
  public static Command okCommand = new Command("OK", Command.BACK, 1);

  public static List mainMenu;
  public static String menuItems[] = {
    "New game",
    "Choose level",
    "High scores",
    "Help",
    "About",
    "Settings",
    "Exit"
  };

  /**
   * Set once the splash is reached. Until then the menu command does nothing, so the logo states
   * cannot be skipped.
   */
  public boolean unlocked = false;

  public static Image levelIcon, levelItemIcon;
  public static Image highScoreIcon, newGameIcon;
  public static Form settingsForm;
  public static Form helpForm, aboutForm;

  public static ChoiceGroup settingsChoices; // Music, sound, vibrate

  private List levelList;
  private CavemanMidlet midlet;
  private MenuAnimationTask animationTask;
  private Timer timer;
  private Image splashImage;
  /**
   * Inset of the closing slide on each side. It grows every tick until the splash is fully
   * covered.
   */
  private short slideX = 0,slideY = 0;
  public long time = 0;
  public boolean ready = true;
  /**
   * Milliseconds counted by updateAnimation in 50 ms steps. It is reset when the brand logo gives
   * way, so each logo gets its own 1500 ms.
   */
  public int elapsed = 0;

  public MenuScreen(CavemanMidlet midlet, boolean firstRun)
  throws Exception {
    this.midlet = midlet;
    height = (short)getHeight();
    width = (short)getWidth();
    // The publisher logo and splash images must load or the constructor throws. The brand logo is
    // optional, and without it state 0 is skipped.
    publisherLogo = Image.createImage("/resources/ms_logo.png");
    splashImage = Image.createImage("/resources/splash.png");
    try {
        brandLogo = Image.createImage("/resources/brand_logo.png");
    } catch (Exception e) {
    }
    if(firstRun) {
      if(brandLogo == null)
	state = 1;
      else
	state = 0;
    } else {
      state = 2;
    }
    // icons.png is a row of 12x12 cells selected by column. menuIcons is filled in menuItems
    // order.
    Image icons = Image.createImage("/resources/icons.png");
    Image[] menuIcons = new Image[menuItems.length];
    // For example, column 5 is drawn at x offset -60, so pixels 60 to 71 of the strip land in the
    // 12x12 buffer.
    menuIcons[0] = cropImage(icons, 5, 0, 12, 12, 0, 0);
    menuIcons[1] = cropImage(icons, 6, 0, 12, 12, 0, 0);
    menuIcons[2] = cropImage(icons, 4, 0, 12, 12, 0, 0);
    menuIcons[3] = cropImage(icons, 1, 0, 12, 12, 0, 0);
    menuIcons[4] = cropImage(icons, 3, 0, 12, 12, 0, 0);
    menuIcons[5] = cropImage(icons, 0, 0, 12, 12, 0, 0);
    menuIcons[6] = cropImage(icons, 2, 0, 12, 12, 0, 0);
    levelIcon = cropImage(icons, 10, 0, 12, 12, 0, 0);
    // levelItemIcon is reused for every row of the level list.
    levelItemIcon = menuIcons[1];
    highScoreIcon = menuIcons[2];
    newGameIcon = menuIcons[0];

    Image[] settingsIcons = new Image[3];
    settingsIcons[0] = cropImage(icons, 7, 0, 12, 12, 0, 0);
    settingsIcons[1] = cropImage(icons, 8, 0, 12, 12, 0, 0);
    settingsIcons[2] = cropImage(icons, 9, 0, 12, 12, 0, 0);
    RecordStore recordStore = null;
    // The full strip is released once every icon has been cropped.
    icons = null;
    System.gc();
    try {
        recordStore = RecordStore.openRecordStore("settings", true);
        byte[] record;
        // A new settings store is seeded with all three options on (value 7). The byte is then
        // decoded into the GameView flags.
        if(recordStore.getNumRecords() == 0) {
            record = new byte[1];
            record[0] = 7; // bit 0 music, bit 1 sound, bit 2 vibrate
            recordStore.addRecord(record, 0, 1);
        } else {
            record = recordStore.getRecord(1);
        }
        recordStore.closeRecordStore();
        GameView.musicOn = (record[0] & 0x01) == 0x01;
        GameView.soundOn = (record[0] & 0x02) == 0x02;
        GameView.vibrateOn = (record[0] & 0x04) == 0x04;
        recordStore = RecordStore.openRecordStore("levels", true);
        // A new levels store starts at 0, so Choose level lists only the first level until
        // saveLevel stores a higher value.
        if(recordStore.getNumRecords() == 0) {
            record = new byte[1];
            record[0] = 0;
            recordStore.addRecord(record, 0, 1);
        } else {
            record = recordStore.getRecord(1);
        }
        recordStore.closeRecordStore();
        // maxLevel is the highest listed index, so the level list has maxLevel + 1 entries.
        GameView.maxLevel = record[0];
    } catch (Exception e) {
        // A store left open by the failure is closed.
        if(recordStore != null) {
          try { recordStore.closeRecordStore(); } catch (Exception ce) {}
        }
    }

    settingsForm = new Form("Settings");
    String[] choiceTitles = {
      "Music",
      "Sound",
      "Vibrate"
    };
    // Each choice index matches one bit of the settings byte: 0 is music, 1 is sound, 2 is
    // vibrate.
    settingsChoices = new ChoiceGroup("",
    Choice.MULTIPLE, choiceTitles, settingsIcons);
    settingsChoices.setSelectedIndex(0, GameView.musicOn);
    settingsChoices.setSelectedIndex(1, GameView.soundOn);
    settingsChoices.setSelectedIndex(2, GameView.vibrateOn);
    settingsForm.append(settingsChoices);
    settingsForm.addCommand(okCommand);
    settingsForm.setCommandListener(this);

    helpForm = new Form("Help");
    helpForm.append("Fred the Caveman has lost all his Christmas presents! Help him collect every present from each level. Watch out, though, as evil gingerbread men roam the forest, sleeping snowmen can be woken up and falling snowballs squash everything in their path! You can push snowballs to help you on your way.\nUse 2, 4, 6, 8 or the directional keys to move.\nUse 5 to bring up the mini-map which gives you an overview of the level.");
    helpForm.addCommand(backCommand);
    helpForm.setCommandListener(this);

    aboutForm = new Form("About");
    aboutForm.append("CaveMan X-mas Edition\n"+
    midlet.getAppProperty("MIDlet-Version")+"\n"
    +"CaveMan X-mas Edition is a product of Example Studio Ltd. For more information, questions or feedback please email support@examplestudio.example.\n"
    +"Copyright Example Studio Ltd 2002. All Rights Reserved.");
    aboutForm.addCommand(backCommand);
    aboutForm.setCommandListener(this);

    // mainMenu and the forms are static, so each construction replaces them and makes this
    // instance their listener.
    mainMenu = new List("Menu", Choice.IMPLICIT, menuItems, menuIcons);
    mainMenu.setCommandListener(this);

    timer = new Timer();
    animationTask = new MenuAnimationTask(this);
    // The period of 50 ms matches the step that updateAnimation adds to elapsed.
    timer.schedule(animationTask, 50L, 50L);
    this.addCommand(menuCommand);
    this.setCommandListener(this);
    // When starting at the splash, the menu is unlocked and music starts here, because
    // updateAnimation does this only when leaving state 1.
    if(state == 2) {
      unlocked = true;
      GameView.playTrack(6, 0);
    }
    repaint();
  }

  /**
   * Copies one w by h cell, at grid column col and row row and shifted by x and y, by drawing the
   * source into a buffer at a negative offset. createImage(buffer) returns an immutable copy of
   * that mutable buffer.
   */
  public Image cropImage(Image src, int col, int row, int w,
  int h, int x, int y) {
    Image buffer = Image.createImage(w, h);
    buffer.getGraphics().drawImage(src, -x-(col*w), -y-(row*h),
    Graphics.TOP | Graphics.LEFT);
    return Image.createImage(buffer);
  }

  /**
   * Writes the store only when a choice differs from the GameView flags, so OK with no change does
   * no storage work. The byte is rebuilt from the flags and replaces record 1, which the
   * constructor created. For example, music and vibrate on give 0x01 | 0x04 = 5.
   */
  public static void saveSettings() {
    if(settingsChoices.isSelected(0) != GameView.musicOn
    || settingsChoices.isSelected(1) != GameView.soundOn
    || settingsChoices.isSelected(2) != GameView.vibrateOn) {
      GameView.musicOn = settingsChoices.isSelected(0);
      GameView.soundOn = settingsChoices.isSelected(1);
      GameView.vibrateOn = settingsChoices.isSelected(2);
      RecordStore recordStore = null;
      try {
        recordStore = RecordStore
        .openRecordStore("settings", true);
        byte[] settings = {0};
        if(GameView.musicOn) settings[0] |= 0x01;
        if(GameView.soundOn) settings[0] |= 0x02;
        if(GameView.vibrateOn) settings[0] |= 0x04;
        recordStore.setRecord(1, settings, 0, 1);
        recordStore.closeRecordStore();
      } catch (Exception e) {
        e.printStackTrace();
        if(recordStore != null) {
          try { recordStore.closeRecordStore(); } catch (Exception ce) {}
        }
      }
    }
  }

  /**
   * Handles commands from this canvas, the forms, the main menu and the level list. Menu entries
   * are matched by their text against menuItems, so the list strings must stay equal to that
   * array.
   */
  public void commandAction(Command c, Displayable s) {
    if(c == menuCommand) {
      if(unlocked) {
        Display.getDisplay(midlet).setCurrent(mainMenu);
      }
    } else if(c == backCommand) {
        Display.getDisplay(midlet).setCurrent(mainMenu);
    } else if(c == okCommand) {
        // Only the settings form carries okCommand. Music is stopped or restarted to match the
        // saved setting.
        saveSettings();
        if(!GameView.musicOn) {
          GameView.stopTrack(6);
        } else GameView.playTrack(6, 0);
        Display.getDisplay(midlet).setCurrent(mainMenu);
    } else if(c == List.SELECT_COMMAND) {
      if(s == levelList) {
        // A negative index means no row is selected. The canvas is shown either way, but only a
        // selected level starts the slide.
        if(levelList.getSelectedIndex() >= 0) {
          GameView.selectedLevel = (byte)levelList.getSelectedIndex();
          state = 3;
        }
        Display.getDisplay(midlet).setCurrent(this);
      } else {
        String choice = mainMenu.getString(mainMenu.getSelectedIndex());
        if(choice.equals(menuItems[0])) {
          // New game always begins at the first level.
          GameView.selectedLevel = 0;
          Display.getDisplay(midlet).setCurrent(this);
          state = 3;
        } else if(choice.equals(menuItems[1])) {
          // Lists levels 0 to maxLevel, numbered from 1, so maxLevel 2 gives rows starting "1-",
          // "2-" and "3-", each followed by the level name. GameView.levelNames needs at least
          // maxLevel + 1 entries.
          String[] levels = new String[GameView.maxLevel+1];
          Image[] icons = new Image[GameView.maxLevel+1];
          for(int i = 0; i < GameView.maxLevel+1; ++i) {
            icons[i] = levelItemIcon;
            levels[i] = (i+1)+"-"+GameView.levelNames[i];
          }
          levelList = new List("Choose Level", Choice.IMPLICIT,
          levels, icons);
          levelList.addCommand(backCommand);
          levelList.setCommandListener(this);
          Display.getDisplay(midlet).setCurrent(levelList);
        } else if(choice.equals(menuItems[2])) {
          midlet.highScores.showReturn(mainMenu);
        } else if(choice.equals(menuItems[3])) {
          Display.getDisplay(midlet).setCurrent(helpForm);
        } else if(choice.equals(menuItems[4])) {
          Display.getDisplay(midlet).setCurrent(aboutForm);
        } else if(choice.equals(menuItems[5])) {
          Display.getDisplay(midlet).setCurrent(settingsForm);
        } else if(choice.equals(menuItems[6])) {
          // The menu's own timer is stopped first, because exit cancels only the midlet's timer.
          timer.cancel();
          CavemanMidlet.exit();
        }
      }
    }
  }

  /**
   * Stores GameView.maxLevel as the single byte of record 1. That record is created by the
   * constructor, so the levels store must have been seeded first.
   */
  public static void saveLevel() {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore
      .openRecordStore("levels", true);
      byte[] data = {GameView.maxLevel};
      recordStore.setRecord(1, data, 0, 1);
      recordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      if(recordStore != null) {
        try { recordStore.closeRecordStore(); } catch (Exception ce) {}
      }
    }
  }

    // paint and the timer's change of state hold the lock, so a paint never sees a logo state
    // whose image is already dropped.
    public synchronized void paint(Graphics g) {
        switch(state) {
            case 3: //Slide
                g.setColor(0xFFFFFF);
                g.fillRect(0,0,width,height);
                // Once either inset reaches half the screen, nothing of the splash is visible, so
                // a loading message is drawn instead. Otherwise the splash is clipped to a
                // rectangle that shrinks by slideX and slideY on each side.
                if((slideX >= width/2) || (slideY >= height/2)) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                    g.setClip(0,0,width,height);
                    g.setColor(0,0,0);
                    g.drawString("Loading",width/2,height/2,Graphics.BOTTOM|Graphics.HCENTER);
                    g.drawString("Please Wait...",width/2,height/2,Graphics.TOP|Graphics.HCENTER);
                } else {
                    g.setClip(slideX,slideY,width-slideX*2,height-slideY*2);
                    g.drawImage(splashImage, 0, 0,
                    Graphics.TOP| Graphics.LEFT);
                }
            break;
            case 2: //Splash
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, width, height);
                g.drawImage(splashImage, width/2, height/2,
                Graphics.HCENTER | Graphics.VCENTER);
            break;
            case 1: // publisher logo
                int textY, imgY;
                Font bigFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(bigFont);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, width, height);
                g.setColor(0, 0, 0);
                // The logo, the title line and the "presents" line are stacked and centred
                // vertically as one block.
                imgY =
                (height/2)-((bigFont.getHeight()+smallFont.getHeight()+
                publisherLogo.getHeight())/2);
                g.drawImage(publisherLogo, width/2, imgY,
                Graphics.TOP | Graphics.HCENTER);
                textY= imgY + publisherLogo.getHeight();
                g.drawString("example studio",
                width/2, textY, Graphics.TOP
                | Graphics.HCENTER);
                textY = textY + bigFont.getHeight();
                g.setFont(smallFont);
                g.drawString("presents",
                width/2, textY, Graphics.TOP
                | Graphics.HCENTER);
            break;
            case 0: // brand logo
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                g.drawImage(brandLogo,width/2, height/2,
                Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void updateAnimation() {
        elapsed+= 50;
        switch (state) {
            // The splash stays until the user opens the menu. No timed change happens in this
            // state.
            case 2: // splash
                 break;
            case 3: // slide
                // When the inset reaches the full width, the slide ends. The timer and large
                // images are released before the game starts.
                if(slideX >= width) {
                    GameView.stopTrack(6);
                    timer.cancel();
                    splashImage = null;
                    levelList = null;
                    animationTask = null;
                    timer = null;
                    System.gc();
                    midlet.startGame();
                    break;
                }
                // Steps are truncated. For example, width 128 gives steps of 4, so slideX reaches
                // the full width after 32 ticks.
                slideX += (width/30);
                slideY += (height/30);
                repaint();
            break;
            case 1: // publisher logo
                // 1500 ms is 30 ticks of 50 ms.
                if(elapsed >= 1500) {
                    synchronized(this) {
                        publisherLogo = null;
                        state = 2;
                    }
                    unlocked = true;
                    repaint();
                    GameView.playTrack(6, 0);
                }
            break;
            case 0:
                // elapsed is reset here so the publisher logo also gets a full 1500 ms.
                if(elapsed >= 1500) {
                    synchronized(this) {
                        brandLogo = null;
                        state = 1;
                    }
                    repaint();
                    elapsed = 0;
                }
        }
    }
}
