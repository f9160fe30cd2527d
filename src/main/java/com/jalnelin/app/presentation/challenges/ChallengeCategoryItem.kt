/*
 * Holds display data for one challenge category: text, icon and topic count.
 */
package com.jalnelin.app.presentation.challenges

import androidx.compose.ui.graphics.vector.ImageVector

data class ChallengeCategoryItem(
    val name: String,
    val description: String,
    val icon: ImageVector,
    val topicCount: Int,
)
