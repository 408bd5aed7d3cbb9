/**
 * Receives callbacks carrying the current play position and whether play is paused.
 */
public interface AVonicsPlayListener {
    public void playPositionIs(int aPosition);
    public void pauseIs(boolean paused);
    }
