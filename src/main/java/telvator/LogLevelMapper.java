/*
 * Turns a 1-based log level into a 0-based index; level 0 throws NullPointerException.
 */
package telvator;

public abstract class LogLevelMapper {

    public static final int[] levelValues = new int[] {1, 2, 3, 4, 5};

    public static int levelToIndex (int level) {

        if (level == 0) {
            throw null;
        }

        return level - 1;
    }
}
