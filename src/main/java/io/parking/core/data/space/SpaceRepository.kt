/*
 * Serves a zone's spaces, a single space by number, and a space's availability, each as a
 * database-first resource refreshed from SpaceService. Space lists arrive in pages. getSpaces
 * stores the first page, and every savePage records in queryDao, under the zone id, the page to
 * ask for next. nextPage reads that marker to fetch and store the following page. getSpaces reads
 * the whole cached table for the zone, so spaces stored by nextPage are part of what it loads.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiEmptyResponse
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.ApiSuccessResponse
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.query.PageQuery
import io.parking.core.data.query.QueryDao
import io.parking.core.utils.NtpClock

/**
 * A zone's spaces, loaded page by page into the database; [queryDao] remembers the next page.
 */
class SpaceRepository(
    private val appExecutors: AppExecutors,
    private val dao: SpaceDao,
    private val service: SpaceService,
    private val queryDao: QueryDao,
    private val db: ParkingDb
) {
    /** The zone's spaces loaded so far; the first page is fetched when none are fresh. */
    fun getSpaces(zoneId: Long): LiveData<Resource<List<Space>>> =
        object : NetworkBoundResource<List<Space>, SpaceService.SpacePage>(appExecutors) {
            override fun saveCallResult(item: SpaceService.SpacePage) = savePage(zoneId, item)

            // Fetches only when no fresh space is cached; a partial but fresh list is served as it
            // is, and more comes through nextPage.
            override fun shouldFetch(data: List<Space>?) = data.isNullOrEmpty()

            // Rows stored before cachePolicy.minValidTime() are left out, which lets shouldFetch
            // see an empty list once they age.
            override fun loadFromDb(): LiveData<List<Space>> = dao.getAll(zoneId, cachePolicy.minValidTime())

            // Page 0 is asked for first; later page numbers come from the next_page each answer
            // carries.
            override fun createCall(): LiveData<ApiResponse<SpaceService.SpacePage>> = service.getSpaces(zoneId, 0)
        }.asLiveData()

    /**
     * Loads the zone's next page into the database; true when a page came, false when all were
     * loaded already.
     */
    fun nextPage(zoneId: Long): LiveData<Resource<Boolean>?> {
        // Loading is posted at once; the marker read and the page save run on diskIO, while
        // LiveData values and sources are set on the main thread.
        val result = MediatorLiveData<Resource<Boolean>?>()
        result.value = Resource.loading(null)
        appExecutors.diskIO().execute {
            // No stored marker, or a null marker saved after the last page, both mean there is
            // nothing left to load.
            val page = queryDao.get(zoneId)?.nextPage
            appExecutors.mainThread().execute {
                if (page == null) {
                    result.value = Resource.success(false)
                } else {
                    val call = service.getSpaces(zoneId, page)
                    // The call is removed as a source on its first answer, so a later emission
                    // cannot save the page twice.
                    result.addSource(call) { response ->
                        result.removeSource(call)
                        // An error keeps false as its data along with the response code; an empty
                        // answer counts as no further page.
                        when (response) {
                            is ApiSuccessResponse -> appExecutors.diskIO().execute {
                                // Saving goes back to diskIO since Room rejects main-thread writes
                                // by default, and success is posted only after the transaction has
                                // finished.
                                savePage(zoneId, response.body)
                                appExecutors.mainThread().execute { result.value = Resource.success(true) }
                            }
                            is ApiErrorResponse ->
                                result.value = Resource.error(response.errorMessage, false, Resource.Error(response.code))
                            is ApiEmptyResponse -> result.value = Resource.success(false)
                        }
                    }
                }
            }
        }
        return result
    }

    fun getSpaceByNumber(zoneId: Long, number: String): LiveData<Resource<Space>> =
        object : NetworkBoundResource<Space, Space>(appExecutors) {
            override fun saveCallResult(item: Space) {
                // The fetch time is stamped here, replacing whatever updated value the server
                // sent, so freshness is measured by NtpClock.
                dao.insert(item.copy(updated = NtpClock.nowMillis()))
            }

            // Refetched when missing or when stored before cachePolicy's minimum valid time.
            override fun shouldFetch(data: Space?) = data == null || data.updated < cachePolicy.minValidTime()

            override fun loadFromDb(): LiveData<Space> = dao.getSpaceByNumber(zoneId, number)

            override fun createCall(): LiveData<ApiResponse<Space>> = service.getSpaceByNumber(zoneId, number)
        }.asLiveData()

    /** Whether the space is free now; asked again after a minute. */
    fun getSpaceAvailability(zoneId: Long, spaceId: Long, language: String): LiveData<Resource<SpaceAvailability>> =
        object : NetworkBoundResource<SpaceAvailability, SpaceAvailability>(appExecutors) {
            override fun saveCallResult(item: SpaceAvailability) {
                dao.insert(item.copy(updated = NtpClock.nowMillis()))
            }

            // Age is already handled in loadFromDb, which yields null for rows older than a
            // minute, so null alone decides a refetch.
            override fun shouldFetch(data: SpaceAvailability?) = data == null

            // The cut-off is computed each time this runs: a row stored at time t is returned
            // until t + 59,999 ms and dropped from t + 60,000 ms.
            override fun loadFromDb(): LiveData<SpaceAvailability> =
                dao.getSpaceAvailability(spaceId, NtpClock.nowMillis() - AVAILABILITY_MAX_AGE)

            override fun createCall(): LiveData<ApiResponse<SpaceAvailability>> =
                service.getSpaceAvailability(zoneId, spaceId, language)
        }.asLiveData()

    private fun savePage(zoneId: Long, page: SpaceService.SpacePage) {
        val now = NtpClock.nowMillis()
        // Spaces and the next-page marker commit together, so the marker never points past spaces
        // that were not stored.
        db.runInTransaction {
            // Every space is tagged with the requested zone and one shared timestamp, whatever the
            // server put in those fields.
            dao.insert(*page.spaces.map { it.copy(zoneId = zoneId, updated = now) }.toTypedArray())
            queryDao.insert(PageQuery(zoneId, page.nextPage))
        }
    }

    companion object {
        private const val AVAILABILITY_MAX_AGE = 60_000L
    }
}
