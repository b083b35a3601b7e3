/*
 * Declares the app's own FileProvider subclass with all behaviour inherited.
 */
package com.zaldevo.eronest

import androidx.core.content.FileProvider

internal class UpdateFileProvider : FileProvider()
