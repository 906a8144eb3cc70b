/*
 * Shared wallet constants: the page size and the two tab type codes.
 */
package com.dalrirel.uapp_mvp.interfaces;

public interface WalletConst {
    int PER_PAGE = 10;
    int TAB_TYPE_INCOME = 0;
    int TAB_TYPE_EXPAND = 1;
}
