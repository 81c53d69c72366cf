/*
 * Gson type token describing a MsgData response whose payload is a CheckItem list.
 */
package com.velnoro.vehcheckpda.util

import com.velnoro.vehcheckpda.entity.CheckItem
import com.velnoro.vehcheckpda.entity.MsgData
import com.google.gson.reflect.TypeToken

class GetInitDataType : TypeToken<MsgData<List<CheckItem>>>()
