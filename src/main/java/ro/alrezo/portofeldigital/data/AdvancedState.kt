/*
 * Holds the state that AdvancedRepository persists; each default here is also what load returns
 * for a missing file or unreadable data.
 */
package ro.alrezo.portofeldigital.data

data class AdvancedState(
    val reminderHistory: List<ReminderHistory> = emptyList(),
    val verifications: List<VerificationRecord> = emptyList(),
    val permissions: List<FamilyPermission> = emptyList(),
    val sync: SyncConfig = SyncConfig(),
    val hiddenDocumentIds: Set<String> = emptySet(),
    val offlineQueue: List<String> = emptyList(),
    val shareDefaultMinutes: Int = 30,
    val panicLockEnabled: Boolean = false
)
