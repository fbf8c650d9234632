/*
 * Declares a Retrofit call that fetches every terms document as one RxJava Single.
 */
package io.parking.core.data.termsconditions

import io.reactivex.Single
import retrofit2.http.GET

interface TermsAndConditionsService {
    /** The current version of every terms document. */
    @GET("/v1/parking/terms")
    fun getDocuments(): Single<List<TermsAndConditions>>
}
