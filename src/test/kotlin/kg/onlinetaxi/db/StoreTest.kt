/*
 * Robolectric tests of the store that MyApp opens: a duplicate unique value must throw and leave
 * the first entity untouched, and three other entities must read back field by field.
 */
package kg.onlinetaxi.db

import io.objectbox.exception.UniqueViolationException
import kg.onlinetaxi.utils.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = (RuntimeEnvironment.getApplication() as MyApp).boxStore

    @Test
    fun refusesSecondTariffWithStoredSiteId() {
        val tariffs = store.boxFor(Tariff::class.java)
        tariffs.put(Tariff(3, "Эконом", 50.0, 12.0, 2.0, 0.0, 0.0, 0.0))
        assertThrows(UniqueViolationException::class.java) {
            // Same first constructor argument as the stored tariff, so this put throws
            // UniqueViolationException.
            tariffs.put(Tariff(3, "Комфорт", 80.0, 15.0, 2.0, 0.0, 0.0, 0.0))
        }
        // single() also fails if the refused tariff was stored anyway.
        assertEquals("Эконом", tariffs.all.single().title)
    }

    @Test
    fun storeReadsBackItsOtherEntities() {
        // A fixed instant, so Date equality after the round trip is exact.
        val now = Date(1_700_000_000_000)
        val clients = store.boxFor(ClientMessage::class.java)
        val id = clients.put(ClientMessage(null, 5L, "Я на месте", "text", true, false, now))
        with(clients.get(id)) { assertEquals(listOf(5L, "Я на месте", true, false, now), listOf(siteId, message, driverRead, clientRead, createdAt)) }
        val addresses = store.boxFor(MyAddresses::class.java)
        with(addresses.get(addresses.put(MyAddresses(null, "Дом", 40.5, 72.8)))) { assertEquals(listOf("Дом", 40.5, 72.8), listOf(title, lat, lon)) }
        val history = store.boxFor(BalanceHistoryItem::class.java)
        // The class has only a no-argument constructor, so the fields are set in apply; id stays 0
        // and put assigns one.
        val item = BalanceHistoryItem().apply { status = 1; summ = "-20"; date = now; tariff_id = 2 }
        with(history.get(history.put(item))) { assertEquals(listOf(1, "-20", now, 2), listOf(status, summ, date, tariff_id)) }
    }
}
