/*
 * Opens the wrapped drawer state as a suspending block, suspending until opened; scope is unused.
 */
package ro.alrezo.portofeldigital

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class HomeOpenDrawer(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
