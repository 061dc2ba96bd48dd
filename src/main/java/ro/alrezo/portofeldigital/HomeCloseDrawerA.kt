/*
 * Suspends until the given drawer state has closed; the passed coroutine scope goes unused.
 */
package ro.alrezo.portofeldigital

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class HomeCloseDrawerA(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
