/*
 * When linkItems is true, relinks the whole list after swap and the overridden add, addAll and
 * remove, so each ListInfo element's prevItem and nextItem name its current neighbours, null at
 * the ends.
 */
package ly.img.android.pesdk.utils

/**
 * A list that keeps the neighbours of its [ListInfo] items linked, when [linkItems] is true.
 */
class DataSourceArrayList<T>(private val linkItems: Boolean) : ArrayList<T>() {

    interface ListInfo<T> {
        var prevItem: T?
        var nextItem: T?
    }

    /**
     * The inner set puts item i at j and returns the old item at j, which the outer set stores at
     * i.
     */
    fun swap(i: Int, j: Int) {
        set(i, set(j, get(i)))
        relink()
    }

    override fun add(element: T): Boolean = super.add(element).also { relink() }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        relink()
    }

    override fun addAll(elements: Collection<T>): Boolean = super.addAll(elements).also { relink() }

    override fun remove(element: T): Boolean = super.remove(element).also { relink() }

    @Suppress("UNCHECKED_CAST")
    private fun relink() {
        if (linkItems) forEachIndexed { index, item ->
            (item as? ListInfo<T>)?.apply {
                prevItem = getOrNull(index - 1)
                nextItem = getOrNull(index + 1)
            }
        }
    }
}
