package ro.alrezo.portofeldigital.v30

// Default lambda for items(): gives no value for any item.
internal object ToolsItemsNoKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item means items are given no key or content type by this default.
     */
    override fun invoke(item: Any?): Nothing? = null
}
