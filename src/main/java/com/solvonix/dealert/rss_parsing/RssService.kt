/*
 * Retrofit GETs to a full URL, each returning a Deferred response parsed as an RSS or Atom feed.
 */
package com.solvonix.dealert.rss_parsing

import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface RssService {
    @GET
    fun getRss(@Url url: String): Deferred<Response<RssFeed>>

    @GET
    fun getAtom(@Url url: String): Deferred<Response<AtomFeed>>
}
