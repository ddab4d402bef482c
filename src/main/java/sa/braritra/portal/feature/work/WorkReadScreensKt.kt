package sa.braritra.portal.feature.work

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@Composable
internal fun WorkListScreen(
    receiving: Boolean,
    onReceipt: (String) -> Unit,
    onTask: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // يُراجع كل مرة تُستأنف فيها الشاشة، فقد يُفعَّل الإشعار من إعدادات النظام.
    var pushEnabled by remember {
        // Read once when first composed; later changes arrive only through the observer.
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    // Keyed on the lifecycle owner, so a new owner re-runs the effect and registers a fresh
    // observer.
    DisposableEffect(lifecycleOwner) {
        registerPushObserver(lifecycleOwner, context, { pushEnabled = it }, this)
    }
    var refresh by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf(WorkList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Throwable?>(null) }
}

private fun registerPushObserver(
    owner: androidx.lifecycle.LifecycleOwner,
    context: Context,
    setEnabled: (Boolean) -> Unit,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
        if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
            setEnabled(
                NotificationManagerCompat.from(context).areNotificationsEnabled(),
            )
        }
    }
    // If the lifecycle is already resumed, adding the observer replays ON_RESUME, so the flag is
    // read again at once.
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it from writing to state after the screen leaves
    // composition, and drops the old owner's observer when the key changes.
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

// Opens the receipt flow on the receiving screen, otherwise the task.
private inline fun dispatchItemAction(
    receiving: Boolean,
    onReceipt: (String) -> Unit,
    item: WorkItem,
    onTask: (String) -> Unit,
) {
    val id = item.id
    if (receiving) {
        onReceipt(id)
    } else {
        onTask(id)
    }
}
