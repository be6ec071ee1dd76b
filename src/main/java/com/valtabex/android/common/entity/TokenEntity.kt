/*
 * Holds a single mutable token string.
 */
package com.valtabex.android.common.entity

class TokenEntity(var token: String)
