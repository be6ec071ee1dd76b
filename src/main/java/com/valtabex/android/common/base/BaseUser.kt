/*
 * Holds a user's mobile number as a mutable string.
 */
package com.valtabex.android.common.base

class BaseUser(var mobile: String)
