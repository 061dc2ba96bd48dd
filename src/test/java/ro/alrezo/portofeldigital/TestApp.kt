package ro.alrezo.portofeldigital

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement

/** Unlocks MainActivity with the PIN, setting it (entered twice) when none exists yet. */
fun AndroidComposeTestRule<*, MainActivity>.unlock(pin: String = "1234") {
    if (onAllNodesWithText("Setează PIN").fetchSemanticsNodes().isEmpty()) { onNodeWithText("PIN").performTextReplacement(pin); onNodeWithText("Deblochează").performClick() }
    else { onNodeWithText("PIN nou").performTextReplacement(pin); onNodeWithText("Confirmă PIN-ul").performTextReplacement(pin); onNodeWithText("Setează PIN").performClick() }
    onNodeWithText("🔐").assertDoesNotExist()
}
