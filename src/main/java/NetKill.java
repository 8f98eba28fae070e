import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NetKill extends MIDlet {
    private GameScreen gameScreen;

    protected void startApp() {
        // The host calls startApp again after a pause, so the screen and its thread are made once.
        if (this.gameScreen == null) {
            this.gameScreen = new GameScreen(this);
            new Thread(this.gameScreen).start();
        }
        Display.getDisplay(this).setCurrent(this.gameScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quitApp() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
