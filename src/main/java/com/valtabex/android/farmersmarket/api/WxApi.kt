/*
 * Declares an interface with no methods.
 */
package com.valtabex.android.farmersmarket.api

interface WxApi {
}
