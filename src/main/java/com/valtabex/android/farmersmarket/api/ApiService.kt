/*
 * Retrofit interface for the mall backend's REST endpoints: login, addresses, notices, catalog,
 * cart, orders, refunds, favourites, uploads and payment. Each method returns an RxJava Observable
 * that emits one BaseResultEntity wrapper around the payload, and no request is sent until
 * something subscribes. Paths are relative, so the base URL and converter come from the Retrofit
 * instance built in ApiServiceClient. Query parameters go on the URL even for POST calls, while
 * @Body methods send a prebuilt RequestBody unchanged.
 */
package com.valtabex.android.farmersmarket.api

import com.valtabex.android.common.base.BaseResultEntity
import com.valtabex.android.common.base.PageEntity
import com.valtabex.android.common.entity.ApplyRefundListEntity
import com.valtabex.android.common.entity.OrderEntity
import com.valtabex.android.common.pay.WxConfig
import com.bramevan.mall.model.AmsFeedback
import com.bramevan.mall.model.AmsNotice
import com.bramevan.mall.model.OmsCartItem
import com.bramevan.mall.model.OmsOrderReturnReason
import com.bramevan.mall.model.OmsOrderSetting
import com.bramevan.mall.model.PmsProduct
import com.bramevan.mall.model.PmsProductCategory
import com.bramevan.mall.model.UmsMember
import com.bramevan.mall.model.UmsMemberReceiveAddress
import com.bramevan.mall.portal.domain.CartItemDetail
import com.bramevan.mall.portal.domain.DeliveryTime
import com.bramevan.mall.portal.domain.GenOrderResult
import com.bramevan.mall.portal.domain.HomeContentResult
import com.bramevan.mall.portal.domain.LoginResult
import com.bramevan.mall.portal.domain.OmsOrderCount
import com.bramevan.mall.portal.domain.OmsOrderReturnApplyResult
import com.bramevan.mall.portal.domain.StockProduct
import com.bramevan.mall.portal.domain.UmsCollection
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime through create(). ApiServiceClient builds this
 * interface twice, once with the Gson converter and once with JsonConverterFactory, so both
 * converters serve the same method list.
 */
interface ApiService {


    /**
     * 微信登录
     * */
    @POST("sso/weChatUpdateInfo")
    fun weChatUpdateInfo(
        @Query("telephone") telephone: String,
        @Query("authCode") authCode: String
    ): Observable<BaseResultEntity<LoginResult>>


    /**
     * 修改用户信息 昵称 头像
     * */

    @POST("sso/updateUserInfo")
    fun updateUserInfo(
        @Query("icon") icon: String?,
        @Query("nickname") nickname: String?
    ): Observable<BaseResultEntity<String>>


    /**
     * 新增收货地址
     * */
    @POST("member/address/add")
    @JvmSuppressWildcards
    fun addAddress(@Body data: RequestBody):Observable<BaseResultEntity<UmsMemberReceiveAddress>>

    /**
     * 根据ID 获取收货地址详情
     * */
    @GET("member/address/{id}")
    fun getAddressDetails(@Path("id") id:Long):Observable<BaseResultEntity<UmsMemberReceiveAddress>>

    /**
     * 将收货地址删除
     * */
    @POST("member/address/delete/{id}")
    fun deleteAddress(@Path("id")id:Long):Observable<BaseResultEntity<Int>>


