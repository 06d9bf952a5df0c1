// Stand-in for com.bunk3r.spanez's Word locator: the first occurrence of a text.
package com.bunk3r.spanez.locators

class Word(val text: String, val ignoreCase: Boolean)
