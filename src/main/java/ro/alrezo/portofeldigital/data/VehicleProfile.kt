/*
 * Vehicle entry that ProfileRepository saves as encrypted JSON; unset text fields default empty,
 * createdAt to creation time.
 */
package ro.alrezo.portofeldigital.data

data class VehicleProfile(
    val id: String,
    val plate: String,
    val vin: String = "",
    val makeModel: String = "",
    val ownerPersonId: String = "",
    val photoPath: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
