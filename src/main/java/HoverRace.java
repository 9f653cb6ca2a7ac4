/*
 * Runs a hover-race game on top of a BSMenu menu and adds a score screen for the end of a race and
 * for a top-scores menu entry. commandAction sends race-complete and show-scores commands from
 * HoverRaceCanvas to an HSS canvas. HSS first shows the race standings, then the top scores, then
 * goes back to the main menu. Each cup's top score sits in one 8-bit field of the shared int
 * topScore, which HSS reads and updates against the canvas's current score. Screens advance on a
 * key press or after 10 seconds idle.
 */
import com.jalderia.bsmenu2litemidp2.siemens65series.BSMenu;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class HoverRace extends BSMenu {

    public HoverRace() {
        super(new HoverRaceCanvas(), true, true,
              new int[]{0, 0});
        // This reads canvas, which the superclass constructor has just set, so it can only happen
        // after super returns.
        topScoreSound = ((HoverRaceCanvas) canvas).topScoreMelody;
        System.gc();

    }

    /**
     * Race completion is handed to the canvas. Show-scores opens HSS in end-of-game mode. Choosing
     * the words[31] menu entry opens HSS with only the top scores. Any other command goes to
     * BSMenu.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == HoverRaceCanvas.RaceComplete) {
            ((HoverRaceCanvas) canvas).endRace(display);
        } else if (c == HoverRaceCanvas.showScores) {
            // Both steps share one try, so if deleting the "Save" record store throws, the
            // words[1] menu entry is not removed either, and the error is swallowed.
            try {
                RecordStore.deleteRecordStore("Save");
                this.mainMenuListStrings = removeString(this.mainMenuListStrings, words[1]);
            } catch (Exception ex) {}
            // addGrfx matches no branch here, so it falls through to BSMenu's handling before the
            // score screen is shown.
            commandAction(HoverRaceCanvas.addGrfx, null);
            display.setCurrent(new HSS(this, true));
        } else if (c == List.SELECT_COMMAND && s == mainMenuList) {
            if ((mainMenuList.getString(mainMenuList.getSelectedIndex())).equals(words[31])) {
                display.setCurrent(new HSS(this, false));
            } else
                super.commandAction(c, s);
        } else
            super.commandAction(c, s);
    }

    /**
     * HSS is a two-stage score screen. The EOG flag picks the standings page for the first paint.
     * The exit flag decides whether the next key press repaints into the top-scores page or
     * returns to the main menu.
     */
    private static class HSS extends Canvas {
        private final HoverRace race;
        boolean hiScoreNoise;
        /**
         * EOG is cleared on the first paint, so the standings page is drawn only once. exit is set
         * once there is nothing further to show.
         */
        boolean EOG, exit;
        private Timer timer;

        HSS(HoverRace race, boolean EOG) {    //EOG = true: show the race standings before the top scores
            this.race = race;
            exit = false;
            this.EOG = EOG;
            hiScoreNoise = EOG;
        }

        /**
         * The pending timeout is cancelled so it cannot fire a second advance after a real key.
         * The Delay timer calls this with keyCode 0.
         */
        public void keyPressed(int keyCode) {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            if (exit) {
                race.loadMainMenuList();
                race.display.setCurrent(race.mainMenuList);
            } else
                repaint();
        }

        public void paint(Graphics g) {
            // Each mask selects one cup's 8-bit field of topScore, so cup must be 0 to 2 and each
            // stored score lies from 0 to 255.
            final int[] scoreMask = {0xff, 0xff00, 0xff0000,};
            int width, height, leftOffset;
            int cup = ((HoverRaceCanvas) race.canvas).cup;
            // Each paint restarts a 10 second timer that calls keyPressed(0). An idle screen
            // therefore advances the same way a key press does.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new Delay(this), 10000);

            if (EOG) {
                EOG = false;
                // If the stored best for this cup already meets the race score, there is no new
                // record. exit is then set so the next key skips the top-scores page.
                if ((race.topScore & scoreMask[cup]) >> (cup * 8)
                    >= race.canvas.score)
                    exit = true;

                try {
                    g.drawImage(Image.createImage("/win.png"), 0, 0, 0);
                } catch (Exception e) {
                }

                g.setFont(race.canvas.getFont(race.canvas.langA[1]));
                height = g.getFont().getHeight();
                // The label column is as wide as langT[13], and the value column as wide as
                // langT[9], with 10 pixels between them. For example, with widths 60 and 20, width
                // is 90 and leftOffset is 15. Labels then end at centre+15, and values start at
                // centre+25.
                width = ((10 + g.getFont().stringWidth
                                (race.canvas.langT[13])) + g.getFont().
                        stringWidth(race.canvas.langT[9]));

                leftOffset = ((g.getFont().stringWidth(race.canvas.langT[13])) -
                              g.getFont().stringWidth(race.canvas.langT[9])) / 2 - 5;
                g.setColor(0xffffff);
                // The box starts two pixels above the header row and is 5 rows tall. That covers
                // the header plus four racer rows, whose bottoms sit at centre+0 to centre+3 rows.
                g.fillRect(getWidth() / 2 - (width / 2) - 2, getHeight() / 2 -
                                                             ((height * 4) / 2) - 2, width + 4, (height * 5) + 4);

                g.setColor(0x0);
                g.drawRect(getWidth() / 2 - (width / 2) - 2, getHeight() / 2 -
                                                             ((height * 4) / 2) - 2, width + 4, (height * 5) + 4);

                g.drawString(race.canvas.langT[11], getWidth() / 2 +
                                                    leftOffset, getHeight() / 2 - 2 * height,
                             Graphics.RIGHT | Graphics.TOP);

                g.drawString(race.canvas.langT[9], getWidth() / 2 + leftOffset + 10,
                             getHeight() / 2 - 2 * height, Graphics.LEFT | Graphics.TOP);

                // Racer names are swapped in step with the scores, so langT[1] (the player) can be
                // found after sorting by reference.
                String[] racers = {race.canvas.langT[1],
                                   race.canvas.langT[2],
                                   race.canvas.langT[3],
                                   race.canvas.langT[4]};
                int carriedScores[][] = ((HoverRaceCanvas) race.canvas).carriedScores;
                // This is an exchange sort, descending on column 0. It writes the sorted values
                // back into the canvas's carriedScores array, and only column 0 of each row moves.
                for (int i = 0; i < carriedScores.length - 1; i++) {
                    for (int j = i + 1; j < carriedScores.length; j++) {
                        if (carriedScores[j][0] > carriedScores[i][0]) {
                            int temp = carriedScores[i][0];
                            String tempS = racers[i];
                            carriedScores[i][0] = carriedScores[j][0];
                            carriedScores[j][0] = temp;
                            racers[i] = racers[j];
                            racers[j] = tempS;
                        }
                    }
                }
                for (int i = 0; i < carriedScores.length; i++) {
                    g.drawString(racers[i], getWidth() / 2 +
                                            leftOffset, getHeight() / 2 + (i * height),
                                 Graphics.RIGHT | Graphics.BOTTOM);
                    g.drawString
                            ("" + carriedScores[i][0], getWidth() / 2 +
                                                       leftOffset + 10, getHeight() / 2 + (i * height),
                             Graphics.LEFT | Graphics.BOTTOM);
                }
                // The == compare works because racers holds the same String objects taken from
                // langT. The player is treated as the winner only when their entry sorted first.
                if (racers[0] == race.canvas.langT[1]) {
                    //Player won
                    height = g.getFont().getHeight();
                    width = 4 + g.getFont().
                            stringWidth(race.canvas.langT[10]);
                    g.setColor(0xffffff);
                    g.fillRect(getWidth() / 2 - (width / 2) - 2, 0,
                               width + 4, height + 4);
                    g.setColor(0x0);
                    g.drawRect(getWidth() / 2 - (width / 2) - 2, 0,
                               width + 4, height + 4);

                    g.drawString(race.canvas.langT[10],
                                 getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
                    race.canvas.playSound(((HoverRaceCanvas) race.canvas).wonMelody);
                }
                // A player in the last slot after sorting gets the losing melody instead. Middle
                // places play nothing.
                if (racers[racers.length - 1] == race.canvas.langT[1]) {
                    //Player lost
                    race.canvas.playSound(((HoverRaceCanvas) race.canvas).deadMelody);
                }
                // The return leaves exit false for a new record, so the next key or timeout
                // repaints into the top-scores page below.
                return;
            }
            try{
                g.drawImage(Image.createImage("/win.png"), 0, 0, 0);
            }catch(Exception e){}
            g.setFont(race.canvas.getFont(race.canvas.langA[5]));
            height = g.getFont().getHeight();
            width = (10 + g.getFont().stringWidth(race.canvas.langT[12])) +
                    g.getFont().stringWidth(race.canvas.langT[9]);
            leftOffset = ((g.getFont().stringWidth(race.canvas.langT[12])) -
                          g.getFont().stringWidth(race.canvas.langT[9])) / 2 - 5;
            g.setColor(0xffffff);
            g.fillRect(getWidth() / 2 - (width / 2) - 2, getHeight() / 2 -
                                                         (2 * height) - 2, width + 4, 4 * height + 4);
            g.setColor(0x0);
            g.drawRect
                    (getWidth() / 2 - (width / 2) - 2, getHeight() / 2 -
                                                       (2 * height) - 2, width + 4, 4 * height + 4);
            //Display
            g.drawString
                    (race.canvas.langT[5], getWidth() / 2 +
                                           leftOffset, getHeight() / 2 - 2 * height,
                     Graphics.RIGHT | Graphics.TOP);
            g.drawString
                    (race.canvas.langT[6], getWidth() / 2 +
                                           leftOffset, getHeight() / 2,
                     Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString
                    (race.canvas.langT[7], getWidth() / 2 +
                                           leftOffset, getHeight() / 2 + height,
                     Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString
                    (race.canvas.langT[8],
                     getWidth() / 2 + leftOffset, getHeight() / 2 +
                                                  2 * height, Graphics.RIGHT | Graphics.BOTTOM);

            g.drawString
                    (race.canvas.langT[9],
                     getWidth() / 2 + leftOffset + 10, getHeight() / 2 -
                                                       2 * height, Graphics.LEFT | Graphics.TOP);

            // This clears the cup's field, then adds the score shifted into place. For example,
            // with cup 1, topScore 0x1E0A and score 40: 30 < 40, so masking gives 0x000A and
            // adding 40<<8 gives 0x280A. A repaint will not repeat this, because the field then
            // equals the score.
            if ((race.topScore & scoreMask[cup]) >> (cup * 8)
                < race.canvas.score) {
                // Set new top score
                race.topScore = race.topScore & ~scoreMask[cup];
                race.topScore += race.canvas.score << (cup * 8);
                race.canvas.playSound(race.topScoreSound);
            }
            // Rows go from the top down, so the first row shows cup 2's field and the last shows
            // cup 0's. They line up with labels langT[6], langT[7] and langT[8].
            for (int i = 0; i < 3; i++) {
                g.drawString
                        (""
                         + ((race.topScore & scoreMask[2 - i]) >> (2 - i) * 8),
                         getWidth() / 2 + leftOffset + 10, getHeight() / 2 +
                                                           (i * height), Graphics.LEFT | Graphics.BOTTOM);
            }
            // After the top scores are drawn, the next key press or timeout returns to the main
            // menu.
            exit = true;
        }

        /**
         * A timer task that makes an idle score screen act as if a key with code 0 had been
         * pressed.
         */
        private static class Delay extends TimerTask {

            private final HSS hss;

            private Delay(HSS hss) {
                this.hss = hss;
            }

            public void run() {
                hss.keyPressed(0);
            }
        }
    }
}
