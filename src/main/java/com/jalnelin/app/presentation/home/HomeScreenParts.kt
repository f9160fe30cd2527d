/*
 * Holds the home screen's header and its two button bodies as composable lambdas in private vals,
 * with getters that hand them out. HomeScreen passes them as LazyColumn item content and as Button
 * and OutlinedButton content. The look of these pieces is defined here, while layout and click
 * handling stay in HomeScreen. The header draws a tinted, rounded logo tile beside the app title,
 * with a tagline underneath.
 */
package com.jalnelin.app.presentation.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Static composable lambdas used by the home screen: header item and button contents.
internal object HomeScreenParts {
  /**
   * Held in a val so every call site reuses the same lambda instance instead of building a new one
   * on each recomposition.
   */
  private val headerItem: @Composable LazyItemScope.() -> Unit = {
      Column(
        modifier = Modifier.fillMaxWidth()
      ) {
        // A plain Modifier leaves the row at its content's width, so the logo tile and title sit
        // together at the start with 10dp between them.
        Row(
          modifier = Modifier,
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
          // clip comes before background so the 15% primary fill stays inside the 10dp rounded
          // corners; the border takes the same shape so its outline matches the fill.
          Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15F))
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3F), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
          ) {
            // The 20dp icon sits centred in the 36dp tile, leaving (36 - 20) / 2 = 8dp on each
            // side.
            Icon(
              imageVector = Icons.Default.Shield,
              contentDescription = "CTF Lock Logo",
              modifier = Modifier.size(20.dp),
              tint = MaterialTheme.colorScheme.primary
            )
          }
          // Uses the same headline style and weight as ScreenTitle, but as its own Text so it can
          // sit in the row beside the logo.
          Text(
            text = "CTF Lock",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
          )
        }
        // Keeps the tagline 6dp below the logo row.
        Spacer(Modifier.height(6.dp))
        // onSurfaceVariant and bodyMedium make the tagline quieter than the title above it.
        Text(
          text = "Turn scrolling time into cybersecurity practice.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium
        )
      }
  }
  /**
   * Neither the icon nor the label sets its own colour (Color.Unspecified), so both take the
   * content colour of the enclosing Row's caller, such as a button. The icon has no description
   * because the label beside it names the action.
   */
  private val addAppButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
      )
      Spacer(Modifier.width(8.dp))
      Text(
        text = "Add Protected App",
        color = Color.Unspecified,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge
      )
  }
  /**
   * Unlike the add button content, this sets primary and onSurface explicitly, so it ignores the
   * caller's content colour.
   */
  private val statisticsButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Default.Insights,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
      )
      Spacer(Modifier.width(8.dp))
      Text(
        text = "View Detailed Statistics",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelLarge
      )
  }
  /**
   * Each getter returns the same stored instance every time.
   */
  public fun getAddAppButtonContent(): @Composable RowScope.() -> Unit = addAppButtonContent

  /**
   * The LazyItemScope receiver matches the content type of LazyListScope.item, which is why
   * HomeScreen can pass this straight to item.
   */
  public fun getHeaderItem(): @Composable LazyItemScope.() -> Unit = headerItem

  /**
   * Typed with a RowScope receiver because Button and OutlinedButton both take their content as
   * RowScope lambdas.
   */
  public fun getStatisticsButtonContent(): @Composable RowScope.() -> Unit = statisticsButtonContent
}
