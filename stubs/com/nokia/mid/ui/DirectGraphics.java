/* Stand-in for the Nokia UI API interface of this name: a marker with no members. */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
