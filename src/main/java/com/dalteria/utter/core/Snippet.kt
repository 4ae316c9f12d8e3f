/*
 * A trigger paired with the text it stands for.
 */
package com.dalteria.utter.core

data class Snippet(val trigger: String, val text: String)
