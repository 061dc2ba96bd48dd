/*
 * Adapts a per-profile content-type lambda into an index lookup over a fixed profile list.
 */
package ro.alrezo.portofeldigital

import ro.alrezo.portofeldigital.data.PersonProfile

class PeopleItemContentType(
    private val contentType: (PersonProfile) -> Any?,
    private val items: List<PersonProfile>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        return contentType(items[index])
    }
}
