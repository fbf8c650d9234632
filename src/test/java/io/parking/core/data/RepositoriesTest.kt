/*
 * Drives each data repository through Retrofit services built by ApiClient, against a local
 * ParkingServer and an in-memory Room database. Each test builds only the repositories it needs
 * from the shared fields, signs in first so requests carry a token, and then waits on the returned
 * LiveData with done() or await. setUp points the API base URL at the freshly started server
 * before the client is built. tearDown closes the database and the server, so every test starts
 * from empty state.
 */
package io.parking.core.data

import android.content.Context
import android.location.Location
import androidx.room.Room
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.AuthorizationEvent
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionRepository.PaymentData
import io.parking.core.data.session.SessionRepository.SessionPaymentType
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.utils.AppPreferences
import io.parking.server.ParkingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every repository's main call against the stand-in server, and the error paths the screens rely
 * on.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ParkingServer()
    private val executors = AppExecutors()
    /**
     * The same provider is handed to ApiClient and AuthClient, and
     * unauthorizedAnswerRaisesTheAuthorizationEvent subscribes to it.
     */
    private val events = AuthorizationEventProvider()
    /**
     * This one TokenClient is passed to both ApiClient and AuthClient, so the token stored at
     * sign-in is the one later requests send.
     */
    private val tokens = TokenClient(context.getSharedPreferences("auth", Context.MODE_PRIVATE))
    private lateinit var db: ParkingDb
    private lateinit var api: ApiClient

    @Before
    fun setUp() {
        // The server address is stored before ApiClient is constructed two lines below.
        // allowMainThreadQueries lets the DAO reads in assertions run on the test thread.
        io.parking.core.data.api.ApiSettings.setBaseUrl(context, server.start())
        db = Room.inMemoryDatabaseBuilder(context, ParkingDb::class.java).allowMainThreadQueries().build()
        api = ApiClient(context, tokens, events)
    }

    @After
    fun tearDown() {
        db.close()
        server.close()
    }

    /**
     * Returns the first non-null Resource whose status has left LOADING, success and error alike,
     * so tests can assert on failures too.
     */
    private fun <T> LiveDataResource<T>.done() = await { it != null && it.status != Status.LOADING }!!

    private fun auth() = AuthClient(executors, api.create(AuthService::class.java), tokens,
        api.create(UserService::class.java), db.userDao(), db.sessionDao(), events)

    /**
     * Email sign-in in two steps: request a code, read it back from the server with lastCode, then
     * authenticate with it. The Long returned is what isLoggedIn reports, and
     * signInChecksTheIssuedCode compares it with the stored user's id.
     */
    private fun signIn(email: String = "driver@example.com"): Long {
        val auth = auth()
        assertEquals(Status.SUCCESS, auth.requestInitialToken(AuthService.Method.EMAIL, email).done().status)
        auth.authenticate(AuthService.Method.EMAIL, email, server.lastCode(email)).blockingAwait()
        return auth.isLoggedIn().blockingGet()
    }

    private fun location(lat: Double, lng: Double) = Location("test").apply { latitude = lat; longitude = lng }

    @Test
    fun signInChecksTheIssuedCode() {
        val auth = auth()
        auth.requestInitialToken(AuthService.Method.EMAIL, "new@example.com").done()
        // Completable.blockingGet returns the error instead of throwing, so the rejected code is
        // checked through its message containing the HTTP status.
        val wrong = auth.authenticate(AuthService.Method.EMAIL, "new@example.com", "000000").blockingGet()
        assertTrue(wrong!!.message, wrong.message!!.contains("400"))
        // An address the server refuses comes back as an ERROR resource with code 400, not as an
        // exception.
        val badEmail = auth.requestInitialToken(AuthService.Method.EMAIL, "not-an-email").done()
        assertEquals(400, badEmail.error?.code)

        // Signing in with the issued code also stores the user locally, and the next two
        // assertions read that row straight from the DAO.
        val userId = signIn("new@example.com")
        assertEquals(userId, db.userDao().getUser()!!.id)
        assertEquals("new@example.com", db.userDao().getUser()!!.email)
    }

    @Test
    fun zonesNearbyByDistanceAndByNumber() {
        signIn()
        val zones = ZoneRepository(executors, db.zoneDao(), api.create(io.parking.core.data.zone.ZoneService::class.java))
        val here = location(39.8017, -89.6436)
        // Center and reference are the same point, with radius 1000. Zones 1 and 2 are expected,
        // ordered by increasing distance.
        val nearby = zones.getNearbyZones(here, here, 1000).done().data!!
        assertEquals(listOf(1L, 2L), nearby.map { it.id })
        assertTrue(nearby[0].distance < nearby[1].distance)
        // Zone numbers are not unique: "101" matches zones 1 and 3. They are compared as a set
        // because the order is not asserted.
        assertEquals(setOf(1L, 3L), zones.getZoneByNumber("101").done().data!!.map { it.id }.toSet())
        assertEquals(true, zones.getZoneAvailability(1).done().data!!.isOpen)
    }

    @Test
    fun spacesComePageByPage() {
        signIn()
        val spaces = SpaceRepository(executors, db.spaceDao(), api.create(io.parking.core.data.space.SpaceService::class.java),
            db.queryDao(), db)
        // The first load gives 20 spaces for zone 1. Each nextPage is expected to answer true,
        // true, then false, and afterwards the list holds 45.
        assertEquals(20, spaces.getSpaces(1).done().data!!.size)
        // Waiting for SUCCESS rather than using done() means an ERROR answer never matches, so it
        // fails at await's 10 s deadline.
        assertEquals(true, spaces.nextPage(1).await { it?.status == Status.SUCCESS }!!.data)
        assertEquals(true, spaces.nextPage(1).await { it?.status == Status.SUCCESS }!!.data)
        assertEquals(false, spaces.nextPage(1).await { it?.status == Status.SUCCESS }!!.data)
        assertEquals(45, spaces.getSpaces(1).done().data!!.size)
        assertEquals("7", spaces.getSpaceByNumber(1, "7").done().data!!.number)
    }

    @Test
    fun parkExtendAndStop() {
        val userId = signIn()
        val rates = RateRepository(api.create(io.parking.core.data.rate.RateService::class.java), executors)
        val quotes = QuoteRepository(executors, api.create(io.parking.core.data.quote.QuoteService::class.java))
        val sessions = SessionRepository(executors, db.sessionDao(), api.create(io.parking.core.data.session.SessionService::class.java))

        // The rate's createdAt is passed into requestQuote. The second argument is the length in
        // minutes, as the 30-minute extension check below bears out.
        val rate = rates.getRateForZone(1, Rate.Type.SPACE, 10007).done().data!!
        val quote = quotes.requestQuote(rate.createdAt, 60, 1, null, 10007).done().data!!
        assertEquals(4.1f, quote.paymentOptions!!.first().total)
        // Paid by card 1. The session total must equal the quote's first payment option, and
        // user_id must be the signed-in user's id.
        val session = sessions.startSession(quote.id, PaymentData(SessionPaymentType.CARD, 1, "VISA", null, null),
            39.8, -89.6).done().data!!
        assertEquals(4.1f, session.total)
        assertEquals(userId, session.user_id)
        assertEquals(listOf(session.id), sessions.getActiveSessionsAsLiveData().done().data!!.map { it.id })

        // An extension quote names the running session instead of a zone and space. Extending
        // moves the end time 30 minutes later and adds a second transaction.
        val extension = quotes.requestQuote(rate.createdAt, 30, null, null, null, session.id).done().data!!
        val extended = sessions.extendSession(session.id, extension.id).done().data!!
        assertEquals(session.endTime.plusMinutes(30), extended.endTime)
        assertEquals(2, extended.transactions!!.size)

        // Stopping answers canceled=true, with a session whose total is below the extended total.
        val stopped = sessions.stopParking(session.id).done()
        assertEquals(true, stopped.data!!.canceled)
        assertTrue(stopped.data!!.session!!.total < extended.total)
    }

    @Test
    fun walletBoughtWithAnOfferPaysTheSession() {
        signIn()
        val quotes = QuoteRepository(executors, api.create(io.parking.core.data.quote.QuoteService::class.java))
        val sessions = SessionRepository(executors, db.sessionDao(), api.create(io.parking.core.data.session.SessionService::class.java))
        val wallets = WalletRepository(executors, db.walletDao(), db.walletTransactionDao(),
            api.create(io.parking.core.data.wallet.WalletService::class.java))

        // A 120-minute quote in which at least one payment option carries an offer. That offer
        // funds a wallet that is bought while starting the session.
        val quote = quotes.requestQuote(io.parking.core.utils.NtpClock.now(), 120, 2, 1, null).done().data!!
        val offer = quote.paymentOptions!!.first { it.offer != null }.offer!!
        val purchase = WalletPurchaseData(1, "visa", offer.id, "offer", "USD", 20f, 20.5f, offer.name, null)
        sessions.startSession(quote.id, PaymentData(SessionPaymentType.NEW_WALLET, null, null, null, purchase), null, null).done()

        // single() fails unless exactly one wallet exists. The test expects a balance of 15.75 and
        // two transactions after the purchase.
        val wallet = wallets.getWallets().done().data!!.single()
        assertEquals(15.75f, wallet.balance)
        assertEquals(offer, wallet.offer)
        assertEquals(2, wallets.getTransactions(wallet.id).done().data!!.size)
        // Another wallet's failed fetch carries none of this wallet's transactions.
        assertNull(wallets.getTransactions(wallet.id + 1).done().data)
    }

    @Test
    fun userVehiclesCardsCountriesAndTerms() {
        val userId = signIn()
        val users = UserRepository(executors, db.userDao(), db.sessionDao(), api.create(UserService::class.java))
        // load(true) fetches the user from the server, and update writes the new first name
        // through to the local row.
        assertEquals("Dana", users.load(true).done().data!!.firstName)
        users.update(UserService.UserUpdates(firstName = "Dee")).done()
        assertEquals("Dee", db.userDao().getUser()!!.firstName)

        val vehicles = VehicleRepository(executors, api.create(io.parking.core.data.vehicle.VehicleService::class.java))
        // The plate comes back upper-cased and the "US-NY" code yields the initials NY. The list
        // then counts 2 vehicles, the new one included.
        val added = vehicles.addNew("US-NY", "xyz9", null).done().data!!
        assertEquals("XYZ9", added.licensePlateNumber)
        assertEquals("NY", added.jurisdiction.toStateInitials())
        assertEquals(2, vehicles.getAll().done().data!!.size)

        assertEquals("4242", CardRepository(executors, api.create(io.parking.core.data.payments.cards.CardService::class.java))
            .getAll().done().data!!.single().tail)
        assertEquals(3, JurisdictionRepository(executors, api.create(io.parking.core.data.jurisdiction.JurisdictionService::class.java))
            .loadCountries().done().data!!.size)

        // This class installs no InstantTasks, so Room fills its LiveData off the test thread.
        // That is why the document count is awaited rather than read once.
        TermsAndConditionsRepository(executors, db.termsAndConditionsDao(), db.userDao(),
            api.create(io.parking.core.data.termsconditions.TermsAndConditionsService::class.java),
            AppPreferences(context.getSharedPreferences("app", Context.MODE_PRIVATE)), tokens,
            api.create(AuthService::class.java)).updateAllDocuments(userId)
        assertEquals(2, db.termsAndConditionsDao().getDocuments(0).await { it?.size == 2 }!!.size)
    }

    @Test
    fun errorsCarryTheServersCodeAndMessage() {
        signIn()
        val vehicles = VehicleRepository(executors, api.create(io.parking.core.data.vehicle.VehicleService::class.java))
        // An unknown jurisdiction code gives an ERROR resource carrying the server's 400 and its
        // message text.
        val refused = vehicles.addNew("ZZ", "abc", null).done()
        assertEquals(Status.ERROR, refused.status)
        assertEquals(400, refused.error?.code)
        assertEquals("Invalid jurisdiction", refused.message)

        val quotes = QuoteRepository(executors, api.create(io.parking.core.data.quote.QuoteService::class.java))
        // Passing null where the parking test passes 10007 makes the server answer "Argument
        // missing".
        assertEquals("Argument missing", quotes.requestQuote(io.parking.core.utils.NtpClock.now(), 60, 1, null, null).done().message)
    }

    @Test
    fun unauthorizedAnswerRaisesTheAuthorizationEvent() {
        signIn()
        // Subscribing before the request records the event raised while it runs.
        val raised = events.toFlowable().test()
        // With a token the server does not know, the card request fails with 401. The failure must
        // show both in the resource and on events.
        tokens.token = "expired"
        val cards = CardRepository(executors, api.create(io.parking.core.data.payments.cards.CardService::class.java)).getAll().done()
        assertEquals(401, cards.error?.code)
        raised.awaitCount(1).assertValue(AuthorizationEvent.UNAUTHORIZED)
    }
}

/**
 * Shorthand for the LiveData<Resource<T>> that the repositories return, used by done().
 */
private typealias LiveDataResource<T> = androidx.lifecycle.LiveData<Resource<T>>
