package com.dalteria.utter.ui

/**
 * Private to this file; holds one entry's image, title and text.
 */
private class Feature(val image: Int, val title: String, val text: String)
