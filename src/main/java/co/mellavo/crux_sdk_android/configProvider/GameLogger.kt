/*
 * Keeps one process-wide IGameLogger that callers set, read or clear through static methods;
 * getLogger returns null until setLogger runs or after reset.
 */
package co.mellavo.crux_sdk_android.configProvider

import co.mellavo.crux_sdk_android.interfaces.IGameLogger

class GameLogger {

    companion object {
        private var gameLogger: IGameLogger? = null

        @JvmStatic
        fun getLogger(): IGameLogger? {
            return gameLogger
        }

        @JvmStatic
        fun reset() {
            gameLogger = null
        }

        @JvmStatic
        fun setLogger(logger: IGameLogger) {
            gameLogger = logger
        }
    }
}
