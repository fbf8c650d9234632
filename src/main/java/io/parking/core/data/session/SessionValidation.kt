/*
 * Extends SessionRepository with one network call: the code is posted for the session. The
 * returned session is then written through the repository's dao with replace on conflict, so
 * observers of that session's row see the new price.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.quote.QuoteService

/** Redeems a validation code for an active session; the repriced session is stored. */
fun SessionRepository.addValidationCode(sessionId: Long, code: String): LiveData<Resource<Session>> =
        object : NetworkUnboundResource<Session>(appExecutors) {
            override fun saveCallResult(item: Session) {
                dao.save(item)
            }

            override fun createCall(): LiveData<ApiResponse<Session>> =
                    service.addValidationCode(sessionId, QuoteService.ValidationCodeBody(code))
        }.asLiveData()
