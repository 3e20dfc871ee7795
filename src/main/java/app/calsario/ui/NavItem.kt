package app.calsario.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry of the home screen's list of detail screens. */
internal data class NavItem(val id: String, val label: String, val icon: ImageVector)
