/*
 * Gson type token for a MsgData response carrying a VehicleInfo list.
 */
package com.velnoro.vehcheckpda.util

import com.velnoro.vehcheckpda.entity.MsgData
import com.velnoro.vehcheckpda.entity.VehicleInfo
import com.google.gson.reflect.TypeToken

class SearchCarDataType : TypeToken<MsgData<List<VehicleInfo>>>()
