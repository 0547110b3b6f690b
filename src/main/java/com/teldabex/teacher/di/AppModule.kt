/*
 * Hilt module in the singleton component that binds TokenApi to RetrofitClient.tokenApi.
 * @Singleton keeps the first value it returns for the life of that component.
 */
package com.teldabex.teacher.di

import com.teldabex.teacher.data.api.RetrofitClient
import com.teldabex.teacher.data.api.TokenApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun provideTokenApi(): TokenApi = RetrofitClient.tokenApi
}
