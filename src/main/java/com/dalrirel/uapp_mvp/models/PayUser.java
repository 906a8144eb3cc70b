/*
 * Read-only Gson model. Both balances are whole coins and read as 0 when their key is missing.
 */
package com.dalrirel.uapp_mvp.models;

/**
 * The "pay_user" object of the pay user answer: the coin balance now and the balance that remains
 * next month (the difference expires at month end).
 */
public class PayUser {
    private int balance;
    private int coming_balance;

    public int getBalance() {
        return balance;
    }

    public int getComing_balance() {
        return coming_balance;
    }
}
