/*
 * Tests the two scanner screens, which take a code typed into their single text field and finished
 * by Enter, an IME action or a trailing newline. The pan test links cases to two pan ids and
 * archives one of them. It checks that a pan with one active case opens that case directly, that
 * several cases on one pan are listed to pick from, that an unknown pan is reported and that blank
 * input changes nothing. The delivery test finds a case by the id at the end of a URL, marks it
 * delivered and reports unknown codes.
 */
package com.gallazo.snapdragonlab.orders

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.ui.scan.DeliveryScanScreen
import com.gallazo.snapdragonlab.ui.scan.PanScanScreen
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme
import com.gallazo.snapdragonlab.waitForText
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScanScreensTest {
    @get:Rule
    val rule = createComposeRule()

    private val field get() = rule.onNode(hasSetTextAction())

    @Test
    fun panScanOpensOneListsSeveralAndShowsUnlinked() {
        val staff = signInAs(Account.STAFF)
        val t = tag()
        // Cases 1 and 2 go on pan P1, with 2 archived below; cases 3 and 4 go on pan P2, with 3 a
        // Night Guard. Destructuring names them one, archived, a and b.
        val (one, archived, a, b) = (1..4).map { newCase(staff.id, "$t-$it", type = if (it == 3) "Night Guard" else "Crown / Bridge") }
        runBlocking {
            listOf(one, archived).forEach { repo.updatePanId(it.id, "$t-P1") }
            repo.updateArchived(archived.id, true)
            listOf(a, b).forEach { repo.updatePanId(it.id, "$t-P2") }
        }
        var opened: String? = null
        rule.setContent { SnapDragonLabTheme { PanScanScreen(onOpenCase = { opened = it }) } }

        // The reader types the UID and presses Enter; the archived case on that pan does not count.
        field.performTextInput("$t-P1")
        field.performKeyInput { pressKey(Key.Enter) }
        // A single match opens the case without showing text, so the wait is on the callback.
        rule.waitUntil(20_000) { opened != null }
        assertEquals(one.id, opened)

        // The spaces around the id are trimmed, so the reply shows the bare id.
        field.performTextInput("  $t-P9 ")
        field.performImeAction()
        rule.waitForText("No active case has this pan linked yet.")
        rule.onNodeWithText("$t-P9").assertExists()
        // Blank input does nothing: the last answer stays.
        field.performTextInput("  ")
        field.performKeyInput { pressKey(Key.Enter) }
        rule.waitForIdle()
        rule.onNodeWithText("$t-P9").assertExists()

        // The reader's Enter arriving in the text; several cases on one pan are listed to pick from.
        field.performTextInput("$t-P2\n")
        // Both order numbers are listed; clicking b's passes its id to onOpenCase.
        rule.waitForText(a.orderNumber!!)
        rule.onNodeWithText("Night Guard").assertExists()
        rule.onNodeWithText(b.orderNumber!!).performClick()
        assertEquals(b.id, opened)
    }

    @Test
    fun deliveryScanShowsCaseMarksItDeliveredAndReportsUnknownId() {
        val staff = signInAs(Account.STAFF)
        val case = newCase(staff.id, tag(), type = "Night Guard")
        rule.setContent { SnapDragonLabTheme { DeliveryScanScreen() } }
        // Only the case id at the end of the scanned URL is used for the lookup.
        field.performTextInput("https://cases.example/case/${case.id}")
        field.performImeAction()
        rule.waitForText("Case #${case.orderNumber} — Night Guard")
        rule.onNodeWithText("Mark Delivered").performClick()
        rule.waitForText("Case #${case.orderNumber} marked Delivered.")
        // The stored status is checked as well as the message on screen.
        assertEquals("Delivered", reload(case.id).status)

        // A well-formed id that belongs to no case.
        val unknown = UUID.randomUUID().toString()
        field.performTextInput(unknown)
        field.performImeAction()
        rule.waitForText("No case found for \"$unknown\" (it may be archived or deleted).")
        // A code that is no case id at all gets the same answer.
        field.performTextInput("not-a-case-5521")
        field.performImeAction()
        rule.waitForText("No case found for \"not-a-case-5521\" (it may be archived or deleted).")
    }
}
