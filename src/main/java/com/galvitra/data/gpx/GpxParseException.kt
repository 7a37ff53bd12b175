/*
 * An IOException subtype for GPX parse failures, with an optional cause.
 */
package com.galvitra.data.gpx

import java.io.IOException

class GpxParseException(message: String, cause: Throwable? = null) : IOException(message, cause)
