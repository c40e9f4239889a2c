import javax.microedition.lcdui.Graphics;

/**
 * The dialogs GameScreen shows over the play, each a box with its text: 30 the level start, 1
 * pause, 13 a life lost, 16 a new high score and 19 retry. state is 0 while none is up.
 */
public final class Dialog {

    public int state;
    // where newScore goes in Midlet.highScores
    public int rank;
    public int newScore;
    private final GameScreen screen;
    private final GameFont font;

    public Dialog(GameScreen screen, GameFont font) {
        this.screen = screen;
        this.font = font;
    }

    public final void show(int state) {
        this.state = state;
    }

    /**
     * Draws the box; framed adds its border.
     */
    public final void paint(Graphics g, boolean framed) {
        // texts 9 to 13 belong to the dialogs 30, 1, 13, 16 and 19
        String text = screen.midlet.texts[state == 30 ? 9
                : (state == 1 ? 10 : (state == 13 ? 11 : (state == 16 ? 12 : 13)))];
        if (state == 16) {
            text = text + " " + (rank + 1) + ": " + newScore;
        }
        int x = (Midlet.screenWidth - 140) / 2;
        int y = (Midlet.screenHeight - 60) / 2;
        g.setColor(0x202060);
        g.fillRect(x, y, 140, 60);
        if (framed) {
            g.setColor(0xffffff);
            g.drawRect(x, y, 139, 59);
        }
        font.drawText(g, text, Midlet.screenWidth / 2, y + 6, 130, 1, false);
    }

    /**
     * Any key closes 30, 1 and 13; 13 then starts the level again with a life less. 16 stores
     * the score, then retry shows: there FIRE starts a new game and PAUSE leaves the game.
     */
    public final void keyPressed(int action, int keyCode) {
        if (state == 16) {
            for (int i = 4; i > rank; i--) {
                Midlet.highScores[i] = Midlet.highScores[i - 1];
            }
            Midlet.highScores[rank] = newScore;
            Midlet.save();
            state = 19;
        } else if (state == 19) {
            if (action == KeyMapper.FIRE) {
                state = 0;
                screen.resetGame(GameScreen.startLevel);
            } else if (action == KeyMapper.PAUSE) {
                screen.stopGame();
                screen.midlet.notifyDestroyed();
            }
        } else if (state == 13) {
            state = 0;
            screen.restartLevel();
        } else {
            state = 0;
            screen.unlockInput();
        }
    }
}
