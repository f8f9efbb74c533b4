import javax.microedition.lcdui.Image;

/**
 * Starts the level games of screens 420 and 430: a game against the computer at level
 * Game.startLevel, its board laid in the area the menu gives.
 */
final class Loader {
    static int areaTop, areaHeight;

    static void setArea(int top, int height) {
        areaTop = top;
        areaHeight = height;
    }

    /**
     * The menu passes no picture (null); none is needed, the board is ready at once.
     */
    static void start(Image picture) {
        NET_Lizard.game.startLevelGame(false);
    }

    /**
     * A recorded level is played under the player's name from the name keyboard, which the board
     * shows.
     */
    static void startRecorded(Image picture) {
        NET_Lizard.game.startLevelGame(true);
    }
}
