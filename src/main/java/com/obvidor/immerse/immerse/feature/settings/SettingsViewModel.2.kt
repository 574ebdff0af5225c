package com.obvidor.immerse.immerse.feature.settings

/**
 * Top-level constant, so it can be read without a view model instance.
 */
const val SETTINGS_HELP_LINK = "https://support.example/hc/en-us/articles/user-guide"
