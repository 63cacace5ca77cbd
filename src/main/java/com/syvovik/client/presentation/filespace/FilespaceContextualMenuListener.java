/*
 * Callbacks for a contextual menu being shown or hidden.
 */
package com.syvovik.client.presentation.filespace;

public interface FilespaceContextualMenuListener {
  
  public void onMenuShown();

  public void onMenuHidden();
}
