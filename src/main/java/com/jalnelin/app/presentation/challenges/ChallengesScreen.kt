/*
 * Shared stats and heading pieces, plus the Challenges screen, which is a title above a
 * CtfStatsCard. CtfStatsCard turns four counters into label/value pairs and passes them to
 * StatsCard, which draws one row per pair. HomeScreen calls StatsCard directly with its own
 * figures. ScreenTitle gives the top-level screens one heading style.
 */
package com.jalnelin.app.presentation.challenges

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ChallengesScreen(totalSolved: Int, totalChallenges: Int, totalAttempts: Int, totalXp: Int) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenTitle("Challenges")
        CtfStatsCard(totalSolved, totalChallenges, totalAttempts, totalXp)
    }
}

/** The player's CTF figures; shared with the Statistics screen. */
@Composable
internal fun CtfStatsCard(totalSolved: Int, totalChallenges: Int, totalAttempts: Int, totalXp: Int) {
    // Solved is shown against the total: 3 solved of 10 reads "3 / 10". No percentage is computed
    // and no range is checked.
    StatsCard(
        "CTFs solved" to "$totalSolved / $totalChallenges",
        "Attempts" to "$totalAttempts",
        "XP" to "$totalXp"
    )
}

/**
 * A card of label / value rows. Each row is one merged semantics node, so a test finds the value
 * on the node of its label.
 */
@Composable
internal fun StatsCard(vararg figures: Pair<String, String>) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows follow argument order. Passing no pairs gives an empty padded card.
            figures.forEach { (label, value) ->
                Row(
                    modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(text = value, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Used as the heading of the Challenges and Protected Apps screens.
 */
@Composable
internal fun ScreenTitle(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold
    )
}
