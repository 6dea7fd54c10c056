/*
 * Writes messages to Android's log under the STREAMKIT tag, with the same prefix added to the
 * text. A message is dropped when its mapped level index is below that of the static minLogLevel.
 */
package telvator;

import android.util.Log;

public abstract class HisLog {

    public static int minLogLevel = 1;

    public static void log(int level, String message) {
        // Level 5 disables logging
        if (LogLevelMapper.levelToIndex(level) >= LogLevelMapper.levelToIndex(minLogLevel) && minLogLevel != 5) {
            message = "STREAMKIT: " + message;
            // Indexes 0 to 3 pick debug, info, warning and error. Any other index writes nothing.
            switch (LogLevelMapper.levelToIndex(level)) {
                case 0:
                    Log.d("STREAMKIT", message);
                    break;
                case 1:
                    Log.i("STREAMKIT", message);
                    break;
                case 2:
                    Log.w("STREAMKIT", message);
                    break;
                case 3:
                    Log.e("STREAMKIT", message);
                    break;
                default:
                    break;
            }
        }
    }
}
