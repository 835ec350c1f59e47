package com.example.ambientedeexamesapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test; run it alone, see README): starts the portal API stand-in, launches
 * MainActivity under Robolectric against it, waits for the home screen, saves a PNG of the screen
 * to target/app-start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Before
    fun portal() {
        TestPortal.reset()
        println("Portal API stand-in on ${TestPortal.server.origin}")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForText("Bem-vindo!")
        rule.waitForIdle()
        val file = File("target/app-start.png")
        saveScreenshot(rule.activity.window.decorView, file)
        println("Screenshot: ${file.absolutePath}")
        val roots = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        val texts = roots.flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
        println("Texts on screen:")
        texts.forEach { println("  $it") }
    }
}
