package com.dalrirel.stubserver;

/** Wallet, mall, vouchers and user center: pay users, transactions, tickets, deals, products, the mall file. */
public class Wallet {

    void register(StubServer s) {
    }
}
