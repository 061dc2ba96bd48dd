package ro.alrezo.portofeldigital.v30

// Maps an item index to the content type of the item at that index.
internal class ToolsItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within items; the result may be null whenever contentType returns null
     * for that item.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
