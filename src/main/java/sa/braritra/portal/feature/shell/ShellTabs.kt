/*
 * Lays out the signed-in shell: a bottom bar with one item per Tab entry, an optional update
 * banner, and the selected tab's screen beneath. The selected tab lives in a MutableState the
 * caller passes in, so the caller keeps the choice and tapping an item only writes to it. The
 * unread count comes from the inbox provided through LocalInbox and goes to the Home and Profile
 * screens.
 */
package sa.braritra.portal.feature.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.data.model.AppReleaseInfo
import sa.braritra.portal.data.model.UserPermissions
import sa.braritra.portal.feature.common.UpdateBanner
import sa.braritra.portal.feature.home.HomeScreen
import sa.braritra.portal.feature.leaderboard.LeaderboardScreen
import sa.braritra.portal.feature.profile.ProfileScreen
import sa.braritra.portal.feature.reference.ReferenceScreen
import sa.braritra.portal.feature.shift.ShiftScreen

/** The bottom bar over [Tab.entries], the offered update's banner, and the chosen tab. */
@Composable
fun ShellTabs(
    userName: String,
    permissions: UserPermissions,
    availableUpdate: AppReleaseInfo?,
    onDismissUpdate: () -> Unit,
    onSignOut: () -> Unit,
    onOverlay: (Overlay) -> Unit,
    chosenTab: MutableState<Tab>,
) {
    // Delegating to chosenTab makes reads and writes go straight to the caller's state; the bar
    // and the body both read it, so one tap updates both.
    var tab by chosenTab
    // LocalInbox has no usable default, so this must be composed where an inbox is provided or the
    // default's error is thrown; collecting here keeps the counts on Home and Profile current.
    val inbox by LocalInbox.current.state.collectAsState()
    Scaffold(
        containerColor = Jar.ground,
        bottomBar = {
            NavigationBar(containerColor = Jar.card) {
                // The bar's order and item count follow the enum's declaration; a new entry gets a
                // bar item by itself, and the when below must then gain a branch for it.
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = t == tab,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(stringResource(t.titleRes)) },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = Jar.olive, selectedTextColor = Jar.olive, indicatorColor = Jar.sageSoft),
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The banner sits above whichever tab is selected and stays until the caller passes a
            // null availableUpdate.
            if (availableUpdate != null) UpdateBanner(availableUpdate, onDismissUpdate)
            // Only the selected tab's screen is composed; switching tabs drops the old screen from
            // composition, so anything it holds with remember is lost.
            when (tab) {
                Tab.Home -> HomeScreen(userName, permissions, inbox.unread, onOverlay, onSignOut)
                Tab.Profile -> ProfileScreen(userName, permissions, inbox.unread, onOverlay, onSignOut)
                Tab.Shift -> ShiftScreen()
                Tab.Leaderboard -> LeaderboardScreen()
                Tab.Reference -> ReferenceScreen(permissions)
            }
        }
    }
}
