package com.prinolix.tv.api

import java.io.IOException

/**
 * Extends IOException, so IOException handlers also catch API errors.
 */
class VodApiException(
    val statusCode: Int,
    val errorCode: String?,
    override val message: String,
) : IOException(message)
