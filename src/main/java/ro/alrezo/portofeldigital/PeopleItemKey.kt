/*
 * Turns a per-profile key lambda into an index-based key lookup over the given profiles.
 */
package ro.alrezo.portofeldigital

import ro.alrezo.portofeldigital.data.PersonProfile

class PeopleItemKey(
    private val key: (PersonProfile) -> Any,
    private val items: List<PersonProfile>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // An out-of-range index throws from the list lookup.
        return key(items[index])
    }
}
