/*
 * Pairs of getters and setters for values kept on the device. Each value is read and written
 * separately, with no shared transaction.
 */
package io.parking.core.data.usersettings;

import androidx.annotation.Nullable;

/**
 * The settings the app keeps for the user on the device: sign-in country and phone, email, the
 * card used last, and whether the rate picker hint was shown. Implemented by
 * {@link io.parking.core.utils.AppPreferences}.
 */
public interface UserSettingsProvider {
    String getUserIso();

    void setUserIso(String iso);

    String getUserPhone();

    void setUserPhone(String phone);

    String getUserEmail();

    void setUserEmail(String email);

    /**
     * Null when no card id is stored; setLastUsedCard(null) clears it.
     */
    @Nullable
    Long getLastUsedCard();

    void setLastUsedCard(@Nullable Long cardId);

    /**
     * Keyed by user id, so a flag set for one account says nothing about another.
     */
    boolean getRatePickerHintShown(long userId);

    void setRatePickerHintShown(long userId);

    String getSelectedLanguage();
}
