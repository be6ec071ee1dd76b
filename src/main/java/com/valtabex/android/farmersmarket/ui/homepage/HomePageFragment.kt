/*
 * Shows the home screen: a banner carousel of advertisements, one featured advertisement image, a
 * four-column grid of product categories, and shortcut buttons that open other activities. getData
 * chains two API calls. The home-content result goes to initBanner on the main thread, then the
 * category list is fetched and passed to initSortList. Pull-to-refresh and the first view creation
 * both run the same getData chain, and each subscription is registered through addDisposable. Taps
 * on advertisements pick a destination activity from their linkTo code.
 */
package com.valtabex.android.farmersmarket.ui.homepage

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.valtabex.android.common.BannerGlideImageLoader
import com.valtabex.android.common.base.BaseFragment
import com.valtabex.android.common.base.BaseResultEntity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.postEvent
import com.valtabex.android.common.widget.headerview.KYLHeaderView
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout
import com.valtabex.android.common.widget.pulltorefresh.PtrHandler
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.my.collection.CollectionActivity
import com.valtabex.android.farmersmarket.ui.my.message.MessageActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.PmsProductCategory
import com.bramevan.mall.portal.domain.HomeContentResult
import com.youth.banner.Banner
import com.youth.banner.BannerConfig
import com.youth.banner.listener.OnBannerListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.startActivity

class HomePageFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_homepage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setStatusBar(requireView().findViewById(R.id.titleLayout))

        // Refreshing reruns the whole chain. Both the success and error branches of getData call
        // refreshComplete, so the header collapses whichever way the request ends.
        requireView().findViewById<KYLHeaderView>(R.id.refreshLayout)
                .setPtrHandler(object : PtrHandler {
                    override fun onRefreshBegin(layout: PtrFrameLayout?) {
                        getData()
                    }
                })
        // Initial load. It runs once the view exists, because every later step looks views up
        // through requireView().
        getData()
        requireView().findViewById<ImageView>(R.id.homeRecommended).setOnClickListener {
            startActivity<HomeRecommendedActivity>()
        }
        requireView().findViewById<ImageView>(R.id.homeNewDishes).setOnClickListener {
            startActivity<HomeNewDishesActivity>()
        }
        requireView().findViewById<LinearLayout>(R.id.searchLayout).setOnClickListener {
            startActivity<SearchActivity>()
        }

        // Pull-to-refresh is only allowed while the content is scrolled to the top
        requireView().findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener { _, _, scrollY, _, _ ->
                    requireView().findViewById<KYLHeaderView>(R.id.refreshLayout).isEnabled = scrollY == 0
                }
        requireView().findViewById<FrameLayout>(R.id.messageLayout).setOnClickListener {
            startActivity<MessageActivity>()
        }
        requireView().findViewById<ImageView>(R.id.homeCollection).setOnClickListener {
            startActivity<CollectionActivity>()
        }
    }

    /**
     * The category request is only made after home content arrives, through flatMap. If the
     * home-content call fails, categories are not fetched and only the error handler runs. Each
     * call adds a new disposable, so overlapping refreshes each stay tracked.
     */
    private fun getData() {
        val disposable = ApiServiceClient.apiService.getHomeContent()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // doOnNext runs after observeOn(mainThread), so initBanner can touch views
                    // safely. An exception thrown inside it is routed to the subscribe error
                    // handler.
                    initBanner(it)
                }
                .observeOn(Schedulers.io()).flatMap { ApiServiceClient.apiService.getProductCateList(0) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    requireView().findViewById<KYLHeaderView>(R.id.refreshLayout).refreshComplete()
                    initSortList(it)
                    // The refresh event, with an empty payload, is posted only after both requests
                    // succeed and the grid has been rebuilt.
                    postEvent(EventMessage.EventState.HOMEPAGE_REFRESH, "")
                }, {
                    // On any failure in the chain, only the spinner is stopped. Previously shown
                    // banner and grid content stay as they were.
                    requireView().findViewById<KYLHeaderView>(R.id.refreshLayout).refreshComplete()
                })
        addDisposable(disposable)
    }

    /**
     * Each refresh installs a fresh layout manager and adapter rather than updating data in place.
     * The grid has 4 vertical spans with vertical scrolling disabled, so it lays out fully and the
     * enclosing NestedScrollView does all the scrolling.
     */
    private fun initSortList(result: BaseResultEntity<List<PmsProductCategory>>) {
        requireView().findViewById<RecyclerView>(R.id.sortList).layoutManager =
            object : StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
        val adapter = HomeSortAdapter(result.data)
        requireView().findViewById<RecyclerView>(R.id.sortList).adapter = adapter
        // A tap posts a GO_SHOPPING event carrying the tapped category object itself, looked up by
        // adapter position.
        adapter.setOnItemClickListener { _, _, position ->
            postEvent(
                EventMessage.EventState.GO_SHOPPING,
                adapter.data[position]
            )
        }
    }

    /**
     * Binds each category's name and icon into item_home_sort.
     */
    inner class HomeSortAdapter(list: List<PmsProductCategory>) :
        BaseQuickAdapter<PmsProductCategory, BaseViewHolder>(
            R.layout.item_home_sort,
            list
        ) {
        override fun convert(helper: BaseViewHolder, item: PmsProductCategory) {
            helper.setText(R.id.text, item.name)
            val icon = item.icon
            loadImage(icon, helper.getView<ImageView>(R.id.image))
        }
    }

    /**
     * Banner images come from advertiseList pictures in the same order. A banner position
     * therefore indexes advertiseList directly, which the click handler relies on.
     */
    private fun initBanner(result: BaseResultEntity<HomeContentResult>) {
        val bannerList = result.data.advertiseList.map {
            it.pic
        }
        val advertiseList = result.data.advertiseList
        // Only the first recommended advertisement is used. When the list is empty, adImage keeps
        // whatever image and listener it already had.
        if (result.data.recommendAdvertiseList.size > 0) {
            val recommendAdvertise = result.data.recommendAdvertiseList.get(0)
            val url = recommendAdvertise.pic
            loadImage(url, R.mipmap.bg_home_item, requireView().findViewById<ImageView>(R.id.adImage))
            requireView().findViewById<ImageView>(R.id.adImage).setOnClickListener {
                // Mapping of the linkTo code: 0 opens new dishes, 1 opens recommended, 2 opens
                // WebActivity and 3 opens ProductListActivity, both passing the advertisement url
                // under the key "url". Any other value does nothing.
                when (recommendAdvertise.linkTo) {
                    0 -> startActivity<HomeNewDishesActivity>()
                    1 -> startActivity<HomeRecommendedActivity>()
                    2 -> {
                        startActivity<WebActivity>("url" to recommendAdvertise.url)
                    }
                    3 -> startActivity<ProductListActivity>("url" to recommendAdvertise.url)
                }
            }
        }

        // The banner is configured with no indicator and autoplay, advancing every 4000 ms. The
        // page counter below replaces the indicator.
        requireView().findViewById<Banner>(R.id.banner)
            .setImageLoader(BannerGlideImageLoader())
            .setImages(bannerList)
            .setBannerStyle(BannerConfig.NOT_INDICATOR)
            .isAutoPlay(true)
            .setDelayTime(4000)
            .setOnBannerListener(object : OnBannerListener {
                override fun OnBannerClick(position: Int) {
                    // The same linkTo mapping as the featured image, applied to the tapped banner
                    // entry.
                    when (advertiseList.get(position).linkTo) {
                        0 -> startActivity<HomeNewDishesActivity>()
                        1 -> startActivity<HomeRecommendedActivity>()
                        2 -> {
                            startActivity<WebActivity>("url" to advertiseList[position].url)
                        }
                        3 -> startActivity<ProductListActivity>("url" to advertiseList[position].url)
                    }
                }
            })
            .start()
        // The total shown in the counter is the advertisement count, matching the number of banner
        // images.
        requireView().findViewById<TextView>(R.id.totalPage).text = advertiseList.size.toString()
        requireView().findViewById<Banner>(R.id.banner)
            .setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                // The counter is updated on every scroll callback rather than in onPageSelected.
                // The callback position is zero-based, so position 0 displays "1" and position 2
                // of three displays "3".
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    UI {
                        requireView().findViewById<TextView>(R.id.currentPage).text =
                            (position + 1).toString()
                    }
                }

                override fun onPageSelected(position: Int) {

                }

            })
    }
}
