/*
 * Shows one deal site's feed items in a scrolling list or, for a site without its own feed
 * address, the merged items of every site in the latest feeds. loadInfo clears the item list,
 * fetches feeds in background coroutines through a Retrofit service with an XML converter, and
 * marks each item new when its date is after the site's read time. Results are added on the main
 * thread, then the site's read time moves to now and the site list is saved through DataManager.
 * onActivityCreated wires the controls and starts the first load, so onCreateView must already
 * have built the view and adapter.
 */
package com.solvonix.dealert.specific_deal_site_view

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.obtenor.library.ui.multisearchviewlib.MultiSearchView
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.solvonix.dealert.DataManager
import com.solvonix.dealert.R
import com.solvonix.dealert.deals_view.DealSite
import com.solvonix.dealert.log
import com.solvonix.dealert.toast
import com.solvonix.dealert.helpers.Helpers
import com.solvonix.dealert.rss_parsing.AtomFeed
import com.solvonix.dealert.rss_parsing.Channel.RssItem
import com.solvonix.dealert.rss_parsing.RssFeed
import com.solvonix.dealert.rss_parsing.RssService
import com.solvonix.dealert.specific_deal_site_view.RssItemAdapter.IRssItemMenuClick

import java.net.SocketTimeoutException
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mehdi.sakout.fancybuttons.FancyButton

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

/**
 * A fragment bound to one entry of DataManager.DealSites through dealSiteIndex. It also acts as
 * the adapter's menu listener, so each item's menu clicks arrive in onMenuItemClick.
 */
@Suppress("LocalVariableName")
class SpecificDealSiteFragment : Fragment(), IRssItemMenuClick {

    /**
     * Position in DataManager.DealSites, set from the arguments in onCreate and read in
     * onCreateView, so it must be a valid index there or the lookup throws. It stays 0 when no
     * arguments are given.
     */
    var dealSiteIndex = 0
    /**
     * Resolved in onCreateView and read by every load for its feed address, feed type, name and
     * read time.
     */
    var dealSite: DealSite? = null
    private var myAdapter: RssItemAdapter? = null
    /**
     * Starts empty and mutable. loadInfo empties it and appends fetched items on the main thread,
     * and each change is followed by notifyDataSetChanged on myAdapter, which was given this list
     * in onCreateView.
     */
    private val dealItemsHolder = emptyList<RssItem>().toMutableList()

