/*
 * Declares one Retrofit GET call whose whole address is supplied by the caller at run time and
 * which returns a wrapped list of StockProduct.
 */
package com.valtabex.android.farmersmarket.api

import com.valtabex.android.common.base.BaseResultEntity
import com.bramevan.mall.portal.domain.StockProduct
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Url

interface UrlApiService {
   /**
     * 轮播图列表
     */
    @GET
    fun getBannerProductList(@Url url: String): Observable<BaseResultEntity<MutableList<StockProduct>>>
}
