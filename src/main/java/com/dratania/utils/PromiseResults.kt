/*
 * Maps each promise outcome to a string code: "1" for resolve, "-1" for reject.
 */
package com.dratania.utils

enum class PromiseResults(val code: String) {
    Resolve("1"),
    Reject("-1")
}
