/*
 * Declares the callback that asks the host to switch to a page id.
 */
package com.teltario.service.RegisterProduct;

public interface  AsusRegisterProxy {
       void turnToPage(int pageId);
}
