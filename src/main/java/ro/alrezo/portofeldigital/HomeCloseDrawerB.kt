/*
 * Closes the wrapped drawer state when run as a suspending block; its scope parameter is ignored.
 */
package ro.alrezo.portofeldigital

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class HomeCloseDrawerB(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