    /**
     * Animation state for the two floating controls. jump_to_top starts hidden, while the
     * jump-to-new button starts at its laid-out spot, so jumpToFirstHidden is false. The isDone
     * flags are cleared while a fade or slide runs, so a scroll callback cannot start a second one
     * on top of it.
     */
    private var jumpToTopHidden = true
    private var jumpToFirstHidden = false
    private var isDoneAnimatingForTop = true
    private var isDoneAnimating = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Bundle.getInt returns 0 when the key is absent, which selects the first site.
            dealSiteIndex = requireArguments().getInt("dealSiteIndex")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Looked up before the adapter is built, because the adapter is given the site's read time
        // at construction (0 when the site or its time is null).
        dealSite = DataManager.DealSites[dealSiteIndex]
        val view =
            inflater.inflate(R.layout.fragment_specific_deal_site, container, false)
        myAdapter = RssItemAdapter(
            dealItemsHolder,
            dealSite?.readDateTime ?: 0,
            this
        ) { rssItem ->
            // clicking on the item brings you to the deal page in your browser of choice; an item
            // without an address (an Atom link whose href is empty reads as "") has nothing to open
            if (!rssItem.link.isNullOrEmpty()) {
                // Opens the item's address with an app that handles ACTION_VIEW for it; the bundle
                // adds one boolean extra under "new_window".
                val browse =
                    Intent(Intent.ACTION_VIEW, Uri.parse(rssItem.link))
                val bundle = Bundle()
                bundle.putBoolean("new_window", true)
                browse.putExtras(bundle)
                startActivity(browse)
            }
        }
        // The list uses a vertical LinearLayoutManager; the scroll listener in onActivityCreated
        // casts the layout manager back to this type.
        val rssItemsList = view.findViewById<RecyclerView>(R.id.site_items_list)
        rssItemsList.layoutManager = LinearLayoutManager(rssItemsList.context)
        rssItemsList.adapter = myAdapter
        return view
    }

    /**
     * Called once from onActivityCreated and again from swipe-to-refresh and the try-again button,
     * and it needs the view to exist because it uses requireView. Clearing and notifying first
     * empties the list on screen before any request returns. Both branches disable
     * swipe-to-refresh until their coroutine ends, so that control cannot start a second,
     * overlapping load.
     */
    fun loadInfo() {
        dealItemsHolder.clear()
        myAdapter?.notifyDataSetChanged()
        val siteName = requireView().findViewById<TextView>(R.id.site_name)
        siteName.text = dealSite?.name
        // An empty rssUrl selects the merged view of all sites. A null dealSite makes the
        // comparison false and so takes the single-site branch.
        if (dealSite?.rssUrl?.isEmpty() == true) {
            // No RSS link of its own: load the latest deals of all sites
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                ?.isEnabled = false
            // Shows the loading animation and hides the empty state until the merged load ends.
            val animationView =
                requireView().findViewById<LottieAnimationView>(R.id.animation_view)
            animationView.visibility = View.VISIBLE
            animationView.playAnimation()
            requireView().findViewById<LinearLayout>(R.id.empty_state).visibility =
                View.GONE
            // Sets 15-second connect, read and write limits. The interceptor catches a
            // SocketTimeoutException from the first attempt, prints it and sends the same request
            // once more. A timeout on that second attempt leaves the interceptor and surfaces at
            // await, where the catch logs it.
            val client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val original = chain.request()
                    try {
                        return@addInterceptor chain.proceed(original)
                    } catch (e: SocketTimeoutException) {
                        e.printStackTrace()
                        return@addInterceptor chain.proceed(original)
                    }
                }
                .build()
            // The base URL is fixed; each request is made by passing a site's rssUrl to the
            // service. The XML converter turns bodies into AtomFeed or RssFeed, and the coroutine
            // call adapter makes each service call return a Deferred.
            val builder: Retrofit.Builder = Retrofit.Builder()
                .baseUrl("https://slickdeals.net")
                .client(client)
                .addConverterFactory(
                    SimpleXmlConverterFactory.create()
                )
                .addCallAdapterFactory(
                    CoroutineCallAdapterFactory()
                )
            val retrofit = builder.build()
            val service = retrofit.create(
                RssService::class.java
            )
            // Runs on the main thread and starts one async child per qualifying site on
            // Dispatchers.Default, so site requests run in parallel. Each child catches its own
            // exceptions, so a failing site only logs and the others still add their items.
            GlobalScope.launch(Dispatchers.Main) {
                // A showInLatestFeeds of null counts as shown, since only false excludes a site.
                for (ds in DataManager.DealSites) {
                    // only load sites that have a valid RSS link and are in the show site list
                    if (ds.rssUrl.isNotEmpty() && ds.showInLatestFeeds != false) async(Dispatchers.Default) {
                        // This is how we make a request with retrofit
                        // Note: 'await()' on the Deferred<Response object> will return our parsed document
                        val dealsFeed =
                            if (ds.atomFeed) service.getAtom(ds.rssUrl)
                            else service.getRss(ds.rssUrl)
                        // A failed await, a converter parse error or a timeout after the retry all
                        // land in the catch and are only logged. A response that arrives with a
                        // non-success code shows a toast with that code instead.
                        try {
                            // Wait for our result, its automatically converted & parsed as an RssFeed object signifying we're done
                            val feedResponse = dealsFeed.await()
                            // Make sure our request was ok
                            if (feedResponse.isSuccessful) {
                                // Both feed types expose items. Any other body, a null one
                                // included, yields null, which the next line turns into an empty
                                // list so the loop and addAll need no null check.
                                var rssItemList = feedResponse.body().let {
                                    when (it) {
                                        is AtomFeed -> it.items
                                        is RssFeed -> it.items
                                        else -> null
                                    }
                                }
                                if (rssItemList == null) rssItemList = emptyList()
                                // Loop through each item in the feed
                                for (single in rssItemList) {
                                    // Tags each item with its source site's name and ID; the image
                                    // is taken from the item by Helpers.parseImgForItem.
                                    single.dealSiteName = ds.name
                                    single.image = Helpers.parseImgForItem(single)
                                    single.siteID = ds.ID

                                    // The read time is this fragment's site's, not ds's, so in the
                                    // merged view newness is measured from the last merged load.
                                    // Example: read time 1000 and item date 1500 gives isNew true,
                                    // while an item dated exactly 1000 is not new. A null read
                                    // time counts as 0, which makes every item with a positive
                                    // date new.
                                    val itemDate = single.getLongDate()
                                    val readDate: Long = dealSite?.readDateTime ?: 0
                                    single.isNew = itemDate > readDate
                                }
                                // Sites finish in any order, so items are appended unsorted, one site
                                // at a time on the main thread, where the list is shown. The sort
                                // after the joins puts them into newest-first order.
                                withContext(Dispatchers.Main) { dealItemsHolder.addAll(rssItemList.toMutableList()) }
                            } else {
                                context?.toast("Error " + feedResponse.code())
                            }
                        } catch (e: java.lang.Exception) {
                            context?.log(e.toString())
                        }
                    }
                }
                // we should be all done loading everything hopefully
                // wait for completion and then finish up
                // Inside launch the context always holds a Job, so the !! holds here. Joining
                // every child means the sort and UI updates below run only after each site's async
                // block has added its items.
                val job = coroutineContext[Job]
                for (subjob in job!!.children) {
                    subjob.join()
                }
                // Newest first by getLongDate. Items with equal dates keep their arrival order,
                // since sortByDescending is stable.
                dealItemsHolder.sortByDescending { it.getLongDate() }
                myAdapter?.notifyDataSetChanged()
                // In the merged view the empty state appears whenever no site produced items,
                // whether from errors or empty feeds.
                if (dealItemsHolder.size == 0) view?.findViewById<View>(R.id.empty_state)?.visibility = View.VISIBLE
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false

                view?.findViewById<LottieAnimationView>(R.id.animation_view)?.pauseAnimation()
                view?.findViewById<LottieAnimationView>(R.id.animation_view)?.visibility = View.GONE

                // Counted after isNew has been set on every item, so the button reflects this
                // load.
                updateJumpToNewButtonVisibility()
                // Set only after newness has been computed, so the next load treats only items
                // dated after this moment as new.
                dealSite?.readDateTime = Date().time
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = true
                // Skipped when the fragment is detached by the time loading ends; the new read
                // time then stays only in memory.
                context?.let { DataManager.saveDealSitesList(it) }
            }
        }
        else {
            // This deal site has a custom RSS link
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = false
            // Same loading state as the merged branch, here for this site's own feed.
            val animationView = requireView().findViewById<LottieAnimationView>(R.id.animation_view)
            animationView.visibility = View.VISIBLE
            animationView.playAnimation()
            requireView().findViewById<View>(R.id.empty_state).visibility = View.GONE
            // Built the same way as in the merged branch, with the same single retry on a socket
            // timeout.
            val client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(Interceptor { chain: Interceptor.Chain ->
                    val original = chain.request()
                    try {
                        return@Interceptor chain.proceed(original)
                    } catch (e: SocketTimeoutException) {
                        e.printStackTrace()
                        return@Interceptor chain.proceed(original)
                    }
                })
                .build()
            val builder = Retrofit.Builder()
                .baseUrl("https://slickdeals.net")
                .client(client)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())

            val retrofit: Retrofit = builder.build()
            val service = retrofit.create(RssService::class.java)
            // Written by the background child when its request throws, and read on the main
            // coroutine only after the join, so the read sees the child's final write. A
            // non-success HTTP code leaves it false.
            var didError = false
            GlobalScope.launch(Dispatchers.Main) {
                // One async child on Dispatchers.Default fetches this site's feed, as Atom or RSS
                // depending on dealSite.atomFeed.
                async(Dispatchers.Default) {
                    // Build our request
                    // This is how we make a request with retrofit
                    // Note: 'await()' on the Deferred<Response object> will return our parsed document
                    val dealsFeed =
                        if (dealSite?.atomFeed!!) service.getAtom(dealSite!!.rssUrl)
                        else service.getRss(dealSite!!.rssUrl)
                    try {
                        // Wait for our result, its automatically converted & parsed as an RssFeed object signifying we're done
                        val feedResponse = dealsFeed.await()
                        // Make sure our request was ok
                        if (feedResponse.isSuccessful) {
                            var rssItemList = feedResponse.body().let {
                                when (it) {
                                    is AtomFeed -> it.items
                                    is RssFeed -> it.items
                                    else -> null
                                }
                            }
                            if (rssItemList == null) rssItemList = emptyList()
                            // Loop through each item in the feed
                            for (single in rssItemList) {
                                // Unlike the merged branch, dealSiteName is not set here; each
                                // item gets only its image and this site's ID.
                                single.image = Helpers.parseImgForItem(single)
                                single.siteID = dealSite?.ID
                                // Same newness rule as the merged branch, measured against this
                                // site's own read time.
                                val itemDate = single.getLongDate()
                                val readDate: Long = dealSite?.readDateTime ?: 0
                                single.isNew = itemDate > readDate
                            }
                            // Added on the main thread, where the list is shown.
                            withContext(Dispatchers.Main) { dealItemsHolder.addAll(rssItemList.toMutableList()) }
                        } else {
                            context?.toast("Error " + feedResponse.code())
                        }
                    } catch (e: java.lang.Exception) {
                        context?.log(e.toString())
                        didError = true
                    }
                }
                // we should be all done loading everything hopefully
                // wait for completion and then finish up
                // Joining the single async child makes the adapter refresh and empty-state check
                // below see the finished result and the final value of didError.
                val job = coroutineContext[Job]
                for (subjob in job!!.children) {
                    subjob.join()
                }
                // No sort here, so items keep the order the feed returned them in.
                myAdapter?.notifyDataSetChanged()
                // Here the empty state appears only after an exception. An empty feed or an error
                // code leaves it hidden over an empty list.
                if (didError) view?.findViewById<View>(R.id.empty_state)?.visibility = View.VISIBLE
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                view?.findViewById<LottieAnimationView>(R.id.animation_view)?.pauseAnimation()
                view?.findViewById<LottieAnimationView>(R.id.animation_view)?.visibility = View.GONE

                updateJumpToNewButtonVisibility()
                // Moved to now after newness was set, then saved when a context is still
                // available, as in the merged branch.
                dealSite?.readDateTime = Date().time
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = true
                context?.let { DataManager.saveDealSitesList(it) }
            }
        }
    }

    // shows the "jump to first new" button only when there are more than 5 new items
    private fun updateJumpToNewButtonVisibility() {
        // Counts across the whole list. Example: 6 new items shows the button, and 5 or fewer
        // hides it.
        val newItemCount: Int = dealItemsHolder.count { it.isNew }
        if (newItemCount > 5) view?.findViewById<FancyButton>(R.id.btn_jumptofirstnew)?.visibility = View.VISIBLE
        else view?.findViewById<FancyButton>(R.id.btn_jumptofirstnew)?.visibility = View.GONE
    }

    /**
     * Wires every control once the view exists, then disables swipe-to-refresh and runs the first
     * load. The back arrow and the title both pop the back stack.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // close button
        requireView().findViewById<ImageView>(R.id.back_button)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        // site name title, clicking on it also goes back
        requireView().findViewById<TextView>(R.id.site_name)?.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        // Pulling to refresh and the try-again button both rerun loadInfo, which clears the list
        // and fetches again.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            loadInfo()
        }
        requireView().findViewById<FancyButton>(R.id.btn_tryagain).setOnClickListener {
            loadInfo()
        }
        requireView().findViewById<FancyButton>(R.id.btn_jumptofirstnew).setOnClickListener {
            val rssItemsList = requireView().findViewById<RecyclerView>(R.id.site_items_list)
            // Scrolls to the last item marked new. In the merged view the list is newest first, so
            // this is the oldest new item, with the other new items above it. The button is then
            // hidden at once, and the scroll listener slides it only while it is visible.
            val index = dealItemsHolder.indexOfLast { it.isNew }
            rssItemsList.scrollToPosition(index)
            requireView().findViewById<FancyButton>(R.id.btn_jumptofirstnew).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.jump_to_top).setOnClickListener {
            val rssItemsList = requireView().findViewById<RecyclerView>(R.id.site_items_list)
            // Jumps to position 0 and hides the label at once without changing jumpToTopHidden.
            // Once a scroll callback reports a first visible position of 3 or less, the fade-out
            // branch runs and sets the flag back to true.
            rssItemsList.scrollToPosition(0)
            requireView().findViewById<TextView>(R.id.jump_to_top).visibility = View.GONE
        }
        requireView().findViewById<RecyclerView>(R.id.site_items_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val fragment = this@SpecificDealSiteFragment
                // The cast matches the LinearLayoutManager set in onCreateView.
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val firstItem: Int = linearLayoutManager!!.findFirstVisibleItemPosition()
                // Shows jump_to_top once the first visible item is past position 3. Example:
                // scrolling until position 5 is first fades the label in over 700 ms and sets
                // jumpToTopHidden to false, so later callbacks at 5 or beyond do nothing more.
                if (firstItem > 3 && jumpToTopHidden && isDoneAnimatingForTop) {
                    requireView().findViewById<TextView>(R.id.jump_to_top).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.jump_to_top).animate().alpha(1f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(700)
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                fragment.isDoneAnimatingForTop = false
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                fragment.isDoneAnimatingForTop = true
                            }

                            override fun onAnimationCancel(animation: Animator) {
                                TODO("not implemented")
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                                TODO("not implemented")
                            }
                        })
                    jumpToTopHidden = false
                } else if (firstItem <= 3) {
                    // At position 3 or less a visible label fades out over 600 ms and becomes GONE
                    // only when the fade ends. Both fades share isDoneAnimatingForTop, so neither
                    // starts while the other runs.
                    if (!jumpToTopHidden && isDoneAnimatingForTop) {
                        requireView().findViewById<TextView>(R.id.jump_to_top).animate().alpha(0f)
                            .setDuration(600)
                            .setInterpolator(DecelerateInterpolator())
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {
                                    fragment.isDoneAnimatingForTop = false
                                }

                                override fun onAnimationEnd(animation: Animator) {
                                    fragment.isDoneAnimatingForTop = true
                                    view?.findViewById<TextView>(R.id.jump_to_top)?.visibility =
                                        View.GONE
                                }

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                        jumpToTopHidden = true
                    }
                }
                val jumpButton = requireView().findViewById<FancyButton>(R.id.btn_jumptofirstnew)
                // The jump-to-new button slides only while visible. Once it is GONE, from the
                // count check or from a tap, scroll direction is ignored for it.
                if (jumpButton.visibility == View.GONE) return
                // A per-callback delta of more than 10 pixels down slides the button 400 pixels
                // down, and more than 10 up slides it back by the same amount, so each pair
                // returns it to its original offset. Deltas from -10 to 10 change nothing.
                if (dy > 10) { //check for scroll down
                    // jumpToFirstHidden records the direction of the last slide, and
                    // isDoneAnimating blocks a new slide until the current one ends, so slides
                    // never stack beyond 400 pixels.
                    if (!jumpToFirstHidden && isDoneAnimating) {
                        requireView().findViewById<FancyButton>(R.id.btn_jumptofirstnew).animate()
                            .translationYBy(400f)
                            .setDuration(370)
                            .setInterpolator(AccelerateInterpolator())
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {
                                    fragment.isDoneAnimating = false
                                }

                                override fun onAnimationEnd(animation: Animator) {
                                    fragment.isDoneAnimating = true
                                }

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                        jumpToFirstHidden = true
                    }
                } else if (dy < -10) {
                    if (jumpToFirstHidden && isDoneAnimating) {
                        // The overshoot interpolator lets the button pass its resting offset
                        // slightly before settling.
                        requireView().findViewById<FancyButton>(R.id.btn_jumptofirstnew).animate()
                            .translationYBy(-400f)
                            .setDuration(420)
                            .setInterpolator(OvershootInterpolator())
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {
                                    fragment.isDoneAnimating = false
                                }

                                override fun onAnimationEnd(animation: Animator) {
                                    fragment.isDoneAnimating = true
                                }

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                        jumpToFirstHidden = false
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
        })
        // Starting a search hides the title, back arrow and jump label and fades in the close
        // icon. A completed search filters the adapter by its text, while selecting or removing a
        // search restores the header and filters with an empty string.
        requireView().findViewById<MultiSearchView>(R.id.searchview).setSearchViewListener(object : MultiSearchView.MultiSearchViewListener {
            override fun onItemSelected(index: Int, s: CharSequence) {
                requireView().findViewById<TextView>(R.id.site_name).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.back_button).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.jump_to_top).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.search_close_button).animate().alpha(0f)
                    .setDuration(200)
                    .setInterpolator(DecelerateInterpolator())
                myAdapter?.filter("")
            }


            override fun onSearchStarted() {
                requireView().findViewById<TextView>(R.id.site_name).visibility = View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.back_button).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.jump_to_top).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.search_search_button).visibility = View.GONE
                // The search view is fully opaque during a search and is set back to alpha 0 in
                // onSearchItemRemoved.
                requireView().findViewById<RelativeLayout>(R.id.searchview).alpha = 1f
                requireView().findViewById<ImageView>(R.id.search_close_button).animate().alpha(1f)
                    .setDuration(200)
                    .setInterpolator(DecelerateInterpolator())
            }


            override fun onSearchComplete(i: Int, s: CharSequence) {
                // Filtering happens only when a search completes. onTextChanged does nothing, so
                // typing alone leaves the list unchanged.
                myAdapter?.filter(s.toString())
            }

            override fun onTextChanged(i: Int, s: CharSequence) {
            }

            override fun onSearchItemRemoved(i: Int) {
                // Besides restoring the header, this brings back the search button hidden in
                // onSearchStarted and makes the search view transparent again.
                requireView().findViewById<TextView>(R.id.site_name).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.back_button).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.jump_to_top).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.search_close_button).animate().alpha(0f)
                    .setDuration(200)
                    .setInterpolator(DecelerateInterpolator())
                requireView().findViewById<ImageView>(R.id.search_search_button).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.searchview).alpha = 0f
                myAdapter?.filter("")
            }
        })
        // Disabled before the first load starts. loadInfo also disables it, and its coroutine
        // re-enables it when loading ends.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled =
            false
        loadInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onMenuItemClick(menuItem: MenuItem, rssItem: RssItem) {
        // Only the share action is handled; other menu items are ignored. The !! on context
        // requires the fragment to be attached when the menu is clicked.
        if (menuItem.itemId == R.id.action_share) Helpers.shareUrl(context!!, rssItem)
    }
}
