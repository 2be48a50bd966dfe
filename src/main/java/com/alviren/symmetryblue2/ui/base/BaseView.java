/*
 * Marker interface for views passed to a presenter; declares nothing.
 */
package com.alviren.symmetryblue2.ui.base;

public interface BaseView {
}