    /**
     * Paged list: pageNum and pageSize go to the server unchanged and the page comes back wrapped
     * in PageEntity. client and type are passed through as plain integers.
     */
    @GET("notice/list")
    fun getNoticeList(
        @Query("client") client: Int,
        @Query("type") type: Int,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResultEntity<PageEntity<AmsNotice>>>

    @GET("notice/unReadCount")
    fun getUnReadCount(
        @Query("client") client: Int,
        @Query("type") type: Int?
    ): Observable<BaseResultEntity<Int>>


    /**
     * The id fills the path segment, so id 42 requests notice/detail/42.
     */
    @GET("notice/detail/{id}")
    fun getNoticeDetails(
        @Path("id") id: Long
    ): Observable<BaseResultEntity<AmsNotice>>


    /**
    首页获取
     */

    @GET("home/content")
    fun getHomeContent(): Observable<BaseResultEntity<HomeContentResult>>

    /**
     * 获取下一级分类
     */
    @GET("home/productCateList/{parentId}")
    fun getProductCateList(
        @Path("parentId") parentId: Long
    ): Observable<BaseResultEntity<List<PmsProductCategory>>>

    /**
     * Takes no parameters and returns a plain list rather than a PageEntity, so the server decides
     * how many items come back.
     */
    @GET("product/newProductList")
    fun getNewProductList(
    ): Observable<BaseResultEntity<List<StockProduct>>>

    /**
     * Same shape as getNewProductList; only the path differs.
     */
    @GET("product/hotProductList")
    fun getHotProductList(
    ): Observable<BaseResultEntity<List<StockProduct>>>


    /**
     * 商品接口
     */
    @GET("product/listWithSku")
    fun getProductSkuList(
        @Query("keyword") keyword: String,
        @Query("productCategoryId") productCategoryId: Long,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResultEntity<PageEntity<PmsProduct>>>

    /**
     * 获取商品列表
     */
    @GET("product/listWithSku")
    fun getProductList(
        @Query("keyword") keyword: String,
        @Query("productCategoryId") productCategoryId: Long?,
        @Query("sort") sort: Int,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResultEntity<PageEntity<StockProduct>>>

    /**
     * 获取商品详情
     */
    @GET("product/detailWithSku/{id}")
    fun getProductDetails(@Path("id") id: Long): Observable<BaseResultEntity<StockProduct>>

    /**
     * Returns the whole cart in one list, without paging.
     */
    @GET("cart/list")
    fun getCartList(): Observable<BaseResultEntity<List<CartItemDetail>>>

    @POST("cart/delete")
    fun cartDelete(@Query("ids") ids: List<Long>): Observable<BaseResultEntity<String>>

    /**
     * The payload type is nullable OmsCartItem, so a successful wrapper can still carry no item.
     */
    @POST("cart/add")
    fun addProductToCart(
        @Query("productId") productId: Long,
        @Query("skuStockId") skuStockId: Long,
        @Query("quantity") quantity: Int
    ): Observable<BaseResultEntity<OmsCartItem?>>

    /**
     * No member id is passed here, so the request does not name whose orders are counted.
     */
    @GET("order/orderCount")
    fun getOrderCount(): Observable<BaseResultEntity<OmsOrderCount>>

    /**
     * 修改数量
     */
    @GET("cart/update/quantity")
    fun updateProductQuantity(
        @Query("id") id: Long,
        @Query("quantity") quantity: Int
    ): Observable<BaseResultEntity<Int?>>

    /**
     * 获取相应状态的订单
     */
    @GET("order/list")
    fun getOrderList(
        @Query("status") status: String,
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResultEntity<PageEntity<OrderEntity>>>

    /**
     * The path id selects one order, returned as the same OrderEntity type that getOrderList pages
     * over.
     */
    @GET("order/detail/{id}")
    fun getOrderDetails(
        @Path("id") id: Long
    ): Observable<BaseResultEntity<OrderEntity>>

    /**
     * Unpaged list of addresses, unlike the paged notice and order lists.
     */
    @GET("member/address/list")
    fun getAddressList(): Observable<BaseResultEntity<List<UmsMemberReceiveAddress>>>
    /**
     * This call, deleteOrder and confirmOrder are all GET requests that carry the order id as a
     * query parameter and return a String payload.
     */
    @GET("order/cancelOrder")
    fun cancelOrder(
        @Query("orderId") orderId:Long
    ):Observable<BaseResultEntity<String>>

    /**
     * For example, orderId 15 requests order/deleteOrder?orderId=15.
     */
    @GET("order/deleteOrder")
    fun deleteOrder(
        @Query("orderId") orderId:Long
    ):Observable<BaseResultEntity<String>>
    /**
     * Same request shape as cancelOrder; only the path differs.
     */
    @GET("order/confirmOrder")
    fun confirmOrder(
        @Query("orderId") orderId:Long
    ):Observable<BaseResultEntity<String>>


    /**
     * Takes no arguments and returns a single OmsOrderSetting as the payload.
     */
    @GET("order/orderSetting")
    fun getSettingInfo(

    ):Observable<BaseResultEntity<OmsOrderSetting>>

    /**
     * Returns every DeliveryTime entry in one response, without paging, while generateOrder takes
     * hopeDeliveryTime as a String.
     */
    @GET("order/getDeliveryTime")
    fun getDeliveryTime(): Observable<BaseResultEntity<List<DeliveryTime>>>

    /**
     * 生成订单
     */
    @POST("order/generateOrder")
    fun generateOrder(
        @Query("memberReceiveAddressId") memberReceiveAddressId: Long,
        @Query("payType") payType: Int,
        @Query("hopeDeliveryTime") hopeDeliveryTime: String,
        @Query("ids") ids: String
    ): Observable<BaseResultEntity<GenOrderResult>>


    /**
     * 申请售后订单或者售后商品
     * */
    @POST("returnApply/create")
    @JvmSuppressWildcards
    fun applyRefund(
        @Body data: RequestBody
    ): Observable<BaseResultEntity<String?>>

    /**
     * 获取退货原因
     * */
    @GET("returnApply/getReason")
    fun getReason(
    ): Observable<BaseResultEntity<MutableList<OmsOrderReturnReason>>>

    /**
     * 获取退款列表
     * */
    @GET("returnApply/list")
    fun getRefundList(
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int
    ): Observable<BaseResultEntity<PageEntity<ApplyRefundListEntity?>>>

    /**
     * 根据id获取退款详情
     * */
    @GET("returnApply/detail/{id}")
    fun getRefundDetails(
        @Path("id") id: Long
    ): Observable<BaseResultEntity<OmsOrderReturnApplyResult>>

    /**
     * 根据订单商品id获取退款详情
     * */
    @GET("returnApply/detailOrderItemId/{orderItemId}")
    fun getRefundDetailsOfOrderItem(
        @Path("orderItemId") orderItemId: Long
    ): Observable<BaseResultEntity<OmsOrderReturnApplyResult>>

    /**
     * 取消退款申请
     * */
    @GET("returnApply/cancel/{id}")
    fun cancelRefund(
        @Path("id") id: Long
    ):Observable<BaseResultEntity<String?>>


    /**
     * 添加收藏
     * */
    @POST("member/collection/addProduct")
    fun collectionProduct(
        @Query("productId") productId: Long,
    ):Observable<BaseResultEntity<Int?>>

    /**
     * 取消收藏
     * */
    @POST("member/collection/deleteProduct")
    fun deleteCollectionProduct(
        @Query("productId") productId: Long,
    ):Observable<BaseResultEntity<Int?>>


    /**
     * 获取收藏列表
     * */
    @GET("member/collection/listCollection")
    fun getCollectionList(

    ):Observable<BaseResultEntity<UmsCollection>>


    /**
     * 获取用户信息
     * */
    @GET("sso/info")
    fun getUserInfo(

    ):Observable<BaseResultEntity<UmsMember>>

    /**
     * 退出登录
     * */
    @POST("sso/logout")
    fun logout(

    ):Observable<BaseResultEntity<String?>>

    //上传图片
    @Multipart
    @POST("aliyun/oss/uploadImage")
    fun uploadImage(@Part file: MultipartBody.Part): Observable<BaseResultEntity<String?>>

    //上传图片
    @Multipart
    @POST("aliyun/oss/uploadImages")
    fun uploadImageList(@Part file: MutableList<MultipartBody.Part>): Observable<BaseResultEntity<String?>>

    /**
     * 修改收货地址
     * */
    @POST("member/address/update/{id}")
    @JvmSuppressWildcards
    fun updateAddress(
        @Path("id") id:Long,
        @Body data: RequestBody
    ):Observable<BaseResultEntity<Int?>>


    /**
     * Each of the three pay calls is a POST with only orderId as a query parameter and no body.
     * Here the payload is a nullable String.
     */
    @POST("pay/aliPay")
    fun aliPay(@Query("orderId") orderId: Long): Observable<BaseResultEntity<String?>>

    /**
     * The payload is a nullable WxConfig, and AppApplication registers the WeChat API instance at
     * startup.
     */
    @POST("pay/weixinPay")
    fun weixinPay(@Query("orderId") orderId: Long): Observable<BaseResultEntity<WxConfig?>>

    /**
     * Unlike the other two pay calls, the Boolean payload is declared non-null.
     */
    @POST("pay/payResult")
    fun payResult(@Query("orderId") orderId: Long):Observable<BaseResultEntity<Boolean>>


    /**
     * 意见反馈
     * */
    @POST("home/create")
    @JvmSuppressWildcards
    fun feedback(
        @Body data: RequestBody
    ): Observable<BaseResultEntity<AmsFeedback?>>
}
