/*
 * Holds Compose-observable state that gates a suspending refresh action: refresh runs the action
 * only when canRefresh holds, marks itself running meanwhile, and turns a failure of a manual run
 * into an error message.
 */
package com.example.ambientedeexamesapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.CancellationException

class PageRefreshState {
    var action: (suspend () -> Unit)? by mutableStateOf(null)
    var busy by mutableStateOf(false)
    var pauses by mutableIntStateOf(0)
    var running by mutableStateOf(false)
        private set
    var isRefreshing by mutableStateOf(false)
        private set
    var message: UserMessage? by mutableStateOf(null)
    var active by mutableStateOf(false)
    /**
     * Conflated, so several requests sent before one is received collapse into a single pending
     * request.
     */
    val requests = Channel<Unit>(Channel.CONFLATED)

    /**
     * All five conditions must hold, so any nonzero pauses count blocks refreshing.
     */
    val canRefresh: Boolean
        get() = active && pauses == 0 && !busy && !running && action != null

    suspend fun refresh(manual: Boolean) {
        if (!canRefresh) return
        val refreshAction = action ?: return
        running = true
        isRefreshing = manual
        try {
            refreshAction()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being handled as a failed
            // refresh.
            throw e
        } catch (_: Exception) {
            // Failures are only reported to the user for manual refreshes
            if (manual) message = UserMessage("Não foi possível atualizar. Verifique a ligação e tente novamente.", MessageKind.ERROR)
        } finally {
            running = false
            isRefreshing = false
        }
    }
}
