/*
 * Declares eight no-argument callbacks that implementers provide, one per toolbar action.
 */
package com.cyreno.spider;

public interface ToolbarListener
{
	public void play();
	public void daily();
	public void winning();
	public void gaming();
	public void hints();
	public void undo();
	public void autoComplete();
	public void settings();
	
}
