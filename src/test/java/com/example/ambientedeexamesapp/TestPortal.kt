package com.example.ambientedeexamesapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import java.io.File
import portalstub.PortalState
import portalstub.PortalStubServer

// The portal API stand-in, started once per test class loader; each test gets a fresh state and
// the app's ExamApi is pointed at it.
object TestPortal {
    val server: PortalStubServer by lazy { PortalStubServer().start() }

    fun reset(): PortalState {
        val state = PortalState()
        server.state = state
        System.setProperty("ambientedeexames.origin", server.origin)
        return state
    }
}

// Waits until a node with this text is shown (the app loads over HTTP).
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
    try {
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        val roots = onAllNodes(androidx.compose.ui.test.isRoot())
        val shown = roots.fetchSemanticsNodes().indices.joinToString("\n") { roots[it].printToString() }
        throw AssertionError("'$text' not shown; screen:\n$shown", timeout)
    }
    return onAllNodes(hasText(text, substring = substring))[0]
}

// Opens a screen from the side menu by the first line of its label.
fun ComposeTestRule.openFromMenu(label: String) {
    onNodeWithContentDescription("Menu").performClick()
    onAllNodes(hasText(label) and hasClickAction())[0].performScrollTo().performClick()
    waitForIdle()
}

// Draws a view into a PNG (needs @GraphicsMode(NATIVE)).
fun saveScreenshot(view: View, file: File) {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
