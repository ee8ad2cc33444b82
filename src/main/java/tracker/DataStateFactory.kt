/*
 * Builds a String DataState with null data and the given error message.
 */
package tracker

import tech.jalvalor.core_sdk.network.DataState

object DataStateFactory {
    fun errorState(factory: DataState.Companion, message: String): DataState<String> {
        return DataState<String>(null, error = message)
    }
}
