/*
 * Marker interface for presenters; it declares no methods.
 */
package com.alviren.symmetryblue2.ui.base;

public interface BasePresenter{
}
