/*
 * Exception for rejected map files, caught wherever IOException is handled.
 */
package com.galvitra.data.maps

import java.io.IOException

class InvalidMapException(message: String) : IOException(message)
