/*
 * Adapter supplying default dialog-listener behaviour: page starts are not intercepted, finished
 * pages are ignored, and onPageBegin returns 2 for URLs containing "display", otherwise 0.
 */
package com.share.thirdparty.renren;

import com.share.thirdparty.renren.view.RenrenDialogListener;

/**
 * Renren Dialog Listener的适配器抽象类
 *  
 */
abstract class AbstractRenrenDialogListener implements RenrenDialogListener {

  @Override
  public boolean onPageStart(String url) {
    return false;
  }
  
  @Override
  public int onPageBegin(String url) {
    final String id = "display";
    return url.contains(id) ? 2 : 0;
  }

  @Override
  public void onPageFinished(String url) {
    
  }
  
}
