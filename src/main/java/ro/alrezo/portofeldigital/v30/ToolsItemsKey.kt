package ro.alrezo.portofeldigital.v30

// Maps an item index to the key of the item at that index.
internal class ToolsItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items; an index outside it throws from the list lookup before key
     * is called.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
