/*
 * A person's access flags: by default they can view but not edit or share.
 */
package ro.alrezo.portofeldigital.data

data class FamilyPermission(
    val personId: String,
    val canView: Boolean = true,
    val canEdit: Boolean = false,
    val canShare: Boolean = false
)
