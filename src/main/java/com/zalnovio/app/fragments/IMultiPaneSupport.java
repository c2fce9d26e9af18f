package com.zalnovio.app.fragments;

/**
 * A fragment that can show itself as one pane of a two-pane screen.
 */
public interface IMultiPaneSupport {
	public void setMultiPaneDisplay(boolean isMultiPane);

	public boolean isMultiPaneDisplay();
}
