/*
 * Supplies wallets and their transactions as LiveData resources by pairing WalletService calls
 * with WalletDao and WalletTransactionDao rows. Each read builds a fresh NetworkBoundResource
 * whose shouldFetch is always true, so every call hits the network and saves the response through
 * a DAO. updateWallet uses NetworkUnboundResource instead: it sends a PATCH and stores the
 * returned wallet. The only shared state is the id of the wallet whose transactions are stored,
 * which is written on save and checked on load.
 */
package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.session.SessionRepository

class WalletRepository constructor(val appExecutors: AppExecutors,
                                   val walletDao: WalletDao,
                                   val walletTransactionDao: WalletTransactionDao,
                                   val service: WalletService) {

    /** The wallet whose transactions the table holds: it keeps one wallet's list at a time. */
    @Volatile private var storedTransactionsWalletId: Long? = null

    fun getTransactions(walletId: Long): LiveData<Resource<List<Wallet.Transaction>>> {
        return object : NetworkBoundResource<List<Wallet.Transaction>, List<Wallet.Transaction>>(appExecutors) {
            override fun saveCallResult(item: List<Wallet.Transaction>) {
                // Clears every stored transaction before inserting. The table therefore holds only
                // the last fetched wallet's list, and loadFromDb reads its rows only for that wallet.
                walletTransactionDao.deleteAll()
                item.forEach { walletTransactionDao.insert(it) }
                // The id is recorded after this wallet's rows are in place. The field lives only
                // in memory, so after a restart loadFromDb yields no data until a fetch saves
                // again.
                storedTransactionsWalletId = walletId
            }

            override fun shouldFetch(data: List<Wallet.Transaction>?) = true

            /**
             * Example: after wallet 7's transactions are saved, a resource for wallet 7 reads the
             * table, while one for wallet 9 gets AbsentLiveData rather than wallet 7's rows.
             */
            override fun loadFromDb() = if (storedTransactionsWalletId == walletId) walletTransactionDao.getAll() else AbsentLiveData.create()

            override fun createCall() = service.getTransactions(walletId)
        }.asLiveData()
    }


    fun getWallet(id: Long): LiveData<Resource<Wallet>> {
        return object : NetworkBoundResource<Wallet, Wallet>(appExecutors) {
            override fun saveCallResult(item: Wallet) {
                walletDao.insert(item)
            }

            override fun shouldFetch(data: Wallet?) = true

            override fun loadFromDb() = walletDao.get(id)

            override fun createCall(): LiveData<ApiResponse<Wallet>> = service.get(id)
        }.asLiveData()
    }

    /**
     * JvmName renames the JVM getter to allWallets, because the default name getWallets would
     * clash with the function below. Each read of this property starts a new fetch.
     */
    @get:JvmName("allWallets")
    val wallets: LiveData<Resource<List<Wallet>>> get() = getWallets()

    fun getWallets(): LiveData<Resource<List<Wallet>>> {
        return object : NetworkBoundResource<List<Wallet>, List<Wallet>>(appExecutors) {
            override fun saveCallResult(item: List<Wallet>) {
                item.forEach {
                    // Each wallet is rebuilt from these seven fields before insert rather than
                    // stored as received.
                    walletDao.insert(Wallet(it.id,
                            it.autoRecharge,
                            it.balance,
                            it.card,
                            it.paypal_id,
                            it.offer,
                            it.rechargeAmount))
                }
            }

            override fun shouldFetch(data: List<Wallet>?) = true

            override fun loadFromDb() = walletDao.getAll()

            override fun createCall(): LiveData<ApiResponse<List<Wallet>>> = service.getAll()
        }.asLiveData()
    }

    fun updateWallet(walletId: Long, paymentData: SessionRepository.PaymentData,
                     autoRecharge: Boolean, rechargeAmount: Float?): LiveData<Resource<Wallet>> {
        // Nothing is read from the database here; the wallet in the PATCH response is what gets
        // inserted and returned.
        return object : NetworkUnboundResource<Wallet>(appExecutors) {
            override fun saveCallResult(item: Wallet) {
                walletDao.insert(item)
            }

            override fun createCall(): LiveData<ApiResponse<Wallet>> =
                    service.updateWallet(walletId,
                            WalletService.UpdateWalletBody(paymentData.toSessionPayment(),
                                    autoRecharge,
                                    rechargeAmount))
        }.asLiveData()
    }
}
