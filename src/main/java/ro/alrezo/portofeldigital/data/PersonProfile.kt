/*
 * Person profile whose createdAt defaults to the clock time when the object is built, not when it
 * is saved.
 */
package ro.alrezo.portofeldigital.data

data class PersonProfile(
    val id: String,
    val name: String,
    val cnp: String = "",
    val relationship: String = "Eu",
    val photoPath: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
