/*
 * Checks ParkingDb's DAOs directly on an in-memory database. InstantTasks makes every LiveData
 * query answer on the test thread, so value() can read the result at once. Each test inserts rows
 * built by the zone and session helpers or by entity constructors, then reads them back. The
 * checks cover time filters, replacement of the nearby flag and type converters. The database is
 * rebuilt before every test and closed after it.
 */
package io.parking.core.data.db

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import io.parking.core.data.InstantTasks
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.Session
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.SmsPreferences
import io.parking.core.data.user.User
import io.parking.core.data.user.UserSettings
import io.parking.core.data.value
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

/**
 * The checked-in DAO implementations on SQLite, for what the repositories rely on.
 */
@RunWith(RobolectricTestRunner::class)
class ParkingDbTest {
    @get:Rule
    val instantTasks = InstantTasks()

    private lateinit var db: ParkingDb
    /**
     * A +02:00 offset keeps local wall-clock time apart from UTC, which
     * sessionsAreActiveUntilTheirEndTime relies on.
     */
    private val now = OffsetDateTime.now(ZoneOffset.ofHours(2))

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ParkingDb::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun close() = db.close()

    /**
     * updated = 100 is above the threshold of 60 that the zone queries below use, so these zones
     * count as fresh unless a test overrides the value.
     */
    private fun zone(id: Long, number: String) = Zone().apply {
        this.id = id
        this.number = number
        type = "space"
        updated = 100
    }

    private fun session(id: Long, start: OffsetDateTime, end: OffsetDateTime) = Session(
        null, null, "USD", end, arrayListOf(LineItem("fee", 2f)), id, null, start, 2f,
        arrayListOf(), 7, zone(1, "101"), null)

    @Test
    fun sessionsAreActiveUntilTheirEndTime() {
        val dao = db.sessionDao()
        // Worked example: if now is 12:00+02:00, session 3 ends at 11:00Z, which is 13:00+02:00,
        // one hour after now. It must still count as active, so end times are compared as
        // instants.
        dao.insert(session(1, now.minusHours(3), now.minusHours(1)),
            session(2, now.minusHours(1), now.plusMinutes(10)),
            // ends later in absolute time although its local clock reads earlier
            session(3, now.minusMinutes(30), now.withOffsetSameInstant(ZoneOffset.UTC).plusHours(1)))

        val active = dao.getActiveSessions(now).value()!!
        // Session 3 is expected before session 2, and the fee list and the nested zone survive the
        // round trip.
        assertEquals(listOf(3L, 2L), active.map { it.id })
        assertEquals(listOf(LineItem("fee", 2f)), active[1].fees)
        assertEquals("101", active[0].zone.number)
        assertEquals(listOf(1L), dao.getExpiredSessions().value()!!.map { it.id })
    }

    @Test
    fun zonesByNumberAndNearbyFlag() {
        val dao = db.zoneDao()
        // Zone 3 shares the number "101" but has updated 50, below the threshold of 60 used next.
        dao.insert(listOf(zone(1, "101"), zone(2, "202"), zone(3, "101").apply { updated = 50 }))
        // updateNearby also inserts zone 4, which insert never received, and flags the given zones
        // as nearby.
        dao.updateNearby(listOf(zone(2, "202"), zone(4, "404")))

        assertEquals(listOf(1L), dao.findByNumber("101", 60).value()!!.map { it.id })
        assertEquals(setOf(2L, 4L), dao.getNearbyZones().value()!!.map { it.id }.toSet())
        // A second call replaces the nearby set, so zones 2 and 4 lose the flag.
        dao.updateNearby(listOf(zone(1, "101")))
        assertEquals(listOf(1L), dao.getNearbyZones().value()!!.map { it.id })
        // Stale zone 3 is hidden from findById as well.
        assertNull(dao.findById(3, 60).value())
    }

    @Test
    fun walletCardAndOfferSurviveTheConverters() {
        val offer = Offer(5, "Saver", "USD", listOf(Offer.ChargeOption(1f, 20f)), listOf("visa", "paypal"))
        val card = Card(9, "visa", "Work", "4242", 2030, 12)
        db.walletDao().insert(Wallet(1, true, 12.5f, card, null, offer, 20f))
        db.walletDao().insert(Wallet(2, false, 0f, null, 33, offer, 0f))

        // The order of getAll is not relied on, hence the sort by id.
        val wallets = db.walletDao().getAll().value()!!.sortedBy { it.id }
        assertEquals(card, wallets[0].card)
        assertEquals(offer, wallets[0].offer)
        assertNull(wallets[1].card)
        assertEquals(33L, wallets[1].paypal_id)
    }

    @Test
    fun termsNewerThanATime() {
        val dao = db.termsAndConditionsDao()
        dao.insert(TermsAndConditions("prod", "app", "terms", "terms", 1, 0, "old", "Terms", 100),
            TermsAndConditions("prod", "app", "privacy", "privacy", 2, 1, "new", "Privacy", 200))

        // The document with 100 as its last argument is left out by getAllTerms(100), so "newer"
        // means strictly greater.
        assertEquals(listOf("privacy"), dao.getAllTerms(100).map { it.id })
        assertEquals(listOf("privacy"), dao.getDocuments(150).value()!!.map { it.id })
        assertEquals("old", dao.get("terms")!!.content)
    }

    @Test
    fun userIsFoundOnlyWhileFresh() {
        val dao = db.userDao()
        val settings = UserSettings(SmsPreferences.ENABLED, SmsPreferences.DISABLED)
        dao.insert(User(5, "+15550100", null, "en", "phone", false, "Ada", null, true, settings, 1000, null))

        assertEquals(5L, dao.getUserId())
        assertEquals(settings, dao.findUser(999).value()!!.userSettings)
        // A user updated at 1000 is not found by findUser(1000), so this freshness comparison is
        // strict too.
        assertNull(dao.findUser(1000).value())
    }
}
