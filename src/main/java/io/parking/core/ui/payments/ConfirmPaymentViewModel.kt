/*
 * Derives zone, card and wallet streams from one zone id given through setZoneId. Zone and wallets
 * switch on the id itself, while cards switch on each zone emission, so cards refetch whenever the
 * zone result changes.
 */
package io.parking.core.ui.payments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository

class ConfirmPaymentViewModel(
    zoneRepository: ZoneRepository,
    private val cardRepository: CardRepository,
    private val walletRepository: WalletRepository,
    private val userRepository: UserRepository
) : ViewModel() {

    val cards: LiveData<Resource<List<Card>>>
        get() = _cards

    private val zoneId = MutableLiveData<Long>()

    /**
     * Each new id swaps in a fresh lookup source, and the previous id's source stops feeding this
     * stream.
     */
    private val zone: LiveData<Resource<Zone>> = Transformations.switchMap(zoneId, ZoneLookup(zoneRepository))

    private val _cards: LiveData<Resource<List<Card>>> = Transformations.switchMap(zone) {
        cardRepository.all
    }

    private val wallets: LiveData<Resource<List<Wallet>>> = Transformations.switchMap(zoneId) {
        walletRepository.wallets
    }

    /**
     * The getter calls load() on every access, so each read may return a different LiveData.
     */
    val user: LiveData<Resource<User>>
        get() = userRepository.load()

    fun getZone(): LiveData<Resource<Zone>> {
        return zone
    }

    fun setZoneId(zoneId: Long) {
        // postValue accepts calls from background threads, and observers receive the id later on
        // the main thread.
        this.zoneId.postValue(zoneId)
    }

    fun getWallets(): LiveData<Resource<List<Wallet>>> {
        return wallets
    }
}
