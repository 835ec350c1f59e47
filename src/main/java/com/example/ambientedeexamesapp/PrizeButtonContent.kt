package com.example.ambientedeexamesapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ambientedeexamesapp.data.MeritCodePrize

// Dialog button that clears the selected prize; disabled while a request is running.
private class PrizeButtonContent(
    private val busy: MutableState<Boolean>,
    private val prize: MutableState<MeritCodePrize?>,
) : @Composable () -> Unit {
    /**
     * Setting prize to null is the only effect of a click. The click is blocked while busy is
     * true, so the prize cannot be cleared mid-request.
     */
    @Composable
    override fun invoke() = TextButton(
        onClick = { prize.value = null },
        enabled = !busy.value,
        content = {
            Text("Fechar")
        },
    )
}
