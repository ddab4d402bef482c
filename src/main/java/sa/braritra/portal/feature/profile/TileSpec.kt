package sa.braritra.portal.feature.profile

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Definition of one tile on the profile screen: icon, label, badge count
 * and click action.
 */
private class TileSpec(
    val icon: ImageVector,
    val label: Int,
    val badge: Int,
    val onClick: () -> Unit,
)
