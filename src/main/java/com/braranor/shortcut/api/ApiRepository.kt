package com.braranor.shortcut.api

import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The picture service over HTTP: GET categories and GET pictures?category=name, both JSON arrays.
 */
class ApiRepository private constructor(private val url: String) {

    interface PictureService {
        @GET("categories")
        fun categories(): Observable<Array<UmeCategory>>

        @GET("pictures")
        fun getPictures(@Query("category") categoryName: String): Observable<Array<UmePicture>>
    }

    private val service = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(PictureService::class.java)

    fun categories(): Observable<Array<UmeCategory>> = service.categories()

    fun getPictures(categoryName: String): Observable<Array<UmePicture>> = service.getPictures(categoryName)

    companion object {
        /** The service's address: the "picture.service.url" system property, else this machine. */
        var baseUrl: String = System.getProperty("picture.service.url") ?: "http://localhost:8765/"

        private var repository: ApiRepository? = null

        /** The repository for the current baseUrl; a changed baseUrl gets a new one. */
        @JvmStatic
        @Synchronized
        fun instance(): ApiRepository {
            val current = repository
            if (current != null && current.url == baseUrl) return current
            return ApiRepository(baseUrl).also { repository = it }
        }
    }
}
