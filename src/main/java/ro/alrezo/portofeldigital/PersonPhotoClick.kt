/*
 * Wraps onPhoto and one profile as a no-argument click callback that passes that profile.
 */
package ro.alrezo.portofeldigital

import ro.alrezo.portofeldigital.data.PersonProfile

internal class PersonPhotoClick(
    private val onPhoto: (PersonProfile) -> Unit,
    private val profile: PersonProfile
) : () -> Unit {
    override operator fun invoke() {
        onPhoto(profile)
    }
}
