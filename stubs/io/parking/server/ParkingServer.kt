/*
 * Requests pass one at a time through the synchronized dispatch; an ApiError becomes its status
 * and message, any other RuntimeException a 400. route strips the v1/parking prefix, serves auth,
 * jurisdictions and terms without a token, then maps the bearer token to an Account for the
 * per-resource routes. A quote, priced from its zone's seed rate, can start or extend a session
 * once and within 15 minutes; stop and validate refund parking fees, into the paying wallet when
 * there is one. A space id is its zone id times 10000 plus its number.
 */
package io.parking.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.parking.core.data.api.ApiGson
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.data.session.Transaction
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.space.SpaceService
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Notification
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.temporal.ChronoUnit
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt

/**
 * Stand-in for the parking backend the app's Retrofit services call (the real one cannot be had
 * here): an okhttp MockWebServer whose dispatcher keeps zones, spaces, rates, quotes, sessions,
 * users, vehicles, cards, wallets and terms in memory, seeded from parking-server.json. Sign-in
 * is a plain stand-in: the code sent to an email or phone is printed to the log ("sign-in code
 * for ...") and checked at /auth/token. Errors answer `{"message": ...}`; a request without a
 * valid token gets 401.
 *
 * In a test: `val url = ParkingServer().start()` (a free loopback port), then
 * `ApiSettings.setBaseUrl(context, url)`. On its own: see [main].
 */
class ParkingServer(seedJson: String = defaultSeed()) : Dispatcher() {
    private val gson = ApiGson.gson
    private val server = MockWebServer()
    private val ids = AtomicLong(1000)

    private val seed = gson.fromJson(seedJson, Seed::class.java)
    private val zones = seed.zones.map { it.toZone() }.associateBy { it.id }
    private val seedZones = seed.zones.associateBy { it.id }
    private val accounts = mutableListOf<Account>()
    private val sessions = linkedMapOf<Long, Session>()
    private val quotes = mutableMapOf<Long, StoredQuote>()
    private val tokens = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<String, String>()
    private val payPalTokens = mutableMapOf<String, Account>()

    init {
        JsonParser().parse(seedJson).asJsonObject.getAsJsonArray("users").forEach { element ->
            val json = element.asJsonObject
            accounts += Account(
                gson.fromJson(json, User::class.java),
                json.get("pin")?.asString, json.get("verification_key")?.asString,
                json.get("cards")?.let { gson.fromJson(it, Array<Card>::class.java).toMutableList() } ?: mutableListOf(),
                json.get("vehicles")?.let { gson.fromJson(it, Array<Vehicle>::class.java).toMutableList() } ?: mutableListOf())
        }
    }

    /** Starts on loopback; [port] 0 takes a free one. Returns the base URL to point the app at. */
    fun start(port: Int = 0): String {
        server.setDispatcher(this)
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString()
    }

    fun close() = server.shutdown()

    /** The last sign-in code sent to [identifier] (an email address or phone number). */
    @Synchronized
    fun lastCode(identifier: String): String? = codes[identifier]

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (e: ApiError) {
        json(e.code, mapOf("message" to e.message))
    } catch (e: RuntimeException) {
        json(400, mapOf("message" to "Bad request"))
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val path = url.encodedPathSegments().filter { it.isNotEmpty() }
        val method = request.method
        if (path.firstOrNull() == "paypal") return payPalPage(path.getOrNull(1), url.queryParameter("token"))
        require(path.size >= 2 && path[0] == "v1" && path[1] == "parking") { "unknown path" }
        val p = path.drop(2)
        val body: JsonObject? = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { JsonParser().parse(it).asJsonObject }
        when (p.firstOrNull()) {
            "auth" -> return when (p.getOrNull(1)) {
                "code" -> sendCode(body!!)
                "token" -> issueToken(body!!)
                else -> throw ApiError(404, "Not found")
            }
            "jurisdictions" -> return json(200, seed.jurisdictions)
            "terms" -> return json(200, seed.terms)
        }
        val account = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: throw ApiError(401, "Unauthorized")
        return when (p[0]) {
            "users" -> users(account, method, p.drop(2), body)
            "zones" -> zonesRoute(account, method, p.drop(1), url.queryParameter("lat"), url.queryParameter("lng"),
                url.queryParameter("radius"), url.queryParameter("number"), url.queryParameter("page"),
                url.queryParameter("type"), url.queryParameter("id"))
            "quotes" -> quotesRoute(account, method, p.drop(1), body)
            "sessions" -> sessionsRoute(account, method, p.drop(1), body, url.queryParameter("zone_id"))
            "vehicles" -> vehiclesRoute(account, method, p.drop(1), body)
            "cards" -> cardsRoute(account, method, p.drop(1), body)
            "wallets" -> walletsRoute(account, method, p.drop(1), body)
            else -> throw ApiError(404, "Not found")
        }
    }

