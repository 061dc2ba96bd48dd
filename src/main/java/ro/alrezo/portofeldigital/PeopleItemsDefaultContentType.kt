package ro.alrezo.portofeldigital

// Default content type for people list items: none.
object PeopleItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
