/*
 * Holds paging state for a grid and turns it into a string-keyed map whose keys match the property
 * names, so pageCount 3 becomes "pageCount" mapped to 3.
 */
package io.evbenor.core.controllers

data class GridInfo(val pageCount:Int,
                    val currentPageNumber: Int,
                    val isNextPagePossible: Boolean,
                    val isPreviousPagePossible: Boolean) {
  fun toMap(): MutableMap<String, Any> {
    val args = HashMap<String, Any>()
    args["pageCount"] = pageCount
    args["currentPageNumber"] = currentPageNumber
    args["isNextPagePossible"] = isNextPagePossible
    args["isPreviousPagePossible"] = isPreviousPagePossible
    return args
  }
}