    // Sign-in

    private fun sendCode(body: JsonObject): MockResponse {
        val method = body.get("method").asString
        val identifier = body.get("identifier").asString.trim()
        val valid = if (method == "EMAIL") EMAIL.matches(identifier) else PHONE.matches(identifier)
        if (!valid) throw ApiError(400, "Invalid ${method.lowercase()}")
        if (findAccount(identifier) == null) {
            val user = User(ids.incrementAndGet(), if (method == "PHONE") identifier else null,
                if (method == "EMAIL") identifier else null, "en", method.lowercase(), false, null, null, false)
            accounts += Account(user, null, null, mutableListOf(), mutableListOf())
        }
        val code = (100000 + (Math.random() * 900000).toInt()).toString()
        codes[identifier] = code
        println("[parking-server] sign-in code for $identifier: $code")
        return MockResponse().setResponseCode(204)
    }

    private fun issueToken(body: JsonObject): MockResponse {
        val identifier = body.get("identifier").asString.trim()
        val code = body.get("code").asString
        val key = body.get("verification_key")?.takeIf { !it.isJsonNull }?.asString
        val account = if (identifier.isEmpty() && key != null) {
            accounts.firstOrNull { it.verificationKey == key && it.pin == code } ?: throw ApiError(400, "Invalid PIN")
        } else {
            if (codes[identifier] != code) throw ApiError(400, "Invalid code")
            codes.remove(identifier)
            findAccount(identifier) ?: throw ApiError(404, "Not found")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return json(200, mapOf("token" to token, "user_id" to account.user.id))
    }

    private fun findAccount(identifier: String) =
        accounts.firstOrNull { it.user.email.equals(identifier, true) || it.user.phone == identifier }

    // Users and PayPal

    private fun users(account: Account, method: String, p: List<String>, body: JsonObject?): MockResponse {
        val user = account.user
        return when {
            p.isEmpty() && method == "GET" -> json(200, user)
            p.isEmpty() && method == "PATCH" -> {
                val updates = gson.fromJson(body, UserService.UserUpdates::class.java)
                updates.firstName?.let { user.firstName = it }
                updates.lastName?.let { user.lastName = it }
                updates.email?.let { if (!EMAIL.matches(it)) throw ApiError(400, "Invalid email"); user.email = it }
                updates.phone?.let { if (!PHONE.matches(it)) throw ApiError(400, "Invalid phone"); user.phone = it }
                updates.userSettings?.smsReceiptPrefs?.let { user.userSettings.smsReceiptPrefs = it }
                updates.userSettings?.smsReminderPrefs?.let { user.userSettings.smsReminderPrefs = it }
                json(200, UserService.UserUpdates(user.firstName, user.lastName, user.email, user.phone, user.userSettings))
            }
            p == listOf("paypal", "token") -> {
                val token = UUID.randomUUID().toString()
                payPalTokens[token] = account
                json(200, mapOf("token" to token))
            }
            p == listOf("paypal") && method == "DELETE" -> {
                user.paypalId ?: throw ApiError(404, "Not found")
                user.paypalId = null
                MockResponse().setResponseCode(204)
            }
            else -> throw ApiError(404, "Not found")
        }
    }

    /** The PayPal approval pages the app's web view opens with a token from /users/me/paypal/token. */
    private fun payPalPage(page: String?, token: String?): MockResponse {
        val account = token?.let { payPalTokens[it] }
        return when (page) {
            "checkout" -> if (account == null) html(404, "Unknown PayPal token") else html(200,
                "<h1>Link PayPal</h1><p><a href=\"/paypal/approve?token=$token\">Agree and link</a></p>" +
                    "<p><a href=\"/paypal/cancel?token=$token\">Cancel</a></p>")
            "approve" -> {
                account ?: return html(404, "Unknown PayPal token")
                account.user.paypalId = ids.incrementAndGet()
                payPalTokens.remove(token)
                MockResponse().setResponseCode(302).setHeader("Location", "/paypal/done?paypal_success=1")
            }
            "cancel" -> MockResponse().setResponseCode(302).setHeader("Location", "/paypal/done?paypal_canceled=1")
            "done" -> html(200, "<p>You can return to the app.</p>")
            else -> html(404, "Not found")
        }
    }

    // Zones, spaces and rates

    private fun zonesRoute(account: Account, method: String, p: List<String>, lat: String?, lng: String?, radius: String?,
                           number: String?, page: String?, type: String?, id: String?): MockResponse {
        if (p.isEmpty()) {
            if (number != null) return json(200, zones.values.filter { it.number.equals(number, true) })
            val la = lat?.toDouble() ?: throw ApiError(400, "Argument missing")
            val ln = lng?.toDouble() ?: throw ApiError(400, "Argument missing")
            val maxDistance = radius?.toDouble() ?: 5000.0
            return json(200, zones.values.map { zone -> zone.also { it.distance = distance(la, ln, it).toFloat() } }
                .filter { it.distance <= maxDistance }.sortedBy { it.distance })
        }
        val zone = zones[p[0].toLong()] ?: throw ApiError(404, "Not found")
        val seedZone = seedZones.getValue(zone.id)
        return when (p.getOrNull(1)) {
            null -> json(200, zone)
            "availability" -> json(200, ZoneAvailability(zone.id, isOpen(seedZone),
                ArrayList(seedZone.notices ?: listOf()), 0))
            "rate" -> {
                if (type == "vehicle" && zone.type != "lpn") throw ApiError(400, "Zone not vehicle based")
                if (type == "vehicle" && account.vehicles.none { it.id == id?.toLong() }) throw ApiError(400, "Invalid vehicle")
                json(200, rate(seedZone))
            }
            "spaces" -> spaces(account, zone, seedZone, p.drop(2), page?.toInt() ?: 0)
            else -> throw ApiError(404, "Not found")
        }
    }

    private fun spaces(account: Account, zone: Zone, seedZone: SeedZone, p: List<String>, page: Int): MockResponse {
        val all = (1..(seedZone.spaces ?: 0)).map { Space(zone.id * 10000 + it, zone.id, null, it.toString(), 0) }
        return when {
            p.isEmpty() -> {
                val from = page * PAGE_SIZE
                json(200, SpaceService.SpacePage(all.drop(from).take(PAGE_SIZE), if (from + PAGE_SIZE < all.size) page + 1 else null))
            }
            p.size == 1 -> json(200, all.firstOrNull { it.number.equals(p[0], true) } ?: throw ApiError(404, "Not found"))
            p[1] == "availability" -> {
                val space = all.firstOrNull { it.id == p[0].toLong() } ?: throw ApiError(404, "Not found")
                val taken = sessions.values.firstOrNull { it.space?.id == space.id && it.endTime.isAfter(now()) }
                val notices = taken?.let { arrayListOf(Notification("Space ${space.number} is taken until ${it.endTime.toLocalTime()}.", true)) }
                json(200, SpaceAvailability(space.id, taken == null && isOpen(seedZone), notices ?: arrayListOf(), 0))
            }
            else -> throw ApiError(404, "Not found")
        }
    }

    /** The zone's rate for time bought from [start] (now, or an extended session's end). */
    private fun rate(seedZone: SeedZone, start: OffsetDateTime = now()): Rate {
        val r = seedZone.rate
        val blocks = r.blocks.map { Rate.Block(it.name, it.label, it.increment, it.parkingFee, null, null, "incremental") }
        return Rate(start, seedZone.timeZone, r.currency, isOpen(seedZone),
            if (blocks.isEmpty()) null else listOf(Rate.BlockChain("standard", r.maxFare, blocks)),
            r.shortcuts.map { Rate.Shortcut(it.name, it.label, it.description, it.duration, price(r, it.duration)) },
            r.minDuration, r.maxDuration)
    }

    /** Blocks in order, the last one repeating, capped at the maximum fare. */
    private fun price(rate: SeedRate, minutes: Long): Float {
        if (minutes < rate.minDuration || minutes > rate.maxDuration) throw ApiError(400, "Bad request")
        if (rate.blocks.isEmpty()) return 0f
        var fee = 0f
        var covered = 0L
        var index = 0
        while (covered < minutes) {
            val block = rate.blocks[minOf(index++, rate.blocks.size - 1)]
            fee += block.parkingFee
            covered += block.increment
        }
        return round(minOf(fee, rate.maxFare ?: Float.MAX_VALUE))
    }

    private fun isOpen(zone: SeedZone): Boolean {
        val local = java.time.ZonedDateTime.now(java.time.ZoneId.of(zone.timeZone)).toLocalTime()
        val minute = local.hour * 60 + local.minute
        return minute >= minutes(zone.hours.open) && minute < minutes(zone.hours.close)
    }

    // Quotes

    private fun quotesRoute(account: Account, method: String, p: List<String>, body: JsonObject?): MockResponse {
        if (p.isEmpty() && method == "POST") return json(200, createQuote(account, body!!).quote)
        val stored = quotes[p[0].toLong()]?.takeIf { it.account == account } ?: throw ApiError(404, "Not found")
        return when (p.getOrNull(1)) {
            null -> json(200, stored.quote)
            "validation" -> {
                val code = body!!.get("code").asString.trim()
                val validation = seed.validationCodes.firstOrNull { it.code.equals(code, true) }
                    ?: throw ApiError(400, "Invalid validation code")
                if (code.uppercase() in account.usedCodes) throw ApiError(400, "Validation code already used by user")
                stored.discount = round(stored.fee * validation.discount)
                stored.validationCode = code.uppercase()
                stored.quote = stored.quote.copy(paymentOptions = paymentOptions(account, stored))
                json(200, stored.quote)
            }
            else -> throw ApiError(404, "Not found")
        }
    }

    private fun createQuote(account: Account, body: JsonObject): StoredQuote {
        val sessionId = body.long("session_id")
        val session = sessionId?.let { id -> sessions[id]?.takeIf { it.user_id == account.user.id } ?: throw ApiError(400, "Session not found") }
        val zone = session?.zone?.let { zones[it.id] } ?: body.long("zone_id")?.let { zones[it] ?: throw ApiError(404, "Not found") }
            ?: throw ApiError(400, "Argument missing")
        val seedZone = seedZones.getValue(zone.id)
        if (session != null && (!session.endTime.isAfter(now()) || !zone.settings.extensionsEnabled)) throw ApiError(400, "Invalid session")
        if (!isOpen(seedZone)) throw ApiError(400, "Zone closed")
        var vehicleId = session?.vehicle?.id ?: body.long("vehicle_id")
        var spaceId = session?.space?.id ?: body.long("space_id")
        if (zone.type == "lpn") {
            if (account.vehicles.none { it.id == vehicleId }) throw ApiError(400, "Invalid vehicle")
            spaceId = null
        } else {
            if (spaceId == null || spaceId / 10000 != zone.id) throw ApiError(400, "Argument missing")
            vehicleId = null
        }
        val minutes = body.get("duration").asLong
        val start = session?.endTime ?: now()
        val fee = price(seedZone.rate, minutes)
        val stored = StoredQuote(account, Quote(ids.incrementAndGet(), zone.id, spaceId, vehicleId, sessionId,
            seedZone.rate.currency, seedZone.timeZone, start, start.plusMinutes(minutes), null, true),
            fee, seedZone.rate.convenienceFee, session, now())
        stored.quote = stored.quote.copy(paymentOptions = paymentOptions(account, stored))
        quotes[stored.quote.id] = stored
        return stored
    }

    /**
     * Cards and PayPal as the zone accepts them, the user's wallets, and buying a wallet offer.
     * When extending, [PaymentOption.adjustments] is the charge and the total the session's new total.
     */
    private fun paymentOptions(account: Account, q: StoredQuote): List<PaymentOption> {
        val methods = zones.getValue(q.quote.zoneId).paymentMethods ?: arrayListOf()
        val items = listOfNotNull(LineItem("fee", q.fee), LineItem("convenience", q.convenience),
            q.discount.takeIf { it > 0 }?.let { LineItem("validation", -it) })
        val charge = q.charge
        val total = round((q.session?.total ?: 0f) + charge)
        val options = mutableListOf<PaymentOption>()
        val cards = methods.filter { it in CARD_TYPES }
        if (cards.isNotEmpty()) options += PaymentOption(cards, items, total, charge, null, null, null)
        if ("paypal" in methods) options += PaymentOption(listOf("paypal"), items, total, charge, null, null, null)
        if ("wallet" in methods) {
            account.wallets.firstOrNull()?.let { wallet ->
                options += PaymentOption(listOf("wallet"), items, total, charge, null, account.wallets.map { it.id },
                    listOf(wallet.balance < charge, wallet.autoRecharge, wallet.card != null || wallet.paypal_id != null))
            }
            if (q.session == null) seed.offers.forEach { offer ->
                val option = offer.chargeOptions.first()
                val cost = round(option.value + option.fee)
                options += PaymentOption(offer.paymentMethods + "offer",
                    listOf(LineItem("original", option.value), LineItem("convenience", option.fee)), cost, cost, offer, null, null)
            }
        }
        return options
    }

    // Sessions

    private fun sessionsRoute(account: Account, method: String, p: List<String>, body: JsonObject?, zoneId: String?): MockResponse {
        if (p.isEmpty()) return if (method == "POST") json(200, startSession(account, body!!))
        else json(200, sessions.values.filter { it.user_id == account.user.id }.sortedByDescending { it.startTime })
        if (p[0] == "receipts") {
            val email = account.user.email ?: throw ApiError(400, "Email missing")
            val count = sessions.values.count { it.user_id == account.user.id && it.zone.id == zoneId?.toLong() }
            println("[parking-server] sent $count receipts to $email")
            return json(200, mapOf("sent" to count))
        }
        val session = sessions[p[0].toLong()]?.takeIf { it.user_id == account.user.id } ?: throw ApiError(404, "Not found")
        return when (p.getOrNull(1)) {
            null -> if (method == "PATCH") json(200, extend(account, session, body!!)) else json(200, session)
            "extend" -> json(200, extend(account, session, body!!))
            "stop" -> json(200, stop(account, session))
            "validation" -> json(200, validate(account, session, body!!))
            "rate" -> {
                if (!session.endTime.isAfter(now()) || !session.zone.settings.extensionsEnabled) throw ApiError(400, "Invalid session")
                json(200, rate(seedZones.getValue(session.zone.id), session.endTime))
            }
            else -> throw ApiError(404, "Not found")
        }
    }

    private fun usableQuote(account: Account, quoteId: Long): StoredQuote {
        val q = quotes[quoteId]?.takeIf { it.account == account } ?: throw ApiError(404, "Not found")
        if (q.used) throw ApiError(400, "Duplicate transaction")
        if (q.created.plusMinutes(QUOTE_MINUTES).isBefore(now())) throw ApiError(400, "Quote Expired")
        return q
    }

    private fun startSession(account: Account, body: JsonObject): Session {
        val q = usableQuote(account, body.get("quote_id").asLong)
        if (q.session != null) throw ApiError(400, "Invalid session")
        val payment = body.get("payment")?.takeIf { it.isJsonObject }?.asJsonObject
        var card: Card? = null
        var wallet: Wallet? = null
        val type = payment?.get("type")?.asString
        when {
            type == "validation" -> {
                val code = payment.get("validation_code").asString.trim().uppercase()
                if (seed.validationCodes.none { it.code == code }) throw ApiError(400, "Invalid validation code")
                if (code in account.usedCodes) throw ApiError(400, "Validation code already used by user")
                q.discount = q.fee
                q.validationCode = code
                q.quote = q.quote.copy(paymentOptions = paymentOptions(account, q))
            }
            type == null -> if (q.charge > 0f) throw ApiError(400, "Payment required")
            type == "wallet" -> wallet = pay(account, account.wallets.firstOrNull { it.id == payment.long("id") }
                ?: throw ApiError(400, "Invalid wallet"), q.charge)
            type == "paypal" -> account.user.paypalId ?: throw ApiError(400, "PayPal not linked")
            type == "offer" -> wallet = buyWallet(account, payment, q.charge)
            else -> card = chargeCard(account, payment.long("id"))
        }
        q.validationCode?.let { account.usedCodes += it }
        q.used = true
        val quote = q.quote
        val items = ArrayList(q.quote.paymentOptions?.firstOrNull { it.offer == null }?.items ?: listOf())
        val total = q.charge
        val session = Session(card, wallet, quote.currency, quote.endTime, items, ids.incrementAndGet(),
            quote.spaceId?.let { id -> Space(id, quote.zoneId, null, (id % 10000).toString(), 0) }, quote.startTime, total,
            arrayListOf(Transaction(Transaction.TransactionType.INITIAL, quote.id, quote.startTime, quote.endTime, total, items)),
            account.user.id!!, zones.getValue(quote.zoneId), account.vehicles.firstOrNull { it.id == quote.vehicleId })
        sessions[session.id] = session
        return session
    }

    private fun extend(account: Account, session: Session, body: JsonObject): Session {
        val q = usableQuote(account, body.get("quote_id").asLong)
        if (q.session?.id != session.id || !session.endTime.isAfter(now())) throw ApiError(400, "Invalid session")
        val wallet = session.wallet?.let { paid -> account.wallets.firstOrNull { it.id == paid.id } }?.let { pay(account, it, q.charge) }
        q.used = true
        val items = q.quote.paymentOptions?.firstOrNull()?.items ?: listOf()
        val extended = session.copy(endTime = q.quote.endTime, total = round(session.total + q.charge), wallet = wallet ?: session.wallet,
            fees = ArrayList(session.fees + items),
            transactions = ArrayList((session.transactions ?: listOf()) + Transaction(Transaction.TransactionType.EXTENSION,
                q.quote.id, session.endTime, q.quote.endTime, q.charge, items)))
        sessions[session.id] = extended
        return extended
    }

    /** Redeems a validation code for an active session: its discount off the parking fee is refunded. */
    private fun validate(account: Account, session: Session, body: JsonObject): Session {
        if (!session.endTime.isAfter(now())) throw ApiError(400, "Invalid session")
        val code = body.get("code").asString.trim().uppercase()
        val validation = seed.validationCodes.firstOrNull { it.code == code } ?: throw ApiError(400, "Invalid validation code")
        if (code in account.usedCodes) throw ApiError(400, "Validation code already used by user")
        account.usedCodes += code
        val parkingFees = session.fees.filter { it.type == "fee" }.sumOf { it.amount.toDouble() }
        val discount = round((parkingFees * validation.discount).toFloat())
        val wallet = session.wallet?.let { paid -> account.wallets.firstOrNull { it.id == paid.id } }?.let {
            updateWallet(account, it.copy(balance = round(it.balance + discount)), Wallet.Transaction.Type.REFUND, discount)
        }
        val validated = session.copy(total = round(session.total - discount), wallet = wallet ?: session.wallet,
            fees = ArrayList(session.fees + LineItem("validation", -discount)))
        sessions[session.id] = validated
        return validated
    }

    /** Ends the session now and refunds, for the unused minutes, what was paid for parking after validations. */
    private fun stop(account: Account, session: Session): SessionService.StopResponse {
        val now = now()
        if (!session.endTime.isAfter(now) || !session.zone.settings.stopParkingEnabled) throw ApiError(400, "Invalid session")
        val paidMinutes = ChronoUnit.MINUTES.between(session.startTime, session.endTime).coerceAtLeast(1)
        val unused = ChronoUnit.MINUTES.between(now, session.endTime)
        val parkingFees = session.fees.filter { it.type == "fee" || it.type == "validation" }.sumOf { it.amount.toDouble() }.coerceAtLeast(0.0)
        val refund = round((parkingFees * unused / paidMinutes).toFloat())
        val wallet = session.wallet?.let { paid -> account.wallets.firstOrNull { it.id == paid.id } }?.let {
            updateWallet(account, it.copy(balance = round(it.balance + refund)), Wallet.Transaction.Type.REFUND, refund)
        }
        val refundItems = listOf(LineItem("fee", -refund))
        val stopped = session.copy(endTime = now, total = round(session.total - refund), wallet = wallet ?: session.wallet,
            transactions = ArrayList((session.transactions ?: listOf()) + Transaction(Transaction.TransactionType.EARLY_EXIT,
                null, session.startTime, now, -refund, refundItems)))
        sessions[session.id] = stopped
        return SessionService.StopResponse(stopped, true)
    }

    // Payments

    private fun chargeCard(account: Account, cardId: Long?): Card {
        val card = account.cards.firstOrNull { it.id == cardId } ?: throw ApiError(400, "Invalid card number")
        val today = now()
        if (card.year < today.year || (card.year == today.year && card.month < today.monthValue)) {
            throw ApiError(400, "Invalid card expiration date")
        }
        if (card.tail == DECLINED_TAIL) throw ApiError(400, "Card declined")
        return card
    }

    /** Takes [amount] from the wallet, reloading it first when auto recharge can. */
    private fun pay(account: Account, start: Wallet, amount: Float): Wallet {
        var wallet = start
        while (wallet.balance < amount) {
            val funded = wallet.card != null || wallet.paypal_id != null
            if (!wallet.autoRecharge || !funded || wallet.rechargeAmount <= 0f) throw ApiError(400, "Auto recharge disabled")
            wallet = updateWallet(account, wallet.copy(balance = round(wallet.balance + wallet.rechargeAmount)),
                Wallet.Transaction.Type.RELOAD, wallet.rechargeAmount)
        }
        return updateWallet(account, wallet.copy(balance = round(wallet.balance - amount)), Wallet.Transaction.Type.PAYMENT, -amount)
    }

    private fun buyWallet(account: Account, payment: JsonObject, charge: Float): Wallet {
        val offer = seed.offers.firstOrNull { it.id == payment.long("id") } ?: throw ApiError(400, "Invalid offer")
        val option = offer.chargeOptions.first()
        val funding = payment.get("funding_source")?.takeIf { it.isJsonObject }?.asJsonObject
        val card = funding?.let { chargeCard(account, it.long("card_id")) }
        val paypal = if (card == null) account.user.paypalId ?: throw ApiError(400, "PayPal not linked") else null
        val wallet = Wallet(ids.incrementAndGet(), true, option.value, card, paypal, offer, option.value)
        account.wallets += wallet
        account.walletTransactions[wallet.id] = mutableListOf(transaction(Wallet.Transaction.Type.PURCHASE, option.value, option.value))
        return pay(account, wallet, charge)
    }

    private fun updateWallet(account: Account, wallet: Wallet, type: Wallet.Transaction.Type, amount: Float): Wallet {
        account.wallets.replaceAll { if (it.id == wallet.id) wallet else it }
        account.walletTransactions.getOrPut(wallet.id) { mutableListOf() } += transaction(type, amount, wallet.balance)
        return wallet
    }

    private fun transaction(type: Wallet.Transaction.Type, amount: Float, balance: Float) =
        Wallet.Transaction(ids.incrementAndGet(), amount, balance, type, now().toString(), null)

    private fun walletsRoute(account: Account, method: String, p: List<String>, body: JsonObject?): MockResponse {
        if (p.isEmpty()) return json(200, account.wallets)
        if (p[0] == "offers") return json(200, seed.offers)
        val wallet = account.wallets.firstOrNull { it.id == p[0].toLong() } ?: throw ApiError(404, "Not found")
        return when {
            p.size == 2 && p[1] == "transactions" -> json(200, account.walletTransactions[wallet.id] ?: listOf<Wallet.Transaction>())
            method == "PATCH" -> {
                val payment = body!!.get("payment")?.takeIf { it.isJsonObject }?.asJsonObject
                var updated = wallet.copy(autoRecharge = body.get("auto_recharge").asBoolean,
                    rechargeAmount = body.get("recharge_amount")?.takeIf { !it.isJsonNull }?.asFloat ?: wallet.rechargeAmount)
                when (payment?.get("type")?.asString) {
                    null -> Unit
                    "paypal" -> updated = updated.copy(card = null,
                        paypal_id = account.user.paypalId ?: throw ApiError(400, "PayPal not linked"))
                    else -> updated = updated.copy(card = chargeCard(account, payment.long("id")), paypal_id = null)
                }
                account.wallets.replaceAll { if (it.id == wallet.id) updated else it }
                json(200, updated)
            }
            else -> json(200, wallet)
        }
    }

    // Vehicles and cards

    private fun vehiclesRoute(account: Account, method: String, p: List<String>, body: JsonObject?): MockResponse {
        if (p.isEmpty()) return if (method == "POST") {
            val plate = body!!.string("license_plate_number")?.trim()?.uppercase()
            if (plate.isNullOrEmpty()) throw ApiError(400, "Argument missing")
            val vehicle = Vehicle(ids.incrementAndGet(), plate, body.string("nickname"),
                jurisdiction(body.string("jurisdiction") ?: throw ApiError(400, "Argument missing")))
            account.vehicles += vehicle
            json(200, vehicle)
        } else json(200, account.vehicles)
        val vehicle = account.vehicles.firstOrNull { it.id == p[0].toLong() } ?: throw ApiError(404, "Not found")
        return when (method) {
            "DELETE" -> {
                account.vehicles.remove(vehicle)
                MockResponse().setResponseCode(204)
            }
            "PATCH" -> {
                val updated = vehicle.copy(
                    licensePlateNumber = body!!.string("license_plate_number")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
                        ?: vehicle.licensePlateNumber,
                    nickname = body.string("nickname") ?: vehicle.nickname,
                    jurisdiction = body.string("jurisdiction")?.let { jurisdiction(it) } ?: vehicle.jurisdiction)
                account.vehicles.replaceAll { if (it.id == vehicle.id) updated else it }
                json(200, updated)
            }
            else -> json(200, vehicle)
        }
    }

    private fun jurisdiction(code: String): Vehicle.Jurisdiction {
        val country = seed.jurisdictions.firstOrNull { it.code == code.substringBefore("-") } ?: throw ApiError(400, "Invalid jurisdiction")
        if (!code.contains("-")) return Vehicle.Jurisdiction(country.name, country.code, null)
        val subdivision = country.subdivisions?.firstOrNull { it.code == code } ?: throw ApiError(400, "Invalid jurisdiction")
        return Vehicle.Jurisdiction(subdivision.name, country.code, subdivision.code)
    }

    private fun cardsRoute(account: Account, method: String, p: List<String>, body: JsonObject?): MockResponse {
        if (p.isEmpty()) return if (method == "POST") {
            val number = body!!.get("number").asString.filter { it.isDigit() }
            if (number.length < 12 || !luhn(number)) throw ApiError(400, "Invalid card number")
            val type = cardType(number) ?: throw ApiError(400, "Invalid card type")
            val month = body.get("month").asInt
            val year = body.get("year").asInt.let { if (it < 100) it + 2000 else it }
            val today = now()
            if (month !in 1..12 || year < today.year || (year == today.year && month < today.monthValue)) {
                throw ApiError(400, "Invalid card expiration date")
            }
            val card = Card(ids.incrementAndGet(), type, body.string("name"), number.takeLast(4), year, month)
            account.cards += card
            json(200, card)
        } else json(200, account.cards)
        val card = account.cards.firstOrNull { it.id == p[0].toLong() } ?: throw ApiError(404, "Not found")
        return if (method == "DELETE") {
            account.cards.remove(card)
            MockResponse().setResponseCode(204)
        } else json(200, card)
    }

    // Helpers

    private fun json(code: Int, body: Any?): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun html(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "text/html").setBody("<html><body>$body</body></html>")

    private fun JsonObject.long(name: String): Long? = get(name)?.takeIf { !it.isJsonNull }?.asLong

    private fun JsonObject.string(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private class ApiError(val code: Int, message: String) : Exception(message)

    private class Account(
        val user: User,
        val pin: String?,
        val verificationKey: String?,
        val cards: MutableList<Card>,
        val vehicles: MutableList<Vehicle>,
        val wallets: MutableList<Wallet> = mutableListOf(),
        val walletTransactions: MutableMap<Long, MutableList<Wallet.Transaction>> = mutableMapOf(),
        val usedCodes: MutableSet<String> = mutableSetOf()
    )

    private class StoredQuote(
        val account: Account,
        var quote: Quote,
        val fee: Float,
        val convenience: Float,
        val session: Session?,
        val created: OffsetDateTime,
        var discount: Float = 0f,
        var validationCode: String? = null,
        var used: Boolean = false
    ) {
        val charge: Float get() = round(maxOf(0f, fee - discount) + if (discount >= fee) 0f else convenience)
    }

    private class Seed(val zones: List<SeedZone>, val offers: List<Offer>, val validationCodes: List<ValidationCode>,
                       val jurisdictions: List<Jurisdiction>, val terms: List<TermsAndConditions>)

    private class SeedZone(val id: Long, val number: String, val name: String, val type: String, val timeZone: String,
                           val info: String?, val operatorName: String?, val phoneNumber: String?,
                           val paymentMethods: ArrayList<String>, val location: io.parking.core.data.zone.Location,
                           val settings: Zone.Settings, val hours: Hours, val spaces: Int?,
                           val notices: List<Notification>?, val rate: SeedRate) {
        fun toZone() = Zone().also {
            it.id = id; it.number = number; it.name = name; it.type = type; it.timeZone = timeZone; it.info = info
            it.operatorName = operatorName; it.phoneNumber = phoneNumber; it.paymentMethods = paymentMethods
            it.location = location; it.settings = settings
        }
    }

    private class Hours(val open: String, val close: String)

    private class SeedRate(val currency: String, val convenienceFee: Float, val maxFare: Float?, val minDuration: Long,
                           val maxDuration: Long, val blocks: List<SeedBlock>, val shortcuts: List<SeedShortcut>)

    private class SeedBlock(val name: String, val label: String, val increment: Long, val parkingFee: Float)

    private class SeedShortcut(val name: String, val label: String, val description: String, val duration: Long)

    private class ValidationCode(val code: String, val discount: Float)

    companion object {
        private const val PAGE_SIZE = 20
        private const val QUOTE_MINUTES = 15L
        private const val DECLINED_TAIL = "0002"
        private val CARD_TYPES = setOf("visa", "mastercard", "amex", "discover")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val PHONE = Regex("\\+[0-9]{8,15}")

        @JvmStatic
        fun defaultSeed(): String =
            ParkingServer::class.java.getResourceAsStream("parking-server.json")!!.bufferedReader().use { it.readText() }

        private fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC)

        private fun round(value: Float): Float = (value * 100).roundToInt() / 100f

        private fun minutes(time: String): Int = time.substringBefore(":").toInt() * 60 + time.substringAfter(":").toInt()

        private fun distance(lat: Double, lng: Double, zone: Zone): Double {
            val dLat = Math.toRadians(zone.location.lat - lat)
            val dLng = Math.toRadians(zone.location.lng - lng)
            val a = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat)) *
                Math.cos(Math.toRadians(zone.location.lat)) * Math.sin(dLng / 2).let { it * it }
            return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        }

        private fun luhn(number: String): Boolean = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum() % 10 == 0

        private fun cardType(number: String): String? = when {
            number.startsWith("4") -> "visa"
            Regex("^(5[1-5]|2[2-7]).*").matches(number) -> "mastercard"
            Regex("^3[47].*").matches(number) -> "amex"
            Regex("^(6011|65).*").matches(number) -> "discover"
            else -> null
        }
    }
}

/**
 * Runs the server on its own: `main [port]` (default 8089, the app's default base URL).
 */
fun main(args: Array<String>) {
    val url = ParkingServer().start(args.firstOrNull()?.toInt() ?: 8089)
    println("[parking-server] listening on $url")
    Thread.currentThread().join()
}
