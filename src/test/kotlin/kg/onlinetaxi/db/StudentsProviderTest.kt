/*
 * Tests of StudentsProvider through the application's ContentResolver, where rows are keyed by
 * order_id under CONTENT_URI and each item URI ends in that id.
 */
package kg.onlinetaxi.db

import android.content.ContentValues
import android.net.Uri
import kg.onlinetaxi.db.StudentsProvider.ADDRESS
import kg.onlinetaxi.db.StudentsProvider.CONTENT_URI
import kg.onlinetaxi.db.StudentsProvider.ORDER_ID
import kg.onlinetaxi.db.StudentsProvider.TELEPHONE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StudentsProviderTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Values for one order: its ORDER_ID plus a single other column.
     */
    private fun order(id: Long, column: String, value: String) = ContentValues().apply { put(ORDER_ID, id); put(column, value) }

    // asks for named columns, as callers do
    private fun count(uri: Uri = CONTENT_URI) = resolver.query(uri, arrayOf(ORDER_ID, ADDRESS), null, null, null)!!.use { it.count }

    @Test
    fun insertReplacesQueriesUpdatesAndDeletesOrders() {
        val seven = resolver.insert(CONTENT_URI, order(7, TELEPHONE, "0555"))!!
        // The item URI is CONTENT_URI with the order_id appended, here 7.
        assertEquals(Uri.withAppendedPath(CONTENT_URI, "7"), seven)
        // the same order_id replaces the whole row
        resolver.insert(CONTENT_URI, order(7, ADDRESS, "Ленина 1"))
        val eight = resolver.insert(CONTENT_URI, order(8, TELEPHONE, "0777"))!!
        resolver.query(seven, null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("Ленина 1", it.getString(it.getColumnIndexOrThrow(ADDRESS)))
            // Row 7 holds the address from the second insert and no longer holds the telephone
            // 0555 from the first.
            assertNull(it.getString(it.getColumnIndexOrThrow(TELEPHONE)))
        }
        // Rows 7 and 8.
        assertEquals(2, count())

        val phone = ContentValues().apply { put(TELEPHONE, "0999") }
        assertEquals(1, resolver.update(seven, phone, null, null))
        // an item URI's selection is ANDed with its order_id
        assertEquals(0, resolver.update(eight, phone, "$ADDRESS = ?", arrayOf("Ленина 1")))
        assertEquals(1, resolver.delete(eight, null, null))
        // Only row 7 has telephone 0999, set by the update above, so it is deleted and the table
        // is left empty.
        assertEquals(1, resolver.delete(CONTENT_URI, "$TELEPHONE = ?", arrayOf("0999")))
        assertEquals(0, count())
    }

    @Test
    fun typesAndUnknownUris() {
        // A directory URI and an item URI get different MIME types.
        assertEquals("vnd.android.cursor.dir/vnd.example.students", resolver.getType(CONTENT_URI))
        assertEquals("vnd.android.cursor.item/vnd.example.students", resolver.getType(Uri.withAppendedPath(CONTENT_URI, "3")))
        // The table now has one row, so a full-table read of the unknown URI counts 1.
        resolver.insert(CONTENT_URI, order(3, TELEPHONE, "0555"))
        // Same authority, unknown path.
        val unknown = Uri.parse("content://${StudentsProvider.PROVIDER_NAME}/teachers")
        assertThrows(IllegalArgumentException::class.java) { resolver.delete(unknown, null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.update(unknown, ContentValues(), null, null) }
        // a query of an unknown URI reads the whole table
        assertEquals(1, count(unknown))
    }
}
