/*
 * Maps a list index to the content type of the item at that index.
 */
package se.norroro.app

private class NorroroItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
