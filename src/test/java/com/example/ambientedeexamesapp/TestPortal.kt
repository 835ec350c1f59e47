package com.example.ambientedeexamesapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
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

    fun reset(seed: org.json.JSONObject = PortalState.loadSeed()): PortalState {
        val state = PortalState(seed)
        // A fixed Wednesday, 08:00 in Maputo, from which the stand-in's clock runs on.
        val started = System.currentTimeMillis()
        val morning = java.time.ZonedDateTime.of(2026, 12, 16, 8, 0, 0, 0, java.time.ZoneId.of("Africa/Maputo")).toInstant().toEpochMilli()
        state.clock = { morning + (System.currentTimeMillis() - started) }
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
    onAllNodes(hasText(label) and hasClickAction())[0].performClickSafely()
    waitForIdle()
}

// Draws a view into a PNG (needs @GraphicsMode(NATIVE)).
fun saveScreenshot(view: View, file: File) {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

// Types into the text field with this label.
fun ComposeTestRule.fill(label: String, value: String) {
    runCatching { onAllNodes(hasText(label) and hasSetTextAction())[0].performScrollTo() }
    onAllNodes(hasText(label) and hasSetTextAction())[0].performTextClearance()
    onAllNodes(hasText(label) and hasSetTextAction())[0].performTextInput(value)
}

// Taps the button (not a tab or a label) with this text; the last one drawn when [last].
// Waits until it is enabled, as buttons stay off while their screen loads.
fun ComposeTestRule.tapButton(text: String, last: Boolean = false) {
    val matcher = hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    waitUntil(10_000) { onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    val buttons = onAllNodes(matcher)
    buttons[if (last) buttons.fetchSemanticsNodes().size - 1 else 0].performClickSafely()
    waitForIdle()
}

// Fills in and sends the open login dialog.
fun ComposeTestRule.logIn(login: String, password: String) {
    fill("Username ou email", login)
    fill("Palavra-passe", password)
    tapButton("Entrar")
}

// Signs in through the account dialog that the side menu opens.
fun ComposeTestRule.signIn(login: String, password: String) {
    openFromMenu("Opções da conta")
    logIn(login, password)
}

// Scrolls the node into view where it sits in a scrolling parent, then taps it.
fun SemanticsNodeInteraction.performClickSafely(): SemanticsNodeInteraction {
    runCatching { performScrollTo() }
    return performClick()
}

// Opens a selection step's options and picks one.
// The field stays off until its options have loaded, so the tap is repeated until they show.
fun ComposeTestRule.choose(placeholder: String, option: String) {
    waitUntil(15_000) {
        if (onAllNodes(hasText(option)).fetchSemanticsNodes().isEmpty()) {
            onAllNodes(hasText(placeholder)).fetchSemanticsNodes().isNotEmpty() && run {
                onAllNodes(hasText(placeholder))[0].performClickSafely()
                waitForIdle()
                false
            }
        } else true
    }
    onAllNodes(hasText(option))[0].performClickSafely()
    waitForIdle()
}

// A new student account in the stand-in, created through its emailed-code flow.
fun PortalState.newStudent(name: String, email: String): PortalState.Account {
    val challenge = requestRegistration(
        org.json.JSONObject().put("name", name).put("email", email).put("password", "Segredo#2024").put("contact", "841234567")
    )
    confirmRegistration(org.json.JSONObject().put("challengeId", challenge.getString("challengeId")).put("code", outbox.last().code))
    return student(email)
}

// A test sat in the stand-in by [account] (a rewarded video pays its lives), answers in letters.
fun PortalState.sit(account: PortalState.Account, testId: String, vararg answers: String) {
    rewardedVideo(account, org.json.JSONObject().put("adToken", java.util.UUID.randomUUID().toString()))
    val access = open(account, testId, false, org.json.JSONObject()).getJSONObject("access").getString("id")
    submit(account, testId, false, org.json.JSONObject().put("answers", org.json.JSONArray(answers.toList())).put("accessId", access))
}

// Moves the app's clock on a second at a time until [condition] holds, for waits that start only
// once an HTTP answer has arrived.
fun ComposeTestRule.advanceUntil(maxSeconds: Int = 120, condition: () -> Boolean) {
    repeat(maxSeconds) {
        if (condition()) return
        mainClock.advanceTimeBy(1_000)
        Thread.sleep(20)
        waitForIdle()
    }
    check(condition()) { "condition not met after $maxSeconds s" }
}

// Picks an answer letter in the exam runner; the runner moves on to the next question by itself.
fun ComposeTestRule.answer(letter: String) {
    onAllNodes(hasText("$letter.") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0]
        .performClickSafely()
    mainClock.advanceTimeBy(400)
    waitForIdle()
}
