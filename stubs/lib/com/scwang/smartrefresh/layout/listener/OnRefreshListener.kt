// Stand-in for SmartRefreshLayout's refresh listener (com.scwang.smartrefresh.layout.listener), which no reachable registry serves: only the members this app calls.
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.api.RefreshLayout

/** Called on the main thread when a refresh starts; the app ends it with finishRefresh. */
fun interface OnRefreshListener {
    fun onRefresh(refreshLayout: RefreshLayout)
}
