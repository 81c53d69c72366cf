// Stand-in for SmartRefreshLayout's RefreshLayout API (com.scwang.smartrefresh.layout.api), which no reachable registry serves: only the members this app calls.
package com.scwang.smartrefresh.layout.api

import com.scwang.smartrefresh.layout.listener.OnRefreshListener

/** A pull-to-refresh container as the app drives it. */
interface RefreshLayout {
    /** True from the start of a refresh until [finishRefresh]. */
    val isRefreshing: Boolean

    /** Starts a refresh as if pulled; false when one is already running. */
    fun autoRefresh(): Boolean

    fun finishRefresh(): RefreshLayout
    fun finishRefresh(success: Boolean): RefreshLayout
    fun setOnRefreshListener(listener: OnRefreshListener): RefreshLayout
}
