/**
 * What the activation dialog reports back to the MIDlet.
 */
public interface GameListener {
    void onIdle();

    /**
     * Called once the activation dialog is answered; GameState then prepares the level again.
     */
    void resetWorld();

    void stopGame();
}
