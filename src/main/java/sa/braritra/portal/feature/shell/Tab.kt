/*
 * Models the bottom bar as an enum, so callers get a closed set of tabs to handle exhaustively in
 * a when and compare by identity; labels resolve from the app's string resources and icons come
 * from the Compose Material icons library.
 */
package sa.braritra.portal.feature.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

import sa.braritra.portal.R

/**
 * The five bottom-nav tabs, each with a title string resource and an icon.
 */
enum class Tab(val titleRes: Int, val icon: ImageVector) {
    /**
     * Declaration order fixes each entry's ordinal and its place in Tab.entries, with Home first
     * at ordinal 0.
     */
    Home(R.string.nav_home, Icons.Filled.Home),
    Reference(R.string.nav_reference, Icons.AutoMirrored.Filled.MenuBook),
    Leaderboard(R.string.nav_leaderboard, Icons.Filled.EmojiEvents),
    Shift(R.string.nav_shift, Icons.Filled.CalendarMonth),
    Profile(R.string.nav_profile, Icons.Filled.Person),
}
