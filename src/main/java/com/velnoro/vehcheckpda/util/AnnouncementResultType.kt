/*
 * A Gson type token that keeps the generic MsgData<PcbParaResultInfo> type for parsing.
 */
package com.velnoro.vehcheckpda.util

import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.PcbParaResultInfo
import com.google.gson.reflect.TypeToken

class AnnouncementResultType : TypeToken<MsgData<PcbParaResultInfo>>() {
}
