import javax.microedition.lcdui.Canvas;

/**
 * A full-screen canvas that measures the screen, the play view and the message box into
 * Midlet, first when it is made and again through initScreen.
 */
public abstract class BaseScreen extends Canvas {

    public BaseScreen() {
        initScreen(true);
    }

    public final void initScreen(boolean fullScreen) {
        setFullScreenMode(fullScreen);
        Midlet.screenWidth = getWidth();
        Midlet.screenHeight = getHeight();
        Midlet.viewWidth = Midlet.screenWidth - Midlet.viewX;
        Midlet.viewHeight = Midlet.screenHeight - Midlet.viewY;
        Midlet.messageX = (Midlet.screenWidth - 90) / 2;
        Midlet.messageY = 30;
    }
}
