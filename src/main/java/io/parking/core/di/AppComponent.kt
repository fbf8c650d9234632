/*
 * Builds the application-wide object graph from the listed modules. The Application is handed in
 * through the builder, and ParkingApplication is then filled in by inject.
 */
package io.parking.core.di

import android.app.Application
import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjectionModule
import io.parking.core.ParkingApplication
import io.parking.core.ui.findparking.FindParkingModule
import io.parking.core.ui.account.AccountModule
import io.parking.core.ui.payments.CheckoutModule
import io.parking.core.ui.payment.PaymentMethodsModule
import io.parking.core.ui.action.CreateSessionModule
import io.parking.core.ui.quickpark.ActiveSessionsModule
import javax.inject.Singleton

@Singleton
@Component(modules = [AndroidInjectionModule::class, AppModule::class, ShellModule::class, AccountModule::class,
    FindParkingModule::class, PaymentMethodsModule::class, CreateSessionModule::class, CheckoutModule::class,
    ActiveSessionsModule::class])
interface AppComponent {

    fun inject(application: ParkingApplication)

    @Component.Builder
    interface Builder {
        // The bound Application is what AppModule.context hands out as Context, so every injected
        // Context is the application, never an activity.
        @BindsInstance fun application(application: Application): Builder
        fun build(): AppComponent
    }
}
