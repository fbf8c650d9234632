/*
 * Turns each CardService call into a LiveData of Resource by wrapping it in a new
 * NetworkUnboundResource whose createCall makes that one request. No method overrides
 * saveCallResult, so nothing is kept between calls. Every call to a method builds a fresh resource
 * and a fresh request.
 */
package io.parking.core.data.payments.cards;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import java.util.List;

import io.parking.core.data.AppExecutors;
import io.parking.core.data.NetworkUnboundResource;
import io.parking.core.data.Resource;
import io.parking.core.data.api.ApiResponse;
import kotlin.Unit;

/**
 * The user's saved cards, always as the server has them (card data is not stored on the device).
 */
public class CardRepository {
    /**
     * Handed to every resource this class creates.
     */
    private final AppExecutors appExecutors;
    private final CardService service;

    public CardRepository(AppExecutors appExecutors, CardService service) {
        this.appExecutors = appExecutors;
        this.service = service;
    }

    public LiveData<Resource<List<Card>>> getAll() {
        return new NetworkUnboundResource<List<Card>>(appExecutors) {
            @Override
            protected LiveData<ApiResponse<List<Card>>> createCall() {
                return service.getAll();
            }
        }.asLiveData();
    }

    /**
     * Fetches the single card with its own request rather than picking it out of what getAll
     * returned.
     */
    public LiveData<Resource<Card>> getCardById(long id) {
        return new NetworkUnboundResource<Card>(appExecutors) {
            @Override
            protected LiveData<ApiResponse<Card>> createCall() {
                return service.getCardById(id);
            }
        }.asLiveData();
    }

    /**
     * The full number and cvv go only into the NewCard body built in createCall. The result is
     * whatever Card the server returns for the new card, including its id.
     */
    public LiveData<Resource<Card>> addCard(String number, int month, int year, String cvv, @Nullable String name) {
        return new NetworkUnboundResource<Card>(appExecutors) {
            @Override
            protected LiveData<ApiResponse<Card>> createCall() {
                return service.addCard(new CardService.NewCard(number, month, year, cvv, name));
            }
        }.asLiveData();
    }

    /**
     * A successful result carries only Unit, and no card list held by a caller is changed here.
     */
    public LiveData<Resource<Unit>> deleteCard(long id) {
        return new NetworkUnboundResource<Unit>(appExecutors) {
            @Override
            protected LiveData<ApiResponse<Unit>> createCall() {
                return service.deleteCard(id);
            }
        }.asLiveData();
    }
}
